/*
 * Shows a stream on a secondary display: a black full-screen root holds an AspectFitFrame built
 * from streamWidth and streamHeight, with a SurfaceView inside it and a centred waiting label
 * drawn over it. The SurfaceView's lifecycle drives onSurface, passing the Surface when it is
 * created and null when it is destroyed. The label's size and padding scale with the display's
 * shorter side.
 */
package com.evvelin.xcertplay;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.compat.RealApi;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class GenericClusterPresentation extends Presentation {
    /**
     * Gets the Surface on creation and null on destruction, and may be called again in that order
     * if the surface is recreated.
     */
    public final Function1 onSurface;
    public final int streamWidth;
    public final int streamHeight;

    /**
     * Set near the end of onCreate and null before it.
     */
    public TextView waitingLabel;

    public GenericClusterPresentation(final Context context,
                                       final Display display,
                                       final int streamWidth,
                                       final int streamHeight,
                                       final Function1 onSurface) {
        super(context, display);
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
        this.onSurface = onSurface;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.BLACK);
        final AspectFitFrame video = new AspectFitFrame(getContext(), streamWidth, streamHeight);
        final SurfaceView codecSurface = new SurfaceView(getContext());
        // The stream's surface is handed over while it exists and withdrawn with null when it goes.
        codecSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                onSurface.invoke(holder.getSurface());
            }

            // Format and size changes are not passed on, so onSurface only learns of creation and
            // destruction.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                onSurface.invoke(null);
            }
        });
        video.addView(codecSurface, new FrameLayout.LayoutParams(-1, -1));
        // Centred, so the black root shows around the fitted video.
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        final Display display = getDisplay();
        final Point size = new Point();
        // getRealSize, added in API 17, includes the areas taken by system decorations; it is only
        // called when RealApi.SDK_INT is at least 17, and getSize is used otherwise.
        if (RealApi.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        final int shortSide = Math.min(size.x, size.y);
        // A zero or negative size counts as 1, which then lands on the 14 px floor.
        final int clampedSide = shortSide < 1 ? 1 : shortSide;
        // The size is 5.5% of the short side, held between 14 and 48 px: a 480-pixel side gives
        // 26.4 px, and a 1080-pixel side gives 59.4, clamped to 48.
        final float labelPx = RangesKt.coerceIn(clampedSide * 0.055F, 14.0F, 48.0F);
        final TextView label = new TextView(getContext());
        label.setText(R.string.cluster_waiting_for_map);
        label.setTextColor(Color.WHITE);
        // labelPx is raw pixels, not sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelPx);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(3);
        // The padding is 6% of the short side, truncated, so 480 gives 28 px; it uses the
        // unclamped side, so an empty display gives 0.
        final int pad = (int) (Math.min(size.x, size.y) * 0.06F);
        label.setPadding(pad, pad, pad, pad);
        waitingLabel = label;
        // Added after the video, so the FrameLayout draws it on top.
        root.addView(label, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        setContentView(root);
        Log.i("DiPlay-Cluster", "generic cluster presentation display=" + getDisplay().getDisplayId()
                + " " + size.x + "x" + size.y + " stream=" + streamWidth + "x" + streamHeight);
    }
}
