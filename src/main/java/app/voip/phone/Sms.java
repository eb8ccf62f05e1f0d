/*
 * Reads, sends and stores SMS through the Telephony provider and hands them to JS as objects with
 * id, address, body, date, type and read. list queries the newest messages. send splits the text,
 * sends it on an optional SIM slot and, when this app is the default SMS app, writes the sent copy
 * itself. The nested components serve default-app duties: RespondService sends the text of respond
 * intents, DeliverReceiver stores incoming messages in the inbox, emits smsReceived and posts a
 * notification, and MmsReceiver does nothing.
 */
package app.voip.phone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

/** SMS content provider bridge: read/list/send + default SMS app delivery hooks. */
public final class Sms {
  private Sms() {}

  /**
   * The sent flag maps to "sent"; anything else is reported as "inbox".
   */
  static JSObject toJs(String id, String address, String body, long date, boolean sent, boolean read) {
    JSObject o = new JSObject();
    o.put("id", id);
    o.put("address", address);
    o.put("body", body);
    o.put("date", date);
    o.put("type", sent ? "sent" : "inbox");
    o.put("read", read);
    return o;
  }

  static JSArray list(Context c, int limit) {
    JSArray arr = new JSArray();
    String[] cols = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ};
    // The limit is appended to the sort order, so 50 gives "date DESC LIMIT 50", the newest 50
    // rows; the cursor closes automatically.
    try (Cursor cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI, cols, null, null, "date DESC LIMIT " + limit)) {
      if (cur == null) return arr;
      while (cur.moveToNext()) {
        int type = cur.getInt(4);
        // Drafts, outbox and failed rows are skipped, so fewer than the limit may be returned.
        if (type != Telephony.Sms.MESSAGE_TYPE_INBOX && type != Telephony.Sms.MESSAGE_TYPE_SENT) continue;
        arr.put(toJs(cur.getString(0), cur.getString(1), cur.getString(2), cur.getLong(3), type == Telephony.Sms.MESSAGE_TYPE_SENT, cur.getInt(5) == 1));
      }
    }
    return arr;
  }

  static void send(Context c, String to, String text, Integer slot) {
    SmsManager sm = manager(c, slot);
    // divideMessage splits long text into parts; no sent or delivery intents are passed, so send
    // status is not reported.
    ArrayList<String> parts = sm.divideMessage(text);
    sm.sendMultipartTextMessage(to, null, parts, null, null);
    // Default app hole nijei sent copy likbo.
    if (c.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(c))) {
      ContentValues v = new ContentValues();
      v.put(Telephony.Sms.ADDRESS, to);
      v.put(Telephony.Sms.BODY, text);
      v.put(Telephony.Sms.DATE, System.currentTimeMillis());
      v.put(Telephony.Sms.READ, 1);
      c.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, v);
    }
  }

  /**
   * A slot is matched against each active subscription's SIM slot index. No match, a null list or
   * a SecurityException falls back to the default manager.
   */
  private static SmsManager manager(Context c, Integer slot) {
    if (slot != null) {
      try {
        List<SubscriptionInfo> subs = c.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (subs != null) for (SubscriptionInfo s : subs) {
          // API 31+ derives a per-subscription manager from the system service; older versions use
          // the static factory.
          if (s.getSimSlotIndex() == slot) return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
              ? c.getSystemService(SmsManager.class).createForSubscriptionId(s.getSubscriptionId())
              : SmsManager.getSmsManagerForSubscriptionId(s.getSubscriptionId());
        }
      } catch (SecurityException ignored) {}
    }
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? c.getSystemService(SmsManager.class) : SmsManager.getDefault();
  }

  /** SENDTO/SMSTO respond service: intent er text ta data URI er number e pathay. */
  public static class RespondService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && intent.getData() != null) {
        // The number comes from the scheme-specific part, e.g. "smsto:555" gives "555".
        String to = intent.getData().getSchemeSpecificPart();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (to != null && text != null) send(this, to, text, null);
      }
      // Stops for this start id only; START_NOT_STICKY avoids a restart with no intent.
      stopSelf(startId);
      return START_NOT_STICKY;
    }
  }

  /** Default-app manifest completeness er jonno MMS receiver; kichu kore na. */
  public static class MmsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {}
  }

  public static class DeliverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
      // Parts of a multipart message are joined in order, and the sender comes from the first
      // part.
      SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
      if (msgs == null || msgs.length == 0) return;
      StringBuilder body = new StringBuilder();
      for (SmsMessage m : msgs) body.append(m.getMessageBody());
      String from = msgs[0].getOriginatingAddress();
      long date = System.currentTimeMillis();
      // Inbox e copy likhe JS ke event ar notification dey.
      ContentValues v = new ContentValues();
      v.put(Telephony.Sms.ADDRESS, from);
      v.put(Telephony.Sms.BODY, body.toString());
      v.put(Telephony.Sms.DATE, date);
      v.put(Telephony.Sms.READ, 0);
      Uri uri = c.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
      // The id is the new row's last path segment, or the timestamp if insert returned null.
      String id = uri != null ? uri.getLastPathSegment() : String.valueOf(date);
      VoipNativePlugin.emit("smsReceived", toJs(id, from, body.toString(), date, false, false), false);
      // The notification id is the time modulo 100000, e.g. 123456789 gives 56789.
      CallNotifications.showInfo(c, (int) (date % 100000), from, body.toString());
    }
  }
}
