/*
 * Rewrites the connection part of the activity's settings screen. route and normalizeRoute turn a
 * "connection" page request into the settings page with tab 0. selectedMode reports which hotspot
 * mode that page forces: manual while a car hotspot setup is pending, otherwise the saved mode,
 * but only when auto-select is off. apply finds the connection card and its wireless-link row,
 * builds a tagged section for the mode being shown, and inserts it just after that row.
 * manualPanels records, per activity, that the user picked manual setup over granting permission,
 * and the next render of apply reads it.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.DiPlayActivityCallback;
import com.evvelin.xcertplay.DiPlayActivityLambda46;
import com.evvelin.xcertplay.HotspotSettingsPage;
import com.evvelin.xcertplay.network.SystemHotspotControl;
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ConnectionSettings {
    /**
     * WeakHashMap keys are weak, so an entry drops once its activity is no longer strongly
     * reachable, and a finished activity's flag does not keep it alive.
     */
    static final WeakHashMap<DiPlayActivity, Boolean> manualPanels = new WeakHashMap<>();
    /**
     * Marks the inserted section; apply returns early when the card already holds a view with this
     * tag, so a re-render never adds a second copy.
     */
    static final String TAG = "carup-inline-wifi-setup";

    /**
     * Only "connection" is rewritten, and it also resets settingsTab to 0. Any other page,
     * including null, is returned unchanged.
     */
    public static String route(DiPlayActivity activity, String page) {
        if (!"connection".equals(page)) return page;
        activity.settingsTab = 0;
        return "settings";
    }

    public static void normalizeRoute(DiPlayActivity activity) {
        activity.page = route(activity, activity.page);
    }

    /**
     * Returns null when the page is not settings, when auto-select is on (true if never saved), or
     * when the saved name is not a WirelessHotspotMode constant. A pending car hotspot setup wins
     * over every preference. Example: auto-select saved as false with no saved mode yields
     * WIFI_P2P.
     */
    public static WirelessHotspotMode selectedMode(DiPlayActivity activity) {
        if (!"settings".equals(activity.page)) return null;
        if (activity.pendingCarHotspotSetup) return WirelessHotspotMode.MANUAL;
        SharedPreferences prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
        if (prefs.getBoolean("wireless_hotspot_auto_select", true)) return null;
        try {
            return WirelessHotspotMode.valueOf(prefs.getString("wireless_hotspot_mode", "WIFI_P2P"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void apply(DiPlayActivity activity, View root) {
        LinearLayout card = Home.sectionCardView(root, activity.getString(R.string.connection));
        // A missing card or an already-tagged section stops here, which keeps apply idempotent
        // across renders.
        if (card == null || Home.findTag(card, TAG) != null) return;
        int link = Home.directChildWithText(card, activity.getString(R.string.wireless_link_row));
        // Without the wireless link row there is no insertion point, so nothing is added.
        if (link < 0) return;

        boolean auto = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
            .getBoolean("wireless_hotspot_auto_select", true);
        WirelessHotspotMode selected = activity.shownWifiLink();
        LinearLayout section = Home.col(activity);
        section.setTag(TAG);
        // In manual mode HotspotCapability picks the panel kind, given whether this activity's
        // user opted into manual setup.
        if (selected == WirelessHotspotMode.MANUAL) {
            HotspotSettingsPolicy.Panel panel = HotspotCapability.panel(
                activity, Boolean.TRUE.equals(manualPanels.get(activity)));
            // The software panel keeps the card's original detail rows and only adds a note above
            // them.
            if (panel == HotspotSettingsPolicy.Panel.SOFTWARE) {
                section.addView(Home.text(activity, Home.lang(activity,
                    "QiPlay 可直接配置此车机热点，请在下方保存信息并开启。",
                    "QiPlay can configure this hotspot. Save the details below and turn it on."), 14, Home.MUTED, false));
            } else {
                // Other panels replace the original detail rows. If the end-marker row is not
                // found after the link row, the method returns without inserting anything.
                if (!removeOriginalDetails(activity, card, link)) return;
                if (panel == HotspotSettingsPolicy.Panel.PERMISSION) permissionPanel(activity, section);
                else manualPanel(activity, section);
            }
            insert(activity, card, section, link);
        } else if (auto) {
            section.addView(Home.text(activity, activity.getString(R.string.conn_link_auto_desc), 14, Home.MUTED, false));
            insert(activity, card, section, link);
        } else {
            // With a fixed, non-manual mode, the activity callback fills the section first, and
            // the rows it produced are then pruned.
            new DiPlayActivityCallback(activity, 28).invoke(section);
            // Drop the leading back-to-auto-link label and the row that follows it.
            if (!auto && section.getChildCount() > 1
                && section.getChildAt(0) instanceof TextView
                && activity.getString(R.string.back_to_auto_link)
                    .contentEquals(((TextView) section.getChildAt(0)).getText())
                && section.getChildAt(1) instanceof LinearLayout) {
                section.removeViewAt(1);
                section.removeViewAt(0);
            }
            // For external Wi-Fi the password prompts and the current-network line are stripped
            // from the filled section.
            if (selected == WirelessHotspotMode.EXTERNAL_WIFI) {
                removeExact(section, activity.getString(R.string.ext_wifi_change_password));
                removeExact(section, activity.getString(R.string.ext_wifi_set_password));
                removeExact(section, activity.getString(R.string.ext_wifi_password_saved));
                removeFormattedInfo(section, activity.getString(R.string.ext_wifi_current_network));
            }
            insert(activity, card, section, link);
        }
    }

    /**
     * Puts the section at index link + 1, directly after the link row; -1 and -2 are MATCH_PARENT
     * and WRAP_CONTENT. Top and bottom padding are scaled through Home.d.
     */
    static void insert(
        DiPlayActivity activity, LinearLayout card, LinearLayout section, int link) {
        section.setPadding(0, Home.d(activity, 10), 0, Home.d(activity, 14));
        card.addView(section, link + 1, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Deletes the card's direct children strictly between the link row and the "connect when
     * opens" row, going backwards so lower indices stay valid. Example: link 2 and end 6 removes
     * 5, 4, 3. A missing end row gives a negative index, which fails the check and returns false
     * with nothing removed.
     */
    static boolean removeOriginalDetails(
        DiPlayActivity activity, LinearLayout card, int link) {
        int end = Home.directChildWithText(
            card, activity.getString(R.string.connect_when_diplay_opens));
        if (end <= link) return false;
        for (int i = end - 1; i > link; i--) card.removeViewAt(i);
        return true;
    }

    /**
     * Matches are collected first and detached afterwards, so the tree is not changed while
     * Home.collectExactText walks it.
     */
    static void removeExact(LinearLayout root, String text) {
        ArrayList<TextView> labels = new ArrayList<>();
        Home.collectExactText(root, text, labels);
        for (TextView label : labels) Home.detach(label);
    }

    /**
     * Splits a format string around its placeholder: "%1$s" (width 4) if present, else "%s" (width
     * 2). Example: "Network: %1$s" gives prefix "Network: " and an empty suffix, so a child
     * reading "Network: Home" is removed. With no placeholder, nothing is removed.
     */
    static void removeFormattedInfo(LinearLayout root, String template) {
        int index = template.indexOf("%1$s");
        int width = index >= 0 ? 4 : -1;
        if (index < 0) {
            index = template.indexOf("%s");
            width = 2;
            if (index < 0) return;
        }
        String prefix = template.substring(0, index);
        String suffix = template.substring(index + width);
        ArrayList<View> matches = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The exact-class check skips TextView subclasses such as Button, and clickable labels
            // are skipped too; only direct children of root are examined.
            if (child.getClass() != TextView.class || child.isClickable()) continue;
            String value = ((TextView) child).getText().toString();
            if (value.startsWith(prefix) && value.endsWith(suffix)) matches.add(child);
        }
        for (View match : matches) Home.detach(match);
    }

    /**
     * Each click runs DiPlayActivityLambda46 with the given mode; manualPanel passes 14 and 15.
     */
    static Button action(DiPlayActivity activity, String label, int mode) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(__ -> new DiPlayActivityLambda46(activity, mode).invoke());
        return button;
    }

    /**
     * Offers two routes. One button opens the system manage-write-settings screen for this
     * package. The other stores the manual opt-in for this activity and re-renders, so
     * HotspotCapability.panel then receives true.
     */
    static void permissionPanel(DiPlayActivity activity, LinearLayout section) {
        section.addView(Home.text(activity, Home.lang(activity,
            "允许修改系统设置后，QiPlay 才能配置并开启热点。",
            "Allow system settings changes so QiPlay can configure and enable the hotspot."), 14, Home.MUTED, false));
        Button grant = new Button(activity);
        grant.setText(Home.lang(activity, "前往授权", "Grant permission"));
        grant.setOnClickListener(__ -> activity.openSystem(new Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:" + activity.getPackageName()))));
        section.addView(grant, new LinearLayout.LayoutParams(-1, -2));
        Button manual = new Button(activity);
        manual.setText(Home.lang(activity, "改为手动准备热点", "Set up hotspot manually"));
        manual.setOnClickListener(__ -> {
            manualPanels.put(activity, Boolean.TRUE);
            activity.render();
        });
        section.addView(manual, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the manual panel in this order: a note, a button to open the car hotspot settings,
     * the saved-SSID status with a save or edit button, and the current hotspot state.
     */
    static void manualPanel(DiPlayActivity activity, LinearLayout section) {
        // The Chinese note changes when HotspotSettingsPage.result exists and is not ok. The
        // English text is the same in both cases.
        section.addView(Home.text(activity, Home.lang(activity,
            HotspotSettingsPage.result != null && !HotspotSettingsPage.result.getOk()
                ? "软件未能完成热点配置，请改用车机系统热点，并保存实际名称和密码。"
                : "此车机需要在系统设置中准备热点。请开启热点，然后将实际名称和密码保存到 QiPlay。",
            "Open the car's hotspot settings, enable it, then save its actual name and password in QiPlay."),
            14, Home.MUTED, false));
        section.addView(action(activity, activity.getString(R.string.open_car_hotspot_settings),
            14), new LinearLayout.LayoutParams(-1, -2));
        SharedPreferences prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
        // An empty SSID means nothing is saved; it picks the "save" wording for both the status
        // line and the button.
        String ssid = prefs.getString("manual_hotspot_ssid", "");
        section.addView(Home.text(activity, Home.lang(activity,
            ssid.isEmpty() ? "尚未保存车机热点信息" : "已保存热点：" + ssid,
            ssid.isEmpty() ? "No hotspot details saved" : "Saved hotspot: " + ssid), 14, Home.MUTED, false));
        section.addView(action(activity, Home.lang(activity,
            ssid.isEmpty() ? "填写并保存热点信息" : "修改已保存的热点信息",
            ssid.isEmpty() ? "Save hotspot details" : "Edit hotspot details"), 15),
            new LinearLayout.LayoutParams(-1, -2));
        // enabled stays null when the read throws. The RuntimeException is logged rather than
        // rethrown, so the panel still renders and asks the user to confirm the state in system
        // settings.
        Boolean enabled = null;
        try {
            enabled = SystemHotspotControl.read(activity).on;
        } catch (RuntimeException exception) {
            Log.i("CarUp-HotspotUI", "Hotspot state unavailable");
        }
        section.addView(Home.text(activity, Home.lang(activity,
            enabled == null ? "热点状态：请在车机系统设置中确认"
                : enabled ? "热点状态：已开启" : "热点状态：未开启",
            enabled == null ? "Confirm hotspot status in system settings"
                : enabled ? "Hotspot is on" : "Hotspot is off"), 14, Home.MUTED, false));
    }
}
