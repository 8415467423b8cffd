/*
 * Starts the application through the manifest's application class and launcher activity under
 * Robolectric. The first test reads the two preference files that the start fills in. It then
 * changes two values, removes one key and calls applyRecommendedDefaults again, to show that
 * changed values stay while a removed key is written again. The second test starts with an
 * ActivityManager whose getMemoryInfo throws, and needs only that the application is still
 * created. The third test resolves the launch intent, builds that activity and collects the
 * visible texts of its view tree.
 */
package com.evvelin.xcertplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qipay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/** The application's start and the launcher's home page, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppStartTest {

    @Test
    public void firstStartWritesTheRecommendedDefaultsAndKeepsTheUsersChoice() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RenbeDorApplication);
        SharedPreferences airplay = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
        SharedPreferences mic = app.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE);
        // The application is created before the test body runs, so these values come from its
        // start alone and from no call in this test.
        assertTrue(airplay.getBoolean("audio_focus_enabled", false));
        assertTrue(airplay.getBoolean("call_audio_on_media", false));
        assertEquals("mic", mic.getString("source", null));
        assertEquals(24000, mic.getInt("bitrate", 0));
        // A later opt-out and the user's own values survive the next start.
        airplay.edit().putBoolean("call_audio_on_media", false).putBoolean("audio_focus_enabled", false).commit();
        // Removing complexity checks that a missing key comes back, as 0 below, while the changed
        // source must keep the person's "voice".
        mic.edit().remove("complexity").putString("source", "voice").commit();
        // Calling the defaults a second time stands for the next start of the app over the same
        // preference files.
        RenbeDorApplication.applyRecommendedDefaults(app);
        assertFalse(airplay.getBoolean("call_audio_on_media", true));
        assertFalse(airplay.getBoolean("audio_focus_enabled", true));
        assertEquals("voice", mic.getString("source", null));
        assertEquals(0, mic.getInt("complexity", -1));
    }

    @Test
    @Config(shadows = MemoryReadingRefused.class)
    public void startGoesOnWhenTheMemoryReadingIsRefused() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenbeDorApplication);
    }

    /** A system that refuses the memory reading. */
    @Implements(ActivityManager.class)
    public static class MemoryReadingRefused extends ShadowActivityManager {
        @Implementation
        @Override
        protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
            // Every memory reading made during start meets this exception, so the test passes only
            // if start catches it and the application is still built.
            throw new SecurityException("memory reading refused");
        }
    }

    @Test
    public void launcherShowsTheWirelessAndWiredTilesAndTheWayToSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is taken from the package manager, so the test follows the manifest's
        // launcher entry instead of naming the activity itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DiPlayActivity.class.getName(), launch.getComponent().getClassName());
        DiPlayActivity home = Robolectric.buildActivity(DiPlayActivity.class, launch).setup().get();
        List<String> texts = new ArrayList<>();
        collect(home.getWindow().getDecorView(), texts);
        // The texts are printed on failure, so a missing tile shows what the page did show.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.tile_wireless_title)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.tile_wired_title)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.settings)));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view and everything under it are skipped, so the checks see only texts the
        // person can see on the home page.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
