/*
 * The app's pages and their dialogs are shown fullscreen, as DiPlayActivity shows itself: the
 * status bar stays hidden (FLAG_FULLSCREEN below API 30, the insets controller from then on).
 */
package com.renbedor.v11;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evvelin.xcertplay.compat.RealApi;

public final class AppFullscreen {
    private AppFullscreen() {}

    /** Safe to call on every render; the window keeps the same state. */
    public static void install(Activity activity) {
        applyWindow(activity.getWindow());
    }

    /** For a page's window or a dialog's window after show(); a null window is left alone. */
    public static void applyWindow(Window window) {
        if (window == null) return;
        if (RealApi.SDK_INT < 30) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        new WindowInsetsControllerCompat(window, window.getDecorView()).hide(WindowInsetsCompat.Type.statusBars());
    }
}
