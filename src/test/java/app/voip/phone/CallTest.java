package app.voip.phone;

import static android.media.AudioDeviceInfo.*;
import static android.media.MediaRecorder.AudioSource.*;
import static android.telecom.Call.Details.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.*;
import android.app.Notification;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.telecom.*;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;
import com.android.internal.telecom.*;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.linphone.core.AudioDevice;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = CallTest.Device.class)
public class CallTest extends AppTest {
  static final PhoneAccountHandle SIM1 = account("3"), SIM2 = account("7");
  final List<String> telecom = new CopyOnWriteArrayList<>();

  /** The phone's recorder: it logs each source asked for and refuses the ones in refused. */
  @Implements(MediaRecorder.class)
  public static class Device extends ShadowMediaRecorder {
    static final List<Integer> sources = new CopyOnWriteArrayList<>(), refused = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void setAudioSource(int source) {
      sources.add(source);
      if (refused.contains(source)) throw new IllegalStateException("source not allowed");
      super.setAudioSource(source);
    }
  }

  static PhoneAccountHandle account(String id) { return new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), id); }

  /** Telephony's part: SIM slot 0 is subscription 3, slot 1 subscription 7. */
  @Before
  public void sims() {
    Device.sources.clear();
    Device.refused.clear();
    grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.RECORD_AUDIO);
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
        SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Home").setCarrierName("Robi").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("Work").setCarrierName("GP").buildSubscriptionInfo()));
  }

  /** Telecom's part: binds the in-call service with an adapter that logs what the app asks of Telecom. */
  private IInCallService bind() throws Exception {
    VoipInCallService svc = Robolectric.buildService(VoipInCallService.class).create().get();
    IInCallService binder = IInCallService.Stub.asInterface(svc.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
    binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
        new Class<?>[] {IInCallAdapter.class}, (proxy, m, args) -> {
          if (!m.getName().equals("asBinder")) telecom.add(m.getName() + Arrays.toString(args));
          return null;
        }));
    return binder;
  }

  static ParcelableCall call(int state, int direction, DisconnectCause cause) {
    return new ParcelableCall.ParcelableCallBuilder().setId("t1").setState(state).setHandle(Uri.parse("tel:+8801711000000"))
        .setCallDirection(direction).setAccountHandle(SIM2).setDisconnectCause(cause).setCannedSmsResponses(List.of())
        .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall();
  }

  private JSONObject last(String event) throws Exception {
    List<JSONObject> all = events(event);
    return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
  }

  /** callAction as the web UI sends it; gives the call's latest state. */
  private String act(String callId, String action) throws Exception {
    ok("callAction", "{'callId':'" + callId + "','action':'" + action + "','digit':'5'}");
    return last("callState").optString("state");
  }

  @Test
  public void getSimsListsActiveSimsAndNoneWithoutPermission() throws Exception {
    launch();
    assertEquals("[{'slot':0,'label':'Home','carrier':'Robi'},{'slot':1,'label':'Work','carrier':'GP'}]",
        json(ok("getSims").getJSONArray("sims")));
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    assertEquals(0, denied("getSims", "{}").getJSONObject("data").getJSONArray("sims").length());
  }

  @Test
  public void placeSimCallGoesToTelecomOnTheSlotsAccount() throws Exception {
    TelecomManager tm = app.getSystemService(TelecomManager.class);
    for (PhoneAccountHandle h : List.of(SIM1, SIM2)) {
      tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
      shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForHandle(h, new TelephonyManager(app, Integer.parseInt(h.getId())));
    }
    launch();
    ok("placeSimCall", "{'number':'01711000000','slot':1}");
    ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(tm).getOnlyOutgoingCall();
    assertEquals("tel:01711000000", placed.address.toString());
    assertEquals(SIM2, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    assertEquals("Number lagbe", rejection(call("placeSimCall", "{'number':''}")));
  }

  @Test
  public void simCallsAreReportedObeyCallActionsAndOutgoingOnesBringTheAppForward() throws Exception {
    launch();
    listen("callState");
    IInCallService telecomSide = bind();
    telecomSide.addCall(call(Call.STATE_RINGING, DIRECTION_INCOMING, null));
    String callId = last("callState").getString("callId");
    assertEquals("[{'callId':'" + callId + "','kind':'sim','state':'ringing','number':'+8801711000000','direction':'in','slot':1}]",
        json(events("callState")));
    assertNotNull(ringing());
    assertEquals(1, ok("listCalls").getJSONArray("calls").length());
    for (String action : new String[] {"answer", "reject", "end", "hold", "unhold", "dtmf", "mute", "speaker"}) act(callId, action);
    assertEquals("[answerCall[t1, 0], rejectCall[t1, false, null], disconnectCall[t1], holdCall[t1], unholdCall[t1], "
        + "playDtmfTone[t1, 5], stopDtmfTone[t1], mute[true], setAudioRoute[8, null]]", telecom.toString());

    telecomSide.updateCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    assertNull(ringing());
    ok("startRecording", "{'callId':'" + callId + "'}");
    telecomSide.updateCall(call(Call.STATE_DISCONNECTED, DIRECTION_INCOMING, new DisconnectCause(DisconnectCause.REMOTE, "Call ended", null, "")));
    assertEquals("disconnected Call ended", last("callState").getString("state") + " " + last("callState").getString("reason"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());
    assertFalse(ok("stopRecording").has("path"));

    shadowOf(app).clearNextStartedActivities();
    bind().addCall(call(Call.STATE_DIALING, DIRECTION_OUTGOING, null));
    idle();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void speakerOrEarpieceWithoutCallRoutesTheAppsAudio() throws Exception {
    AudioManager am = app.getSystemService(AudioManager.class);
    shadowOf(am).setAvailableCommunicationDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_SPEAKER).build()));
    launch();
    act("none", "speaker");
    assertEquals(TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
    act("none", "earpiece");
    assertEquals(TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
  }

  @Test
  public void recordingFallsBackToTheSpeakerAtOnceOrAfterSilenceAndNeedsTheMicrophone() throws Exception {
    Device.refused.add(VOICE_CALL);
    launch();
    listen("recordingNote");
    assertTrue(ok("startRecording", "{'callId':'x'}").getString("reason").startsWith("Speaker on kore"));
    ok("stopRecording");
    Device.refused.clear();
    Device.sources.clear();
    bind().addCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    idle();
    assertEquals("{'started':true}", json(ok("startRecording", "{'callId':'" + CallRegistry.snapshot().getJSONObject(0).getString("callId") + "'}")));
    assertEquals(List.of(VOICE_CALL), Device.sources);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of(VOICE_CALL, MIC), Device.sources);
    assertTrue(telecom.contains("setAudioRoute[8, null]"));
    assertTrue(last("recordingNote").getString("message").startsWith("Speaker on kore"));
    assertTrue(ok("stopRecording").getString("path").matches(".*/recordings/sim-\\d+\\.m4a"));
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("Microphone permission dey ni", rejection(denied("startRecording", "{'callId':'x'}")));
  }

  @Test
  public void withFullCallRecordingOnTwoMoreSourcesComeBeforeTheSpeaker() throws Exception {
    shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo(
        app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0), app)));
    Device.refused.add(VOICE_CALL);
    launch();
    listen("recordingNote");
    assertTrue(ok("getRoles").getBoolean("recorder"));
    assertEquals("{'started':true}", json(ok("startRecording", "{'callId':'x'}")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(List.of(VOICE_CALL, VOICE_RECOGNITION, VOICE_COMMUNICATION, MIC), Device.sources);
    assertTrue(last("recordingNote").getString("message").startsWith("Ei phone call er awaz"));
  }

  static final String ACCOUNT = "{'enabled':true,'username':'1001','password':'pw','domain':'sip.example.net'}";

  private void register() throws Exception {
    launch();
    listen("sipRegistration");
    listen("callState");
    ok("sipRegister", "{'account':" + ACCOUNT + "}");
  }

  /** The network's side: a call comes in to the registered account. */
  private org.linphone.core.Call incoming() {
    Core core = ReflectionHelpers.getField(SipManager.get(app), "core");
    return core.receiveIncomingCall(Factory.instance().createAddress("sip:2002@sip.example.net"));
  }

  @Test
  public void registerAndUnregisterAndBlankOrDisabledAccounts() throws Exception {
    launch();
    assertEquals("SIP address thik na", rejection(call("sipRegister", "{'account':" + ACCOUNT.replace("'1001'", "' '") + "}")));
    ok("sipRegister", "{'account':" + ACCOUNT.replace("true", "false") + "}");
    assertFalse(ok("sipStatus").getBoolean("registered"));

    register();
    assertEquals("1001", new JSONObject(Prefs.sipJson(app)).getString("username"));
    assertTrue(last("sipRegistration").getBoolean("registered"));
    assertTrue(ok("sipStatus").getBoolean("registered"));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SipService.class.getName(), started.getComponent().getClassName());
    assertNotNull(shadowOf(Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get()).getLastForegroundNotification());

    ok("sipUnregister");
    assertNull(Prefs.sipJson(app));
    assertFalse(last("sipRegistration").getBoolean("registered"));
    assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void savedAccountIsRegisteredOnStartAndOnServiceRestart() throws Exception {
    Prefs.get(app).edit().putString("sip", ACCOUNT).commit();
    launch();
    assertTrue(ok("sipStatus").getBoolean("registered"));
    ReflectionHelpers.setStaticField(SipManager.class, "instance", null);
    Robolectric.buildService(SipService.class).create().get().onStartCommand(null, 0, 1);
    assertTrue(SipManager.get(app).isRegistered());
  }

  @Test
  public void placeSipCallDialsAndRings() throws Exception {
    register();
    ok("placeSipCall", "{'number':'3003'}");
    assertEquals("dialing", events("callState").get(0).getString("state"));
    String callId = last("callState").getString("callId");
    assertEquals("{'callId':'" + callId + "','kind':'sip','state':'ringing','number':'3003','direction':'out'}", json(last("callState")));
    assertEquals(callId, ok("listCalls").getJSONArray("calls").getJSONObject(0).getString("callId"));
    assertEquals("Number thik na", rejection(call("placeSipCall", "{'number':''}")));
  }

  @Test
  public void incomingSipCallRingsObeysCallActionsRingingScreenAndDecline() throws Exception {
    register();
    org.linphone.core.Call call = incoming();
    assertEquals("IP call", ringing().extras.getString(Notification.EXTRA_TEXT));
    String callId = last("callState").getString("callId");
    assertEquals("ringing in", last("callState").getString("state") + " " + last("callState").getString("direction"));

    shadowOf(app).clearNextStartedActivities();
    assertEquals("active", act(callId, "answer"));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertEquals("holding", act(callId, "hold"));
    assertEquals("active", act(callId, "unhold"));
    for (String action : new String[] {"dtmf", "mute", "speaker"}) act(callId, action);
    assertEquals("5", call.getSentDtmfs());
    assertFalse(call.getCore().isMicEnabled());
    assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());

    assertEquals("{'started':true}", json(ok("startRecording", "{'callId':'" + callId + "'}")));
    assertTrue(new File(app.getExternalFilesDir(null), "recordings").list()[0].matches("sip-\\d+\\.wav"));
    ok("stopRecording", "{'callId':'" + callId + "'}");
    assertFalse(call.isRecording());
    assertEquals("disconnected", act(callId, "end"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());

    incoming();
    controller.newIntent(shadowOf(ringing().actions[1].actionIntent).getSavedIntent());
    assertEquals("active", last("callState").getString("state"));
    incoming();
    ringing().actions[0].actionIntent.send();
    assertNull(ringing());
    assertEquals("disconnected", last("callState").getString("state"));
  }
}
