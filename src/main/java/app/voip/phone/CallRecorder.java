package app.voip.phone;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Call audio recorder. Tries audio sources in order: a source that fails to
 * start, or records only silence for the first two seconds, is dropped and the
 * next one is tried. As a last resort the call is put on speaker and the mic
 * is recorded, with a user-facing note explaining that.
 *
 * Stopping does NOT restore the earpiece.
 */
public final class CallRecorder {

  /**
   * All static state is touched only while holding the CallRecorder class lock: start and stop are
   * synchronized, and the delayed check locks the class.
   */
  private static MediaRecorder recorder;
  private static Context appCtx;
  private static String path;
  private static String callId;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static List<Integer> remaining = new ArrayList<>();

  /** Pseudo-source: put the call on speaker and record the mic. */
  static final int SPEAKER_FALLBACK = -1;

  private CallRecorder() {}

  /**
   * Start recording a call. Returns null when recording started on a regular
   * source, or a user-facing note when the speaker fallback is used. Throws
   * when no source could be started.
   */
  synchronized static String start(Context ctx, String id) throws Exception {
    // This releases any earlier recorder and clears its untried sources before the new list is
    // built.
    stop();
    appCtx = ctx.getApplicationContext();
    callId = id;
    // Order matters: VOICE_CALL first, the two optional sources next, and SPEAKER_FALLBACK always
    // last.
    remaining = new ArrayList<>();
    remaining.add(MediaRecorder.AudioSource.VOICE_CALL);
    // Extra sources worth trying while our accessibility service is enabled
    if (accessibilityOn(ctx)) {
      remaining.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
      remaining.add(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }
    remaining.add(SPEAKER_FALLBACK);
    return next();
  }

  /**
   * Starts a recorder on the next source in the list that can be started.
   * Regular sources are then checked for silence; the speaker fallback
   * returns its note instead.
   */
  private static String next() throws Exception {
    while (!remaining.isEmpty()) {
      // Each source is removed as it is tried, so it is tried at most once per start.
      int source = remaining.remove(0);
      try {
        if (source == SPEAKER_FALLBACK) {
          // Speaker is switched on before the mic recorder is built, and it stays on even if
          // building throws.
          VoipInCallService.control(callId, "speaker", null);
          recorder = build(MediaRecorder.AudioSource.MIC);
          return accessibilityOn(appCtx)
            ? "Ei phone call er awaz shorasori dey na, tai speaker on kore duijoner awaz record hocche."
            : "Speaker on kore duijoner awaz record hocche. Speaker chhara record er jonno Settings e 'Full call recording' chalu korun.";
        }
        recorder = build(source);
        checkForSilence();
        return null;
      } catch (Exception e) {
        // Source could not be started here; try the next one.
      }
    }
    // This is reached only when every remaining source threw. start() passes it to its caller,
    // while the silence check swallows it.
    throw new IllegalStateException("Record kora gelo na");
  }

  /**
   * After two seconds, checks whether the current recorder picked up any audio.
   * If not, drops its file and moves on to the next source, reporting the
   * fallback note if one comes back.
   */
  private static void checkForSilence() {
    // The recorder is kept by reference so the delayed check can tell whether a newer recorder or
    // stop() replaced it.
    MediaRecorder current = recorder;
    // Resets the peak so the later reading covers only the check window.
    current.getMaxAmplitude();
    main.postDelayed(() -> {
      synchronized (CallRecorder.class) {
        if (recorder != current) return; // stopped meanwhile
        int amp;
        // A failed amplitude read is treated as silence.
        try { amp = current.getMaxAmplitude(); } catch (Exception e) { amp = 0; }
        if (amp > 0) return; // good, keep recording
        release(current);
        recorder = null;
        // path still names the dropped recorder's file here, because next() sets a new path only
        // when it builds.
        new File(path).delete();
        try {
          // This runs after start() has returned, so a fallback note can only reach the app as a
          // "recordingNote" event.
          String note = next();
          if (note != null) {
            JSObject data = new JSObject();
            data.put("callId", callId);
            data.put("message", note);
            VoipNativePlugin.emit("recordingNote", data, false);
          }
        } catch (Exception ignored) {
          // no source left that could be started
        }
      }
    }, 2000);
  }

  private static MediaRecorder build(int source) throws Exception {
    File dir = new File(appCtx.getExternalFilesDir(null), "recordings");
    dir.mkdirs();
    path = new File(dir, "sim-" + System.currentTimeMillis() + ".m4a").getAbsolutePath();

    // API 31 and later use the constructor that takes a Context.
    MediaRecorder r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? new MediaRecorder(appCtx) : new MediaRecorder();
    try {
      r.setAudioSource(source);
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      r.setAudioChannels(1);
      // 96,000 bit/s mono is 12,000 bytes per second, about 720 KB per minute of recording.
      r.setAudioSamplingRate(44100);
      r.setAudioEncodingBitRate(96000);
      r.setOutputFile(path);
      r.prepare();
      r.start();
      return r;
    } catch (Exception e) {
      // A recorder that fails setup is released before the error propagates, so the next source
      // starts fresh.
      r.release();
      throw e;
    }
  }

  private static void release(MediaRecorder r) {
    try { r.stop(); } catch (Exception ignored) { /* never started / no data */ }
    r.release();
  }

  synchronized static String stop() {
    // With recorder set to null below, a pending silence check sees a different recorder and
    // returns.
    remaining.clear(); // drop sources not tried yet
    if (recorder == null) return null;
    release(recorder);
    recorder = null;
    // This returns the last file path, or null when nothing was recording.
    return path;
  }

  /** True when "Full call recording" (our accessibility service) is enabled. */
  static boolean accessibilityOn(Context ctx) {
    AccessibilityManager am = ctx.getSystemService(AccessibilityManager.class);
    if (am == null) return false;
    // Any enabled service from this package counts, whatever its class.
    for (AccessibilityServiceInfo s :
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
      if (s.getResolveInfo() != null && s.getResolveInfo().serviceInfo != null
          && ctx.getPackageName().equals(s.getResolveInfo().serviceInfo.packageName)) return true;
    }
    return false;
  }
}
