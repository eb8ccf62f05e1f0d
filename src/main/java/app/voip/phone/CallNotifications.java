/*
 * Posts the incoming-call notification and a separate caller-ID notification, and routes an answer
 * or decline back to the owner of the call. showIncoming makes sure the channels exist, then wires
 * three PendingIntents: one that opens MainActivity, an answer intent that opens MainActivity with
 * ACTION_ANSWER and the call's extras, and a decline broadcast to CallActionReceiver. The receiver
 * calls handleAction, which cancels the notification and dispatches by kind.
 */
package app.voip.phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.getcapacitor.JSObject;

/**
 * Incoming-call notifications for SIM, IP and app calls:
 * - full-screen intent → opens MainActivity
 * - CallStyle buttons → answer / decline straight from the notification
 */
public final class CallNotifications {

  static final String CH_CALLS = "incoming_calls";
  static final String CH_INFO = "caller_id";
  static final String CH_SERVICE = "sip_service";
  static final String ACTION_ANSWER = "app.voip.phone.CALL_ANSWER";
  /**
   * Every incoming-call notification uses this id, so a new call replaces the one showing and
   * cancelIncoming removes whichever is current.
   */
  static final int ID_INCOMING = 4101;

  private CallNotifications() {}

  /**
   * Once a channel exists, Android keeps its sound, vibration and importance, so changes here do
   * not reach channels already created on a device.
   */
  static void ensureChannels(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    NotificationChannel calls = new NotificationChannel(
      CH_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
    calls.enableVibration(true);
    // Vibrates at once for 800 ms, pauses 600 ms, then vibrates 800 ms.
    calls.setVibrationPattern(new long[] { 0, 800, 600, 800 });
    nm.createNotificationChannel(calls);

    nm.createNotificationChannel(new NotificationChannel(
      CH_INFO, "Caller ID", NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel(
      CH_SERVICE, "IP call connection", NotificationManager.IMPORTANCE_MIN));
  }

  static void showIncoming(Context ctx, String callId, String kind, String name, String num, boolean video) {
    // Same as the full overload, with an empty JSON object as the payload.
    showIncoming(ctx, callId, kind, name, num, video, "{}");
  }

  static void showIncoming(Context ctx, String callId, String kind,
                           String name, String num, boolean video, String payload) {
    ensureChannels(ctx);

    Intent open = new Intent(ctx, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 1, 2 and 3 keep the three PendingIntents apart; with FLAG_UPDATE_CURRENT a
    // later call reuses each one and replaces its extras, so the buttons carry the latest callId.
    PendingIntent full = PendingIntent.getActivity(ctx, 1, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent answ = new Intent(ctx, MainActivity.class)
      .setAction(ACTION_ANSWER)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("callId", callId).putExtra("kind", kind)
      .putExtra("payload", payload);
    PendingIntent answerPi = PendingIntent.getActivity(ctx, 2, answ,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    PendingIntent declinePi = action(ctx, "reject", callId, kind, payload, 3);

    // The title falls back from name to number to "Unknown"; e.g. name null and num "123" gives
    // title "123", and since num equals the title, the content text gets no number suffix.
    String display = (name != null && !name.isEmpty())
      ? name : ((num != null && !num.isEmpty()) ? num : "Unknown");

    Person caller = new Person.Builder().setName(display).setImportant(true).build();

    // The video flag counts only when kind is neither "sim" nor "sip"; e.g. kind null with video
    // true gives "Video call".
    String type = "sim".equals(kind) ? "SIM call"
      : "sip".equals(kind) ? "IP call"
      : video ? "Video call" : "App call";

    // Ongoing and not auto-cancelled, so it stays until cancelIncoming runs or the 60-second
    // timeout removes it.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALLS)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(display)
      .setContentText(type + (num != null && !num.isEmpty() && !num.equals(display) ? " · " + num : ""))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(60_000)
      .setFullScreenIntent(full, true)
      .setContentIntent(full)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answerPi));

    // A SecurityException from posting is swallowed, so the call goes on without a notification.
    try {
      NotificationManagerCompat.from(ctx).notify(ID_INCOMING, b.build());
    } catch (SecurityException ignored) {}
  }

  static void cancelIncoming(Context ctx) {
    NotificationManagerCompat.from(ctx).cancel(ID_INCOMING);
  }

  static void showInfo(Context ctx, int id, String title, String body) {
    ensureChannels(ctx);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_INFO)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(title)
      .setContentText(body)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setTimeoutAfter(45_000)
      .setAutoCancel(true);
    try {
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * act is upper-cased into the broadcast action, so "reject" becomes app.voip.phone.CALL_REJECT.
   */
  private static PendingIntent action(Context ctx, String act, String callId,
                                      String kind, String payload, int req) {
    Intent i = new Intent(ctx, CallActionReceiver.class)
      .setAction("app.voip.phone.CALL_" + act.toUpperCase())
      .putExtra("callId", callId).putExtra("kind", kind)
      .putExtra("payload", payload);
    return PendingIntent.getBroadcast(ctx, req, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Cancels the incoming notification and passes answer/reject to whoever owns the call. */
  static void handleAction(Context ctx, boolean answer, String callId,
                           String kind, String payload) {
    // The notification goes first; "sim" and "sip" go to their own controllers, and any other
    // kind, null included, reaches the JS side as an appCallAction event with the original
    // payload.
    cancelIncoming(ctx);
    if ("sim".equals(kind)) {
      VoipInCallService.control(callId, answer ? "answer" : "reject", null);
    } else if ("sip".equals(kind)) {
      SipManager.get(ctx).control(callId, answer ? "answer" : "reject", null);
    } else {
      JSObject d = new JSObject();
      d.put("callId", callId);
      d.put("action", answer ? "answer" : "reject");
      d.put("payload", payload);
      VoipNativePlugin.emit("appCallAction", d, true);
    }
  }

  public static class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
      // Every broadcast is treated as a decline; answering goes through the MainActivity intent
      // instead.
      handleAction(ctx, false,
        i.getStringExtra("callId"), i.getStringExtra("kind"), i.getStringExtra("payload"));
    }
  }
}
