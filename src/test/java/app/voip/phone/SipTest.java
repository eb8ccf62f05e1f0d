package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.linphone.core.*;
import org.robolectric.Robolectric;

public class SipTest extends AppTest {
  static final String ACCOUNT = "{'enabled':true,'username':'1001','password':'pw','domain':'sip.example.net'}";

  @Before
  public void allowMicrophone() {
    grant(Manifest.permission.RECORD_AUDIO);
  }

  private void register() throws Exception {
    launch();
    listen("sipRegistration");
    listen("callState");
    ok("sipRegister", "{'account':" + ACCOUNT + "}");
  }

  /** The network's side: a call comes in to the registered account. */
  private Call incoming() throws Exception {
    Core core = (Core) field(SipManager.get(app), "core");
    return core.receiveIncomingCall(Factory.instance().createAddress("sip:2002@sip.example.net"));
  }

  private JSONObject last(String event) throws Exception {
    List<JSONObject> all = events(event);
    return all.get(all.size() - 1);
  }

  private JSONObject lastCallState() throws Exception { return last("callState"); }

  private void act(JSONObject state, String action) throws Exception {
    ok("callAction", "{'callId':'" + state.getString("callId") + "','action':'" + action + "','digit':'5'}");
  }

  @Test
  public void registerAndUnregister() throws Exception {
    register();
    assertEquals("1001", new JSONObject(Prefs.sipJson(app)).getString("username"));
    assertTrue(last("sipRegistration").getBoolean("registered"));
    assertTrue(ok("sipStatus").getBoolean("registered"));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SipService.class.getName(), started.getComponent().getClassName());
    SipService service = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    ok("sipUnregister");
    assertNull(Prefs.sipJson(app));
    assertFalse(last("sipRegistration").getBoolean("registered"));
    assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void blankUserIsRejectedAndDisabledAccountRegistersNothing() throws Exception {
    launch();
    JSONObject r = call("sipRegister", "{'account':" + ACCOUNT.replace("'1001'", "' '") + "}");
    assertEquals("SIP address thik na", rejection(r));
    ok("sipRegister", "{'account':" + ACCOUNT.replace("true", "false") + "}");
    assertFalse(ok("sipStatus").getBoolean("registered"));
  }

  @Test
  public void savedAccountIsRegisteredOnStartAndOnServiceRestart() throws Exception {
    Prefs.get(app).edit().putString("sip", ACCOUNT).commit();
    launch();
    assertTrue(ok("sipStatus").getBoolean("registered"));
    setStatic(SipManager.class, "instance", null);
    Robolectric.buildService(SipService.class).create().get().onStartCommand(null, 0, 1);
    assertTrue(SipManager.get(app).isRegistered());
  }

  @Test
  public void placeSipCallDialsAndRings() throws Exception {
    register();
    ok("placeSipCall", "{'number':'3003'}");
    List<JSONObject> states = events("callState");
    assertEquals("dialing", states.get(0).getString("state"));
    assertEquals("{'kind':'sip','state':'ringing','number':'3003','direction':'out'}",
        json(lastCallState()).replaceFirst("'callId':'[^']+',", ""));
    assertEquals(states.get(0).getString("callId"), ok("listCalls").getJSONArray("calls").getJSONObject(0).getString("callId"));
    assertEquals("Number thik na", rejection(call("placeSipCall", "{'number':''}")));
  }

  @Test
  public void incomingSipCallRingsAndObeysCallActions() throws Exception {
    register();
    Call call = incoming();
    Notification n = ringing();
    assertEquals("2002", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("IP call", n.extras.getString(Notification.EXTRA_TEXT));
    JSONObject ringing = lastCallState();
    assertEquals("ringing in", ringing.getString("state") + " " + ringing.getString("direction"));

    shadowOf(app).clearNextStartedActivities();
    act(ringing, "answer");
    assertEquals("active", lastCallState().getString("state"));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    act(ringing, "hold");
    assertEquals("holding", lastCallState().getString("state"));
    act(ringing, "unhold");
    assertEquals("active", lastCallState().getString("state"));
    act(ringing, "dtmf");
    act(ringing, "mute");
    act(ringing, "speaker");
    assertEquals("5", call.getSentDtmfs());
    assertFalse(call.getCore().isMicEnabled());
    assertEquals(AudioDevice.Type.Speaker, call.getOutputAudioDevice().getType());

    String started = json(ok("startRecording", "{'callId':'" + ringing.getString("callId") + "'}"));
    assertEquals("{'started':true}", started);
    File[] files = new File(app.getExternalFilesDir(null), "recordings").listFiles((d, name) -> name.matches("sip-\\d+\\.wav"));
    assertEquals(1, files.length);
    ok("stopRecording", "{'callId':'" + ringing.getString("callId") + "'}");
    assertFalse(call.isRecording());

    act(ringing, "end");
    assertEquals("disconnected", lastCallState().getString("state"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());
  }

  @Test
  public void ringingScreenAnswerAndNotificationDeclineReachTheSipCall() throws Exception {
    register();
    incoming();
    controller.newIntent(shadowOf(ringing().actions[1].actionIntent).getSavedIntent());
    assertEquals("active", lastCallState().getString("state"));
    incoming();
    ringing().actions[0].actionIntent.send();
    idle();
    assertEquals("disconnected", lastCallState().getString("state"));
    assertNull(ringing());
  }
}
