/*
 * Stand-in for linphone-sdk (org.linphone.core), which no reachable registry serves. Not the SIP
 * engine: only the members that SipManager calls, with no signalling or media. See README.md.
 */
package org.linphone.core;

/** Media settings of a call. */
public class CallParams {
  private MediaEncryption encryption = MediaEncryption.None;
  private String recordFile;

  CallParams() {}

  CallParams(CallParams from) {
    encryption = from.encryption;
    recordFile = from.recordFile;
  }

  public void setMediaEncryption(MediaEncryption e) { encryption = e; }
  public void setRecordFile(String path) { recordFile = path; }
  public String getRecordFile() { return recordFile; }
}
