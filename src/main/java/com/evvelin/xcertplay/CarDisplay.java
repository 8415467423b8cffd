package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.evvelin.xcertplay.compat.RealApi;

/**
 * Car display adaptation: a density boost on large displays and a cap on the font scale.
 */
public abstract class CarDisplay {
    /** Cap app fonts modestly so larger type never clips in the car-tuned layouts. */
    public static final float FONT_SCALE_CAP = 1.15f;

    /**
     * On large displays (long side of at least 1600 px) below 208 dpi raise the density to 208 dpi
     * and set the font scale to the cap, then return {@code base}.
     */
    public static Context applyCarDensity(Context base) {
        // Mutates base's own Resources in place and returns the same context. Below 1600 px on the
        // long side, or at 208 dpi and above, nothing changes.
        android.content.res.Resources resources = base.getResources();
        DisplayMetrics display = resources.getDisplayMetrics();
        int longSide = Math.max(display.widthPixels, display.heightPixels);
        if (longSide >= 1600 && display.densityDpi < 208) {
            display.densityDpi = 208;
            // 208 / 160 = 1.3; scaledDensity 1.495 = 1.3 × the 1.15 font cap.
            display.density = 1.3f;
            display.scaledDensity = 1.495f;
            android.content.res.Configuration config = new android.content.res.Configuration(
                    resources.getConfiguration());
            config.densityDpi = 208;
            config.fontScale = FONT_SCALE_CAP;
            resources.updateConfiguration(config, display);
        }
        return base;
    }

    /**
     * No change when the font scale is at or below the cap. On API 17+ a new context overriding
     * only fontScale is returned; below 17 base's Resources are mutated in place.
     */
    public static Context capFontScale(Context base) {
        android.content.res.Configuration current = base.getResources().getConfiguration();
        if (current.fontScale <= FONT_SCALE_CAP) return base;
        if (RealApi.SDK_INT >= 17) {
            android.content.res.Configuration scaled = new android.content.res.Configuration();
            scaled.fontScale = FONT_SCALE_CAP;
            return base.createConfigurationContext(scaled);
        }
        android.content.res.Resources resources = base.getResources();
        // Copies the full current configuration so that only fontScale changes.
        android.content.res.Configuration scaled = new android.content.res.Configuration(
                base.getResources().getConfiguration());
        scaled.fontScale = FONT_SCALE_CAP;
        resources.updateConfiguration(scaled, base.getResources().getDisplayMetrics());
        return base;
    }

    /**
     * On a phone (telephony, smallest width below 600dp) whose natural orientation is portrait,
     * request sensor landscape, unless {@link ScreenRotation} already handled the activity.
     */
    public static void landscapeOnPortraitPhone(ComponentActivity activity) {
        if (ScreenRotation.apply(activity)) return;
        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        // Tablets (smallest width 600dp or more) and devices without telephony are left alone.
        if (configuration.smallestScreenWidthDp >= 600
                || !activity.getPackageManager().hasSystemFeature("android.hardware.telephony")) return;
        int rotation;
        try {
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        } catch (Throwable t) {
            // An unknown rotation counts as 0, so the current orientation is taken as the natural
            // one.
            rotation = Surface.ROTATION_0;
        }
        boolean portrait = configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        // At 90/270 degrees the current orientation is the opposite of the natural one
        boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? portrait : !portrait;
        // At rotation 1 in landscape the natural orientation is portrait, so landscape is
        // requested.
        if (naturalPortrait) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /** Below API 17, re-apply the legacy locale handling and the font scale cap. */
    public static void onConfigurationChanged(Activity activity) {
        int sdk = RealApi.SDK_INT;
        // Below API 17 the caps live in mutated Resources rather than a wrapped context, so they
        // are re-applied after each configuration change.
        if (sdk < 17) AppLocale.wrapLegacy(activity);
        if (sdk < 17) capFontScale(activity);
    }

    /** Use any-RTL text direction when the layout direction is RTL. */
    public static void textDirection(View view) {
        // getLayoutDirection and setTextDirection need API 17.
        if (RealApi.SDK_INT < 17) return;
        if (view.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL) {
            view.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
    }

    /**
     * Wrap {@code base} with the car density, the app locale and the font scale cap.
     */
    public static Context wrap(Context base) {
        Context carCtx = applyCarDensity(base);
        Context localeCtx = AppLocale.wrap(carCtx);
        // On a large display applyCarDensity has already set the font scale to exactly the cap, so
        // the locale context is returned here.
        if (carCtx.getResources().getConfiguration().fontScale <= FONT_SCALE_CAP)
            return localeCtx;
        if (RealApi.SDK_INT < 17) return capFontScale(localeCtx);
        android.content.res.Configuration localeCfg = localeCtx.getResources().getConfiguration();
        android.content.res.Configuration scaled = new android.content.res.Configuration();
        scaled.fontScale = FONT_SCALE_CAP;
        // The override is applied to carCtx, not localeCtx, so the locale chosen by AppLocale is
        // copied in or it would be lost; setLocales needs API 24.
        if (localeCtx != carCtx) {
            if (RealApi.SDK_INT >= 24) scaled.setLocales(localeCfg.getLocales());
            else scaled.setLocale(localeCfg.locale);
        }
        return carCtx.createConfigurationContext(scaled);
    }

}
