/*
 * Rebuilds the appearance card of a settings view as three selectable rows backed by one shared
 * preference. apply finds the card by its localized section title, removes everything after its
 * first child, then adds a summary, one row per entry of VALUES, and a footer. Each row's checked
 * look comes from the stored "appearance" string. A click on another value writes that value and
 * calls the activity's render.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.DiPlayActivity;

/** Fills the appearance section of the settings screen with the light/dark/auto choices. */
public final class AppearancePage {
    /**
     * Indexes line up with labels and descriptions in apply, and the selection test treats index 2
     * as the catch-all, so "auto" must stay third.
     */
    static final String[] VALUES = {"light", "dark", "auto"};

    /**
     * Returns without changes when no card with that title is found. Keeping only the first child
     * means a repeated call replaces the rows instead of appending a second set.
     */
    public static void apply(final DiPlayActivity activity, View rootView) {
        LinearLayout appearanceCard = Home.sectionCardView(
                rootView, activity.getString(R.string.settings_appearance_language));
        if (appearanceCard == null) return;
        while (appearanceCard.getChildCount() > 1) appearanceCard.removeViewAt(1);

        TextView summary = Home.text(activity, Home.lang(activity,
                "选择 QiPlay 的显示外观，点击后立即生效。",
                "Choose how QiPlay looks. Changes apply immediately."),
                14.0F, Home.MUTED, false);
        summary.setPadding(0, Home.d(activity, 4.0F), 0, Home.d(activity, 16.0F));
        appearanceCard.addView(summary, new LinearLayout.LayoutParams(-1, -2));

        // The file name, the key and the "auto" default must match the ones read in the click
        // handler.
        SharedPreferences preferences =
                activity.getSharedPreferences("diplay", Context.MODE_PRIVATE);
        // A missing key reads as "auto".
        String current = preferences.getString("appearance", "auto");
        String[] labels = {
                Home.lang(activity, "浅色", "Light"),
                Home.lang(activity, "深色", "Dark"),
                Home.lang(activity, "随车机系统切换", "Follow head unit system")
        };
        String[] descriptions = {
                Home.lang(activity, "始终使用浅色界面。", "Always use the light appearance."),
                Home.lang(activity, "始终使用深色界面。", "Always use the dark appearance."),
                Home.lang(activity,
                        "跟随车机系统的浅色或深色模式自动切换。",
                        "Automatically match the head unit's light or dark mode.")
        };
        // With "dark" stored, only the second row is selected; with an unknown value such as
        // "sepia", neither of the first two matches and only the third row is selected.
        for (int index = 0; index < VALUES.length; index++) {
            final String value = VALUES[index];
            // Any stored value other than light/dark counts as "auto".
            boolean selected = value.equals(current) || (index == 2
                    && !"light".equals(current)
                    && !"dark".equals(current));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Home.d(activity, 12.0F), Home.d(activity, 12.0F),
                    Home.d(activity, 16.0F), Home.d(activity, 12.0F));
            row.setMinimumHeight(Home.d(activity, 72.0F));
            row.setBackgroundDrawable(
                    Home.bg(activity, selected ? 0xFFE7F0FF : Color.WHITE, 14));
            // The radio only shows state: it takes no clicks or focus and is hidden from
            // accessibility, while the row handles clicks and announces the state through its
            // content description. The version checks guard calls that older platform levels lack;
            // there the radio keeps its default tint.
            RadioButton radio = new RadioButton(activity);
            radio.setChecked(selected);
            radio.setClickable(false);
            radio.setFocusable(false);
            if (Build.VERSION.SDK_INT >= 16) {
                radio.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                radio.setButtonTintList(ColorStateList.valueOf(
                        selected ? Home.BLUE : Home.MUTED));
            }
            row.addView(radio, new LinearLayout.LayoutParams(
                    Home.d(activity, 40.0F), Home.d(activity, 40.0F)));
            LinearLayout textBlock = Home.col(activity);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            textParams.leftMargin = Home.d(activity, 10.0F);
            row.addView(textBlock, textParams);
            textBlock.addView(Home.text(activity, labels[index],
                    17.0F, selected ? Home.BLUE : Home.TEXT, true),
                    new LinearLayout.LayoutParams(-1, -2));
            TextView detail = Home.text(activity, descriptions[index], 13.0F, Home.MUTED, false);
            detail.setPadding(0, Home.d(activity, 6.0F), 0, 0);
            textBlock.addView(detail, new LinearLayout.LayoutParams(-1, -2));
            row.setClickable(true);
            row.setFocusable(true);
            row.setSelected(selected);
            // The label plus a localized selected or not-selected suffix, read out for the whole
            // row.
            row.setContentDescription(labels[index]
                    + Home.lang(activity,
                    selected ? "，已选择" : "，未选择",
                    selected ? ", selected" : ", not selected"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The value is read again at click time instead of using current, which was
                    // captured when the rows were built. Clicking the stored value does nothing;
                    // with "sepia" stored, clicking the selected third row still writes "auto" and
                    // renders, because "auto" differs from "sepia".
                    SharedPreferences prefs = activity.getSharedPreferences("diplay", Context.MODE_PRIVATE);
                    String saved = prefs.getString("appearance", "auto");
                    if (value.equals(saved)) return;
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so a later read of the same preferences already returns the new
                    // value.
                    prefs.edit().putString("appearance", value).apply();
                    activity.render();
                }
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = Home.d(activity, 10.0F);
            appearanceCard.addView(row, rowParams);
        }

        // A closing note under the rows, laid out full width below the last row's 10 bottom
        // margin.
        TextView footer = Home.text(activity, Home.lang(activity,
                "仅调整 QiPlay 外观，不会更改车机系统的主题设置。",
                "This changes QiPlay's appearance without changing the system theme."),
                12.0F, Home.MUTED, false);
        footer.setPadding(0, Home.d(activity, 4.0F), 0, 0);
        appearanceCard.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }
}
