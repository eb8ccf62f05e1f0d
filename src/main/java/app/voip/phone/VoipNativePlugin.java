/*
 * A Capacitor plugin named "VoipNative" that gives JS access to native calling, SIP, recording,
 * contacts, SMS, role requests and call notifications. load() stores the live instance so that
 * static native entry points (dialRequest, emit) can push events to JS. A dial request that
 * arrives before load is held in pendingDial and delivered from load. Methods that need a
 * permission first call need(); if the alias is missing, it starts the request and the method
 * returns. The matching @PermissionCallback then runs the method again once the permission is
 * granted, or else rejects or resolves with an empty result.
 */
package app.voip.phone;

import android.Manifest;
import android.database.Cursor;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(
    name = "VoipNative",
    permissions = {
        @Permission(alias = "phone", strings = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS }),
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(alias = "sms", strings = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS }),
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class VoipNativePlugin extends Plugin {

    /** Live instance, used by the static entry points. */
    private static VoipNativePlugin instance;
    /** Dial request that arrived before the plugin was loaded. */
    private static JSObject pendingDial;

    @Override public void load() {
        instance = this;
        // Delivered with retain set, so a JS listener added after this still receives the held
        // request.
        if (pendingDial != null) {
            notifyListeners("dialRequest", pendingDial, true);
            pendingDial = null;
        }
        CallNotifications.ensureChannels(getContext());
        // Re-register the SIP engine on native boot if it was set up before.
        if (Prefs.sipJson(getContext()) != null)
            SipManager.get(getContext()).restore();

        // Ask for notification permission when the app opens (Android 13+).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != com.getcapacitor.PermissionState.GRANTED) {
            // No call is attached and the result is ignored through noop. Capacitor registers the
            // noop launcher only after load() returns, so the request is posted.
            getBridge().executeOnMainThread(() -> requestPermissionForAlias("notifications", null, "noop"));
        }
    }

    /** Nothing to do on the result. */
    @com.getcapacitor.annotation.PermissionCallback
    private void noop(PluginCall call) { }

    static void dialRequest(String number, String kind) {
        JSObject o = new JSObject();
        o.put("number", number);
        o.put("kind", kind);
        // Only the latest request is kept. A second request before load overwrites the first.
        if (instance != null) instance.notifyListeners("dialRequest", o, true);
        else pendingDial = o;
    }

    /** Pushes an event to the live plugin instance, if there is one. */
    static void emit(String event, JSObject data, boolean retain) {
        VoipNativePlugin p = instance;
        // Reads the static field once, so the null check and the call use the same instance.
        if (p != null) p.notifyListeners(event, data, retain);
    }

    private android.content.Context ctx() { return getContext(); }

    /** Stores the API base and token given by JS. */
    @PluginMethod public void setAuth(PluginCall call) {
        // Missing keys are stored as empty strings rather than removed.
        Prefs.get(ctx()).edit()
            .putString("apiBase", call.getString("apiBase", ""))
            .putString("token", call.getString("token", ""))
            .apply();
        call.resolve();
    }

    @PluginMethod public void getPushToken(PluginCall call) {
        // A failed token task resolves with a null token. An exception thrown while getting the
        // instance or starting the task also resolves null instead of rejecting, so JS never sees
        // an error here.
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(t -> {
                    JSObject r = new JSObject();
                    r.put("token", t.isSuccessful() ? t.getResult() : null);
                    call.resolve(r);
                });
        } catch (Exception e) {
            JSObject r = new JSObject();
            r.put("token", null);
            call.resolve(r);
        }
    }

    @PluginMethod public void getRoles(PluginCall call) {
        JSObject r = new JSObject();
        r.put("recorder", CallRecorder.accessibilityOn(ctx()));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.app.role.RoleManager rm =
                ctx().getSystemService(android.app.role.RoleManager.class);
            r.put("dialer", rm.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER));
            r.put("sms", rm.isRoleHeld(android.app.role.RoleManager.ROLE_SMS));
            // Holding the dialer role also counts as having screening.
            r.put("screening",
                rm.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING)
                || rm.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER));
        } else {
            android.telecom.TelecomManager tm =
                ctx().getSystemService(android.telecom.TelecomManager.class);
            // Before Q there is no RoleManager, so roles are inferred by comparing this package
            // with the default dialer and SMS packages. Screening is always false here.
            r.put("dialer", ctx().getPackageName().equals(tm.getDefaultDialerPackage()));
            r.put("sms", ctx().getPackageName()
                .equals(android.provider.Telephony.Sms.getDefaultSmsPackage(ctx())));
            r.put("screening", false);
        }
        call.resolve(r);
    }

    @PluginMethod public void openRecorderSettings(PluginCall call) {
        android.content.Intent i = new android.content.Intent(
            android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the activity rather than the context, so it needs the plugin's activity to be
        // attached.
        getActivity().startActivity(i);
        call.resolve();
    }

    // ── Default-dialer / SMS / screening role request ────────────────────

    @PluginMethod public void requestDialerRole(PluginCall call) { requestRole(call, "dialer"); }
    @PluginMethod public void requestSmsRole(PluginCall call) { requestRole(call, "sms"); }
    @PluginMethod public void requestScreeningRole(PluginCall call) { requestRole(call, "screening"); }

    private void requestRole(PluginCall call, String kind) {
        android.content.Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.app.role.RoleManager rm =
                ctx().getSystemService(android.app.role.RoleManager.class);
            // Any kind other than "dialer" or "sms" maps to the call-screening role.
            String role = "dialer".equals(kind) ? android.app.role.RoleManager.ROLE_DIALER
                : "sms".equals(kind) ? android.app.role.RoleManager.ROLE_SMS
                : android.app.role.RoleManager.ROLE_CALL_SCREENING;
            // When the role is already held, the result is granted at once with no system dialog.
            if (rm.isRoleHeld(role)) { resolveGranted(call, true); return; }
            intent = rm.createRequestRoleIntent(role);
        } else if ("dialer".equals(kind)) {
            intent = new android.content.Intent(android.telecom.TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(android.telecom.TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, ctx().getPackageName());
        } else if ("sms".equals(kind)) {
            intent = new android.content.Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ctx().getPackageName());
        } else {
            // Call screening is API 29+ only.
            resolveGranted(call, false); return;
        }
        // The system dialog's result returns through roleResult, with the same call saved for it.
        startActivityForResult(call, intent, "roleResult");
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void roleResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        // With no call to answer, nothing is resolved.
        if (call == null) return;
        // Only RESULT_OK counts as granted, so dismissing the dialog resolves false.
        resolveGranted(call, result.getResultCode() == android.app.Activity.RESULT_OK);
    }

    private void resolveGranted(PluginCall call, boolean g) {
        JSObject r = new JSObject();
        r.put("granted", g);
        call.resolve(r);
    }

    /** Requests a permission alias if missing; returns true if we must wait. */
    private boolean need(PluginCall call, String alias, String cb) {
        // Returns false when the caller may proceed. Otherwise the caller must return, and the
        // callback named by cb runs the method again after the user answers.
        if (getPermissionState(alias) == com.getcapacitor.PermissionState.GRANTED)
            return false;
        requestPermissionForAlias(alias, call, cb);
        return true;
    }

    @PluginMethod public void getSims(PluginCall call) {
        // When permission is missing, the request runs and getSimsPerm later calls getSims again.
        if (need(call, "phone", "getSimsPerm")) return;
        JSArray arr = new JSArray();
        try {
            android.telephony.SubscriptionManager sm =
                ctx().getSystemService(android.telephony.SubscriptionManager.class);
            List<android.telephony.SubscriptionInfo> subs =
                sm.getActiveSubscriptionInfoList();
            if (subs != null) {
                for (android.telephony.SubscriptionInfo s : subs) {
                    JSObject o = new JSObject();
                    o.put("slot", s.getSimSlotIndex());
                    // String.valueOf turns a null name into the text "null" rather than omitting
                    // it.
                    o.put("label", String.valueOf(s.getDisplayName()));
                    o.put("carrier", String.valueOf(s.getCarrierName()));
                    arr.put(o);
                }
            }
        } catch (SecurityException ignored) { }
        JSObject r = new JSObject();
        r.put("sims", arr);
        call.resolve(r);
    }

    @com.getcapacitor.annotation.PermissionCallback private void getSimsPerm(PluginCall call) {
        // Without the permission, resolve an empty list rather than an error.
        if (getPermissionState("phone") == com.getcapacitor.PermissionState.GRANTED)
            getSims(call);
        else { JSObject r = new JSObject(); r.put("sims", new JSArray()); call.resolve(r); }
    }

    @PluginMethod public void placeSimCall(PluginCall call) {
        if (need(call, "phone", "placeSimCallPerm")) return;
        String number = call.getString("number");
        // A missing or empty number is rejected before Telecom is called.
        if (number == null || number.isEmpty()) { call.reject("Number lagbe"); return; }
        try {
            // A missing slot gives a null handle, which leaves the account choice to Telecom.
            VoipInCallService.placeCall(ctx(), number, handleForSlot(call.getInt("slot")));
            call.resolve();
        } catch (SecurityException e) {
            call.reject("Call permission dey ni");
        }
    }

    @com.getcapacitor.annotation.PermissionCallback private void placeSimCallPerm(PluginCall call) {
        if (getPermissionState("phone") == com.getcapacitor.PermissionState.GRANTED)
            placeSimCall(call);
        else call.reject("Call permission dey ni");
    }

    // Finds the Telecom account for a SIM slot in two steps. First it maps the slot to a
    // subscription id through the active subscriptions, where the last match wins. Then it finds
    // the call-capable account for that id. For example, slot 1 goes to its subscription id and
    // then to the account whose subscription equals it.
    private android.telecom.PhoneAccountHandle handleForSlot(Integer slot) {
        if (slot == null) return null;
        try {
            android.telecom.TelecomManager tm =
                ctx().getSystemService(android.telecom.TelecomManager.class);
            List<android.telecom.PhoneAccountHandle> handles =
                tm.getCallCapablePhoneAccounts();
            android.telephony.SubscriptionManager sm =
                ctx().getSystemService(android.telephony.SubscriptionManager.class);
            List<android.telephony.SubscriptionInfo> subs =
                sm.getActiveSubscriptionInfoList();
            if (subs == null) return null;
            Integer subId = null;
            for (android.telephony.SubscriptionInfo s : subs)
                if (s.getSimSlotIndex() == slot) subId = s.getSubscriptionId();
            if (subId == null) return null;
            for (android.telecom.PhoneAccountHandle h : handles) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    android.telephony.TelephonyManager t =
                        ctx().getSystemService(android.telephony.TelephonyManager.class)
                             .createForPhoneAccountHandle(h);
                    // On R and later, the subscription id is asked of the handle itself. Handles
                    // for which it returns null are skipped.
                    if (t != null && t.getSubscriptionId() == subId) return h;
                } else if (h.getId().equals(String.valueOf(subId))) return h;
            }
            // With no id match, the slot is used as a plain index into the account list. For
            // example, slot 1 with two accounts picks the second one. A slot past the end gives
            // null.
            if (slot < handles.size()) return handles.get(slot);
        } catch (SecurityException ignored) { }
        return null;
    }

    @PluginMethod public void listCalls(PluginCall call) {
        JSObject r = new JSObject();
        r.put("calls", CallRegistry.snapshot());
        call.resolve(r);
    }

    @PluginMethod public void callAction(PluginCall call) {
        String id = call.getString("callId", "");
        String action = call.getString("action", "");
        String digit = call.getString("digit");
        // Telecom is tried first, and SIP only when Telecom does not take the id. Unknown actions
        // are still resolved without error.
        boolean handled = VoipInCallService.control(id, action, digit)
            || SipManager.get(ctx()).control(id, action, digit);
        // Neither Telecom nor SIP took the action: route this app's own audio.
        if (!handled && ("speaker".equals(action) || "earpiece".equals(action)))
            routeAppAudio("speaker".equals(action));
        call.resolve();
    }

    // ── App-output audio routing ─────────────────────────────────────────

    private void routeAppAudio(boolean speaker) {
        android.media.AudioManager am =
            ctx().getSystemService(android.media.AudioManager.class);
        // Switches to communication mode first, because speaker and earpiece routing apply to that
        // mode.
        am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            int want = speaker
                ? android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                : android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            // If no device of the wanted type is available, the mode stays changed but the device
            // is left as it was.
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == want) {
                    am.setCommunicationDevice(d);
                    return;
                }
            }
        } else {
            // Before S the only control is the speakerphone flag, and false means earpiece.
            am.setSpeakerphoneOn(speaker);
        }
    }

    @PluginMethod public void startRecording(PluginCall call) {
        if (need(call, "mic", "startRecordingPerm")) return;
        String id = call.getString("callId", "");
        JSObject r = new JSObject();
        try {
            // SIP recording is tried first, and a non-null result means SIP took it. Otherwise
            // CallRecorder starts, and a non-null string it returns is passed on as a reason while
            // still reporting started.
            if (SipManager.get(ctx()).startRecording(id) != null) {
                r.put("started", true);
            } else {
                String warning = CallRecorder.start(ctx(), id);
                r.put("started", true);
                if (warning != null) r.put("reason", warning);
            }
        } catch (Exception e) {
            r.put("started", false);
            r.put("reason", "Ei phone e call record kora jacche na");
        }
        call.resolve(r);
    }

    @com.getcapacitor.annotation.PermissionCallback private void startRecordingPerm(PluginCall call) {
        if (getPermissionState("mic") == com.getcapacitor.PermissionState.GRANTED)
            startRecording(call);
        else call.reject("Microphone permission dey ni");
    }

    @PluginMethod public void stopRecording(PluginCall call) {
        // Stops both recorders whatever the id. Only CallRecorder's path is returned to JS.
        SipManager.get(ctx()).stopRecording(call.getString("callId", ""));
        String path = CallRecorder.stop();
        JSObject r = new JSObject();
        if (path != null) r.put("path", path);
        call.resolve(r);
    }

    @PluginMethod public void readDeviceContacts(PluginCall call) {
        if (need(call, "contacts", "readDeviceContactsPerm")) return;
        android.content.ContentResolver cr = ctx().getContentResolver();
        // Pass 1: contact id -> email, so each phone row can pick it up.
        Map<String, String> emails = new HashMap<>();
        // Each contact id keeps a single email, so when a contact has several, the last row read
        // wins.
        try (Cursor e = cr.query(
                android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS,
                }, null, null, null)) {
            while (e != null && e.moveToNext())
                emails.put(e.getString(0), e.getString(1));
        }
        JSArray arr = new JSArray();
        // One entry per phone row, so a contact with two numbers appears twice and both entries
        // share the same email.
        try (Cursor c = cr.query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                }, null, null, null)) {
            // A null cursor leaves the list empty instead of failing.
            while (c != null && c.moveToNext()) {
                JSObject o = new JSObject();
                o.put("name", c.getString(1));
                o.put("phone", c.getString(2));
                String em = emails.get(c.getString(0));
                if (em != null) o.put("email", em);
                arr.put(o);
            }
        }
        JSObject r = new JSObject();
        r.put("contacts", arr);
        call.resolve(r);
    }

    @com.getcapacitor.annotation.PermissionCallback private void readDeviceContactsPerm(PluginCall call) {
        if (getPermissionState("contacts") == com.getcapacitor.PermissionState.GRANTED)
            readDeviceContacts(call);
        else call.reject("Contacts permission dey ni");
    }

    @PluginMethod public void listSms(PluginCall call) {
        // Unlike the other methods, this one does not request the permission. Without it, JS gets
        // an empty list.
        if (getPermissionState("sms") != com.getcapacitor.PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("messages", new JSArray());
            call.resolve(r);
            return;
        }
        JSObject r = new JSObject();
        r.put("messages", Sms.list(ctx(), 1000));
        call.resolve(r);
    }

    @PluginMethod public void sendSms(PluginCall call) {
        if (need(call, "sms", "sendSmsPerm")) return;
        try {
            // Any exception from Sms.send, including a bad or missing argument, rejects with its
            // message appended.
            Sms.send(ctx(), call.getString("to"), call.getString("text"), call.getInt("slot"));
            call.resolve();
        } catch (Exception e) {
            call.reject("SMS jay ni: " + e.getMessage());
        }
    }

    @com.getcapacitor.annotation.PermissionCallback private void sendSmsPerm(PluginCall call) {
        if (getPermissionState("sms") == com.getcapacitor.PermissionState.GRANTED) sendSms(call);
        else call.reject("SMS permission dey ni");
    }

    @PluginMethod public void sipRegister(PluginCall call) {
        // Registration is gated on the microphone permission.
        if (need(call, "mic", "sipRegisterPerm")) return;
        try {
            org.json.JSONObject acc = call.getObject("account");
            // The account is stored before registering, so it stays stored even when register
            // throws. A missing account throws at toString() and ends up in the catch.
            Prefs.get(ctx()).edit().putString("sip", acc.toString()).apply();
            SipManager.get(ctx()).register(acc);
            call.resolve();
        } catch (Exception e) {
            // Falls back to a fixed message when the exception carries none.
            call.reject(e.getMessage() == null ? "SIP setting thik na" : e.getMessage());
        }
    }

    @com.getcapacitor.annotation.PermissionCallback private void sipRegisterPerm(PluginCall call) {
        if (getPermissionState("mic") == com.getcapacitor.PermissionState.GRANTED) sipRegister(call);
        else call.reject("Microphone permission dey ni");
    }

    @PluginMethod public void sipUnregister(PluginCall call) {
        // The stored account is removed first, so load() will not restore it on the next start.
        Prefs.get(ctx()).edit().remove("sip").apply();
        SipManager.get(ctx()).unregister();
        call.resolve();
    }

    @PluginMethod public void sipStatus(PluginCall call) {
        SipManager s = SipManager.get(ctx());
        JSObject r = new JSObject();
        r.put("registered", s.isRegistered());
        if (s.lastError() != null) r.put("error", s.lastError());
        call.resolve(r);
    }

    @PluginMethod public void placeSipCall(PluginCall call) {
        try {
            // A missing number is passed on as an empty string, leaving SipManager to reject it.
            SipManager.get(ctx()).call(call.getString("number", ""));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? "IP call hoy ni" : e.getMessage());
        }
    }

    /** Shows the incoming-call notification for an app call. */
    @PluginMethod public void showIncomingAppCall(PluginCall call) {
        // video defaults to false, and Boolean.TRUE.equals turns a null into false. payload
        // defaults to an empty JSON object string.
        CallNotifications.showIncoming(ctx(),
            call.getString("callId"),
            "app",
            call.getString("name"),
            call.getString("phone"),
            Boolean.TRUE.equals(call.getBoolean("video", false)),
            call.getString("payload", "{}"));
        call.resolve();
    }

    /** JS cancelled the ring. */
    @PluginMethod public void endAppCallUi(PluginCall call) {
        // Cancels the incoming notification whichever kind of call posted it.
        CallNotifications.cancelIncoming(ctx());
        call.resolve();
    }
}
