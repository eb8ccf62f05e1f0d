package app.voip.phone;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // App offline holeo FCM offer ashle normal phone ringing er moto UI dekhabo.
    if (!"call".equals(d.get("type"))) return;
    String callId = d.get("callId");
    if (callId == null) return;
    // Puro push data payload hisebe pathano hoy.
    String payload = "{}";
    // If conversion fails, payload stays "{}", so showIncoming always receives JSON text.
    try { payload = new JSONObject(d).toString(); } catch (Exception ignored) {}
    CallNotifications.showIncoming(this, callId, "app", d.get("name"), d.get("phone"), "true".equals(d.get("video")), payload);
  }

  @Override
  public void onNewToken(String token) {
    // The token is only stored locally here and is not sent anywhere by this method.
    Prefs.get(this).edit().putString("fcmToken", token).apply();
  }
}
