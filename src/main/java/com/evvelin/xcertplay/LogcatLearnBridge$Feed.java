package com.evvelin.xcertplay;

import android.util.Log;

/** The UI-thread task posted to feed one key into the live learn page. */
public final class LogcatLearnBridge$Feed implements Runnable {
    private final WheelKeysActivity act;
    private final int code;

    public LogcatLearnBridge$Feed(final WheelKeysActivity act, final int code) {
        this.act = act;
        this.code = code;
    }

    @Override
    public void run() {
        // Catches everything so a failing page cannot throw out of the main looper.
        try {
            final WheelKeysActivity a = this.act;
            final int c = this.code;
            // logKey runs before onKey, with the key tagged as CARLIFE.
            a.logKey(new WheelKeyInput(c, 0, true, WheelKeySource.CARLIFE));
            a.onKey(c);
            Log.i("DiPlayLogcatLearn", "fed learn page keyCode=" + c);
        } catch (final Throwable t) {
            Log.w("DiPlayLogcatLearn", "feed learn failed", t);
        }
    }
}
