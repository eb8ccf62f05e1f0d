package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.Call;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import lookup.LookupServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class StartTest extends AppTest {
  @Test
  public void launchLoadsPluginMakesChannelsAndAsksForNotifications() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch();
    assertTrue(activity.getBridge().getPlugin("VoipNative").getInstance() instanceof VoipNativePlugin);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (String ch : new String[] {"incoming_calls", "caller_id", "sip_service"}) assertNotNull(ch, nm.getNotificationChannel(ch));
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void dialAndSmsIntentsGiveDialRequestsOnLaunchAndLater() throws Exception {
    launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+8801711000000")));
    listen("dialRequest");
    controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:555?body=hi")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/1")));
    assertEquals("[{'number':'+8801711000000','kind':'call'}, {'number':'555','kind':'sms'}]", json(events("dialRequest")));
  }

  @Test
  public void setAuthStoresWhatPrefsReadsAndMissingAsEmpty() throws Exception {
    launch();
    ok("setAuth", "{'apiBase':'https://api.example.net','token':'t1'}");
    assertEquals("https://api.example.net", Prefs.apiBase(app));
    assertEquals("t1", Prefs.token(app));
    ok("setAuth", "{'apiBase':'https://api.example.net'}");
    assertEquals("", Prefs.token(app));
  }

  @Test
  public void rolesAnswerHeldAtOnceAndOthersThroughTheRoleDialog() throws Exception {
    launch();
    shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
    assertEquals("{'recorder':false,'dialer':true,'sms':false,'screening':true}", json(ok("getRoles")));
    assertTrue(ok("requestDialerRole").getBoolean("granted"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    for (String role : new String[] {RoleManager.ROLE_SMS, RoleManager.ROLE_CALL_SCREENING}) {
      boolean sms = role.equals(RoleManager.ROLE_SMS);
      String id = send(sms ? "requestSmsRole" : "requestScreeningRole", "{}");
      ShadowActivity.IntentForResult dialog = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
      assertEquals(role, dialog.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
      shadowOf(activity).receiveResult(dialog.intent, sms ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      assertEquals(sms, await(id).getJSONObject("data").getBoolean("granted"));
    }
  }

  @Test
  public void openRecorderSettingsOpensAccessibilitySettings() throws Exception {
    launch();
    ok("openRecorderSettings");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  /** FCM's part: a data message handed to the messaging service. */
  private void push(String... keyValues) {
    Bundle data = new Bundle();
    for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
    Robolectric.buildService(PushService.class).create().get().handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
  }

  static String shown(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT); }

  @Test
  public void callPushRingsWithTheWholeDataAsPayload() throws Exception {
    push("type", "call", "callId", "p1", "name", "Karim", "phone", "+8801811000000", "video", "true");
    Notification n = ringing();
    assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Karim: Video call · +8801811000000", shown(n));
    JSONObject payload = new JSONObject(shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("payload"));
    assertEquals("p1 Karim +8801811000000 true call", payload.getString("callId") + " " + payload.getString("name") + " "
        + payload.getString("phone") + " " + payload.getString("video") + " " + payload.getString("type"));

    CallNotifications.cancelIncoming(app);
    push("type", "message", "callId", "p2");
    push("type", "call", "name", "Karim");
    assertNull(ringing());
  }

  @Test
  public void newTokenIsStored() {
    Robolectric.buildService(PushService.class).create().get().onNewToken("fcm-token-1");
    assertEquals("fcm-token-1", Prefs.get(app).getString("fcmToken", null));
  }

  @Test
  public void getPushTokenSettlesWithWhatFcmGives() throws Exception {
    Robolectric.buildContentProvider(FirebaseInitProvider.class).create("app.voip.phone.firebaseinitprovider");
    try {
      launch();
      assertTrue(ok("getPushToken").isNull("token"));
    } finally {
      FirebaseApp.clearInstancesForTest();
    }
  }

  @Test
  public void appCallRingsUntilEndedAndItsAnswerOrDeclineGoesToTheWebUi() throws Exception {
    launch();
    listen("appCallAction");
    ok("showIncomingAppCall", "{'callId':'a1','phone':'+8801911000000'}");
    assertEquals("+8801911000000: App call", shown(ringing()));
    assertEquals("{}", shadowOf(ringing().actions[1].actionIntent).getSavedIntent().getStringExtra("payload"));
    ok("endAppCallUi");
    assertNull(ringing());

    ok("showIncomingAppCall", "{'callId':'a2','name':'Rahim','payload':'r7'}");
    controller.newIntent(shadowOf(ringing().actions[1].actionIntent).getSavedIntent());
    assertNull(ringing());
    ok("showIncomingAppCall", "{'callId':'a3','name':'Nadia'}");
    ringing().actions[0].actionIntent.send();
    assertNull(ringing());
    assertEquals("[{'callId':'a2','action':'answer','payload':'r7'}, {'callId':'a3','action':'reject','payload':'{}'}]", json(events("appCallAction")));
  }

  /** Telecom's part: an incoming call handed to the screening service, which must allow it at once; then the lookup's notification. */
  private String screen(String number) throws Exception {
    CallerIdService svc = Robolectric.buildService(CallerIdService.class).create().get();
    svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
        .setCallDirection(Call.Details.DIRECTION_INCOMING).build());
    assertFalse(shadowOf(svc).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
    for (int i = 0; i < 200 && notification(4200) == null; i++) Thread.sleep(10);
    Notification n = notification(4200);
    app.getSystemService(NotificationManager.class).cancelAll();
    return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test
  public void screenedCallsAreNamedOrWarnedFromTheServerWhenATokenIsSet() throws Exception {
    HttpServer server = LookupServer.start(0, "tok", Path.of("stubs/server/lookup/callers.csv"));
    try {
      launch();
      String apiBase = "'apiBase':'http://localhost:" + server.getAddress().getPort() + "'";
      ok("setAuth", "{" + apiBase + "}");
      assertNull(screen("+8801712345678"));
      ok("setAuth", "{" + apiBase + ",'token':'tok'}");
      assertEquals("Rahim Uddin: +8801712345678 · App user", screen("01712-345678"));
      assertEquals("Possible spam: Karim Traders: +8801911222333 · 4 jon spam report koreche", screen("+8801911222333"));
      assertNull(screen("+8801700000000"));
    } finally {
      server.stop(0);
    }
  }
}
