package app.voip.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;
import android.webkit.*;
import com.getcapacitor.MessageHandler;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and calls the plugin as the web UI does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.NoServiceWorkers.class, AppTest.RecordingWebView.class})
public abstract class AppTest {
  static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  static final List<String> evaluated = new CopyOnWriteArrayList<>();
  Application app;
  MainActivity activity;
  ActivityController<MainActivity> controller;
  private int calls;

  /** Robolectric has no WebView provider: Capacitor's Bridge asks for its service-worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
      };
    }
  }

  /** Keeps every script the bridge evaluates: answers and events to the web UI. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Before
  public void setUpApp() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "135.0.7049.111";
    ShadowWebView.setCurrentWebViewPackage(webView);
    evaluated.clear();
    app = RuntimeEnvironment.getApplication();
    grant(Manifest.permission.POST_NOTIFICATIONS);
  }

  /** The app's singletons live as long as its process; each test is a new process. */
  @After
  public void endProcess() {
    for (Class<?> c : List.of(VoipNativePlugin.class, SipManager.class, VoipInCallService.class)) ReflectionHelpers.setStaticField(c, "instance", null);
    ReflectionHelpers.setStaticField(VoipNativePlugin.class, "pendingDial", null);
    for (String map : new String[] {"ids", "calls", "states"}) ReflectionHelpers.<Map<?, ?>>getStaticField(CallRegistry.class, map).clear();
  }

  void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    idle();
  }

  void launch() { launch(new Intent(Intent.ACTION_MAIN)); }

  void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Android's part: the user denies the permission dialog that the plugin call opens. */
  JSONObject denied(String method, String options) throws Exception {
    String id = send(method, options);
    ShadowActivity.PermissionsRequest r = waitFor(() -> shadowOf(activity).getLastRequestedPermission());
    int[] results = new int[r.requestedPermissions.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    return await(id);
  }

  static String rejection(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("message"); }

  /** JSON text with single quotes, as the tests write it. */
  static String json(Object o) { return o.toString().replace('"', '\''); }

  /** The incoming-call notification, if it is shown. */
  Notification ringing() { return notification(CallNotifications.ID_INCOMING); }

  Notification notification(int id) {
    idle();
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  /** Polls until the value is there, running the main looper meanwhile. */
  static <T> T waitFor(Callable<T> value) throws Exception {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      idle();
      T v = value.call();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
    }
    throw new AssertionError("timed out");
  }

  private void post(String callbackId, String method, String options) {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{'callbackId':'" + callbackId + "','pluginId':'VoipNative','methodName':'" + method + "','options':" + options + "}");
  }

  /** Calls the plugin as the web UI does; the answer comes later, to await(). */
  String send(String method, String options) {
    String id = "c" + ++calls;
    post(id, method, options);
    return id;
  }

  /** The answer to one plugin call: {success, data} or {success:false, error}. */
  static JSONObject await(String callbackId) throws Exception {
    return waitFor(() -> answers(callbackId).stream().findFirst().orElse(null));
  }

  JSONObject call(String method, String options) throws Exception { return await(send(method, options)); }

  JSONObject ok(String method) throws Exception { return ok(method, "{}"); }

  /** Data of a successful call. */
  JSONObject ok(String method, String options) throws Exception {
    JSONObject r = call(method, options);
    assertTrue(r.toString(), r.getBoolean("success"));
    return r.has("data") ? r.getJSONObject("data") : new JSONObject();
  }

  void listen(String event) throws Exception {
    post("on-" + event, "addListener", "{'eventName':'" + event + "'}");
    call("listCalls", "{}"); // plugin calls run in order: the listener is added once this answers
  }

  List<JSONObject> events(String event) throws Exception {
    idle();
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject r : answers("on-" + event)) out.add(r.getJSONObject("data"));
    return out;
  }

  private static List<JSONObject> answers(String callbackId) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String js : evaluated) {
      if (!js.startsWith(FROM_NATIVE)) continue;
      JSONObject r = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
      if (callbackId.equals(r.optString("callbackId"))) out.add(r);
    }
    return out;
  }
}
