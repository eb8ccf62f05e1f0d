/*
 * Registers an accessibility service whose event and interrupt callbacks are both empty, so it
 * reacts to nothing.
 */
package app.voip.phone;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service; kono event handle kore na.
 */
public class RecorderAccessibilityService extends AccessibilityService {
  @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
  @Override public void onInterrupt() {}
}
