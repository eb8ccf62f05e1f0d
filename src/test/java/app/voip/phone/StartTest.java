package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void launchLoadsPluginMakesChannelsAndAsksForNotifications() throws Exception {
    launch();
    assertTrue(activity.getBridge().getPlugin("VoipNative").getInstance() instanceof VoipNativePlugin);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (String ch : new String[] {"incoming_calls", "caller_id", "sip_service"}) assertNotNull(ch, nm.getNotificationChannel(ch));
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(ok("setAuth", "{\"apiBase\":\"http://x\"}").length() == 0);
  }
}
