/*
 * Singleton around one lazily created linphone Core that registers a single SIP account, places
 * and answers calls, and controls them by id through CallRegistry. register clears any previous
 * account, builds identity and server addresses from a JSON config and starts SipService;
 * unregister reverses that. The core listener turns registration and call state changes into JS
 * events via VoipNativePlugin and CallRegistry, and shows or cancels the incoming-call
 * notification. Each placed or answered call gets its own WAV record file under the app's external
 * files directory.
 */
package app.voip.phone;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.File;

import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/** linphone-sdk core boshiye SIP registration, outgoing/incoming call, media, recording control. */
public final class SipManager {
  private static SipManager instance;
  private final Context ctx;
  /**
   * Null until the first core() call, which creates and starts it.
   */
  private Core core;
  /**
   * Written by the listener and unregister, read through isRegistered and lastError.
   */
  private boolean registered = false;
  private String lastError = null;

  private final CoreListenerStub listener = new CoreListenerStub() {
    @Override public void onAccountRegistrationStateChanged(Core c, Account account, RegistrationState state, String message) {
      // Only Ok counts as registered; the error text is set only on Failed and cleared by every
      // other state.
      registered = state == RegistrationState.Ok;
      lastError = state == RegistrationState.Failed ? "Register hoy ni: " + message : null;
      // Intermediate states such as Progress update the fields but emit nothing.
      if (state == RegistrationState.Ok || state == RegistrationState.Failed || state == RegistrationState.Cleared) {
        emitRegistration();
      }
    }

    @Override public void onCallStateChanged(Core c, Call call, Call.State state, String message) {
      String number = call.getRemoteAddress().getUsername();
      String dir = call.getDir() == Call.Dir.Incoming ? "in" : "out";
      String s;
      switch (state) {
        case IncomingReceived -> {
          s = "ringing";
          String name = call.getRemoteAddress().getDisplayName();
          // The ringing notification uses the id CallRegistry assigns to this call, which control
          // and the recording methods later look up.
          CallNotifications.showIncoming(ctx, CallRegistry.idFor(call), "sip", name, number, false);
        }
        case OutgoingInit, OutgoingProgress -> s = "dialing";
        case OutgoingRinging, OutgoingEarlyMedia -> s = "ringing";
        case Connected, StreamsRunning, Resuming -> {
          s = "active";
          CallNotifications.cancelIncoming(ctx);
        }
        case Paused, Pausing, PausedByRemote -> s = "holding";
        case End, Error -> {
          s = "disconnected";
          CallNotifications.cancelIncoming(ctx);
        }
        // Unlisted states, such as Released, return without emitting anything.
        default -> { return; }
      }
      // Only Error passes the message as the reason; a normal End reports null.
      String reason = state == Call.State.Error ? message : null;
      CallRegistry.emit(call, "sip", s, number, dir, null, reason);
      if ("active".equals(s)) {
        // SINGLE_TOP reuses an existing top activity, which receives this action-less intent in
        // onNewIntent and ignores it; a failed start is swallowed.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { ctx.startActivity(open); } catch (Exception ignored) {}
      }
    }
  };

  private SipManager(Context c) { ctx = c; }

  /**
   * Synchronized so concurrent first calls build one instance; it keeps only the application
   * context, not the caller's.
   */
  public static synchronized SipManager get(Context c) {
    if (instance == null) instance = new SipManager(c.getApplicationContext());
    return instance;
  }

  private Core core() {
    if (core == null) {
      Factory f = Factory.instance();
      f.setDebugMode(false, "voip");
      core = f.createCore(null, null, ctx);
      // Ringing is left to the notification shown on IncomingReceived.
      core.setNativeRingingEnabled(false);
      // The listener is added before start so early events reach it.
      core.addListener(listener);
      core.start();
    }
    return core;
  }

  public boolean isRegistered() { return registered; }
  public String lastError() { return lastError; }

  public void register(JSONObject a) throws Exception {
    // The core is created first so that unregister has something to clear.
    Core c = core();
    unregister();
    // Because unregister runs before this check, a disabled config just removes the current
    // account.
    if (!a.optBoolean("enabled", false)) return;
    // getString throws when username or domain is missing, and the exception goes to the caller.
    String user = a.getString("username").trim();
    String pass = a.optString("password", "");
    String domain = a.getString("domain").trim();
    String proxy = a.optString("proxy", "").trim();
    int port = a.optInt("port", 5060);
    String transport = a.optString("transport", "udp");
    Factory f = Factory.instance();
    AuthInfo auth = f.createAuthInfo(user, null, pass, null, null, domain, null);
    AccountParams params = c.createAccountParams();
    Address identity = f.createAddress("sip:" + user + "@" + domain);
    if (identity == null) throw new IllegalArgumentException("SIP address thik na");
    String dn = a.optString("displayName", "");
    if (!dn.isEmpty()) identity.setDisplayName(dn);
    params.setIdentityAddress(identity);
    // Example: domain "sip.test", no proxy, port 5060 gives "sip:sip.test:5060".
    Address server = f.createAddress("sip:" + (proxy.isEmpty() ? domain : proxy) + ":" + port);
    if (server == null) throw new IllegalArgumentException("SIP server thik na");
    // Any transport other than "tcp" or "tls" falls back to UDP.
    server.setTransport("tcp".equals(transport) ? TransportType.Tcp : "tls".equals(transport) ? TransportType.Tls : TransportType.Udp);
    params.setServerAddress(server);
    params.setRegisterEnabled(true);
    Account account = c.createAccount(params);
    // Auth info is added before the account so the first REGISTER can answer a challenge.
    c.addAuthInfo(auth);
    c.addAccount(account);
    c.setDefaultAccount(account);
    SipService.start(ctx);
  }

  /**
   * Does nothing if the core was never created; otherwise it emits registered false, still
   * carrying any earlier lastError.
   */
  public void unregister() {
    if (core == null) return;
    core.clearAccounts();
    core.clearAllAuthInfo();
    registered = false;
    SipService.stop(ctx);
    emitRegistration();
  }

  /**
   * Re-registers from saved JSON; a failure is kept as lastError instead of being thrown.
   */
  public void restore() {
    String json = Prefs.sipJson(ctx);
    if (json == null) return;
    try { register(new JSONObject(json)); }
    catch (Exception e) { lastError = e.getMessage(); }
  }

  public void call(String number) {
    Core c = core();
    Address remote = c.interpretUrl(number, false);
    if (remote == null) throw new IllegalArgumentException("Number thik na");
    CallParams p = c.createCallParams(null);
    p.setMediaEncryption(MediaEncryption.None);
    // The record file is fixed at call creation, and startRecording later returns this path.
    p.setRecordFile(recordPath());
    c.inviteAddressWithParams(remote, p);
  }

  private String recordPath() {
    File dir = new File(ctx.getExternalFilesDir(null), "recordings");
    dir.mkdirs();
    return new File(dir, "sip-" + System.currentTimeMillis() + ".wav").getAbsolutePath();
  }

  /**
   * Returns false for an unknown id, a non-SIP entry or an unknown action, otherwise true. Mute
   * and unmute switch the core microphone, so they affect every call. DTMF sends only the first
   * character. Speaker or earpiece does nothing when no device of that type exists, but still
   * returns true.
   */
  public boolean control(String callId, String action, String digit) {
    Object o = CallRegistry.get(callId);
    if (!(o instanceof Call)) return false;
    Call call = (Call) o;
    switch (action) {
      case "answer" -> {
        // Answer parameters are built from the incoming call and given a fresh record file.
        CallParams p = core().createCallParams(call);
        p.setRecordFile(recordPath());
        call.acceptWithParams(p);
      }
      case "reject" -> call.decline(Reason.Declined);
      case "end" -> call.terminate();
      case "hold" -> call.pause();
      case "unhold" -> call.resume();
      case "mute" -> core().setMicEnabled(false);
      case "unmute" -> core().setMicEnabled(true);
      case "dtmf" -> { if (digit != null && !digit.isEmpty()) call.sendDtmf(digit.charAt(0)); }
      case "speaker" -> route(call, AudioDevice.Type.Speaker);
      case "earpiece" -> route(call, AudioDevice.Type.Earpiece);
      default -> { return false; }
    }
    return true;
  }

  public String startRecording(String callId) {
    Object o = CallRegistry.get(callId);
    if (!(o instanceof Call)) return null;
    Call call = (Call) o;
    call.startRecording();
    // Returns the path set when the call was placed or answered.
    return call.getParams().getRecordFile();
  }

  public void stopRecording(String callId) {
    Object o = CallRegistry.get(callId);
    if (o instanceof Call) ((Call) o).stopRecording();
  }

  private void route(Call call, AudioDevice.Type type) {
    for (AudioDevice d : core().getAudioDevices()) {
      // The first device of the requested type wins.
      if (d.getType() == type) { call.setOutputAudioDevice(d); return; }
    }
  }

  private void emitRegistration() {
    JSObject o = new JSObject();
    o.put("registered", registered);
    if (lastError != null) o.put("error", lastError);
    VoipNativePlugin.emit("sipRegistration", o, false);
  }
}
