/*
 * Connects Android Telecom's in-call service to the app. Each Call that Telecom adds gets the
 * shared callback, and every state change is turned into a short state string and passed to
 * CallRegistry.emit along with the number, direction and SIM slot. A call that arrives ringing
 * raises the incoming notification, and any other added call brings MainActivity to the front.
 * control() looks up a call by its id in CallRegistry and applies an action from JS. Mute and
 * routing go through the static instance, which onCreate sets and onDestroy clears.
 */
package app.voip.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/**
 * Receives Telecom's Call objects, reports their state through CallRegistry
 * and carries out answer, hang-up, hold, DTMF and audio-route actions on them.
 */
public class VoipInCallService extends InCallService {

    /** Live instance, for routing/mute which Telecom keeps on the service. */
    static VoipInCallService instance;

    /**
     * One callback instance is shared by every call. It is registered in onCallAdded and
     * unregistered in onCallRemoved, so a removed call stops reporting.
     */
    private final Call.Callback callback = new Call.Callback() {
        @Override public void onStateChanged(Call call, int state) {
            report(call);
            // Answered or ended: drop the incoming-call UI.
            if (state == Call.STATE_ACTIVE || state == Call.STATE_DISCONNECTED) {
                CallNotifications.cancelIncoming(VoipInCallService.this);
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override public void onCallAdded(Call call) {
        call.registerCallback(callback);
        report(call);
        String number = number(call);
        // A call that is already ringing when added is incoming. Any other starting state, such as
        // a dialing call from placeCall, opens the app instead.
        if (call.getState() == Call.STATE_RINGING) {
            String id = CallRegistry.idFor(call);
            // Incoming call: post the incoming-call notification.
            CallNotifications.showIncoming(this, id, "sim", null, number, false);
        } else {
            openApp();
        }
    }

    @Override public void onCallRemoved(Call call) {
        call.unregisterCallback(callback);
        // The final report carries the disconnect label as its reason. Recording and the incoming
        // notification are then stopped, because the call no longer exists.
        CallRegistry.emit(call, "sim", "disconnected", number(call),
            direction(call), slot(call), reason(call));
        CallRecorder.stop();
        CallNotifications.cancelIncoming(this);
    }

    private void openApp() {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK is required because the activity is started from a service context. SINGLE_TOP
        // reuses MainActivity when it is already on top instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void report(Call call) {
        CallRegistry.emit(call, "sim", mapState(call), number(call),
            direction(call), slot(call), null);
    }

    /**
     * Groups Telecom states into the strings the app uses. For example, STATE_CONNECTING and
     * STATE_NEW both give "dialing". Any state not listed falls to "connecting".
     */
    static String mapState(Call call) {
        switch (call.getState()) {
            case Call.STATE_RINGING:            return "ringing";
            case Call.STATE_ACTIVE:             return "active";
            case Call.STATE_HOLDING:            return "holding";
            case Call.STATE_DIALING:
            case Call.STATE_CONNECTING:
            case Call.STATE_SELECT_PHONE_ACCOUNT:
            case Call.STATE_NEW:                return "dialing";
            case Call.STATE_DISCONNECTED:
            case Call.STATE_DISCONNECTING:      return "disconnected";
            default:                            return "connecting";
        }
    }

    static String number(Call call) {
        Uri h = call.getDetails().getHandle();
        // A handle of tel:+123 yields "+123". A call with no handle yields an empty string, never
        // null.
        return h == null ? "" : h.getSchemeSpecificPart();
    }

    static String direction(Call call) {
        // On Q and later, any direction other than incoming, including unknown, is reported as
        // "out". Before Q, only a call that is ringing at that moment counts as "in", so later
        // reports for an answered incoming call say "out".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return call.getDetails().getCallDirection()
                != Call.Details.DIRECTION_INCOMING ? "out" : "in";
        }
        return call.getState() == Call.STATE_RINGING ? "in" : "out";
    }

    private String reason(Call call) {
        DisconnectCause dc = call.getDetails().getDisconnectCause();
        // Gives null both when there is no cause and when its label is empty, so emit never
        // receives "".
        if (dc == null) return null;
        CharSequence label = dc.getLabel();
        return label == null || label.length() == 0 ? null : label.toString();
    }

    private Integer slot(Call call) {
        try {
            PhoneAccountHandle h = call.getDetails().getAccountHandle();
            if (h == null) return null;
            SubscriptionManager sm = getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) return null;
            for (SubscriptionInfo s : subs) {
                // An account id matches when it equals either the subscription id as text or the
                // SIM's ICC id, and the first match wins. The method gives null when there is no
                // account, no subscription list, no match, or no phone-state permission.
                if (h.getId().equals(String.valueOf(s.getSubscriptionId()))
                    || h.getId().equals(s.getIccId())) {
                    return s.getSimSlotIndex();
                }
            }
        } catch (SecurityException ignored) {
            // READ_PHONE_STATE missing.
        }
        return null;
    }

    /** Entry point from VoipNativePlugin.callAction. */
    static boolean control(String callId, String action, String digit) {
        // Ids whose registry entry is not a Telecom Call return false, so
        // VoipNativePlugin.callAction can offer the action to SipManager next.
        Object o = CallRegistry.get(callId);
        if (!(o instanceof Call)) return false;
        Call call = (Call) o;
        switch (action) {
            case "answer":   call.answer(VideoProfile.STATE_AUDIO_ONLY); return true;
            case "reject":   call.reject(false, null); return true;
            case "end":      call.disconnect(); return true;
            case "hold":     call.hold(); return true;
            case "unhold":   call.unhold(); return true;
            case "dtmf":
                if (digit != null && !digit.isEmpty()) {
                    // Only the first character is sent, and the tone is stopped right after it
                    // starts. So "12" plays a single "1".
                    call.playDtmfTone(digit.charAt(0));
                    call.stopDtmfTone();
                }
                return true;
            // Mute and audio route are set on the service, not on the call.
            case "mute":     if (instance != null) instance.setMuted(true);  return true;
            case "unmute":   if (instance != null) instance.setMuted(false); return true;
            case "speaker":
                if (instance != null)
                    instance.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                return true;
            case "earpiece":
                if (instance != null)
                    instance.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
                return true;
            default: return false;
        }
    }

    /** Originates a call through Telecom on the given SIM. */
    static void placeCall(Context ctx, String number, PhoneAccountHandle handle)
        throws SecurityException {
        TelecomManager tm = ctx.getSystemService(TelecomManager.class);
        Bundle extras = new Bundle();
        // Without a handle the extras stay empty, leaving the choice of calling account to
        // Telecom.
        if (handle != null)
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        tm.placeCall(Uri.fromParts("tel", number, null), extras);
    }
}
