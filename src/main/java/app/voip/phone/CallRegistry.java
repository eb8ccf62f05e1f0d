/*
 * Gives each live call object an id, keeps its latest state event and forwards every change to the
 * plugin. idFor creates a random UUID the first time it sees an object; emit stores the event or,
 * on "disconnected", drops the call from all three maps; snapshot returns the stored events.
 */
package app.voip.phone;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Live call registry: gives each call object a stable id, keeps the last state
 * of every live call and forwards state changes to the plugin.
 */
public final class CallRegistry {
  /**
   * Keyed by identity, so two distinct call objects that are equal still get separate ids.
   */
  private static final Map<Object, String> ids = Collections.synchronizedMap(new IdentityHashMap<>());
  private static final Map<String, Object> calls = Collections.synchronizedMap(new LinkedHashMap<>());
  private static final Map<String, JSObject> states = Collections.synchronizedMap(new LinkedHashMap<>());

  private CallRegistry() {}

  public static String idFor(Object tcall) {
    // Holding the map's own lock makes the lookup and both puts one step, so two threads can't
    // create different ids for one object.
    synchronized (ids) {
      String id = ids.get(tcall);
      if (id == null) {
        id = UUID.randomUUID().toString();
        ids.put(tcall, id);
        calls.put(id, tcall);
      }
      return id;
    }
  }

  public static Object get(String id) {
    return calls.get(id);
  }

  public static void emit(Object tcall, String kind, String state, String number,
                          String direction, Integer slot, String reason) {
    String id = idFor(tcall);
    JSObject ev = new JSObject();
    ev.put("callId", id);
    ev.put("kind", kind);
    ev.put("state", state);
    ev.put("number", number == null ? "" : number);
    ev.put("direction", direction);
    if (slot != null) ev.put("slot", slot);
    if (reason != null) ev.put("reason", reason);
    // After a disconnect, the same object gets a new id on its next emit.
    if ("disconnected".equals(state)) {
      states.remove(id);
      calls.remove(id);
      ids.remove(tcall);
    } else {
      states.put(id, ev);
    }
    VoipNativePlugin.emit("callState", ev, false);
  }

  public static JSArray snapshot() {
    JSArray arr = new JSArray();
    // Iterating a synchronizedMap needs its lock; the order is that of each call's first stored
    // state.
    synchronized (states) {
      for (JSObject o : states.values()) arr.put(o);
    }
    return arr;
  }
}
