package app.voip.phone;

import static android.media.MediaRecorder.AudioSource.*;
import static android.telecom.Call.Details.DIRECTION_INCOMING;
import static android.telecom.Call.Details.DIRECTION_OUTGOING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.telecom.*;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;
import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@Config(shadows = SimCallTest.Device.class)
public class SimCallTest extends AppTest {
  static final PhoneAccountHandle SIM1 = account("3"), SIM2 = account("7");
  final List<String> telecom = new CopyOnWriteArrayList<>();

  /** The phone's recorder: it logs each source asked for and refuses the ones in refused. */
  @Implements(MediaRecorder.class)
  public static class Device extends ShadowMediaRecorder {
    static final List<Integer> sources = new CopyOnWriteArrayList<>();
    static final List<Integer> refused = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void setAudioSource(int source) {
      sources.add(source);
      if (refused.contains(source)) throw new IllegalStateException("source not allowed");
      super.setAudioSource(source);
    }
  }

  static PhoneAccountHandle account(String id) {
    return new PhoneAccountHandle(new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), id);
  }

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
          if (!m.getName().equals("asBinder")) telecom.add(m.getName() + java.util.Arrays.toString(args));
          return null;
        }));
    return binder;
  }

  static ParcelableCall call(int state, int direction, DisconnectCause cause) {
    return new ParcelableCall.ParcelableCallBuilder().setId("t1").setState(state)
        .setHandle(Uri.fromParts("tel", "+8801711000000", null)).setCallDirection(direction).setAccountHandle(SIM2)
        .setDisconnectCause(cause).setCannedSmsResponses(List.of()).setChildCallIds(List.of())
        .setConferenceableCallIds(List.of()).createParcelableCall();
  }

  private JSONObject act(String action) throws Exception {
    return ok("callAction", "{'callId':'" + events("callState").get(0).getString("callId") + "','action':'" + action + "','digit':'5'}");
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
    TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    for (PhoneAccountHandle h : List.of(SIM1, SIM2)) {
      tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
      shadowOf(phone).setTelephonyManagerForHandle(h, new TelephonyManager(app, Integer.parseInt(h.getId())));
    }
    launch();
    ok("placeSimCall", "{'number':'01711000000','slot':1}");
    assertEquals("01711000000", shadowOf(tm).getAllOutgoingCalls().get(0).address.getSchemeSpecificPart());
    assertEquals(SIM2, shadowOf(tm).getAllOutgoingCalls().get(0).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    assertEquals("Number lagbe", rejection(call("placeSimCall", "{'number':''}")));
  }

  @Test
  public void ringingSimCallIsReportedAndObeysCallActions() throws Exception {
    launch();
    listen("callState");
    IInCallService telecomSide = bind();
    telecomSide.addCall(call(Call.STATE_RINGING, DIRECTION_INCOMING, null));
    idle();
    JSONObject ringing = events("callState").get(0);
    assertEquals("{'kind':'sim','state':'ringing','number':'+8801711000000','direction':'in','slot':1}",
        json(ringing).replaceFirst("'callId':'[^']+',", ""));
    assertEquals("SIM call", ringing().extras.getString("android.text"));
    assertEquals(1, ok("listCalls").getJSONArray("calls").length());
    for (String action : new String[] {"answer", "reject", "end", "hold", "unhold", "dtmf", "mute", "speaker"}) act(action);
    assertEquals("[answerCall[t1, 0], rejectCall[t1, false, null], disconnectCall[t1], holdCall[t1], unholdCall[t1], "
        + "playDtmfTone[t1, 5], stopDtmfTone[t1], mute[true], setAudioRoute[8, null]]", telecom.toString());

    telecomSide.updateCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    assertNull(ringing());
    assertTrue(ok("startRecording", "{'callId':'" + ringing.getString("callId") + "'}").getBoolean("started"));
    telecomSide.updateCall(call(Call.STATE_DISCONNECTED, DIRECTION_INCOMING,
        new DisconnectCause(DisconnectCause.REMOTE, "Call ended", null, "remote hangup")));
    idle();
    List<JSONObject> states = events("callState");
    assertTrue(json(states.get(states.size() - 1)).contains("'state':'disconnected','number':'+8801711000000','direction':'in','slot':1,'reason':'Call ended'"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());
    assertFalse(ok("stopRecording", "{}").has("path"));
  }

  @Test
  public void outgoingSimCallBringsTheAppForward() throws Exception {
    bind().addCall(call(Call.STATE_DIALING, DIRECTION_OUTGOING, null));
    idle();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void speakerOrEarpieceWithoutCallRoutesTheAppsAudio() throws Exception {
    AudioManager am = app.getSystemService(AudioManager.class);
    shadowOf(am).setAvailableCommunicationDevices(List.of(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    launch();
    for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE}) {
      ok("callAction", "{'callId':'none','action':'" + (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "speaker" : "earpiece") + "'}");
      assertEquals(type, am.getCommunicationDevice().getType());
    }
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
  }

  @Test
  public void recordingDropsSilentSourcesThenRecordsOnSpeaker() throws Exception {
    launch();
    listen("recordingNote");
    bind().addCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    idle();
    String callId = CallRegistry.snapshot().getJSONObject(0).getString("callId");
    assertEquals("{'started':true}", json(ok("startRecording", "{'callId':'" + callId + "'}")));
    assertEquals(List.of(VOICE_CALL), Device.sources);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of(VOICE_CALL, MIC), Device.sources);
    assertTrue(telecom.contains("setAudioRoute[8, null]"));
    assertTrue(events("recordingNote").get(0).getString("message").startsWith("Speaker on kore"));
    assertTrue(ok("stopRecording", "{}").getString("path").matches(".*/recordings/sim-\\d+\\.m4a"));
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
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of(VOICE_CALL, VOICE_RECOGNITION,
        VOICE_COMMUNICATION, MIC), Device.sources);
    assertTrue(events("recordingNote").get(0).getString("message").startsWith("Ei phone call er awaz"));
  }

  @Test
  public void speakerFallbackAtOnceAnswersItsNoteAndNoMicrophoneIsRefused() throws Exception {
    Device.refused.add(VOICE_CALL);
    launch();
    assertTrue(ok("startRecording", "{'callId':'x'}").getString("reason").startsWith("Speaker on kore"));
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("Microphone permission dey ni", rejection(denied("startRecording", "{'callId':'x'}")));
  }
}
