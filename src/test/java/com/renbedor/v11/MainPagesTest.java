/*
 * Drives DiPlayActivity under Robolectric by opening it on a page named in the "page" extra, then
 * checks the resulting views, stored preferences and started intents. Static helpers build the
 * activity and idle the main looper, take the first content child, and search the view tree depth
 * first, either by text or content description or by class. SecondaryPagesTest reuses the content,
 * find and clickSidebar helpers. Several tests seed the "xcertplay_airplay" or "diplay"
 * preferences before starting, so the activity reads them when it is first built. Clicks that
 * change what a page shows are followed by idling the main looper before the view tree is read
 * again.
 */
package com.renbedor.v11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.evvelin.xcertplay.ConnectionUi;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.HeadUnitCheckActivity;
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;
import com.qipay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The pages DiPlayActivity shows through Home: the dashboard, its sidebar, settings and About. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MainPagesTest {
    /**
     * Robolectric's application context, used to build intents and to seed shared preferences
     * before an activity exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() creates, starts and resumes the activity. Idling the main looper afterwards runs any
     * work posted during those steps, so callers inspect a settled view tree.
     */
    static DiPlayActivity start(Intent intent) {
        DiPlayActivity a = Robolectric.buildActivity(DiPlayActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Opens DiPlayActivity on the page named by the "page" string extra, for example "settings" or
     * "about".
     */
    private DiPlayActivity start(String page) {
        return start(new Intent(app, DiPlayActivity.class).putExtra("page", page));
    }

    /**
     * The view the activity set as its content is the first child of android.R.id.content. The
     * result is null if content has no children.
     */
    static View content(android.app.Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The first view whose text (TextView) or content description equals value, depth first. */
    static View find(View v, String value) {
        // contentEquals compares characters, so a styled CharSequence matches a plain String with
        // the same text.
        if (v instanceof TextView && value.contentEquals(((TextView) v).getText())) return v;
        // A null content description is compared as an empty string instead of throwing.
        if (value.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        // Children are searched in order and the first match wins, so a parent that matches
        // shadows its children. The method returns null when nothing in the subtree matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), value);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Finds the first Home.Sidebar under the decor view, clicks its entry with the given label,
     * and idles the looper so the resulting navigation has run. If the sidebar is missing, find is
     * called with a null view and throws NullPointerException; a missing label throws on
     * performClick. Either way the calling test fails.
     */
    static void clickSidebar(android.app.Activity a, String label) {
        Home.Sidebar sidebar = (Home.Sidebar) find(a, Home.Sidebar.class);
        find(sidebar, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The search starts at the decor view rather than the content root, so it also reaches views
     * outside android.R.id.content.
     */
    static View find(android.app.Activity a, Class<?> type) { return findType(a.getWindow().getDecorView(), type); }

    /**
     * Depth-first search for the first view that is an instance of type, subclasses included.
     * Returns null when there is none.
     */
    static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findType(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void homeDashboardCardsForwardTapsOnlyWhileTheirTargetIsEnabledAndFollowTheStatusTone() throws Exception {
        DiPlayActivity a = start("home");
        // On the home page the content root is the dashboard itself. Its header keeps a Settings
        // entry but sets it to GONE.
        Home.Dashboard dashboard = (Home.Dashboard) content(a);
        assertEquals(View.GONE, find(dashboard.header, a.getString(R.string.settings)).getVisibility());
        assertNotNull(find(dashboard.header, "For use with iPhone - Independent app"));

        // Reads through reflection the view that the wireless card's click listener holds in its
        // val$button field. This lets the test attach its own counting listener to that target.
        Field captured = shadowOf(dashboard.wireless).getOnClickListener().getClass().getDeclaredField("val$button");
        captured.setAccessible(true);
        View target = (View) captured.get(shadowOf(dashboard.wireless).getOnClickListener());
        // A one-element array, so the lambda can increment the count.
        int[] clicks = {0};
        target.setOnClickListener(v -> clicks[0]++);
        // While the target is disabled, a click on the card must not reach it. Once enabled,
        // exactly one click is forwarded.
        target.setEnabled(false);
        dashboard.wireless.performClick();
        assertEquals(0, clicks[0]);
        target.setEnabled(true);
        dashboard.wireless.performClick();
        assertEquals(1, clicks[0]);

        // Sets the status icon's tone directly and reruns the post-bind hook. A BAD tone must give
        // the title the expected alert colour, and an OK tone must restore Home.TEXT.
        a.homeRow.icon.tone = ConnectionUi.Tone.BAD;
        Home.afterStatusBind(a);
        assertEquals(0xffef5363, a.homeRow.title.getCurrentTextColor());
        a.homeRow.icon.tone = ConnectionUi.Tone.OK;
        Home.afterStatusBind(a);
        assertEquals(Home.TEXT, a.homeRow.title.getCurrentTextColor());
    }

    @Test
    public void sidebarDetectionOpensTheCheckPageQuietlyAndHomeReturnsToTheDashboard() {
        // The test starts on About so it can show that Detection leaves the page as it was.
        // Detection starts HeadUnitCheckActivity with FLAG_ACTIVITY_NO_ANIMATION instead of
        // switching pages in place.
        DiPlayActivity a = start("about");
        clickSidebar(a, "Detection");
        Intent check = shadowOf(a).getNextStartedActivity();
        assertEquals(HeadUnitCheckActivity.class.getName(), check.getComponent().getClassName());
        assertTrue((check.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertEquals("about", a.page);

        // Home switches in place: page becomes "home" and the content root is the dashboard again.
        clickSidebar(a, "Home");
        assertEquals("home", a.page);
        assertTrue(content(a) instanceof Home.Dashboard);
    }

    @Test
    public void settingsHidesAboutUpdateAndHelpAndAddsTheDiagnosticsEntryAfterLocation() {
        DiPlayActivity a = start("settings");
        View page = content(a);
        // The Location category row. Its parent is the list checked below for hidden rows and for
        // the added entry.
        View location = Diagnostics.settingsCategoryRow(a, R.string.location);
        ViewGroup list = (ViewGroup) location.getParent();
        // The About, online update and help rows stay in the list but are set to GONE.
        for (int title : new int[] {R.string.about, R.string.online_update_title, R.string.settings_help_title}) {
            assertEquals(View.GONE, find(list, a.getString(title)).getVisibility());
        }
        // The diagnostics entry is recognized by its "carup-diagnostic-entry" tag and sits
        // directly after Location.
        View entry = list.getChildAt(list.indexOfChild(location) + 1);
        assertEquals("carup-diagnostic-entry", entry.getTag());
        // Applying again adds no second entry.
        Diagnostics.addSettingsEntry(a, page);
        // The same view instance still follows Location.
        assertEquals(entry, list.getChildAt(list.indexOfChild(location) + 1));
        assertEquals("carup-diagnostic-entry", entry.getTag());
        // Counts tagged children across the whole list, so a duplicate placed anywhere else would
        // also fail the test.
        int entries = 0;
        for (int i = 0; i < list.getChildCount(); i++) if ("carup-diagnostic-entry".equals(list.getChildAt(i).getTag())) entries++;
        assertEquals(1, entries);

        // Clicking the entry starts DiagnosticsActivity, while the activity's page stays
        // "settings".
        entry.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(DiagnosticsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("settings", a.page);
    }

    @Test
    public void aCategoryPassedInTheIntentIsOpenedOnceTheSettingsPageShows() {
        // The category extra carries a string resource id. Once settings shows, that category's
        // section card is present and the extra has been removed from the activity's intent.
        DiPlayActivity a = start(new Intent(app, DiPlayActivity.class).putExtra("page", "settings")
                .putExtra("carup.diagnostic.category", R.string.location));
        assertNotNull(Home.sectionCardView(content(a), a.getString(R.string.location)));
        assertFalse(a.getIntent().hasExtra("carup.diagnostic.category"));
    }

    @Test
    public void appearanceRowsStoreTheChoiceAndRenderAgain() {
        DiPlayActivity a = start("settings");
        // Opening the appearance category renders option rows whose content descriptions state
        // whether each is selected. With nothing stored, following the head unit is selected.
        Diagnostics.settingsCategoryRow(a, R.string.settings_appearance_language).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(content(a), "Follow head unit system, selected"));
        // Choosing Light stores "light" under "appearance" in the "diplay" preferences. The rows
        // then render again with the two selected states swapped.
        find(content(a), "Light, not selected").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("light", a.getSharedPreferences("diplay", 0).getString("appearance", null));
        assertNotNull(find(content(a), "Light, selected"));
        assertNotNull(find(content(a), "Follow head unit system, not selected"));
        // The light appearance draws dark text on its white cards.
        assertEquals(0xff162744, ((TextView) find(content(a), "Dark")).getCurrentTextColor());
    }

    @Test
    public void automaticVideoSwitchHidesTheManualRowsUntilTurnedOff() {
        DiPlayActivity a = start("settings");
        Diagnostics.settingsCategoryRow(a, R.string.display_and_performance).performClick();
        ShadowLooper.idleMainLooper();
        // With automatic video on, the resolution row exists but is not shown, and a note says
        // capabilities are checked on connection.
        View resolution = find(content(a), a.getString(R.string.resolution));
        assertFalse(resolution.isShown());
        assertNotNull(find(content(a), "Capabilities will be checked on connection."));

        ((Switch) findType((View) find(content(a), "Automatic display compatibility").getParent().getParent(), Switch.class)).setChecked(false);
        // The switch is found two parents above the "Automatic display compatibility" label.
        // Unchecking it turns AutoVideo off, shows the resolution row and replaces the note with
        // the manual one.
        ShadowLooper.idleMainLooper();
        assertFalse(AutoVideo.enabled(a));
        assertTrue(find(content(a), a.getString(R.string.resolution)).isShown());
        assertNotNull(find(content(a), "Manual settings apply on the next connection."));
    }

    @Test
    public void manualHotspotModeShowsTheCarHotspotPanelInsteadOfTheOriginalDetails() {
        // Stored before start: auto-select off, mode MANUAL, and a saved SSID that the section
        // must show as "Saved hotspot: CarNet".
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("wireless_hotspot_auto_select", false)
                .putString("wireless_hotspot_mode", "MANUAL").putString("manual_hotspot_ssid", "CarNet").commit();
        DiPlayActivity a = start("settings");
        // The connection section is found by ConnectionSettings.TAG. In its card, the
        // wireless-link row, this section and the connect-on-open row must be consecutive
        // children.
        View section = Home.findTag(content(a), ConnectionSettings.TAG);
        assertNotNull(find(section, a.getString(R.string.open_car_hotspot_settings)));
        assertNotNull(find(section, "Saved hotspot: CarNet"));
        assertNotNull(find(section, "Edit hotspot details"));
        ViewGroup card = (ViewGroup) section.getParent();
        int link = Home.directChildWithText((android.widget.LinearLayout) card, a.getString(R.string.wireless_link_row));
        assertEquals(link + 1, card.indexOfChild(section));
        assertEquals(link + 2, Home.directChildWithText((android.widget.LinearLayout) card, a.getString(R.string.connect_when_diplay_opens)));

        // The mode each page asks for.
        assertEquals(WirelessHotspotMode.MANUAL, ConnectionSettings.selectedMode(a));
        // A stored mode name that matches no WirelessHotspotMode makes selectedMode return null.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putString("wireless_hotspot_mode", "NO_SUCH_MODE").commit();
        assertNull(ConnectionSettings.selectedMode(a));
        // A pending car-hotspot setup yields MANUAL even when the stored name is invalid, but only
        // while the page is "settings". On "home", selectedMode returns null.
        a.pendingCarHotspotSetup = true;
        assertEquals(WirelessHotspotMode.MANUAL, ConnectionSettings.selectedMode(a));
        a.page = "home";
        assertNull(ConnectionSettings.selectedMode(a));
    }

    @Test
    public void musicBufferMovesFromTheDisplayCardToTheAudioCard() {
        DiPlayActivity a = start("settings");
        Diagnostics.settingsCategoryRow(a, R.string.display_and_performance).performClick();
        ShadowLooper.idleMainLooper();
        // In the display card the music buffer row is either absent or hidden.
        View shown = find(Home.sectionCardView(content(a), a.getString(R.string.display_and_performance)), a.getString(R.string.music_buffer));
        assertTrue(shown == null || !shown.isShown());
        Diagnostics.settingsCategoryRow(a, R.string.audio_routing).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.LinearLayout audio = Home.sectionCardView(content(a), a.getString(R.string.audio_routing));
        // In the audio card the row is the second child (index 1), is visible, and comes with its
        // description text.
        View row = Home.musicBufferRow(audio, a.getString(R.string.music_buffer));
        assertEquals(1, audio.indexOfChild(row));
        assertTrue(row.isShown());
        assertNotNull(find(audio, a.getString(R.string.music_buffer_desc)));
        // Running the move again must still leave exactly one music buffer row among the audio
        // card's children.
        Home.moveMusicBuffer(a, content(a));
        int rows = 0;
        for (int i = 0; i < audio.getChildCount(); i++) if (Home.musicBufferRow(audio.getChildAt(i), a.getString(R.string.music_buffer)) != null) rows++;
        assertEquals(1, rows);
    }

    @Test
    public void externalWifiModeShowsItsDetailsWithoutTheModeChoicesOrPasswordRows() {
        // External Wi-Fi chosen manually. The section must then show the prerequisite text.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("wireless_hotspot_auto_select", false)
                .putString("wireless_hotspot_mode", "EXTERNAL_WIFI").commit();
        DiPlayActivity a = start("settings");
        View section = Home.findTag(content(a), ConnectionSettings.TAG);
        assertNotNull(find(section, a.getString(R.string.ext_wifi_prereq)));
        // The wireless-link row above already offers the modes, so the built-in choices go.
        for (int text : new int[] {R.string.back_to_auto_link, R.string.wifi_direct, R.string.ext_wifi_change_password,
                R.string.ext_wifi_set_password, R.string.ext_wifi_password_saved}) {
            // Each of these texts must be absent from the section. The assertion message names the
            // text that was found.
            assertNull(a.getString(text), find(section, a.getString(text)));
        }
        // No direct child TextView may start with "Network: ". Only direct children of the section
        // are checked, not deeper views.
        for (int i = 0; i < ((ViewGroup) section).getChildCount(); i++) {
            View child = ((ViewGroup) section).getChildAt(i);
            assertFalse(child instanceof TextView && ((TextView) child).getText().toString().startsWith("Network: "));
        }
    }
}
