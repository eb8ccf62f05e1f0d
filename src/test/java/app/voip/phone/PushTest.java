package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
  /** FCM's part: a data message handed to the messaging service. */
  private void push(String... keyValues) {
    Bundle data = new Bundle();
    for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
    Robolectric.buildService(PushService.class).create().get()
        .handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
  }

  @Test
  public void callPushRingsWithTheWholeDataAsPayload() throws Exception {
    push("type", "call", "callId", "p1", "name", "Karim", "phone", "+8801811000000", "video", "true");
    Notification n = ringing();
    assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Karim", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Video call · +8801811000000", n.extras.getString(Notification.EXTRA_TEXT));
    Intent answer = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    JSONObject payload = new JSONObject(answer.getStringExtra("payload"));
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
  public void appCallRingsUntilEndedAndDeclineGoesToTheWebUi() throws Exception {
    launch();
    listen("appCallAction");
    ok("showIncomingAppCall", "{'callId':'a2','phone':'+8801911000000'}");
    Notification n = ringing();
    assertEquals("+8801911000000", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("App call", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("{}", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("payload"));
    ok("endAppCallUi");
    assertNull(ringing());

    ok("showIncomingAppCall", "{'callId':'a3','name':'Nadia','payload':'{}'}");
    ringing().actions[0].actionIntent.send();
    assertNull(ringing());
    assertEquals("{'callId':'a3','action':'reject','payload':'{}'}", json(events("appCallAction").get(0)));
  }
}
