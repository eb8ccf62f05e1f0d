/*
 * Foreground service that keeps the process alive while a SIP account is registered; SipManager
 * starts it after register and stops it on unregister. Each start command posts an ongoing
 * low-priority notification that opens MainActivity and promotes the service to the foreground,
 * typed as a phone-call service on API 30+. When the system restarts it with a null intent, it
 * re-registers from saved SIP settings.
 */
package app.voip.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Foreground service rakhe jate SIP registration background/lock-screen e active thake. */
public class SipService extends Service {
  @Override public IBinder onBind(Intent intent) { return null; }

  static void start(Context c) {
    // A refused foreground start throws; swallowing it lets register still succeed.
    try { ContextCompat.startForegroundService(c, new Intent(c, SipService.class)); } catch (Exception ignored) {}
  }

  static void stop(Context c) {
    c.stopService(new Intent(c, SipService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The service channel must exist before the notification is posted on it.
    CallNotifications.ensureChannels(this);
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, CallNotifications.CH_SERVICE)
        .setSmallIcon(android.R.drawable.sym_action_call)
        .setContentTitle("IP call ready")
        .setContentText("Incoming IP call ashle ring korbe")
        .setOngoing(true)
        .setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
    // Below API 30 no foreground type is passed.
    int type = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    // The fixed id 7001 means repeated starts replace one notification.
    ServiceCompat.startForeground(this, 7001, n, type);

    // Platform pore intent ছাড়াই restart korle saved SIP credentials theke register thakbe.
    if (intent == null) SipManager.get(this).restore();
    return START_STICKY;
  }
}
