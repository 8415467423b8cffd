/*
 * Checks AutoVideo.adapt, which in automatic mode rebuilds the main display config around the
 * profile VideoPolicy.choose gives for the display's size and rate, and otherwise returns the
 * config untouched.
 */
package com.renbedor.v11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.airplay.AirPlayConfig;
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig;
import com.evvelin.xcertplay.airplay.AirPlayInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The video profile the CarPlay screen asks for before each connection. */
@RunWith(RobolectricTestRunner.class)
public class AutoVideoTest {

    @Test
    public void automaticModeFitsTheMainDisplayToTheChosenProfileAndManualModeKeepsTheConfig() {
        CarPlayHostActivity host = Robolectric.buildActivity(CarPlayHostActivity.class).create().get();
        AirPlayDisplayConfig main = new AirPlayDisplayConfig(1920, 720, 300, 110, 60, 1,
                new AirPlayInsets(72, 0, 192, 0), null, false, "maps:", 3);
        AirPlayConfig config = new AirPlayConfig("Car", "id", null, "1.0", main, null, false, 7000, 48000,
                false, null, "Maker", "Model", "Label", Collections.emptyList(), true);

        AirPlayConfig adapted = AutoVideo.adapt(host, config);
        VideoPolicy.Profile chosen = VideoPolicy.choose(1920, 720, 60, 100, null);
        AirPlayDisplayConfig shown = adapted.main;
        // The profile's text form is width x height @ fps, and the same text is stored as the last
        // automatic choice.
        assertEquals(chosen.toString(), shown.widthPixels + "x" + shown.heightPixels + "@" + shown.fps);
        assertEquals(chosen.toString(), AutoVideo.settings(host).getString("carup_video_auto_last", null));
        // Insets scale with the picture, top 72 of 720 and left 192 of 1920; for a 1280x480
        // profile they would be 48 and 128.
        assertEquals(72 * chosen.height / 720, shown.viewArea.top);
        assertEquals(192 * chosen.width / 1920, shown.viewArea.left);
        assertEquals("maps:", shown.initialUrl);
        assertEquals(7000, adapted.port);

        AutoVideo.settings(host).edit().putBoolean("carup_video_auto", false).commit();
        // With the automatic flag off, the very same object comes back.
        assertSame(config, AutoVideo.adapt(host, config));
    }
}
