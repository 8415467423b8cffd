/*
 * Runs one restart of a MicrophoneUplink for MicSelfHeal: after a 600 ms pause it advances the
 * shared counters by the outage length and calls start() on the uplink.
 */
package com.evvelin.xcertplay.media;

import android.os.SystemClock;
import android.util.Log;

import com.evvelin.xcertplay.airplay.MicrophoneCounters;

public final class MicSelfHealRestart implements Runnable {
    private final MicrophoneUplink uplink;
    public MicSelfHealRestart(MicrophoneUplink uplink) { this.uplink = uplink; }

    @Override
    public void run() {
        SystemClock.sleep(600L);
        long elapsedNs = System.nanoTime() - MicSelfHeal.lastFailureNs;
        long elapsedMs = elapsedNs / 1000000L;
        // The gap is clamped to 100..5000 ms; example: a failure 700 ms ago gives timestamp +11200
        // and sequence +35.
        long gapMs = elapsedMs < 100 ? 100 : elapsedMs;
        if (gapMs > 5000) gapMs = 5000;
        MicrophoneCounters counters = MicSelfHeal.obtain();
        counters.timestamp += (int)(16L * gapMs);
        counters.sequence += (int)(gapMs / 20L);
        Log.w("MicSelfHeal", "restarting uplink after " + gapMs + "ms gap");
        boolean result = this.uplink.start();
        Log.w("MicSelfHeal", "restart start() returned " + result);
    }
}
