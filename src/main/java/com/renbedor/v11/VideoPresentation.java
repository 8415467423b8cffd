/*
 * Keeps the CarPlay map presentation on the chosen cluster display for as long as the CarPlay
 * screen lives: it is placed before each connection and again whenever a display comes, goes or
 * changes. The listener holds the screen weakly and removes itself once the screen is gone.
 */
package com.renbedor.v11;

import android.content.Context;
import android.hardware.display.DisplayManager;

import com.evvelin.xcertplay.CarPlayHostActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class VideoPresentation {
    private static final Map<CarPlayHostActivity, Boolean> watched =
            Collections.synchronizedMap(new WeakHashMap<CarPlayHostActivity, Boolean>());

    private VideoPresentation() {}

    /** Places the presentation now; the display listener is registered once per screen. */
    static void watch(CarPlayHostActivity host) {
        host.placeClusterDisplay();
        final DisplayManager displays = (DisplayManager) host.getSystemService(Context.DISPLAY_SERVICE);
        if (displays == null || watched.put(host, Boolean.TRUE) != null) return;
        final WeakReference<CarPlayHostActivity> ref = new WeakReference<>(host);
        displays.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) { place(); }
            @Override public void onDisplayRemoved(int displayId) { place(); }
            @Override public void onDisplayChanged(int displayId) { place(); }

            private void place() {
                CarPlayHostActivity current = ref.get();
                if (current == null || current.hostDestroyed) {
                    displays.unregisterDisplayListener(this);
                    return;
                }
                current.placeClusterDisplay();
            }
        }, host.mainHandler);
    }
}
