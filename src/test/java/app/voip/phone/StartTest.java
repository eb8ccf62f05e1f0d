package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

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
    List<JSONObject> requests = events("dialRequest");
    assertEquals(2, requests.size());
    assertEquals("{'number':'+8801711000000','kind':'call'}", json(requests.get(0)));
    assertEquals("{'number':'555','kind':'sms'}", json(requests.get(1)));
  }

  @Test
  public void ringingScreenAnswerGoesToTheAppCallsOwner() throws Exception {
    launch();
    listen("appCallAction");
    ok("showIncomingAppCall", "{'callId':'a1','name':'Rahim','payload':'r7'}");
    Notification n = ringing();
    Intent answer = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    controller.newIntent(answer);
    assertNull(ringing());
    assertEquals("{'callId':'a1','action':'answer','payload':'r7'}",
        json(events("appCallAction").get(0)));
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
    for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      String id = send(result == Activity.RESULT_OK ? "requestSmsRole" : "requestScreeningRole", "{}");
      ShadowActivity.IntentForResult dialog = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
      assertEquals(result == Activity.RESULT_OK ? RoleManager.ROLE_SMS : RoleManager.ROLE_CALL_SCREENING,
          dialog.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
      shadowOf(activity).receiveResult(dialog.intent, result, null);
      assertEquals(result == Activity.RESULT_OK, await(id).getJSONObject("data").getBoolean("granted"));
    }
  }

  @Test
  public void openRecorderSettingsOpensAccessibilitySettings() throws Exception {
    launch();
    ok("openRecorderSettings");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }
}
