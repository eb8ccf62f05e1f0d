/*
 * Hosts the Capacitor bridge and turns launch intents into dial requests or call answers. onCreate
 * registers the native plugin, enables edge-to-edge drawing and lockscreen display, then handles
 * the starting intent; onNewIntent sends later intents through the same handler. Dial, view and
 * send intents reach VoipNativePlugin.dialRequest as "call" or "sms", and the answer action
 * reaches CallNotifications.handleAction. A handled intent's action is reset to ACTION_MAIN so it
 * is not processed twice.
 */
package app.voip.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Custom plugins are registered before super.onCreate.
    registerPlugin(VoipNativePlugin.class);
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    // Lockscreen e incoming call UI dekhabe ar screen jagabe, API 27+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    // The launching intent is processed here; intents arriving while the activity already exists
    // come through onNewIntent instead.
    handleCallIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleCallIntent(intent);
  }

  private void handleCallIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (Intent.ACTION_DIAL.equals(action)
        || Intent.ACTION_VIEW.equals(action)
        || Intent.ACTION_SENDTO.equals(action)
        || Intent.ACTION_SEND.equals(action)) {
      final Uri data = intent.getData();
      final String scheme = data == null ? "" : data.getScheme();
      // A missing URI gives an empty scheme and number, so a bare ACTION_DIAL still forwards an
      // empty number.
      String number = data == null ? "" : data.getSchemeSpecificPart();
      // Query text is dropped, e.g. "smsto:555?body=hi" yields "555".
      if (number != null && number.contains("?")) {
        number = number.substring(0, number.indexOf('?'));
      }
      final boolean sms = scheme != null && (scheme.startsWith("sms") || scheme.startsWith("mms"));
      // A view or send intent with any other scheme (such as http) is not forwarded, but it is
      // still consumed below.
      if ("tel".equals(scheme) || sms || Intent.ACTION_DIAL.equals(action)) {
        VoipNativePlugin.dialRequest(number == null ? "" : number, sms ? "sms" : "call");
      }
      intent.setAction(Intent.ACTION_MAIN);
      return;
    }
    if (!CallNotifications.ACTION_ANSWER.equals(action)) return;
    // Ringing screen er answer button theke ashle call answer kora hoy.
    CallNotifications.handleAction(this, true,
        intent.getStringExtra("callId"),
        intent.getStringExtra("kind"),
        intent.getStringExtra("payload"));
    // Intent ke normal launch hisebe mark kora hoy jate abar handle na hoy.
    intent.setAction(Intent.ACTION_MAIN);
  }
}
