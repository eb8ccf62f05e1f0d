/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One call of a Core. The methods named "remote" are the network's side. */
public class Call {
  public enum State {
    IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
    Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, End, Error
  }

  public enum Dir { Outgoing, Incoming }

  private final Core core;
  private final Address remote;
  private final Dir dir;
  private CallParams params;
  private State state;
  private AudioDevice output;
  private final StringBuilder dtmfs = new StringBuilder();
  private boolean recording;

  Call(Core core, Address remote, Dir dir, CallParams params) {
    this.core = core;
    this.remote = remote;
    this.dir = dir;
    this.params = params;
  }

  public Core getCore() { return core; }
  public Address getRemoteAddress() { return remote; }
  public Dir getDir() { return dir; }
  public CallParams getParams() { return params; }

  void setState(State s, String message) {
    state = s;
    core.notifyCallState(this, s, message);
  }

  public void acceptWithParams(CallParams p) {
    params = p;
    remoteAnswer();
  }

  public void decline(Reason reason) { end("Call declined"); }
  public void terminate() { end("Call terminated"); }

  public void pause() {
    setState(State.Pausing, "Pausing call");
    setState(State.Paused, "Call paused");
  }

  public void resume() {
    setState(State.Resuming, "Resuming call");
    setState(State.StreamsRunning, "Streams running");
  }

  public void sendDtmf(char digit) { dtmfs.append(digit); }
  /** The digits sent so far, as the remote party heard them. */
  public String getSentDtmfs() { return dtmfs.toString(); }

  public void setOutputAudioDevice(AudioDevice d) { output = d; }
  public AudioDevice getOutputAudioDevice() { return output; }

  /** Creates the params' record file: a WAV file of 8 kHz mono 16-bit PCM, without media here. */
  public void startRecording() {
    String path = params == null ? null : params.getRecordFile();
    if (path == null) return;
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    h.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
      .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
      .put("data".getBytes()).putInt(0);
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(h.array());
      recording = true;
    } catch (IOException e) {
      recording = false;
    }
  }

  public void stopRecording() { recording = false; }
  public boolean isRecording() { return recording; }

  /** The remote party answers an outgoing call (and an accepted incoming one is connected the same way). */
  public void remoteAnswer() {
    setState(State.Connected, "Connected");
    setState(State.StreamsRunning, "Streams running");
  }

  /** The remote party hangs up. */
  public void remoteHangup() { end("Call ended by remote"); }

  private void end(String message) {
    if (state != State.End) setState(State.End, message);
  }
}
