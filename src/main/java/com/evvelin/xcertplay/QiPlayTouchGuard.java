/*
 * Delivers a delayed synthetic ACTION_UP at a fixed point, unless a newer touch has moved the
 * shared seq counter since the runnable was built.
 */
package com.evvelin.xcertplay;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** The single pending up-event — a newer touch cancels the older one. */
public final class QiPlayTouchGuard implements Runnable {
    /**
     * Shared across instances: a runnable acts only if this still equals the seqAtPost it was
     * given, so changing it cancels every pending one.
     */
    public static long seq;

    private final CarPlayHostActivity activity;
    private final View view;
    private final float x;
    private final float y;
    private final long seqAtPost;

    public QiPlayTouchGuard(final CarPlayHostActivity activity,
                             final View view,
                             final float x,
                             final float y,
                             final long seqAtPost) {
        this.activity = activity;
        this.view = view;
        this.x = x;
        this.y = y;
        this.seqAtPost = seqAtPost;
    }

    @Override
    public void run() {
        if (QiPlayTouchGuard.seq != this.seqAtPost) {
            return;
        }
        final long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        final MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, this.x, this.y, 0);
        this.activity.forwardTouch(this.view, up);
        // Recycled right after forwardTouch returns, so forwardTouch must not keep the event.
        up.recycle();
    }
}
