package app.voip.phone;

import android.content.Context;
import android.content.SharedPreferences;

/** Tiny private store for state WebView JS native service diye boojhte pare. */
public final class Prefs {
  private Prefs() {}
  /**
   * The application context is used, so every caller reads the same "voip" file.
   */
  public static SharedPreferences get(Context c) {
    return c.getApplicationContext().getSharedPreferences("voip", Context.MODE_PRIVATE);
  }
  public static String apiBase(Context c) { return get(c).getString("apiBase", ""); }
  public static String token(Context c) { return get(c).getString("token", ""); }
  /**
   * Returns null when nothing is saved, unlike the getters above that default to "".
   */
  public static String sipJson(Context c) { return get(c).getString("sip", null); }
}
