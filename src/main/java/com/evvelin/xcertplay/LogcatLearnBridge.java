package com.evvelin.xcertplay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Forwards a wheel key straight into the wheel-key learning page when it is
 * open. The page learns from {@link WheelKeysActivity#onKey} + {@link WheelKeysActivity#logKey}.
 */
public final class LogcatLearnBridge {

    private static final String TAG = "DiPlayLogcatLearn";

    private LogcatLearnBridge() {}

    /** Keys are handed to the learn page on the main thread. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * If the wheel-key learning page is in front, forward this key to it.
     *
     * @return true if the learn page was open.
     */
    public static boolean feed(final int keyCode) {
        // Held weakly so a closed page is not kept alive; a cleared reference counts as not open.
        final WeakReference<?> inFront = WheelKeysActivity.inFront;
        if (inFront != null) {
            final Object act = inFront.get();
            if (act instanceof WheelKeysActivity) {
                // Run on the UI thread.
                MAIN.post(new Feed((WheelKeysActivity) act, keyCode));
                Log.i(TAG, "learn page in front, queued keyCode=" + keyCode);
                return true;
            }
        }
        return false;
    }

    /** The UI-thread task posted to feed one key into the live learn page. */
    static final class Feed implements Runnable {
        private final WheelKeysActivity act;
        private final int code;

        Feed(final WheelKeysActivity act, final int code) {
            this.act = act;
            this.code = code;
        }

        @Override
        public void run() {
            // Catches everything so a failing page cannot throw out of the main looper.
            try {
                // logKey runs before onKey, with the key tagged as CARLIFE.
                act.logKey(new WheelKeyInput(code, 0, true, WheelKeySource.CARLIFE));
                act.onKey(code);
                Log.i(TAG, "fed learn page keyCode=" + code);
            } catch (final Throwable t) {
                Log.w(TAG, "feed learn failed", t);
            }
        }
    }
}
