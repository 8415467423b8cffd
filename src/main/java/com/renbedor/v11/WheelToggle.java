package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvelin.xcertplay.CarPlayMediaKeys;
import com.evvelin.xcertplay.WheelLogObserver;

/**
 * Global on/off switch for the steering-wheel key learning (logcat) feature.
 *
 * <p>The switch lives in the SharedPreferences file {@link #PREFS} under {@link #KEY},
 * <b>default ON</b>. {@link #apply} starts or stops the {@code WheelLogObserver} accordingly.
 */
public final class WheelToggle {

    /** SharedPreferences file name. */
    public static final String PREFS = "dual_wheel";
    /** SharedPreferences key; {@code true} = enabled (default). */
    public static final String KEY = "logcat_wheel";

    private static final String TAG = "WheelToggle";

    // In-memory mirror of KEY, so allowed() does not hit SharedPreferences.
    /** Last known value of the switch. */
    private static volatile boolean cached;
    /** {@code true} once {@link #cached} holds a read or set value. */
    private static volatile boolean hasCache;

    private WheelToggle() {}

    /**
     * Fast check that reads the in-memory flag instead of SharedPreferences; defaults to
     * {@code true} while nothing has been cached.
     */
    public static boolean allowed() {
        // SharedPreferences is never read here, so this stays true until enabled() or setEnabled()
        // fills the cache.
        Context context = CarPlayMediaKeys.appContext;
        if (context == null) return enabled(context);
        return hasCache ? cached : true;
    }

    /**
     * Read the switch, defaulting to {@code true} when unset/unknown. Populates the cache on
     * read.
     */
    public static boolean enabled(Context context) {
        // Without a context the cached value is used, or true when nothing is cached.
        if (context == null) return hasCache ? cached : true;
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            boolean value = preferences.getBoolean(KEY, true);
            // cached is written before hasCache, so a reader that sees hasCache true also sees
            // this value.
            cached = value;
            hasCache = true;
            return value;
        } catch (Throwable t) {
            // Any failure falls back to the cache, or to true.
            Log.w(TAG, "cannot read switch");
            return hasCache ? cached : true;
        }
    }

    /**
     * Apply the stored switch: start the logcat observer when on, stop it when off.
     * Returns the applied state.
     */
    public static boolean apply(Context context) {
        final boolean on = enabled(context);
        Log.i(TAG, on ? "apply -> ON (start observer)" : "apply -> OFF (stop observer)");
        // Observer failures are only logged; the returned state still follows the switch.
        try {
            if (on) {
                WheelLogObserver.start();
            } else {
                WheelLogObserver.stop();
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        return on;
    }

    /** Persist the switch and immediately apply it. */
    public static void setEnabled(Context context, boolean value) {
        Log.i(TAG, "setEnabled clicked");
        // The cache takes the new value before persisting, so allowed() reflects it at once;
        // apply() then re-reads the stored value into the cache.
        hasCache = true;
        cached = value;
        if (context == null) {
            // Nothing is persisted here; apply() falls back to the cached value just set.
            apply(context);
            return;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Editor.apply() writes to disk asynchronously but updates the in-memory preferences
            // at once, so the read in apply() sees the value.
            preferences.edit().putBoolean(KEY, value).apply();
        } catch (Throwable t) {
            Log.w(TAG, "cannot persist switch", t);
        }
        apply(context);
    }
}
