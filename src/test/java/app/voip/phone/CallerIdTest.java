package app.voip.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.telecom.Call;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import lookup.LookupServer;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CallDetailsBuilder;

public class CallerIdTest extends AppTest {
  private HttpServer server;

  @Before
  public void startLookupServer() throws Exception {
    server = LookupServer.start(0, "tok", Path.of("stubs/server/lookup/callers.csv"));
  }

  @After
  public void stopLookupServer() {
    server.stop(0);
  }

  /** Telecom's part: an incoming call handed to the screening service, which must allow it at once. */
  private void screen(String number) {
    CallerIdService svc = Robolectric.buildService(CallerIdService.class).create().get();
    svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
        .setCallDirection(Call.Details.DIRECTION_INCOMING).build());
    assertFalse(shadowOf(svc).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
  }

  private Notification lookedUp() throws Exception {
    Notification n = waitFor(() -> notification(4200));
    app.getSystemService(NotificationManager.class).cancel(4200);
    return n;
  }

  @Test
  public void screenedCallsAreNamedOrWarnedFromTheServer() throws Exception {
    launch();
    ok("setAuth", "{'apiBase':'http://localhost:" + server.getAddress().getPort() + "','token':'tok'}");
    screen("01712-345678");
    Notification n = lookedUp();
    assertEquals("Rahim Uddin", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("+8801712345678 · App user", n.extras.getString(Notification.EXTRA_TEXT));
    screen("+8801911222333");
    n = lookedUp();
    assertEquals("Possible spam: Karim Traders", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("+8801911222333 · 4 jon spam report koreche", n.extras.getString(Notification.EXTRA_TEXT));
    screen("+8801700000000");
    Thread.sleep(1000);
    assertNull(notification(4200));
  }

  @Test
  public void withoutTokenNothingIsLookedUp() throws Exception {
    launch();
    ok("setAuth", "{'apiBase':'http://localhost:" + server.getAddress().getPort() + "'}");
    screen("+8801712345678");
    Thread.sleep(1000);
    assertNull(notification(4200));
  }
}
