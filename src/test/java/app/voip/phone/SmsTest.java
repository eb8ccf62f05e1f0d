package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = SmsTest.SmsService.class)
public class SmsTest extends AppTest {
  static final String[] SMS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};

  /** The system's SMS service: the default SIM's subscription is 3. */
  @Implements(SmsManager.class)
  public static class SmsService extends ShadowSmsManager {
    @RealObject private SmsManager self;

    @Implementation
    protected int getSubscriptionId() {
      int sub = ReflectionHelpers.getField(self, "mSubId");
      return sub == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? 3 : sub;
    }
  }

  /** A system provider's part: rows by path, in the asked projection's order, and what the app asked of it and wrote. */
  public static class Rows extends ContentProvider {
    final Map<String, Object[][]> rows = new HashMap<>();
    final List<String> log = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      log.add("query " + uri.getPath() + " " + sort);
      MatrixCursor c = new MatrixCursor(projection);
      for (Object[] row : rows.getOrDefault(uri.getPath(), new Object[0][])) c.addRow(row);
      return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
      log.add("insert " + uri.getPath() + " " + v.getAsString("address") + " " + v.getAsString("body") + " read=" + v.getAsString("read"));
      return Uri.withAppendedPath(uri, "41");
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  static Rows provider(String authority) { return Robolectric.buildContentProvider(Rows.class).create(authority).get(); }

  /** The network's part: one SMS-DELIVER PDU (3GPP), with no service-centre address. */
  static byte[] pdu(String text) {
    byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, "+8801711000000", text, 0).encodedMessage;
    byte[] pdu = new byte[tpdu.length + 1];
    System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
    return pdu;
  }

  static String sent(SmsManager sm) {
    ShadowSmsManager.TextMultipartParams p = shadowOf(sm).getLastSentMultipartTextMessageParams();
    return p == null ? null : p.getDestinationAddress() + " " + p.getParts();
  }

  @Test
  public void readDeviceContactsGivesEachNumberWithItsContactsEmail() throws Exception {
    Rows contacts = provider("com.android.contacts");
    contacts.rows.put("/data/phones", new Object[][] {{"1", "Rahim", "+8801711000000"}, {"1", "Rahim", "+8801811000000"}, {"2", "Karim", "+8801911000000"}});
    contacts.rows.put("/data/emails", new Object[][] {{"1", "rahim@example.com"}});
    grant(Manifest.permission.READ_CONTACTS);
    launch();
    assertEquals("[{'name':'Rahim','phone':'+8801711000000','email':'rahim@example.com'},"
        + "{'name':'Rahim','phone':'+8801811000000','email':'rahim@example.com'},"
        + "{'name':'Karim','phone':'+8801911000000'}]", json(ok("readDeviceContacts").getJSONArray("contacts")));
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    assertEquals("Contacts permission dey ni", rejection(denied("readDeviceContacts", "{}")));
  }

  @Test
  public void smsIsListedNewestFirstAndSentOnTheSlotsSimWithASentCopyOnlyWithPermission() throws Exception {
    Rows sms = provider("sms");
    sms.rows.put("", new Object[][] {
        {"9", "+8801711000000", "Kothay?", 300L, 1, 0}, {"8", "+8801711000000", "Ashchi", 200L, 2, 1}, {"7", "+8801711000000", "draft", 100L, 3, 1}});
    grant(Manifest.permission.READ_PHONE_STATE);
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
        SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo()));
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    launch();
    assertEquals(0, ok("listSms").getJSONArray("messages").length());
    assertNull(shadowOf(activity).getLastRequestedPermission());
    grant(SMS);
    assertEquals("[{'id':'9','address':'+8801711000000','body':'Kothay?','date':300,'type':'inbox','read':false},"
        + "{'id':'8','address':'+8801711000000','body':'Ashchi','date':200,'type':'sent','read':true}]",
        json(ok("listSms").getJSONArray("messages")));
    ok("sendSms", "{'to':'+8801711000000','text':'Ashchi','slot':1}");
    assertEquals("+8801711000000 [Ashchi]", sent(app.getSystemService(SmsManager.class).createForSubscriptionId(7)));
    assertEquals(List.of("query  date DESC LIMIT 1000", "insert /sent +8801711000000 Ashchi read=1"), sms.log);
    shadowOf(app).denyPermissions(SMS);
    assertEquals("SMS permission dey ni", rejection(denied("sendSms", "{'to':'+8801711000000','text':'x'}")));
  }

  @Test
  public void incomingMultipartSmsIsJoinedStoredAndAnnounced() throws Exception {
    Rows sms = provider("sms");
    launch();
    listen("smsReceived");
    app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", SmsMessage.FORMAT_3GPP)
        .putExtra("pdus", new Object[] {pdu("Hello "), pdu("world")}));
    idle();
    assertEquals(List.of("insert /inbox +8801711000000 Hello world read=0"), sms.log);
    JSONObject received = events("smsReceived").get(0);
    received.remove("date");
    assertEquals("{'id':'41','address':'+8801711000000','body':'Hello world','type':'inbox','read':false}", json(received));
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("+8801711000000", n.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void quickReplySendsTheTextToTheIntentsNumberAndStops() {
    for (String text : new String[] {null, "Pore phone dicchi"}) {
      Sms.RespondService svc = Robolectric.buildService(Sms.RespondService.class,
          new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+8801711000000")).putExtra(Intent.EXTRA_TEXT, text))
          .create().startCommand(0, 1).get();
      assertTrue(shadowOf(svc).isStoppedBySelf());
      assertEquals(text == null ? null : "+8801711000000 [Pore phone dicchi]", sent(svc.getSystemService(SmsManager.class)));
    }
  }
}
