/*
 * Listens for key broadcasts from several head-unit actions, each with its own extras and its own
 * press or release convention, and turns the keys it recognises into Android media key codes. Each
 * key goes to the wheel-key learning screen when that screen is in front, otherwise to
 * CarPlayMediaKeys as a press followed by a delayed release. A SharedPreferences switch, on by
 * default, decides whether install registers the receiver, and setEnabled saves the switch and
 * installs or uninstalls at once. The static installed and receiver fields are changed only inside
 * the synchronized install and uninstall, so a second install cannot register a duplicate
 * receiver.
 */
package com.evvelin.xcertplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

/**
 * Bridges wheel keys from the infotainment MCU broadcasts to media keys.
 *
 * <p>Optional and on by default.
 */
public final class CarLifeMcuKeys {
    private static final String TAG = "DiPlayCarLifeKeys";
    /**
     * Each ACTION_ constant is one broadcast action the filter subscribes to, and handle picks the
     * extras and the key-state rule by which of them arrived.
     */
    private static final String ACTION_OKL = "com.okl.android.MCU_KEY_IND_ACTION";
    private static final String ACTION_COAGENT = "com.coagent.intent.action.KEY_CHANGED";
    private static final String ACTION_C3 = "android.intent.action.C3_HARDKEY";
    private static final String ACTION_SPD = "com.spd.system.key";
    private static final String ACTION_ADAYO = "com.adayo.android.MCU_KEY_IND_ACTION";
    private static final String ACTION_NWD = "com.nwd.action.ACTION_KEY_VALUE";
    private static final String ACTION_XFL = "IKeyClick.KEY_CLICK";
    /**
     * Name of the SharedPreferences file that holds the switch under KEY_ENABLED, read by
     * isEnabled and written by setEnabled.
     */
    public static final String PREFS = "dual_wheel";

    public static final String KEY_ENABLED = "carlife_mcu_bridge";
    /**
     * Gap between the synthetic press and the release sent to the media-key handler, because each
     * accepted broadcast stands for only one edge of the key.
     */
    private static final long RELEASE_DELAY_MS = 110L;
    /** The Android KeyEvent media key codes, passed on unchanged as key codes. */
    private static final int KEY_MEDIA_PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    private static final int KEY_MEDIA_STOP = KeyEvent.KEYCODE_MEDIA_STOP;
    private static final int KEY_MEDIA_NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
    private static final int KEY_MEDIA_PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    private static final int KEY_MEDIA_REWIND = KeyEvent.KEYCODE_MEDIA_REWIND;
    private static final int KEY_MEDIA_FAST_FORWARD = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    private static final int KEY_MEDIA_PAUSE = KeyEvent.KEYCODE_MEDIA_PAUSE;
    private static final int KEY_MEDIA_PLAY = KeyEvent.KEYCODE_MEDIA_PLAY;
    /**
     * Handler on the main looper, on which the delayed release runs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set only after registration succeeds and cleared by uninstall; both methods hold the class
     * lock while touching it and receiver.
     */
    private static boolean installed;
    /**
     * The registered instance, kept so uninstall can unregister that exact object.
     */
    private static BroadcastReceiver receiver;

    private CarLifeMcuKeys() {
    }

    /** Whether the CarLife MCU bridge is enabled. Default ON. */
    public static boolean isEnabled(Context context) {
        // A null context or a failing preference read both count as enabled, matching the default
        // of true.
        if (context == null) {
            return true;
        }
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ENABLED, true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Persists the switch and installs or uninstalls the receiver. */
    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // The switch is saved asynchronously with apply; if saving throws, the failure is only
        // logged and the receiver is still installed or removed for this run.
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_ENABLED, enabled).apply();
        } catch (Throwable t) {
            Log.w(TAG, "cannot persist switch", t);
        }
        if (enabled) {
            install(context);
        } else {
            uninstall(context);
        }
    }

    /** Registers the receiver when the switch is on. No-op when disabled or already installed. */
    public static synchronized void install(Context context) {
        // isEnabled is checked again here, so a call made at startup does nothing once the switch
        // is off.
        if (installed || context == null || !isEnabled(context)) {
            return;
        }
        // Registering on the application context ties the receiver to the process rather than to
        // the caller; the given context is used only when it has no application context.
        Context host = context.getApplicationContext();
        if (host == null) {
            host = context;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_OKL);
            filter.addAction(ACTION_COAGENT);
            filter.addAction(ACTION_C3);
            filter.addAction(ACTION_SPD);
            filter.addAction(ACTION_ADAYO);
            filter.addAction(ACTION_NWD);
            filter.addAction(ACTION_XFL);
            // Priority only affects ordered broadcasts, where 1000 places this receiver ahead of
            // lower-priority receivers.
            filter.setPriority(1000);
            BroadcastReceiver created = new Bridge();
            // The broadcasts come from vendor apps, so from Android 14 the receiver must be
            // registered as exported.
            ContextCompat.registerReceiver(host, created, filter, ContextCompat.RECEIVER_EXPORTED);
            // State is stored only after registerReceiver returns, so if it throws, installed
            // stays false and a later install can try again.
            receiver = created;
            installed = true;
            Log.i(TAG, "carlife mcu bridge installed");
        } catch (Throwable t) {
            Log.e(TAG, "install failed", t);
        }
    }

    /** Unregisters the receiver. No-op when not installed. */
    public static synchronized void uninstall(Context context) {
        if (!installed) {
            return;
        }
        Context host = context == null ? null : context.getApplicationContext();
        try {
            (host == null ? context : host).unregisterReceiver(receiver);
        } catch (Throwable t) {
            Log.w(TAG, "uninstall failed", t);
        }
        // State is reset even when unregistering throws, so the next install registers afresh.
        receiver = null;
        installed = false;
    }

    /**
     * Routes on the action string, accepts one edge per key so a single press dispatches once, and
     * uses keyCode 0 for nothing recognised. Example: ACTION_OKL with key_state "PRESS_DOWN" and
     * key_value "next_song" passes the state check, and mediaCode turns the value into
     * KEY_MEDIA_NEXT.
     */
    private static void handle(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        int keyCode = 0;
        if (ACTION_OKL.equals(action) || ACTION_ADAYO.equals(action)) {
            // Only the press counts; a broadcast without a state is accepted.
            String state = stringExtra(intent, "key_state");
            if (state != null && !"PRESS_DOWN".equalsIgnoreCase(state)
                    && !"DOWN".equalsIgnoreCase(state)) {
                return;
            }
            keyCode = mediaCode(stringExtra(intent, "key_value"));
        } else if (ACTION_COAGENT.equals(action)) {
            // This action is acted on at the release edge instead, with the same leniency for a
            // missing state; its extra names are capitalised.
            String state = stringExtra(intent, "Key_state");
            if (state != null && !"UP".equalsIgnoreCase(state)) {
                return;
            }
            keyCode = mediaCode(stringExtra(intent, "Key_code"));
        } else if (ACTION_C3.equals(action)) {
            // A missing action extra reads as -1 and is dropped, so only action 0 gets through.
            int act = intent.getIntExtra("android.intent.extra.c3_hardkey_action", -1);
            if (act != 0) {
                return; // DOWN only
            }
            keyCode = c3Code(intent.getIntExtra("android.intent.extra.c3_hardkey_keycode", -1));
        } else if (ACTION_SPD.equals(action)) {
            // Only state 1 gets through; a missing extra reads as -1 and is dropped.
            int state = intent.getIntExtra("state", -1);
            if (state != 1) {
                return; // DOWN only
            }
            keyCode = spdCode(intent.getIntExtra("value", -1));
        } else if (ACTION_NWD.equals(action)) {
            // No state extra is checked for this action, so every broadcast with a recognised
            // value dispatches.
            keyCode = mediaCode(stringExtra(intent, "extra_key_value"));
        } else if (ACTION_XFL.equals(action)) {
            if (intent.getIntExtra("STATUS_KEY", -1) != 0) {
                return; // DOWN only
            }
            // CLICK_KEY values other than 5 and 6 leave keyCode at 0, so nothing is sent.
            int key = intent.getIntExtra("CLICK_KEY", -1);
            if (key == 5) {
                keyCode = KEY_MEDIA_NEXT;
            } else if (key == 6) {
                keyCode = KEY_MEDIA_PREVIOUS;
            }
        }
        if (keyCode != 0) {
            dispatch(keyCode);
        }
    }

    /**
     * Accepts an extra sent either as a String or as an int, turning an int into its decimal text
     * so mediaCode can still match it. Integer.MIN_VALUE serves as the absent marker, so an int
     * extra of exactly that value reads as null. Any exception while reading gives null.
     */
    private static String stringExtra(Intent intent, String name) {
        try {
            String value = intent.getStringExtra(name);
            if (value == null) {
                int n = intent.getIntExtra(name, Integer.MIN_VALUE);
                if (n != Integer.MIN_VALUE) {
                    value = String.valueOf(n);
                }
            }
            return value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Maps a free-form media key string to an Android media KEYCODE, or 0 when unrecognised. */
    private static int mediaCode(String raw) {
        if (raw == null) {
            return 0;
        }
        // Upper-cases and then drops underscores, hyphens, spaces and dots, so "next_song",
        // "Next-Song" and "NEXT SONG" all become NEXTSONG.
        String s = raw.trim().toUpperCase();
        StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '_' && ch != '-' && ch != ' ' && ch != '.') {
                builder.append(ch);
            }
        }
        s = builder.toString();
        if (s.isEmpty()) {
            return 0;
        }
        if (s.startsWith("NEXT") || s.equals("NEXTSONG")) {
            return KEY_MEDIA_NEXT;
        }
        // PREV covers PREVIOUS and PREVIOUSSONG, but PRE and LAST must match exactly, so for
        // example "PRESS" falls through to 0.
        if (s.startsWith("PREV") || s.equals("PRE") || s.equals("PREVIOUSSONG") || s.equals("LAST")) {
            return KEY_MEDIA_PREVIOUS;
        }
        // This test must come before the PLAY and PAUSE prefix tests, or PLAYPAUSE would map to
        // play and PAUSEPLAY to pause.
        if (s.equals("PLAYPAUSE") || s.equals("PAUSEPLAY") || s.equals("PP")
                || s.equals("TOGGLEPLAYPAUSE")) {
            return KEY_MEDIA_PLAY_PAUSE;
        }
        if (s.startsWith("PLAY")) {
            return KEY_MEDIA_PLAY;
        }
        if (s.startsWith("PAUSE")) {
            return KEY_MEDIA_PAUSE;
        }
        if (s.startsWith("STOP")) {
            return KEY_MEDIA_STOP;
        }
        // FF and REW must match exactly, so for example "FFWD" returns 0.
        if (s.equals("FF") || s.startsWith("FASTFORWARD")) {
            return KEY_MEDIA_FAST_FORWARD;
        }
        if (s.equals("REW") || s.startsWith("REWIND")) {
            return KEY_MEDIA_REWIND;
        }
        return 0;
    }

    /** Maps a C3 hard-key code to a media KEYCODE, or 0 when unrecognised. */
    private static int c3Code(int code) {
        // Two codes map to next, two to previous and one to play-pause; any other code, including
        // the -1 used for a missing extra, returns 0.
        switch (code) {
            case 243:
            case 245:
                return KEY_MEDIA_NEXT;
            case 244:
            case 246:
                return KEY_MEDIA_PREVIOUS;
            case 239:
                return KEY_MEDIA_PLAY_PAUSE;
            default:
                return 0;
        }
    }

    /** Maps a SPD key code to a media KEYCODE, or 0 when unrecognised. */
    private static int spdCode(int code) {
        // Same scheme as c3Code with this action's own codes; the -1 used for a missing extra
        // returns 0.
        switch (code) {
            case 20:
            case 51:
                return KEY_MEDIA_NEXT;
            case 19:
            case 50:
                return KEY_MEDIA_PREVIOUS;
            case 18:
                return KEY_MEDIA_PLAY_PAUSE;
            default:
                return 0;
        }
    }

    /**
     * While the learning screen is referenced by inFront, the key is logged there with source
     * CARLIFE, passed to onKey and goes no further. Any failure on that path is logged and falls
     * through to normal dispatch.
     */
    private static void dispatch(final int keyCode) {
        // While the wheel-key screen is in front, the key goes there instead of to CarPlay.
        try {
            if (WheelKeysActivity.inFront != null) {
                Object top = WheelKeysActivity.inFront.get();
                if (top instanceof WheelKeysActivity) {
                    WheelKeysActivity sink = (WheelKeysActivity) top;
                    sink.logKey(new WheelKeyInput(keyCode, 0, true,
                            WheelKeySource.CARLIFE));
                    sink.onKey(keyCode);
                    Log.i(TAG, "learned keyCode=" + keyCode);
                    return;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "learn sink failed", t);
        }
        try {
            final CarPlayMediaKeys keys = CarPlayMediaKeys.INSTANCE;
            // Without a media-key instance the key is dropped.
            if (keys == null) {
                return;
            }
            // onWheelKey gets (keyCode, true, false) now and (keyCode, false, true) after
            // RELEASE_DELAY_MS. The release is scheduled only when the press was handled, so an
            // unhandled key gets no release.
            final boolean handled = keys.onWheelKey(keyCode, true, false);
            Log.i(TAG, "keyCode=" + keyCode + " handled=" + handled);
            if (handled) {
                // The broadcast carries only the press, so the release follows after a short delay.
                MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            keys.onWheelKey(keyCode, false, true);
                        } catch (Throwable t) {
                            Log.w(TAG, "release failed", t);
                        }
                    }
                }, RELEASE_DELAY_MS);
            }
        } catch (Throwable t) {
            Log.w(TAG, "dispatch failed", t);
        }
    }

    /**
     * The receiver that install registers; it catches everything handle throws, so a malformed
     * broadcast is only logged.
     */
    private static final class Bridge extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                handle(intent);
            } catch (Throwable t) {
                Log.w(TAG, "handle failed", t);
            }
        }
    }
}
