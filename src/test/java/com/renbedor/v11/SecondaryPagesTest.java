/*
 * Builds HeadUnitCheckActivity and WheelKeysActivity directly under Robolectric and checks that
 * their content roots are Detection.CheckFrame and Wheel.Frame. It also checks that their sidebars
 * navigate by starting DiPlayActivity on a page and finishing. The content, find and clickSidebar
 * helpers come from MainPagesTest, so each sidebar click idles the main looper before the started
 * intent is read. Detection.hideAction and Detection.mainIntent are also called directly as plain
 * functions, and one test runs with a Spanish locale.
 */
package com.renbedor.v11;

import static com.renbedor.v11.MainPagesTest.content;
import static com.renbedor.v11.MainPagesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.HeadUnitCheckActivity;
import com.evvelin.xcertplay.WheelKeysActivity;
import com.qipay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The head-unit check and wheel-key pages as Detection and Wheel restyle them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SecondaryPagesTest {

    @Test
    public void detectionPageGetsTheSidebarWhichOpensOtherPagesAndCloses() {
        // After setup the content root is already a CheckFrame, and the app-language action is
        // absent or hidden. Calling Detection.apply again must leave a CheckFrame as the root.
        HeadUnitCheckActivity check = Robolectric.buildActivity(HeadUnitCheckActivity.class).setup().get();
        assertTrue(content(check) instanceof Detection.CheckFrame);
        View language = find(check.getWindow().getDecorView(), check.getString(R.string.language_app_language));
        assertTrue(language == null || !language.isShown());
        Detection.apply(check);
        assertTrue(content(check) instanceof Detection.CheckFrame);

        // Choosing Detection while already on the check page starts nothing and does not finish
        // the activity.
        MainPagesTest.clickSidebar(check, "Detection");
        assertNull(shadowOf(check).getNextStartedActivity());
        assertFalse(check.isFinishing());

        // Settings starts DiPlayActivity on the "settings" page with both CLEAR_TOP and SINGLE_TOP
        // set, then finishes this activity.
        MainPagesTest.clickSidebar(check, check.getString(R.string.settings));
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(DiPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("settings", next.getStringExtra("page"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(check.isFinishing());
    }

    @Test
    @Config(qualifiers = "+es")
    public void headUnitCheckIsInSpanishUnderASpanishLocale() {
        // The +es qualifier adds a Spanish locale to the class configuration, so the title comes
        // from Spanish resources.
        HeadUnitCheckActivity check = Robolectric.buildActivity(HeadUnitCheckActivity.class).setup().get();
        assertNotNull(find(check.getWindow().getDecorView(), "Comprobación de la unidad principal"));
    }

    @Test
    public void detectionHidesLanguageRecheckAndOnlyOnTheOverviewBack() {
        String back = "Back", recheck = "Check again", language = "App language";
        // Arguments are the label, the content description, a flag, then the back, recheck and
        // language labels. The two language names given here are hidden, as is any view described
        // as the language label, and recheck. Back is hidden only when the flag is true. A null
        // label with no description stays visible.
        assertTrue(Detection.hideAction("中文", null, false, back, recheck, language));
        assertTrue(Detection.hideAction("English", null, false, back, recheck, language));
        assertTrue(Detection.hideAction("x", language, false, back, recheck, language));
        assertTrue(Detection.hideAction(recheck, null, false, back, recheck, language));
        assertTrue(Detection.hideAction(back, null, true, back, recheck, language));
        assertFalse(Detection.hideAction(back, null, false, back, recheck, language));
        assertFalse(Detection.hideAction(null, null, true, back, recheck, language));
        // Detection opens the check page itself, with no page extra.
        HeadUnitCheckActivity check = Robolectric.buildActivity(HeadUnitCheckActivity.class).get();
        // The activity is built without setup. mainIntent for "detection" targets
        // HeadUnitCheckActivity and carries no page extra.
        Intent detection = Detection.mainIntent(check, "detection");
        assertEquals(HeadUnitCheckActivity.class.getName(), detection.getComponent().getClassName());
        assertFalse(detection.hasExtra("page"));
    }

    @Test
    public void wheelPickPageRestoresTheCommonSelectionAndItsSidebarLeavesForTheChosenPage() {
        WheelKeysActivity wheel = Robolectric.buildActivity(WheelKeysActivity.class).setup().get();
        assertTrue(content(wheel) instanceof Wheel.Frame);
        // The initial selection size is the common selection. Restoring now only reports in a
        // toast that it is already active, with that count.
        int common = wheel.selected.size();
        View restore = find(content(wheel), "Restore common selection");
        restore.performClick();
        assertEquals("Common selection already active (" + common + ")", ShadowToast.getTextOfLatestToast());

        // Unticking Play / pause removes one action. Restore then brings the count back and
        // reports how many actions were restored.
        find(content(wheel), "✓ Play / pause").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(common - 1, wheel.selected.size());
        find(content(wheel), "Restore common selection").performClick();
        assertEquals(common, wheel.selected.size());
        assertEquals("Restored " + common + " common actions", ShadowToast.getTextOfLatestToast());

        // About starts DiPlayActivity on the "about" page and finishes the wheel page.
        MainPagesTest.clickSidebar(wheel, "About");
        Intent next = shadowOf(wheel).getNextStartedActivity();
        assertEquals("about", next.getStringExtra("page"));
        assertTrue(wheel.isFinishing());
    }
}
