/*
 * Checks SystemPageActivity, which takes its target intent from an extra, starts it, and finishes
 * once it returns to the foreground. The trampoline helper builds the launching intent and leaves
 * the extra out when the target is null. The lifecycle is driven by hand through
 * ActivityController, and a saved Bundle is passed to setup to act as a recreation.
 */
package com.evvelin.xcertplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.qipay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The trampoline that opens a system Settings page and closes once the person comes back. */
@RunWith(RobolectricTestRunner.class)
public class SystemPageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent trampoline(Intent target) {
        Intent intent = new Intent(app, SystemPageActivity.class);
        // A null target leaves the extra off, which is how the no-target case is produced.
        if (target != null) intent.putExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE", target);
        return intent;
    }

    @Test
    public void opensTheTargetStaysUnderItAndClosesOnReturn() {
        Intent target = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        ActivityController<SystemPageActivity> controller = Robolectric.buildActivity(SystemPageActivity.class, trampoline(target)).setup();
        SystemPageActivity page = controller.get();
        // The target must be started during setup, while the page itself stays open underneath it.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertFalse(page.isFinishing());
        // The target covers the page; coming back to it closes it.
        controller.pause().stop().restart().resume();
        assertTrue(page.isFinishing());
    }

    @Test
    public void noTargetTellsThePersonAndARecreatedPageNeverOpensItAgain() {
        SystemPageActivity empty = Robolectric.buildActivity(SystemPageActivity.class, trampoline(null)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(app.getString(R.string.open_this_setting_from_your_car_s_settings_app), ShadowToast.getTextOfLatestToast());

        // Recreated while the target is in front: it does not launch again, and it still closes on return.
        Bundle saved = new Bundle();
        // "left" set in the saved state marks the target as already opened, so setup(saved) must
        // not start it again, yet the resume inside setup still finishes the page.
        saved.putBoolean("left", true);
        ActivityController<SystemPageActivity> again = Robolectric.buildActivity(SystemPageActivity.class,
                trampoline(new Intent(Settings.ACTION_SETTINGS))).setup(saved);
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        assertTrue(again.get().isFinishing());
    }
}
