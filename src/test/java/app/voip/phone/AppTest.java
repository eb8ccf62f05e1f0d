/*
 * Runs the app end to end under Robolectric. Each test launches MainActivity, or builds a service
 * directly, and sends plugin calls through the bridge's JavaScript interface the way the web UI
 * does. It then reads answers and events back from the scripts the WebView was asked to evaluate.
 * Shadows replace the service-worker controller, record evaluated scripts, log or refuse
 * MediaRecorder audio sources, and map the default SMS subscription to 3. Shared static lists are
 * cleared before each test, and the app's singletons and CallRegistry maps are reset after it, so
 * no test sees another's state. Helpers fake Telecom binding, FCM pushes, incoming SIP calls and
 * system content providers.
 */
package app.voip.phone;

import static android.Manifest.permission.*;
import static android.app.role.RoleManager.*;
import static android.media.AudioDeviceInfo.*;
import static android.media.MediaRecorder.AudioSource.*;
import static android.telecom.Call.Details.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.*;
import android.app.*;
import android.app.role.RoleManager;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.telecom.*;
import android.telecom.DisconnectCause;
import android.telephony.*;
import android.view.accessibility.AccessibilityManager;
import android.webkit.*;
import com.android.internal.telecom.*;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import lookup.LookupServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and calls the plugin as the web UI does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.NoServiceWorkers.class, AppTest.RecordingWebView.class, AppTest.Recorder.class, AppTest.SmsService.class})
public class AppTest {
  // Static because the WebView shadow writes to it and the static answers() reads it. Iterating a
  // CopyOnWriteArrayList walks a snapshot, so a script added while answers() loops cannot break
  // the loop.
  static final List<String> evaluated = new CopyOnWriteArrayList<>();
  // The handle ids "3" and "7" match the subscription ids set up in setUpPhone. The SIM test
  // parses these ids to build a TelephonyManager for each handle.
  static final PhoneAccountHandle SIM1 = account("3"), SIM2 = account("7");
  // The account is written with single quotes because the bridge messages are built by string
  // concatenation and org.json accepts single-quoted strings. Tests derive blank and disabled
  // variants by replacing '1001' or true.
  static final String ACCOUNT = "{'enabled':true,'username':'1001','password':'pw','domain':'sip.example.net'}";
  // The three SMS permissions are granted and denied as a group.
  static final String[] SMS = {SEND_SMS, READ_SMS, RECEIVE_SMS};
  // Each IInCallAdapter call made by the app lands here as the method name followed by
  // Arrays.toString of its arguments, for example "holdCall[t1]".
  final List<String> telecom = new CopyOnWriteArrayList<>();
  Application app;
  MainActivity activity;
  ActivityController<MainActivity> controller;
  // Feeds the callback ids c1, c2, … and the unique FCM message ids, so both draw from one
  // increasing counter.
  private int calls;

  /** Robolectric has no WebView provider, so no service-worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The anonymous controller's settings getter returns null and its client setter does
      // nothing. This is enough for code that only fetches the instance and sets a client.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
      };
    }
  }

  /** Keeps the scripts with answers and events for the web UI. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // The script is recorded before the shadow runs it, so every answer or event the plugin
      // sends is visible to answers().
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Logs each audio source asked for; refuses those in refused. */
  @Implements(MediaRecorder.class)
  public static class Recorder extends ShadowMediaRecorder {
    /**
     * sources lists every requested source in order, refused ones included. refused is filled by a
     * test before it starts a recording.
     */
    static final List<Integer> sources = new CopyOnWriteArrayList<>(), refused = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void setAudioSource(int source) {
      // Logging comes before the refusal check, so a test can assert the whole sequence of sources
      // tried, including the ones that failed.
      sources.add(source);
      if (refused.contains(source)) throw new IllegalStateException("source not allowed");
      super.setAudioSource(source);
    }
  }

  /** The default SIM's subscription is 3. */
  @Implements(SmsManager.class)
  public static class SmsService extends ShadowSmsManager {
    /**
     * The real SmsManager behind this shadow, read for its subscription field.
     */
    @RealObject private SmsManager self;

    @Implementation
    protected int getSubscriptionId() {
      int sub = ReflectionHelpers.getField(self, "mSubId");
      // A manager created for the default subscription reports 3, the subscription of slot 0. A
      // manager made with createForSubscriptionId(7) keeps 7.
      return sub == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? 3 : sub;
    }
  }

  /** A system provider: rows by path, in projection order; logs queries and inserts. */
  public static class Rows extends ContentProvider {
    final Map<String, Object[][]> rows = new HashMap<>();
    final List<String> log = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // The logged sort string exposes the app's ordering and limit. A root query logs as "query
      // date DESC LIMIT 1000", with two spaces because the path is empty.
      log.add("query " + uri.getPath() + " " + sort);
      MatrixCursor c = new MatrixCursor(projection);
      // An unknown path yields an empty cursor rather than null.
      for (Object[] row : rows.getOrDefault(uri.getPath(), new Object[0][])) c.addRow(row);
      return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
      log.add("insert " + uri.getPath() + " " + v.getAsString("address") + " " + v.getAsString("body") + " read=" + v.getAsString("read"));
      // Every insert answers with id 41. The smsReceived event is expected to carry id '41'
      // because of this.
      return Uri.withAppendedPath(uri, "41");
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /** A current WebView; SIM slots 0 and 1 are subscriptions 3 and 7. */
  @Before
  public void setUpPhone() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "135.0";
    // Registers a WebView package with version 135.0 as the current one, as the class comment
    // asks.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // These static lists outlive the test instance, so they are emptied before each test.
    evaluated.clear();
    Recorder.sources.clear();
    Recorder.refused.clear();
    app = RuntimeEnvironment.getApplication();
    // This is the baseline grant set. Tests remove single permissions with denyPermissions before
    // the call that needs them.
    grant(POST_NOTIFICATIONS, CALL_PHONE, READ_PHONE_STATE, ANSWER_PHONE_CALLS, RECORD_AUDIO);
    // Slot 0 is subscription 3 and slot 1 is subscription 7. getSims is expected to list them in
    // slot order.
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
        SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Home").setCarrierName("Robi").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("Work").setCarrierName("GP").buildSubscriptionInfo()));
  }

  /** Each test is a new process: the app's singletons go. */
  @After
  public void endProcess() {
    // Clearing each static instance field means the next test's launch creates fresh singletons
    // instead of reusing this test's plugin, SIP manager or in-call service.
    for (Class<?> c : List.of(VoipNativePlugin.class, SipManager.class, VoipInCallService.class)) ReflectionHelpers.setStaticField(c, "instance", null);
    ReflectionHelpers.setStaticField(VoipNativePlugin.class, "pendingDial", null);
    FirebaseApp.clearInstancesForTest();
    // The three static maps are cleared in place through reflection, so calls registered in one
    // test do not show up in the next test's listCalls.
    for (String map : new String[] {"ids", "calls", "states"}) ReflectionHelpers.<Map<?, ?>>getStaticField(CallRegistry.class, map).clear();
  }

  void launch(Intent intent) {
    // setup() moves the activity through create, start and resume. idle() then runs whatever those
    // steps posted to the main looper.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle();
  }

  void launch() { launch(null); }

  void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

  // Runs every task currently queued on the main looper, which tests must do before checking
  // results posted there.
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The user denies the permission dialog that the call opens. */
  JSONObject denied(String method, String options) throws Exception {
    String id = send(method, options);
    // Waits until the plugin call has actually opened a permission request, then denies every
    // permission it asked for.
    var r = waitFor(() -> shadowOf(activity).getLastRequestedPermission());
    int[] results = new int[r.requestedPermissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    // Delivers the result the way the framework would, so the plugin's permission callback settles
    // the pending call.
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    return await(id);
  }

  static String rejection(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("message"); }

  // Turns double quotes into single quotes, so expected JSON in the assertions can be written
  // without escapes.
  static String json(Object o) { return o.toString().replace('"', '\''); }

  // Renders a notification as "title: text", or null when nothing is posted.
  static String shown(Notification n) { return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT); }

  Notification ringing() { return notification(CallNotifications.ID_INCOMING); }

  Notification notification(int id) {
    // Notifications are often posted from main-looper tasks, so the looper is drained before the
    // lookup.
    idle();
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  static <T> T waitFor(Callable<T> value) throws Exception {
    // Polls every 5 ms for up to 10 seconds and drains the main looper on each round, so results
    // from both background threads and posted tasks can arrive.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      idle();
      T v = value.call();
      // Both null and Boolean.FALSE mean not yet, so a Boolean condition or a value can be awaited
      // the same way.
      if (v != null && !Boolean.FALSE.equals(v)) return v;
    }
    throw new AssertionError("timed out");
  }

  private void post(String callbackId, String method, String options) {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{'callbackId':'" + callbackId + "','pluginId':'VoipNative','methodName':'" + method + "','options':" + options + "}");
  }

  String send(String method, String options) {
    // Pre-increment makes the first id "c1", and each call gets a distinct id to await.
    String id = "c" + ++calls;
    post(id, method, options);
    return id;
  }

  static JSONObject await(String callbackId) throws Exception {
    // Resolves with the first answer carrying this callback id.
    return waitFor(() -> answers(callbackId).stream().findFirst().orElse(null));
  }

  JSONObject call(String method, String options) throws Exception { return await(send(method, options)); }

  JSONObject ok(String method) throws Exception { return ok(method, "{}"); }

  JSONObject ok(String method, String options) throws Exception {
    JSONObject r = call(method, options);
    // The whole answer is the failure message, so an error text shows up in the test report.
    assertTrue(r.toString(), r.getBoolean("success"));
    return r.has("data") ? r.getJSONObject("data") : new JSONObject();
  }

  void listen(String event) throws Exception {
    // The listener's callback id is "on-" plus the event name, and events() filters on that id.
    post("on-" + event, "addListener", "{'eventName':'" + event + "'}");
    call("listCalls", "{}"); // answers once the listener is added
  }

  List<JSONObject> events(String event) throws Exception {
    idle();
    List<JSONObject> out = new ArrayList<>();
    // Each event is an answer with the listener's callback id; only its data object is kept.
    for (JSONObject r : answers("on-" + event)) out.add(r.getJSONObject("data"));
    return out;
  }

  JSONObject last(String event) throws Exception {
    List<JSONObject> all = events(event);
    // Returns an empty object when no event has come yet, so optString on it gives "".
    return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
  }

  private static List<JSONObject> answers(String callbackId) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String js : evaluated) {
      // Only scripts that deliver a native result carry answers.
      if (!js.startsWith("window.Capacitor.fromNative(")) continue;
      // The prefix "window.Capacitor.fromNative(" is 28 characters long. Cutting it and the final
      // parenthesis leaves the JSON argument.
      JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
      if (callbackId.equals(r.optString("callbackId"))) out.add(r);
    }
    return out;
  }

  // Start, intents, roles

  @Test
  public void launchLoadsPluginMakesChannelsAsksForNotificationsAndPassesDialAndSmsIntents() throws Exception {
    // With notifications denied, launching must ask for POST_NOTIFICATIONS, which the third
    // assertion checks.
    shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
    launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+8801711000000")));
    assertTrue(activity.getBridge().getPlugin("VoipNative").getInstance() instanceof VoipNativePlugin);
    for (String ch : new String[] {"incoming_calls", "caller_id", "sip_service"})
      assertNotNull(ch, app.getSystemService(NotificationManager.class).getNotificationChannel(ch));
    assertEquals(List.of(POST_NOTIFICATIONS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // The dial from the launch intent is expected to reach this listener even though the listener
    // is added after launch.
    listen("dialRequest");
    controller.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:555?body=hi")));
    // The http VIEW intent must produce no dialRequest event, so only the tel and sms numbers
    // appear.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/1")));
    assertEquals("[{'number':'+8801711000000','kind':'call'}, {'number':'555','kind':'sms'}]", json(events("dialRequest")));
  }

  @Test
  public void rolesAnswerHeldAtOnceOthersThroughTheRoleDialogAndRecorderSettingsOpen() throws Exception {
    launch();
    shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(ROLE_DIALER);
    // Only the dialer role is held here.
    assertEquals("{'recorder':false,'dialer':true,'sms':false,'screening':true}", json(ok("getRoles")));
    assertTrue(ok("requestDialerRole").getBoolean("granted"));
    // A role that is already held resolves at once without starting the role dialog.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    for (String role : new String[] {ROLE_SMS, ROLE_CALL_SCREENING}) {
      boolean sms = role.equals(ROLE_SMS);
      String id = send(sms ? "requestSmsRole" : "requestScreeningRole", "{}");
      var dialog = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
      assertEquals(role, dialog.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
      // For the SMS role, RESULT_OK grants it; for call screening, RESULT_CANCELED refuses it.
      // Each answer is expected to follow the dialog result.
      shadowOf(activity).receiveResult(dialog.intent, sms ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      assertEquals(sms, await(id).getJSONObject("data").getBoolean("granted"));
    }
    ok("openRecorderSettings");
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  // Push and app calls

  /** FCM broadcasts a high-priority data message; its receiver has Android start PushService, which handles it on its own thread. */
  private void push(String... keyValues) throws Exception {
    // The broadcast goes to this package only and is flagged foreground, as a high-priority FCM
    // message is. Each message gets a unique google.message_id from the calls counter.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("google.message_id", "m" + ++calls);
    // Arguments come in key, value pairs, so an odd count would index past the end.
    for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
    app.sendBroadcast(message);
    // The receiver only asks for the service to start. The test then builds PushService from the
    // intent it asked with and delivers the start command itself.
    var service = Robolectric.buildService(PushService.class, waitFor(() -> shadowOf(app).getNextStartedService())).create().startCommand(0, 1).get();
    // The service stopping itself marks that its own thread has finished handling the message.
    waitFor(() -> shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void callPushRingsWithTheWholeDataAsPayload() throws Exception {
    push("type", "call", "callId", "p1", "name", "Karim", "phone", "+8801811000000", "video", "true");
    var n = ringing();
    assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals("Karim: Video call · +8801811000000", shown(n));
    // The second action's pending intent carries the whole push data as a JSON payload.
    var payload = new JSONObject(shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("payload"));
    assertEquals("p1 Karim +8801811000000 true call", payload.getString("callId") + " " + payload.getString("name") + " "
        + payload.getString("phone") + " " + payload.getString("video") + " " + payload.getString("type"));

    // Clears the ringing call first, so the checks below prove that these two pushes post nothing.
    CallNotifications.cancelIncoming(app);
    push("type", "message", "callId", "p2");
    // A call push without a callId is expected not to ring, just like a non-call message.
    push("type", "call", "name", "Karim");
    assertNull(ringing());
  }

  @Test
  public void newTokenIsStoredAndGetPushTokenSettlesWithWhatFcmGives() throws Exception {
    Robolectric.buildService(PushService.class).create().get().onNewToken("fcm-token-1");
    // onNewToken saves the token under "fcmToken" in the app's preferences.
    assertEquals("fcm-token-1", Prefs.get(app).getString("fcmToken", null));
    // Creating FirebaseInitProvider initialises Firebase before launch. In this environment
    // getPushToken is expected to settle with a null token rather than fail.
    Robolectric.buildContentProvider(FirebaseInitProvider.class).create("app.voip.phone.firebaseinitprovider");
    launch();
    assertTrue(ok("getPushToken").isNull("token"));
  }

  @Test
  public void appCallRingsUntilEndedAndItsAnswerOrDeclineGoesToTheWebUi() throws Exception {
    launch();
    listen("appCallAction");
    ok("showIncomingAppCall", "{'callId':'a1','phone':'+8801911000000'}");
    assertEquals("+8801911000000: App call", shown(ringing()));
    ok("endAppCallUi");
    assertNull(ringing());

    ok("showIncomingAppCall", "{'callId':'a2','name':'Rahim','payload':'r7'}");
    // Sending the answer action's saved intent to the activity stands in for tapping Answer. It
    // must clear the notification and emit an 'answer' event with the given payload.
    controller.newIntent(shadowOf(ringing().actions[1].actionIntent).getSavedIntent());
    assertNull(ringing());
    ok("showIncomingAppCall", "{'callId':'a3','name':'Nadia'}");
    // Firing the first action is the decline path. With no payload given, the event carries the
    // string '{}'.
    ringing().actions[0].actionIntent.send();
    assertNull(ringing());
    assertEquals("[{'callId':'a2','action':'answer','payload':'r7'}, {'callId':'a3','action':'reject','payload':'{}'}]", json(events("appCallAction")));
  }

  // Caller ID

  /** Telecom screens a call, allowed at once; gives the lookup's notification. */
  private String screen(String number) throws Exception {
    // The screening service is built directly and handed an incoming call, as Telecom would.
    var svc = Robolectric.buildService(CallerIdService.class).create().get();
    svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).setCallDirection(DIRECTION_INCOMING).build());
    // The call must always be allowed; the lookup affects only the notification.
    assertFalse(shadowOf(svc).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
    // The lookup runs off the main thread against the local server, so notification 4200 is polled
    // for up to about two seconds.
    for (int i = 0; i < 200 && notification(4200) == null; i++) Thread.sleep(10);
    String shown = shown(notification(4200));
    // Cancelling all notifications makes the next screen() start from nothing.
    app.getSystemService(NotificationManager.class).cancelAll();
    return shown;
  }

  @Test
  public void setAuthPointsScreenedCallsAtTheServerWhichNamesOrWarnsWhenATokenIsSet() throws Exception {
    // Port 0 lets the system pick a free port. The server accepts token "tok" and answers from the
    // CSV file.
    var server = LookupServer.start(0, "tok", Path.of("stubs/server/lookup/callers.csv"));
    try {
      launch();
      String apiBase = "http://localhost:" + server.getAddress().getPort();
      ok("setAuth", "{'apiBase':'" + apiBase + "','token':'tok'}");
      ok("setAuth", "{'apiBase':'" + apiBase + "'}");
      // setAuth without a token keeps the apiBase and stores an empty token. A null token would
      // print as "null" here.
      assertEquals(apiBase + " ", Prefs.apiBase(app) + " " + Prefs.token(app));
      // With no token, screening posts no caller notification.
      assertNull(screen("+8801712345678"));
      ok("setAuth", "{'apiBase':'" + apiBase + "','token':'tok'}");
      // A local number written with a dash is matched to its +880 form.
      assertEquals("Rahim Uddin: +8801712345678 · App user", screen("01712-345678"));
      assertEquals("Possible spam: Karim Traders: +8801911222333 · 4 jon spam report koreche", screen("+8801911222333"));
      // A number the server doesn't know gets no notification.
      assertNull(screen("+8801700000000"));
    } finally {
      server.stop(0);
    }
  }

  // SIM calls and recording

  static PhoneAccountHandle account(String id) { return new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), id); }

  /** Telecom binds the in-call service; its adapter logs what the app asks. */
  private IInCallService bind() throws Exception {
    var svc = Robolectric.buildService(VoipInCallService.class).create().get();
    // Binds the way Telecom does, through the InCallService interface action, and talks to the
    // returned binder as Telecom would.
    var binder = IInCallService.Stub.asInterface(svc.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
    binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
        new Class<?>[] {IInCallAdapter.class}, (proxy, m, args) -> {
          if (!m.getName().equals("asBinder")) telecom.add(m.getName() + Arrays.toString(args));
          return null;
        }));
    return binder;
  }

  static ParcelableCall call(int state, int direction, DisconnectCause cause) {
    // Every call uses id "t1" on SIM2, so updateCall replaces the same call, and the adapter log
    // shows t1 for each action.
    return new ParcelableCall.ParcelableCallBuilder().setId("t1").setState(state).setHandle(Uri.parse("tel:+8801711000000"))
        .setCallDirection(direction).setAccountHandle(SIM2).setDisconnectCause(cause).setCannedSmsResponses(List.of())
        .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall();
  }

  private String act(String callId, String action) throws Exception {
    // Each action sends digit 5, which only the dtmf action uses. The latest callState is
    // returned, or "" when none has come.
    ok("callAction", "{'callId':'" + callId + "','action':'" + action + "','digit':'5'}");
    return last("callState").optString("state");
  }

  @Test
  public void simsAreListedAndCalledOnTheSlotsAccountAndWithoutCallSpeakerOrEarpieceRouteTheAppsAudio() throws Exception {
    var tm = app.getSystemService(TelecomManager.class);
    for (PhoneAccountHandle h : List.of(SIM1, SIM2)) {
      tm.registerPhoneAccount(PhoneAccount.builder(h, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
      // Each handle gets a TelephonyManager bound to its subscription id, parsed from the handle
      // id.
      shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForHandle(h, new TelephonyManager(app, Integer.parseInt(h.getId())));
    }
    var am = app.getSystemService(AudioManager.class);
    shadowOf(am).setAvailableCommunicationDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BUILTIN_SPEAKER).build()));
    launch();
    assertEquals("[{'slot':0,'label':'Home','carrier':'Robi'},{'slot':1,'label':'Work','carrier':'GP'}]", json(ok("getSims").getJSONArray("sims")));
    // Slot 1 must select SIM2's account handle, which the extra on the placed call shows.
    ok("placeSimCall", "{'number':'01711000000','slot':1}");
    var placed = shadowOf(tm).getOnlyOutgoingCall();
    assertEquals("tel:01711000000", placed.address.toString());
    assertEquals(SIM2, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    assertEquals("Number lagbe", rejection(call("placeSimCall", "{'number':''}")));
    // The call id "none" matches no call, so speaker and earpiece act on the app's own audio
    // through AudioManager. They select the communication device and set MODE_IN_COMMUNICATION.
    act("none", "speaker");
    assertEquals(TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
    act("none", "earpiece");
    assertEquals(TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    shadowOf(app).denyPermissions(READ_PHONE_STATE);
    // Denying phone state gives an empty SIM list rather than a rejection.
    assertEquals(0, denied("getSims", "{}").getJSONObject("data").getJSONArray("sims").length());
  }

  @Test
  public void simCallsAreReportedObeyCallActionsAndOutgoingOnesBringTheAppForward() throws Exception {
    launch();
    listen("callState");
    var telecomSide = bind();
    // Adding a ringing call must emit a callState event, show the ringing notification and appear
    // in listCalls.
    telecomSide.addCall(call(Call.STATE_RINGING, DIRECTION_INCOMING, null));
    String callId = last("callState").getString("callId");
    assertEquals("[{'callId':'" + callId + "','kind':'sim','state':'ringing','number':'+8801711000000','direction':'in','slot':1}]",
        json(events("callState")));
    assertNotNull(ringing());
    assertEquals(1, ok("listCalls").getJSONArray("calls").length());
    for (String action : new String[] {"answer", "reject", "end", "hold", "unhold", "dtmf", "mute", "speaker"}) act(callId, action);
    // answer becomes answerCall with video state 0. dtmf plays and then stops tone 5. speaker
    // becomes setAudioRoute 8, which is CallAudioState.ROUTE_SPEAKER.
    assertEquals("[answerCall[t1, 0], rejectCall[t1, false, null], disconnectCall[t1], holdCall[t1], unholdCall[t1], "
        + "playDtmfTone[t1, 5], stopDtmfTone[t1], mute[true], setAudioRoute[8, null]]", telecom.toString());

    // The call turning active must take down the ringing notification.
    telecomSide.updateCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    assertNull(ringing());
    ok("startRecording", "{'callId':'" + callId + "'}");
    // The disconnect cause's label, "Call ended", becomes the event's reason.
    telecomSide.updateCall(call(Call.STATE_DISCONNECTED, DIRECTION_INCOMING, new DisconnectCause(DisconnectCause.REMOTE, "Call ended", null, "")));
    assertEquals("disconnected Call ended", last("callState").getString("state") + " " + last("callState").getString("reason"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());
    // Once the call has ended, stopRecording answers without a path.
    assertFalse(ok("stopRecording").has("path"));

    // Earlier starts are cleared, so the next assertion sees only what the outgoing call starts.
    shadowOf(app).clearNextStartedActivities();
    bind().addCall(call(Call.STATE_DIALING, DIRECTION_OUTGOING, null));
    idle();
    assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
  }

  @Test
  public void recordingTriesEachSourceFallsBackToTheSpeakerAndNeedsTheMicrophone() throws Exception {
    launch();
    listen("recordingNote");
    bind().addCall(call(Call.STATE_ACTIVE, DIRECTION_INCOMING, null));
    idle();
    // CallRegistry.snapshot gives the app's id for the call just added.
    assertTrue(ok("startRecording", "{'callId':'" + CallRegistry.snapshot().getJSONObject(0).getString("callId") + "'}").getBoolean("started"));
    assertEquals(List.of(VOICE_CALL), Recorder.sources);
    // VOICE_CALL is tried first. Two seconds later the recorder moves to MIC, turns on the speaker
    // route and sends a recordingNote.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(List.of(VOICE_CALL, MIC), Recorder.sources);
    assertTrue(telecom.contains("setAudioRoute[8, null]"));
    assertTrue(last("recordingNote").getString("message").startsWith("Speaker on kore"));
    assertTrue(ok("stopRecording").getString("path").matches(".*/recordings/sim-\\d+\\.m4a"));

    // Enables the app's first accessibility service found in the manifest, which is what getRoles
    // reports as "recorder".
    shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo(
        app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0), app)));
    assertTrue(ok("getRoles").getBoolean("recorder"));
    // With the recorder service on and these three sources refused, each is tried in turn before
    // MIC, and the answer carries a reason.
    Recorder.refused.addAll(List.of(VOICE_CALL, VOICE_RECOGNITION, VOICE_COMMUNICATION));
    Recorder.sources.clear();
    assertTrue(ok("startRecording", "{'callId':'x'}").getString("reason").startsWith("Ei phone call er awaz"));
    assertEquals(List.of(VOICE_CALL, VOICE_RECOGNITION, VOICE_COMMUNICATION, MIC), Recorder.sources);
    shadowOf(app).denyPermissions(RECORD_AUDIO);
    // Without RECORD_AUDIO, startRecording asks for it, and a denial rejects the call.
    assertEquals("Microphone permission dey ni", rejection(denied("startRecording", "{'callId':'x'}")));
  }

  // SIP calls

  private void register() throws Exception {
    launch();
    // Listeners go in before registering so the registration and call events are captured.
    listen("sipRegistration");
    listen("callState");
    ok("sipRegister", "{'account':" + ACCOUNT + "}");
  }

  /** The network: a call comes in. */
  private org.linphone.core.Call incoming() {
    // Reaches the SIP manager's private Linphone core through reflection and has it take a call
    // from 2002.
    Core core = ReflectionHelpers.getField(SipManager.get(app), "core");
    return core.receiveIncomingCall(org.linphone.core.Factory.instance().createAddress("sip:2002@sip.example.net"));
  }

  @Test
  public void registerAndUnregisterAndBlankOrDisabledAccounts() throws Exception {
    launch();
    // A blank username is rejected before any registration is tried.
    assertEquals("SIP address thik na", rejection(call("sipRegister", "{'account':" + ACCOUNT.replace("'1001'", "' '") + "}")));
    // A disabled account is accepted but not registered.
    ok("sipRegister", "{'account':" + ACCOUNT.replace("true", "false") + "}");
    assertFalse(ok("sipStatus").getBoolean("registered"));

    register();
    assertEquals("1001", new JSONObject(Prefs.sipJson(app)).getString("username"));
    assertTrue(last("sipRegistration").getBoolean("registered"));
    assertTrue(ok("sipStatus").getBoolean("registered"));
    var started = shadowOf(app).getNextStartedService();
    assertEquals(new ComponentName(app, SipService.class), started.getComponent());
    // The started SipService must post a foreground notification once it handles its start
    // command.
    assertNotNull(shadowOf(Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get()).getLastForegroundNotification());

    ok("sipUnregister");
    // Unregistering removes the saved account and stops SipService.
    assertNull(Prefs.sipJson(app));
    assertFalse(last("sipRegistration").getBoolean("registered"));
    assertEquals(new ComponentName(app, SipService.class), shadowOf(app).getNextStoppedService().getComponent());
  }

  @Test
  public void savedAccountIsRegisteredOnStartAndOnServiceRestartAndPlacesCalls() throws Exception {
    // commit() writes synchronously, so the account is saved before launch reads it.
    Prefs.get(app).edit().putString("sip", ACCOUNT).commit();
    launch();
    listen("callState");
    assertTrue(ok("sipStatus").getBoolean("registered"));
    ok("placeSipCall", "{'number':'3003'}");
    // The first event of an outgoing SIP call is "dialing"; later ones move it to ringing.
    assertEquals("dialing", events("callState").get(0).getString("state"));
    String callId = last("callState").getString("callId");
    assertEquals("{'callId':'" + callId + "','kind':'sip','state':'ringing','number':'3003','direction':'out'}", json(last("callState")));
    assertEquals(callId, ok("listCalls").getJSONArray("calls").getJSONObject(0).getString("callId"));
    assertEquals("Number thik na", rejection(call("placeSipCall", "{'number':''}")));
    // Dropping the singleton and starting the service with a null intent, as a sticky restart
    // does, must register the saved account again.
    ReflectionHelpers.setStaticField(SipManager.class, "instance", null);
    Robolectric.buildService(SipService.class).create().get().onStartCommand(null, 0, 1);
    assertTrue(SipManager.get(app).isRegistered());
  }

  @Test
  public void incomingSipCallRingsObeysCallActionsRingingScreenAndDecline() throws Exception {
    register();
    var call = incoming();
    assertEquals("2002: IP call", shown(ringing()));
    String callId = last("callState").getString("callId");
    assertEquals("ringing in", last("callState").getString("state") + " " + last("callState").getString("direction"));

    shadowOf(app).clearNextStartedActivities();
    // Answering must move the call to active and bring MainActivity to the front.
    assertEquals("active", act(callId, "answer"));
    assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    assertEquals("holding", act(callId, "hold"));
    assertEquals("active", act(callId, "unhold"));
    for (String action : new String[] {"dtmf", "mute", "speaker"}) act(callId, action);
    // The dtmf action sends the digit 5 fixed by act().
    assertEquals("5", call.getSentDtmfs());
    assertFalse(call.getCore().isMicEnabled());
    assertEquals("Speaker", call.getOutputAudioDevice().getType().name());

    assertTrue(ok("startRecording", "{'callId':'" + callId + "'}").getBoolean("started"));
    // SIP recordings are written as sip-<digits>.wav under the app's external recordings folder.
    assertTrue(new File(app.getExternalFilesDir(null), "recordings").list()[0].matches("sip-\\d+\\.wav"));
    ok("stopRecording", "{'callId':'" + callId + "'}");
    assertFalse(call.isRecording());
    assertEquals("disconnected", act(callId, "end"));
    assertEquals(0, ok("listCalls").getJSONArray("calls").length());

    incoming();
    // The answer action's intent answers a second incoming call, and the first action's pending
    // intent declines a third one.
    controller.newIntent(shadowOf(ringing().actions[1].actionIntent).getSavedIntent());
    assertEquals("active", last("callState").getString("state"));
    incoming();
    ringing().actions[0].actionIntent.send();
    assertNull(ringing());
    assertEquals("disconnected", last("callState").getString("state"));
  }

  // Contacts and SMS

  static Rows provider(String authority) { return Robolectric.buildContentProvider(Rows.class).create(authority).get(); }

  /** One SMS-DELIVER PDU, no service centre. */
  static byte[] pdu(String text) {
    // The TPDU is encoded with no service centre address.
    byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, "+8801711000000", text, 0).encodedMessage;
    // The PDU is one byte longer than the TPDU and the TPDU is copied from index 1. Byte 0 stays
    // zero, which is the service-centre length octet meaning none.
    return ByteBuffer.allocate(tpdu.length + 1).put(1, tpdu).array();
  }

  static String sent(SmsManager sm) {
    var p = shadowOf(sm).getLastSentMultipartTextMessageParams();
    // Formats the last multipart send as "address [parts]", or null if nothing was sent.
    return p == null ? null : p.getDestinationAddress() + " " + p.getParts();
  }

  @Test
  public void readDeviceContactsGivesEachNumberWithItsContactsEmail() throws Exception {
    Rows contacts = provider("com.android.contacts");
    // Phone rows are contact id, name and number; email rows are contact id and email. Contact 1
    // has two numbers and contact 2 has no email.
    contacts.rows.put("/data/phones", new Object[][] {{"1", "Rahim", "+8801711000000"}, {"1", "Rahim", "+8801811000000"}, {"2", "Karim", "+8801911000000"}});
    contacts.rows.put("/data/emails", new Object[][] {{"1", "rahim@example.com"}});
    grant(READ_CONTACTS);
    launch();
    // Each number becomes its own entry, carrying its contact's email when there is one.
    assertEquals("[{'name':'Rahim','phone':'+8801711000000','email':'rahim@example.com'},{'name':'Rahim','phone':'+8801811000000',"
        + "'email':'rahim@example.com'},{'name':'Karim','phone':'+8801911000000'}]", json(ok("readDeviceContacts").getJSONArray("contacts")));
    shadowOf(app).denyPermissions(READ_CONTACTS);
    assertEquals("Contacts permission dey ni", rejection(denied("readDeviceContacts", "{}")));
  }

  @Test
  public void smsIsListedNewestFirstAndSentOnTheSlotsSimWithASentCopyOnlyWithPermission() throws Exception {
    Rows sms = provider("sms");
    // Rows are id, address, body, date, type and read. Types 1, 2 and 3 are the Telephony inbox,
    // sent and draft types, and the draft is expected to be left out.
    sms.rows.put("", new Object[][] {
        {"9", "+8801711000000", "Kothay?", 300L, 1, 0}, {"8", "+8801711000000", "Ashchi", 200L, 2, 1}, {"7", "+8801711000000", "draft", 100L, 3, 1}});
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    launch();
    // Without SMS permission, listSms answers empty and opens no permission dialog.
    assertEquals(0, ok("listSms").getJSONArray("messages").length());
    assertNull(shadowOf(activity).getLastRequestedPermission());
    grant(SMS);
    assertEquals("[{'id':'9','address':'+8801711000000','body':'Kothay?','date':300,'type':'inbox','read':false},"
        + "{'id':'8','address':'+8801711000000','body':'Ashchi','date':200,'type':'sent','read':true}]",
        json(ok("listSms").getJSONArray("messages")));
    ok("sendSms", "{'to':'+8801711000000','text':'Ashchi','slot':1}");
    // Slot 1 sends on subscription 7.
    assertEquals("+8801711000000 [Ashchi]", sent(app.getSystemService(SmsManager.class).createForSubscriptionId(7)));
    // The log shows the unpermitted listSms made no query, and that sending stored a read copy in
    // /sent.
    assertEquals(List.of("query  date DESC LIMIT 1000", "insert /sent +8801711000000 Ashchi read=1"), sms.log);
    shadowOf(app).denyPermissions(SMS);
    assertEquals("SMS permission dey ni", rejection(denied("sendSms", "{'to':'+8801711000000','text':'x'}")));
  }

  @Test
  public void incomingMultipartSmsIsJoinedStoredAndAnnouncedAndQuickRepliesAreSent() throws Exception {
    Rows sms = provider("sms");
    launch();
    listen("smsReceived");
    app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", SmsMessage.FORMAT_3GPP)
        .putExtra("pdus", new Object[] {pdu("Hello "), pdu("world")}));
    idle();
    // The parts are joined into one inbox row, stored as unread.
    assertEquals(List.of("insert /inbox +8801711000000 Hello world read=0"), sms.log);
    var received = events("smsReceived").get(0);
    // The date is removed because it varies between runs; the id '41' comes from Rows.insert.
    received.remove("date");
    assertEquals("{'id':'41','address':'+8801711000000','body':'Hello world','type':'inbox','read':false}", json(received));
    assertEquals("+8801711000000: Hello world", shown(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)));

    // A null text must send nothing, and a real text must be sent to the smsto number. The service
    // stops itself in both cases.
    for (String text : new String[] {null, "Pore phone dicchi"}) {
      var svc = Robolectric.buildService(Sms.RespondService.class,
          new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+8801711000000")).putExtra(Intent.EXTRA_TEXT, text))
          .create().startCommand(0, 1).get();
      assertTrue(shadowOf(svc).isStoppedBySelf());
      assertEquals(text == null ? null : "+8801711000000 [Pore phone dicchi]", sent(svc.getSystemService(SmsManager.class)));
    }
  }
}
