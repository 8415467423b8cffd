package com.evvelin.xcertplay;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.renbedor.v11.WheelToggle;
import com.evvelin.xcertplay.compat.LowMemoryGate;
import com.evvelin.xcertplay.compat.RealApi;

/**
 * Application hook that reports the detected backend once at process start,
 * applies first-run defaults and starts the memory-gated helpers.
 */
public class RenbeDorApplication extends Application {

    @Override
    public void attachBaseContext(Context base) {
        // Runs before the other calls so any class they load can come from a secondary dex file.
        installMultiDex(base);
        // Runs before any Activity, Service or Application.onCreate.
        UpdateDataWipe.runIfUpdated(base);
        Log.i("RenbeDorApi", RealApi.describe());
    }

    /** Attaches the base context and loads the secondary dex files. */
    public void installMultiDex(Context base) {
        // The base context must be attached first, because MultiDex.install reads it through this
        // Application.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applyRecommendedDefaults(this);
        CrashRecorder.install(this);
        // Always leave a memory line in the log.
        try {
            Log.i("RenbeDorMem", LowMemoryGate.summary(this));
        } catch (Throwable e) {
            // Logging is best-effort.
        }
        // If the snapshot throws, memory counts as not critical, and with no heap or free-memory
        // reading logcat recording stays off.
        LowMemoryGate.Snapshot snap = null;
        boolean critical;
        try {
            snap = LowMemoryGate.snapshot(this);
            critical = snap.critical;
        } catch (Throwable e) {
            critical = false;
        }
        if (critical) {
            Log.i("RenbeDorMem", "memory critical: logcat recording off");
        } else if (snap != null) {
            // Logcat recording needs API 19, a heap class above 64 MB and
            // either an unknown or a comfortable amount of free memory.
            if (RealApi.SDK_INT >= 19) {
                // Examples: a 64 MB heap class always blocks recording. availMb 0 counts as
                // unknown and does not block. 500 blocks, and 768 or more allows recording.
                final boolean backpressure = snap.heapClassMb <= 64 || (1L <= snap.availMb && snap.availMb < 768L);
                if (!backpressure) {
                    LogcatRecorder.start(this);
                }
            }
        }
        // A failing wheel bridge is only logged and does not abort startup.
        try {
            CarLifeMcuKeys.install(this);
            WheelToggle.apply(this);
        } catch (Throwable e) {
            Log.w("RenbeDorApplication", "wheel bridge install failed", e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Only a hint to the runtime; nothing waits for it.
            System.gc();
        } catch (Throwable e) {
            // Best-effort.
        }
        try {
            Log.i("RenbeDorMem", "onLowMemory " + LowMemoryGate.summary(this));
        } catch (Throwable e) {
            // Logging is best-effort.
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Cheap proactive GC as RAM tightens.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                System.gc();
            } catch (Throwable e) {
                // Best-effort.
            }
        }
        // Every level the GC above runs for is also logged; lower levels such as RUNNING_MODERATE
        // get neither.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE
                || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            try {
                Log.i("RenbeDorMem", "trim level=" + level + " " + LowMemoryGate.summary(this));
            } catch (Throwable e) {
                // Logging is best-effort.
            }
        }
    }

    /**
     * Applies defaults each time the process starts.
     *
     * Every write is gated on the key being unset, so a value the user
     * already chose is never overwritten.
     *
     *  - `audio_focus_enabled`: defaults to on.
     */
    public static void applyRecommendedDefaults(Context context) {
        // Any failure skips the remaining defaults and leaves the written ones in place.
        try {
            final SharedPreferences airplayPrefs = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
            if (!airplayPrefs.contains("audio_focus_enabled")) {
                airplayPrefs.edit()
                        .putBoolean("audio_focus_enabled", true)
                        .apply();
            }
            // The marker makes the call-audio default apply only once, so a
            // later opt-out is kept.
            if (!airplayPrefs.contains("qiplay_v17_call_media_applied")) {
                // Both keys go in one edit, so the marker is never stored without the default.
                airplayPrefs.edit()
                        .putBoolean("call_audio_on_media", true)
                        .putBoolean("qiplay_v17_call_media_applied", true)
                        .apply();
            }
            // Each mic-test key is checked on its own, so a partly filled file only gains its
            // missing keys.
            final SharedPreferences micTestPrefs = context.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE);
            if (!micTestPrefs.contains("source")) {
                micTestPrefs.edit().putString("source", "mic").apply();
            }
            if (!micTestPrefs.contains("complexity")) {
                micTestPrefs.edit().putInt("complexity", 0).apply();
            }
            if (!micTestPrefs.contains("bitrate")) {
                micTestPrefs.edit().putInt("bitrate", 24000).apply();
            }
        } catch (Throwable e) {
            // Defaults are a convenience, never a launch blocker.
        }
    }
}
