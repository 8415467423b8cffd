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
        final int code = keyCode;
        if (inFront != null) {
            final Object act = inFront.get();
            if (act instanceof WheelKeysActivity) {
                final WheelKeysActivity target = (WheelKeysActivity) act;
                // Run on the UI thread.
                MAIN.post(new LogcatLearnBridge$Feed(target, code));
                Log.i(TAG, "learn page in front, queued keyCode=" + code);
                return true;
            }
        }
        return false;
    }
}
