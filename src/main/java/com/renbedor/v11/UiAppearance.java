/*
 * Decides between dark and light appearance and maps light-theme colors to dark ones. handlesApp
 * checks whether a context belongs to one of the listed app activities, unwrapping ContextWrappers
 * to find it. dialogDark uses the saved appearance only for those contexts and returns the
 * caller's fallback for any other. color returns its input unchanged in light mode, and in dark
 * mode returns a fixed value for each listed input.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public final class UiAppearance {
    static boolean appPage(String name) {
        return "com.evvelin.xcertplay.DiPlayActivity".equals(name)
            || "com.evvelin.xcertplay.HeadUnitCheckActivity".equals(name)
            || "com.evvelin.xcertplay.CarBrandPickerActivity".equals(name)
            || "com.evvelin.xcertplay.WheelKeysActivity".equals(name)
            || "com.evvelin.xcertplay.ImageCropActivity".equals(name);
    }

    /** Walks up to eight wrapped contexts looking for one of the app's own pages. */
    public static boolean handlesApp(Context context) {
        // Stops after eight levels, at a context that is not a wrapper, or at a wrapper whose base
        // is itself, so a cyclic chain cannot loop forever.
        for (int depth = 0; context != null && depth < 8; depth++) {
            if (appPage(context.getClass().getName())) return true;
            if (!(context instanceof ContextWrapper)) return false;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return false;
            context = base;
        }
        return false;
    }

    public static boolean isDark(Context context) {
        String saved = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
            .getString("appearance", "dark");
        // With nothing saved, the default "dark" applies.
        if ("dark".equals(saved)) return true;
        if ("light".equals(saved)) return false;

        // Any other saved value follows the system night mode.
        return (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean dialogDark(Context context, boolean fallback) {
        return handlesApp(context) ? isDark(context) : fallback;
    }

    /**
     * In dark mode, unlisted colors pass through unchanged, and several light inputs share one
     * dark value.
     */
    public static int color(Context context, int light) {
        if (!isDark(context)) return light;
        switch (light) {
            case -10262932: return -4931115;
            case -1836817: return -15451599;
            case -1576705:
            case -1575937:
            case -1510145:
            case -656641: return -15061166;
            case -919553:
            case -722691: return -15917254;
            case -852745: return -14995410;
            case -787969: return -15457475;
            case -459777: return -15917254;
            case -1: return -16116696;
            default:
                return light;
        }
    }
}
