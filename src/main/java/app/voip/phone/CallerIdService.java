package app.voip.phone;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Caller ID for system calls: for each incoming call, looks the number up on
 * the app's server and posts the caller's name or a spam warning as a
 * notification.
 */
public class CallerIdService extends CallScreeningService {
  @Override
  public void onScreenCall(Call.Details details) {
    // Always allow the call; the lookup only adds a notification.
    // The call is allowed before any lookup, so ringing never waits on the network.
    respondToCall(details, new CallResponse.Builder().build());

    // Call direction exists only from API 29. On older versions every screened call is looked up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;

    Uri h = details.getHandle();
    if (h == null) return;
    // For a tel: handle, the scheme-specific part is the dialled number.
    String number = normalize(h.getSchemeSpecificPart());
    String base = Prefs.apiBase(this), token = Prefs.token(this);
    if (number.isEmpty() || base.isEmpty() || token.isEmpty()) return;

    // The lookup runs off the screening thread. Connect and each read time out after 3 s.
    new Thread(() -> {
      try {
        URL url = new URL(base + "/api/lookup?phone=" + URLEncoder.encode(number, "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(3000);
        con.setReadTimeout(3000);
        con.setRequestProperty("authorization", "Bearer " + token);
        if (con.getResponseCode() != 200) { con.disconnect(); return; }
        String body;
        try (InputStream in = con.getInputStream();
             Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
          body = s.hasNext() ? s.next() : "";
        }
        JSONObject cid = new JSONObject(body).getJSONObject("callerId");
        String name = cid.isNull("name") ? null : cid.optString("name", null);
        int reports = cid.optInt("spamReports", 0);
        // Nothing is shown unless the server gives a name or at least 3 spam reports.
        if (name == null && reports < 3) return;

        // With 3 or more reports the title becomes a spam warning, and the name is appended only
        // when known.
        String title = reports >= 3 ? "Possible spam" + (name != null ? ": " + name : "") : name;
        // "verified" wins over the spam count in the subtitle.
        String sub = number + (cid.optBoolean("verified") ? " · App user"
          : reports >= 3 ? " · " + reports + " jon spam report koreche" : " · Caller ID");
        // The fixed id 4200 makes each lookup replace the previous caller-ID notification.
        CallNotifications.showInfo(this, 4200, title, sub);
      } catch (Exception ignored) {
        // Best-effort lookup.
      }
    }).start();
  }

  /** Best-effort E.164 normalisation for Bangladeshi numbers. */
  static String normalize(String raw) {
    // For example, "01712-345678" becomes "01712345678", then "+8801712345678". "00880..." becomes
    // "+880...", and other digit strings are returned unchanged.
    String n = raw.replaceAll("[^\\d+]", "");
    if (n.startsWith("+")) return n;
    if (n.startsWith("00")) return "+" + n.substring(2);
    if (n.startsWith("880")) return "+" + n;
    if (n.startsWith("01") && n.length() == 11) return "+88" + n;
    return n;
  }
}
