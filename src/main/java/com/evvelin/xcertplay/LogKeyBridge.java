/*
 * Maps integer key codes to wheel actions and dispatches each mapped action as a press followed by
 * a release, with source "logcat-key". Every call is logged first, and unmapped codes return false
 * without dispatching. Dispatch goes ahead only when WheelToggle.allowed(),
 * CarPlayMediaKeys.INSTANCE and CarPlayMediaKeys.controller all pass, checked in that order, and
 * each refusal is logged with its reason.
 */
package com.evvelin.xcertplay;

import android.util.Log;

import com.renbedor.v11.WheelToggle;
import com.evvelin.xcertplay.airplay.WheelAction;

/**
 * Turns a wheel key code seen in the log into a dispatched wheel action,
 * sent as a press followed by a release.
 */
public final class LogKeyBridge {
    /**
     * Returns true only when an action was actually dispatched; a mapped code can still yield
     * false if send is blocked.
     */
    public static boolean byCode(int keyCode) {
        // One line per key.
        Log.i("LKB", String.valueOf(keyCode));

        switch (keyCode) {
            case 6:
                return send(WheelAction.NEXT);
            case 7:
                return send(WheelAction.PREVIOUS);
            case -2:
                return send(WheelAction.PLAY_PAUSE);
            case 31:
                return send(WheelAction.PLAY);
            case 32:
                return send(WheelAction.PAUSE);
            // Some actions have two codes: 1 and 30 both give HOME, 2 and 29 give CALL, and 3 and
            // 4 give HANG_UP.
            case 1:
            case 30:
                return send(WheelAction.HOME);
            case 14:
                return send(WheelAction.BACK);
            case 18:
                return send(WheelAction.VOLUME_UP);
            case 17:
                return send(WheelAction.VOLUME_DOWN);
            case 19:
                return send(WheelAction.VOLUME_MUTE);
            case 2:
            case 29:
                return send(WheelAction.CALL);
            case 3:
            case 4:
                return send(WheelAction.HANG_UP);
            case 33:
                return send(WheelAction.SIRI);
            case 11:
                return send(WheelAction.OPEN_MAPS);
            case 9:
                return send(WheelAction.OPEN_MUSIC);
            case 13:
                return send(WheelAction.MODE);
            default:
                return false;
        }
    }

    private static boolean send(WheelAction wheelAction) {
        Log.i("LKB", "send called");
        if (!WheelToggle.allowed()) {
            Log.i("LKB", "send blocked: toggle off");
            return false;
        }
        // Read once into a local so the null check and both perform calls use the same object.
        final CarPlayMediaKeys keys = CarPlayMediaKeys.INSTANCE;
        if (keys == null) {
            Log.i("LKB", "send blocked: INSTANCE null");
            return false;
        }
        if (CarPlayMediaKeys.controller == null) {
            Log.i("LKB", "send blocked: controller null");
            return false;
        }
        Log.i("LKB", "perform dispatching");
        // The press goes before the release, and both are sent back to back with no delay between
        // them.
        keys.perform(wheelAction, "logcat-key", true);
        keys.perform(wheelAction, "logcat-key", false);
        Log.i("LKB", "press+release dispatched");
        return true;
    }
}
