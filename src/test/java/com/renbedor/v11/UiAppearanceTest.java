/*
 * Checks UiAppearance's colour mapping and dark-mode decision against the appearance string stored
 * in the "diplay" preferences. Values are written with commit(), so each assertion sees them at
 * once.
 */
package com.renbedor.v11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiAppearanceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void save(String appearance) {
        context.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("appearance", appearance).commit();
    }

    @Test
    public void darkModeMapsKnownLightColorsAndLightModeKeepsThem() {
        // Unset means dark.
        assertEquals(-16116696, UiAppearance.color(context, -1));
        // In dark mode a recognized colour is mapped to its counterpart, and any other colour
        // comes back unchanged. With "light" stored, even a mapped colour is returned as given.
        assertEquals(-15061166, UiAppearance.color(context, -1510145));
        assertEquals(0x12345678, UiAppearance.color(context, 0x12345678));
        save("light");
        assertEquals(-1, UiAppearance.color(context, -1));
    }

    @Test
    @Config(qualifiers = "night")
    public void anyOtherChoiceFollowsTheSystemNightMode() {
        // With "auto" stored and the night qualifier set, isDark is true.
        save("auto");
        assertTrue(UiAppearance.isDark(context));
    }
}
