/*
 * Restyles the host activity's main pages by moving the views it already built into new
 * containers, so their click listeners and bound data stay attached. apply is the entry point: for
 * the home page it replaces the single content child with a Dashboard, and for the connection,
 * settings and about pages applyMainPage wraps the content in a MainPageFrame beside a Sidebar.
 * The settings helpers find views by exact label text, content description and parent shape rather
 * than by id. A shared static palette set by colors() feeds every builder, so colors() has to run
 * before any view is created. afterStatusBind re-runs the dashboard's status styling after the
 * activity rebinds values.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.ConnectionStatusRow;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.HeadUnitCheckActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * UI-only presentation for the main DiPlayActivity pages. The original views
 * are moved into the new layout, so their callbacks keep working.
 */
public final class Home {
    /**
     * Shared mutable palette read by bg(), the views below and the custom drawings at draw time;
     * colors() overwrites all four together, so views built before a theme switch keep their old
     * values.
     */
    static int BLUE = 0xff126cfa, TEXT = 0xff162744, MUTED = 0xff647c9f, BORDER = 0xffe1eaf5;

    /**
     * Installs the fullscreen handling only when given an Activity, then picks the dark or light
     * set of four colors from UiAppearance.isDark; each branch assigns every field, so no color
     * from the previous theme survives.
     */
    static void colors(Context c) {
        if (c instanceof android.app.Activity) AppFullscreen.install((android.app.Activity) c);
        if (UiAppearance.isDark(c)) { BLUE = 0xff00b0ff; TEXT = 0xffedf3ff; MUTED = 0xffa8b8d0; BORDER = 0xff35445b; }
        else { BLUE = 0xff126cfa; TEXT = 0xff162744; MUTED = 0xff647c9f; BORDER = 0xffe1eaf5; }
    }
    /**
     * Returns a two-stop gradient pair, each stop passed through UiAppearance.color so the same
     * light hex values can be remapped for the current appearance.
     */
    static int[] panelColors(Context c, int light, int dark) {
        return new int[] { UiAppearance.color(c, light), UiAppearance.color(c, dark) };
    }
    /**
     * Picks the first string only when the configuration locale's language code is exactly "zh";
     * every other language, including an empty one, gets the second.
     */
    static String lang(Context c, String zh, String en) {
        return "zh".equals(c.getResources().getConfiguration().locale.getLanguage()) ? zh : en;
    }

    /**
     * Converts dp to whole pixels, rounding half up before truncation: 16dp at density 1.5 gives
     * 24 + 0.5 = 24.5, which becomes 24, and 28dp at density 2 gives 56.
     */
    static int d(Context c, float dp) { return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Top space reserved above the dashboard content: the larger of 28dp and the platform status
     * bar height. If the platform dimension is absent the id is 0 and only the 28dp floor applies;
     * at density 2 with a 48px bar the result is 56.
     */
    static int contentTopInset(Context c) {
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int system = id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
        return Math.max(d(c, 28f), system);
    }

    /**
     * Removes a view from its current parent so it can be added elsewhere; addView on a view that
     * still has a parent throws, which is why every move below goes through this first. A null
     * view or a non-ViewGroup parent is left alone.
     */
    static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Rounded rectangle with the fill remapped by UiAppearance and a 1dp stroke in the current
     * BORDER, read at call time, so colors() must already have run.
     */
    static GradientDrawable bg(Context c, int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(UiAppearance.color(c, color)); d.setCornerRadius(d(c, radiusDp)); d.setStroke(d(c, 1), BORDER);
        return d;
    }

    static void style(TextView v, float sp, int color, boolean bold) {
        v.setTextSize(sp); v.setTextColor(color); v.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); v.setIncludeFontPadding(false);
    }

    static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(s); style(t, sp, color, bold); return t;
    }

    static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Walks from the view up to the root and keeps overwriting the result, so it returns the
     * outermost clickable view on the path (the view itself counts), not the nearest one; null
     * when none is clickable.
     */
    static View clickableAncestor(View v) {
        View clickable = null;
        while (v != null) {
            if (v.isClickable()) clickable = v;
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return clickable;
    }

    /**
     * Loads a PNG from assets under v11/ by name. If the asset cannot be opened the error is
     * logged and an ImageView with no image is still returned, so callers never get null.
     */
    static ImageView icon(Context c, String name) {
        ImageView image = new ImageView(c);
        try {
            InputStream in = c.getAssets().open("v11/" + name + ".png");
            image.setImageBitmap(BitmapFactory.decodeStream(in)); in.close();
        } catch (IOException e) { Log.e("V11Home", "Icon unavailable: " + name, e); }
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }

    /**
     * Positions a child absolutely in a FrameLayout through left and top margins, detaching it
     * first so views taken from the original layout can be re-parented.
     */
    static void add(FrameLayout parent, View v, int width, int height, int left, int top) {
        detach(v);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        p.leftMargin = left; p.topMargin = top;
        parent.addView(v, p);
    }

    /**
     * Depth-first search in child order that returns the first view whose tag equals the given
     * string, checking the view itself before its children; null when no view matches.
     */
    static View findTag(View v, String tag) {
        if (tag.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findTag(((ViewGroup) v).getChildAt(i), tag); if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs diagnostics setup, the palette and branding on every call. Every step after them only
     * reorganizes a content root that holds exactly one page view.
     */
    public static void apply(DiPlayActivity a) {
        Diagnostics.initialize(a);
        colors(a);
        Brand.apply(a.findViewById(android.R.id.content));
        // Pages outside home, connection, settings and about keep their original layout; the three
        // non-home main pages are handled by applyMainPage.
        if (!isMainPage(a.page)) return;
        if (!"home".equals(a.page)) { applyMainPage(a); return; }
        // Each precondition failure returns without changing anything, leaving the original home
        // visible instead of a partial dashboard.
        if (a.homeRow == null || a.status == null || a.wiredStatus == null) return;
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null || root.getChildCount() != 1) return;
        View page = root.getChildAt(0);
        // Whole-card click targets: the outermost clickable container around each status text,
        // falling back to the activity's own buttons when the status text has no clickable
        // ancestor.
        View wirelessTarget = clickableAncestor(a.status);
        View wiredTarget = clickableAncestor(a.wiredStatus);
        if (wirelessTarget == null) wirelessTarget = a.connectButton;
        if (wiredTarget == null) wiredTarget = a.wiredButton;
        ViewGroup parent = (ViewGroup) a.homeRow.getParent();
        View actions = findTag(page, "action-rail");
        if (wirelessTarget == null || wiredTarget == null || parent == null || !(actions instanceof ViewGroup)) {
            Log.e("V11Home", "Original view structure differs; retaining original home"); return;
        }
        ArrayList<View> buttons = new ArrayList<View>();
        ViewGroup actionsGroup = (ViewGroup) actions;
        for (int i = 0; i < actionsGroup.getChildCount(); i++) buttons.add(actionsGroup.getChildAt(i));
        ArrayList<View> extra = new ArrayList<View>();
        // Children of the home row's parent from index 1 on, except the row itself, are carried
        // into the dashboard's lower section; the child at index 0 is left behind.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i); if (v != a.homeRow) extra.add(v);
        }
        Dashboard dashboard = new Dashboard(a, wirelessTarget, wiredTarget, buttons, extra);
        // Swapping the root's only child for the dashboard drops the old page tree, but the moved
        // views keep their listeners because they are re-parented, not recreated.
        root.removeAllViews(); root.addView(dashboard, new ViewGroup.LayoutParams(-1, -1));
        Log.i("V11Home", "Home presentation installed; original callbacks retained");
    }

    // Re-applies the dashboard styling after the activity has bound new status values.
    public static void afterStatusBind(DiPlayActivity a) {
        // Does nothing unless the home dashboard is installed as the root's only child, so a call
        // made before apply, or on another page, is harmless.
        if (!"home".equals(a.page)) return;
        View content = a.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) content;
        if (root.getChildCount() != 1 || !(root.getChildAt(0) instanceof Dashboard)) return;
        Dashboard dashboard = (Dashboard) root.getChildAt(0);
        dashboard.syncStatus();
    }

    /**
     * True only when both texts are present and exactly equal the idle title and hint; any other
     * status text, or a null title or subtitle, counts as not idle.
     */
    static boolean isIdleGuidance(CharSequence title, CharSequence subtitle, String waitingTitle, String waitingHint) {
        return title != null && subtitle != null
                && waitingTitle.contentEquals(title)
                && waitingHint.contentEquals(subtitle);
    }

    static boolean isMainPage(String page) {
        return "home".equals(page) || "connection".equals(page) || "settings".equals(page) || "about".equals(page);
    }

    /**
     * Matches action buttons that read exactly "English", the second fixed literal, or the
     * localized back label; null text never matches.
     */
    static boolean hideMainAction(CharSequence text, String back) {
        return text != null && ("English".contentEquals(text) || "\u4e2d\u6587".contentEquals(text) || back.contentEquals(text));
    }

    /**
     * Returns early when the page is already wrapped in a MainPageFrame, so repeated calls do not
     * stack sidebars or rerun the settings rearrangement.
     */
    static void applyMainPage(DiPlayActivity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null || root.getChildCount() != 1) return;
        View page = root.getChildAt(0);
        if (page instanceof MainPageFrame) return;
        // The about page replaces the original content entirely with the view built by
        // About.create instead of wrapping it.
        if ("about".equals(a.page)) {
            root.removeAllViews(); root.addView(new MainPageFrame(a, About.create(a), "about"), new ViewGroup.LayoutParams(-1, -1));
            return;
        }
        // When hideSettingsSections forwards a click, the page is left unwrapped; the clicked
        // row's handler is expected to change the page, so styling the current tree would be
        // wasted.
        if ("settings".equals(a.page) && hideSettingsSections(a, page)) return;
        if ("settings".equals(a.page)) {
            // The settings passes run in this order: rows are reordered first, then appearance,
            // icons, the music buffer move, video, connection settings and the diagnostics entry,
            // each working on the tree left by the previous one.
            arrangeSettings(a, page);
            AppearancePage.apply(a, page);
            styleSettingsIcons(a, page);
            moveMusicBuffer(a, page);
            AutoVideo.settingsPage(a, page);
            ConnectionSettings.apply(a, page);
            Diagnostics.addSettingsEntry(a, page);
        }
        if ("connection".equals(a.page)) compactDetectionCard(a, page);
        View actions = findTag(page, "action-rail");
        if (actions instanceof ViewGroup) {
            // Hides language toggles and back buttons, counting the ones still visible after that;
            // a child hidden earlier stays uncounted because only visibility is checked.
            ViewGroup bar = (ViewGroup) actions; int visible = 0;
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                if (child instanceof TextView && hideMainAction(((TextView) child).getText(), a.getString(R.string.back))) child.setVisibility(View.GONE);
                if (child.getVisibility() != View.GONE) visible++;
            }
            // With nothing left in the rail, the rail is removed together with the sibling just
            // before it, but only if that sibling is a plain View exactly 16dp wide and 1px high,
            // so other neighbours are never removed.
            if (visible == 0 && bar.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) bar.getParent();
                View separator = parent.indexOfChild(bar) > 0 ? parent.getChildAt(parent.indexOfChild(bar) - 1) : null;
                detach(bar);
                if (separator != null && separator.getClass() == View.class
                        && separator.getLayoutParams().width == d(a, 16f)
                        && separator.getLayoutParams().height == 1) detach(separator);
            }
        }
        // The page keeps its own listeners while it sits in the frame to the right of the sidebar;
        // a.page tells the sidebar which entry to highlight.
        detach(page); root.addView(new MainPageFrame(a, page, a.page), new ViewGroup.LayoutParams(-1, -1));
    }

    // Collapses the weighted spacer in front of each clickable head unit check label.
    static void compactDetectionCard(DiPlayActivity a, View root) {
        // Only a clickable label directly inside a LinearLayout, and not at index 0, is
        // considered, because the spacer must be its immediate left sibling.
        ArrayList<TextView> labels = new ArrayList<TextView>();
        collectExactText(root, a.getString(R.string.head_unit_check), labels);
        for (TextView label : labels) {
            if (!label.isClickable() || !(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            int labelIndex = row.indexOfChild(label);
            if (labelIndex <= 0) continue;
            View spacer = row.getChildAt(labelIndex - 1);
            if (spacer.getClass() == View.class && spacer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                // The spacer is recognised by its shape, a plain View with 0 height, 1px width and
                // positive weight; clearing the weight and hiding it stops it from pushing the
                // label to the far edge.
                if (params.height == 0 && params.width == 1 && params.weight > 0f) {
                    params.weight = 0f; spacer.setLayoutParams(params); spacer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pre-order walk that appends every TextView whose whole text equals the value; matches nested
     * at any depth are all collected, in tree order.
     */
    static void collectExactText(View v, String value, ArrayList<TextView> out) {
        if (v instanceof TextView && value.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectExactText(((ViewGroup) v).getChildAt(i), value, out);
    }

    /**
     * Tests a content description against the hidden titles; a null description is never hidden.
     */
    static boolean hiddenSettingsTitle(CharSequence text, String[] hidden) {
        if (text == null) return false;
        for (String value : hidden) if (value.contentEquals(text)) return true;
        return false;
    }

    // Hides the About, update and help rows and sections. When both a row and a
    // section were hidden, the first remaining clickable row of that card is clicked.
    static boolean hideSettingsSections(DiPlayActivity a, View root) {
        // Labels are collected title by title, so all About labels are handled before any update
        // label and those before any help label.
        String[] titles = { a.getString(R.string.about), a.getString(R.string.online_update_title), a.getString(R.string.settings_help_title) };
        ArrayList<TextView> labels = new ArrayList<TextView>();
        for (String title : titles) collectExactText(root, title, labels);
        boolean rowHidden = false, sectionHidden = false; View about = null;
        for (TextView label : labels) {
            String text = label.getText().toString();
            if (!(label.getParent() instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) label.getParent();
            // A row counts as a settings entry only when it is clickable and its content
            // description equals the label text; otherwise the branch below tests whether the
            // label's parent is a section header.
            if (row.isClickable() && text.contentEquals(row.getContentDescription() == null ? "" : row.getContentDescription())) {
                row.setVisibility(View.GONE); rowHidden = true;
                if (row.getParent() instanceof ViewGroup) {
                    ViewGroup card = (ViewGroup) row.getParent();
                    // Picks the first other child of the same card that is clickable, still
                    // visible and not one of the hidden titles; a later hidden row replaces the
                    // pick made for an earlier one.
                    for (int i = 0; i < card.getChildCount(); i++) {
                        View child = card.getChildAt(i);
                        if (child != row && child.isClickable() && child.getVisibility() != View.GONE
                                && !hiddenSettingsTitle(child.getContentDescription(), titles)) { about = child; break; }
                    }
                }
            } else if (row instanceof LinearLayout && row.getParent() instanceof LinearLayout) {
                // A header is the first child of a LinearLayout with more than one child, so the
                // whole section containing it is hidden rather than just the label.
                LinearLayout line = (LinearLayout) row.getParent();
                if (line.getChildCount() > 1 && line.getChildAt(0) == row) { line.setVisibility(View.GONE); sectionHidden = true; }
            }
        }
        // The && chain short-circuits, so performClick runs only when a row and a section were
        // both hidden and a target was found; the result is true only if that click reached a
        // listener.
        return rowHidden && sectionHidden && about != null && about.performClick();
    }

    /**
     * Parallel to SETTINGS_ICONS: entry i of one belongs to entry i of the other, so both must
     * keep the same length and order.
     */
    static final int[] SETTINGS_TITLES = { R.string.connection, R.string.display_and_performance, R.string.settings_bluetooth_title,
            R.string.audio_routing, R.string.wheel_keys_title, R.string.settings_appearance_language,
            R.string.car_identity_title, R.string.location };
    /**
     * A 0 means the icon comes from an asset instead of a drawable; index 1 loads "display" and
     * index 4 loads "steering" in setSettingsIcon.
     */
    static final int[] SETTINGS_ICONS = { R.drawable.ic_dp_connection, 0, R.drawable.ic_dp_bluetooth,
            R.drawable.ic_dp_audio, 0, R.drawable.ic_dp_appearance, R.drawable.ic_dp_car_badge, R.drawable.ic_dp_navigation };

    /**
     * Gathers the matched entries of each card in the title order listed here, then puts them
     * first in that card, keeping the card's other children after them in their current order.
     */
    static void arrangeSettings(DiPlayActivity a, View root) {
        int[] titles = { R.string.connection, R.string.display_and_performance, R.string.settings_bluetooth_title,
                R.string.audio_routing, R.string.wheel_keys_title, R.string.settings_appearance_language,
                R.string.car_identity_title, R.string.location };
        HashMap<ViewGroup, ArrayList<View>> groups = new HashMap<ViewGroup, ArrayList<View>>();
        for (int id : titles) {
            String text = a.getString(id);
            ArrayList<TextView> labels = new ArrayList<TextView>();
            collectExactText(root, text, labels);
            for (TextView label : labels) {
                if (!(label.getParent() instanceof ViewGroup)) continue;
                ViewGroup row = (ViewGroup) label.getParent();
                // When the label's parent is not a matching clickable row, the section that the
                // label heads is used instead, so whole section cards can be reordered inside
                // their container.
                if (!(row.isClickable() && text.contentEquals(row.getContentDescription() == null ? "" : row.getContentDescription()))) {
                    row = row instanceof LinearLayout && row.getParent() instanceof LinearLayout
                            && ((LinearLayout)row.getParent()).getChildCount() > 1
                            && ((LinearLayout)row.getParent()).getChildAt(0) == row
                            ? (LinearLayout)row.getParent() : null;
                }
                if (row == null || !(row.getParent() instanceof ViewGroup)) continue;
                ViewGroup card = (ViewGroup) row.getParent();
                ArrayList<View> rows = groups.get(card);
                if (rows == null) { rows = new ArrayList<View>(); groups.put(card, rows); }
                if (!rows.contains(row)) rows.add(row);
            }
        }
        // Cards are independent, so the HashMap's iteration order does not change the result.
        for (Map.Entry<ViewGroup, ArrayList<View>> entry : groups.entrySet()) {
            ViewGroup card = entry.getKey(); ArrayList<View> rows = entry.getValue();
            // A card with a single matched entry has nothing to reorder and is left as it is.
            if (rows.size() < 2) continue;
            // Appends the unmatched children in their current order. Example: children [B, X, A]
            // with titles ordered A before B give [A, B] and then [A, B, X].
            for (int i = 0; i < card.getChildCount(); i++) {
                View child = card.getChildAt(i); if (!rows.contains(child)) rows.add(child);
            }
            boolean changed = false;
            for (int i = 0; i < rows.size(); i++) if (card.getChildAt(i) != rows.get(i)) { changed = true; break; }
            // The card is rebuilt only when the new order differs from the current one; each child
            // is re-added with the layout params it already carries.
            if (changed) { card.removeAllViews(); for (View row : rows) card.addView(row); }
        }
    }

    /**
     * Pre-order search returning the first ImageView, which may be the given view itself; null
     * when the subtree has none.
     */
    static ImageView firstImage(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView image = firstImage(((ViewGroup) v).getChildAt(i)); if (image != null) return image;
        }
        return null;
    }

    /**
     * index addresses SETTINGS_ICONS, so it must be a valid position in that array.
     */
    static void setSettingsIcon(DiPlayActivity a, ImageView image, int index, int color) {
        if (SETTINGS_ICONS[index] != 0) image.setImageResource(SETTINGS_ICONS[index]);
        else {
            // Only indices 1 and 4 hold 0 in SETTINGS_ICONS, so any index other than 1 here is 4
            // and loads "steering".
            String name = index == 1 ? "display" : "steering";
            try {
                java.io.InputStream in = a.getAssets().open("v11/settings-icons/" + name + ".png");
                try { image.setImageBitmap(BitmapFactory.decodeStream(in)); } finally { in.close(); }
            } catch (java.io.IOException e) { Log.e("CarUpSettings", "Settings icon unavailable: " + name, e); return; }
        }
        // SRC_IN recolors every opaque pixel to the given color, so icons of any source color end
        // up with the section or gray tint.
        image.setAlpha(1f); image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The icon is made decorative: no description, not focusable or clickable, and on API 16
        // and later hidden from accessibility, so the row label alone is announced.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(null);
        image.setFocusable(false); image.setClickable(false);
        if (Build.VERSION.SDK_INT >= 16) image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * For each title, styles every clickable row labelled with it, then the header of the section
     * card that title heads, if there is one.
     */
    static void styleSettingsIcons(DiPlayActivity a, View root) {
        for (int i = 0; i < SETTINGS_TITLES.length; i++) {
            String title = a.getString(SETTINGS_TITLES[i]);
            LinearLayout section = sectionCardView(root, title);
            ArrayList<TextView> labels = new ArrayList<TextView>();
            collectExactText(root, title, labels);
            for (TextView label : labels) {
                if (!(label.getParent() instanceof LinearLayout)) continue;
                LinearLayout row = (LinearLayout) label.getParent();
                if (!(row.isClickable() && title.contentEquals(row.getContentDescription() == null ? "" : row.getContentDescription()))) continue;
                // The tint is BLUE whenever the title heads a section card anywhere under the
                // root, and gray otherwise, even for a row that sits outside that card.
                int color = section != null ? BLUE : UiAppearance.color(a, 0xff63666c);
                label.setTextColor(color); row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView image = firstImage(row);
                // Rows without an image get a new one inserted at position 0, so the icon comes
                // before the label.
                if (image == null) { image = new ImageView(a); row.addView(image, 0); }
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(d(a, 28f), d(a, 22f));
                p.rightMargin = d(a, 12f); image.setLayoutParams(p);
                setSettingsIcon(a, image, i, color);
            }
            // The header is the card's child 0, the same position sectionCardView checks, and only
            // a LinearLayout header receives an icon.
            if (section != null && section.getChildAt(0) instanceof LinearLayout) {
                LinearLayout sectionHeader = (LinearLayout) section.getChildAt(0);
                ImageView image = firstImage(sectionHeader);
                if (image == null) {
                    // A missing header icon is added inside a 36dp rounded holder with the 22dp
                    // image centered; an existing header image is resized in place below.
                    FrameLayout holder = new FrameLayout(a); holder.setBackgroundDrawable(bg(a, 0xffe7f0ff, 18));
                    image = new ImageView(a); holder.addView(image, new FrameLayout.LayoutParams(d(a, 22f), d(a, 22f), Gravity.CENTER));
                    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(d(a, 36f), d(a, 36f)); hp.rightMargin = d(a, 12f);
                    sectionHeader.addView(holder, 0, hp);
                }
                ViewGroup.LayoutParams p = image.getLayoutParams(); p.width = d(a, 22f); p.height = d(a, 22f); image.setLayoutParams(p);
                setSettingsIcon(a, image, i, BLUE);
            }
        }
    }

    /**
     * Returns the card whose first child is a non-clickable LinearLayout holding the title label
     * and which has at least one more child; the first match in tree order wins, and null means no
     * such card.
     */
    static LinearLayout sectionCardView(View root, String title) {
        ArrayList<TextView> labels = new ArrayList<TextView>();
        collectExactText(root, title, labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            if (!row.isClickable() && row.getParent() instanceof LinearLayout && ((LinearLayout)row.getParent()).getChildCount() > 1
                    && ((LinearLayout)row.getParent()).getChildAt(0) == row) return (LinearLayout)row.getParent();
        }
        return null;
    }

    /**
     * Returns the first clickable LinearLayout that holds the title label and whose content
     * description equals the title; null when there is none.
     */
    static View musicBufferRow(View root, String title) {
        ArrayList<TextView> labels = new ArrayList<TextView>();
        collectExactText(root, title, labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            if (row.isClickable() && title.contentEquals(row.getContentDescription() == null ? "" : row.getContentDescription())) return row;
        }
        return null;
    }

    // Hides the music buffer row in the display section and adds a freshly
    // built one to the audio routing section.
    static void moveMusicBuffer(DiPlayActivity a, View root) {
        // The same two strings are looked up in both sections, so the hidden rows and the newly
        // added ones carry identical text.
        String title = a.getString(R.string.music_buffer);
        String description = a.getString(R.string.music_buffer_desc);
        LinearLayout display = sectionCardView(root, a.getString(R.string.display_and_performance));
        if (display != null) {
            View row = musicBufferRow(display, title);
            if (row != null) {
                // The row is hidden, not removed, and the plain 1px View just before it is hidden
                // with it so no stray divider is left.
                row.setVisibility(View.GONE);
                int index = display.indexOfChild(row);
                if (index > 0) {
                    View separator = display.getChildAt(index - 1);
                    if (separator.getClass() == View.class && separator.getLayoutParams().height == 1) separator.setVisibility(View.GONE);
                }
            }
            ArrayList<TextView> descriptions = new ArrayList<TextView>();
            collectExactText(display, description, descriptions);
            for (TextView label : descriptions) label.setVisibility(View.GONE);
        }
        LinearLayout routing = sectionCardView(root, a.getString(R.string.audio_routing));
        // Skips the move when there is no routing section or it already has the row, which keeps
        // repeated calls from adding duplicates.
        if (routing == null || musicBufferRow(routing, title) != null) return;
        // MovedRows builds its rows into a throwaway column; only the music row and its first
        // description are taken from it.
        LinearLayout source = col(a); new MovedRows(a).musicRow(source);
        View row = musicBufferRow(source, title);
        if (row == null) return;
        ArrayList<TextView> descriptions = new ArrayList<TextView>();
        collectExactText(source, description, descriptions);
        TextView desc = descriptions.isEmpty() ? null : descriptions.get(0);
        // Index 0 of a section card is its header, so the row goes right under it. With a
        // description: row at 1, description at 2, divider at 3; without one: row at 1, divider at
        // 2.
        detach(row); routing.addView(row, 1);
        int index = 2;
        if (desc != null) { detach(desc); routing.addView(desc, index); index++; }
        // Full-width 1px divider in the current BORDER color, separating the moved entry from the
        // rows already in the section.
        View divider = new View(a); divider.setBackgroundColor(BORDER);
        routing.addView(divider, index, new LinearLayout.LayoutParams(-1, 1));
    }

    /**
     * Returns the index of the first direct child whose subtree contains an exact text match, or
     * -1, so nested labels still map to their row's position in the card.
     */
    static int directChildWithText(LinearLayout parent, String value) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ArrayList<TextView> labels = new ArrayList<TextView>();
            collectExactText(parent.getChildAt(i), value, labels);
            if (!labels.isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Only acts in manual hotspot mode: auto select must be stored as false and the mode as
     * "MANUAL"; missing preferences default to auto select on, which returns at once.
     */
    static void hideSystemHotspotControls(DiPlayActivity a, View root) {
        SharedPreferences p = a.getSharedPreferences("xcertplay_airplay", Activity.MODE_PRIVATE);
        if (p.getBoolean("wireless_hotspot_auto_select", true) || !"MANUAL".equals(p.getString("wireless_hotspot_mode", ""))) return;
        LinearLayout card = sectionCardView(root, a.getString(R.string.connection));
        if (card == null) return;
        int start = directChildWithText(card, a.getString(R.string.hs273_switch));
        int name = directChildWithText(card, a.getString(R.string.hs273_name));
        int password = directChildWithText(card, a.getString(R.string.hs273_password));
        int note = directChildWithText(card, a.getString(R.string.connect_when_diplay_opens));
        // The four rows must be found in strictly increasing order. Example: indices 3, 5, 7 and 9
        // hide children 3 through 8 and leave the note row at 9 visible.
        if (start < 0 || name <= start || password <= name || note <= password) return;
        for (int i = start; i < note; i++) card.getChildAt(i).setVisibility(View.GONE);
    }

    /**
     * Home page container that lays out a side navigation and a main column itself, placing a
     * header, a status panel and two connection cards that hold views moved out of the activity's
     * home layout.
     */
    static final class Dashboard extends ViewGroup {
        final DiPlayActivity a; final ConnectionStatusRow row; final TextView status, wiredStatus, connect, wired;
        final ArrayList<View> buttons; final FrameLayout top, status0, wireless, wiredCard; final LinearLayout main, body, extra, right; final ScrollView scroll; final Sidebar nav; final FrameLayout header;
        /**
         * Buttons already given the dashboard style are kept in a weak set, so each is styled once
         * and views the activity discards can still be collected.
         */
        final Set<View> styledButtons = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
        /**
         * Last tone used for the status panel gradient; starts empty so the first syncStatus
         * always builds a gradient.
         */
        String shownTone = "";
        /**
         * Set by onMeasure and read by onLayout to switch between side-by-side and stacked
         * arrangement.
         */
        boolean narrow;

        Dashboard(DiPlayActivity a, View wirelessButton, View wiredButton, ArrayList<View> actions, ArrayList<View> others) {
            super(a); this.a = a; row = a.homeRow; status = a.status; wiredStatus = a.wiredStatus; connect = a.connectButton; wired = a.wiredButton; buttons = actions;
            setBackgroundColor(UiAppearance.color(a, 0xfff4f8fd));
            nav = new Sidebar(a, "home"); addView(nav);
            main = col(a); addView(main);
            // Header children are added in a fixed order, icon at 0, title at 1 and subtitle at 2;
            // onLayout reads the title and subtitle back by those indices, so new header children
            // must be added after them.
            header = new FrameLayout(a); header.setBackgroundColor(UiAppearance.color(a, Color.TRANSPARENT)); main.addView(header, new LinearLayout.LayoutParams(-1, d(a, 60)));
            ImageView icon = new ImageView(a); icon.setImageDrawable(a.getApplicationInfo().loadIcon(a.getPackageManager())); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); add(header, icon, d(a, 40), d(a, 40), d(a, 24), d(a, 10));
            icon.setVisibility(View.VISIBLE);
            // The title and subtitle get provisional widths here; onLayout later fits them to the
            // space left of the header buttons.
            TextView title = text(a, a.getApplicationInfo().loadLabel(a.getPackageManager()).toString(), 27f, TEXT, true); add(header, title, d(a, 200), d(a, 26), d(a, 72), d(a, 2));
            title.setVisibility(View.VISIBLE);
            TextView sub = text(a, lang(a, "\u9002\u7528\u4e8e iPhone \u00b7 \u72ec\u7acb\u7b2c\u4e09\u65b9\u5e94\u7528", "For use with iPhone - Independent app"), 14f, MUTED, false); add(header, sub, d(a, 300), d(a, 22), d(a, 72), d(a, 30));
            sub.setVisibility(View.VISIBLE);
            // Action buttons are moved into the header at 56dp; their horizontal positions are set
            // on every layout pass, and the settings button plus the language and back buttons are
            // hidden because the sidebar covers them.
            for (View button : actions) {
                detach(button);
                if (button instanceof TextView) {
                    TextView b = (TextView)button; style(b, 10f, TEXT, false); b.setGravity(Gravity.CENTER); b.setPadding(d(a,3),0,d(a,3),0); b.setMinHeight(d(a,44)); b.setBackgroundDrawable(bg(a,0x33ffffff,28));
                }
                header.addView(button, new FrameLayout.LayoutParams(d(a,56), d(a,56)));
                if (button instanceof TextView && (a.getString(R.string.settings).contentEquals(((TextView)button).getText()) || hideMainAction(((TextView)button).getText(), a.getString(R.string.back)))) button.setVisibility(View.GONE);
            }
            if (a.autoReturnLabel != null) { detach(a.autoReturnLabel); style(a.autoReturnLabel, 10f, MUTED, false); add(header, a.autoReturnLabel, d(a,350), d(a,2), d(a,72), d(a,82)); }
            // The scroll view takes all main column height left below the 60dp header through
            // weight 1 and a 0 height.
            scroll = new ScrollView(a); scroll.setFillViewport(true); main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            body = col(a); body.setPadding(d(a,17), d(a,10), d(a,27), d(a,19)); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            top = new FrameLayout(a); body.addView(top, new LinearLayout.LayoutParams(-1, d(a,318)));
            // Initial blue gradient for the status panel; syncStatus replaces it according to the
            // row's tone.
            status0 = new FrameLayout(a); GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, panelColors(a, 0xffe7f3ff, 0xfff3f9ff)); d.setCornerRadius(d(a,2)); status0.setBackgroundDrawable(d); top.addView(status0);
            TextView kicker = text(a, lang(a, "\u5f53\u524d\u8fde\u63a5\u72b6\u6001", "Connection status"), 13f, MUTED, false); add(status0, kicker, d(a,300), d(a,25), d(a,26), d(a,18));
            add(status0, new Illustration(a), -1, d(a,150), 0, d(a,48));
            // The activity's status row is restyled and pinned to the bottom of the status panel,
            // under the kicker and the illustration.
            style(row.title, 23f, TEXT, true); style(row.sub, 10f, MUTED, false); detach(row); row.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); row.setPadding(d(a,2),d(a,4),d(a,2),d(a,8));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); status0.addView(row,p);
            right = col(a); top.addView(right);
            // Each card forwards taps to its original target view and takes over that pairing's
            // status text and link button.
            wireless = card(a, a.getString(R.string.tile_wireless_title), "wifi", wirelessButton, status, connect); wiredCard = card(a, a.getString(R.string.tile_wired_title), "usb", wiredButton, wiredStatus, wired);
            right.addView(wireless,new LinearLayout.LayoutParams(-1,d(a,147)));
            LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(-1,d(a,147)); rlp.topMargin=d(a,14); right.addView(wiredCard,rlp);
            // The leftover home views are stacked below the top area at their natural height,
            // except ScrollView children, which get a fixed 320dp.
            extra=col(a); for(View v:others){ detach(v); int h=v instanceof ScrollView?d(a,320):-2; extra.addView(v,new LinearLayout.LayoutParams(-1,h)); } body.addView(extra,new LinearLayout.LayoutParams(-1,-2));
            syncStatus();
        }

        /**
         * Safe to call repeatedly: each color, visibility and background is written only when it
         * differs from the wanted value.
         */
        void syncStatus() {
            // Stops once the activity has left the home page or bound a different home row, so a
            // stale dashboard never restyles views it does not hold.
            if (!"home".equals(a.page) || a.homeRow != row) return;
            boolean idle = isIdleGuidance(row.title.getText(), row.sub.getText(),
                    a.getString(R.string.row_idle_title), a.getString(R.string.row_idle_hint));
            if (idle && row.sub.getVisibility() != View.GONE) row.sub.setVisibility(View.GONE);
            // The tone name decides the colors: "BAD" turns the title red, "OK" turns the panel
            // green, and any other tone uses the default text and blue panel.
            String tone = row.icon.tone.name();
            int titleColor = "BAD".equals(tone) ? 0xffef5363 : TEXT;
            if (row.title.getCurrentTextColor() != titleColor) row.title.setTextColor(titleColor);
            // The gradient is rebuilt only when the tone changes, so unchanged bindings do not
            // allocate new drawables.
            if (!shownTone.equals(tone)) {
                shownTone = tone;
                GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, "OK".equals(tone) ? panelColors(a,0xffe3f8ef,0xfff2fcf7) : panelColors(a,0xffe7f3ff,0xfff3f9ff));
                d.setCornerRadius(d(a,20)); status0.setBackgroundDrawable(d);
            }
            if (row.sub.getCurrentTextColor() != MUTED) row.sub.setTextColor(MUTED);
            if (status.getCurrentTextColor() != MUTED) style(status,12f,MUTED,false);
            if (wiredStatus.getCurrentTextColor() != MUTED) style(wiredStatus,12f,MUTED,false);
            if (connect.getCurrentTextColor() != BLUE) style(connect,13f,BLUE,true);
            if (wired.getCurrentTextColor() != BLUE) style(wired,13f,BLUE,true);
            if (connect.getBackground() != null) connect.setBackgroundDrawable(null);
            if (wired.getBackground() != null) wired.setBackgroundDrawable(null);
            // Counts the buttons still visible after the all-steps button is hidden; if none
            // remain, the whole button row is hidden as well.
            int shown = 0;
            for (int i = 0; i < row.buttons.getChildCount(); i++) {
                View b = row.buttons.getChildAt(i);
                if (b instanceof TextView && a.getString(R.string.row_all_steps).contentEquals(((TextView)b).getText()) && b.getVisibility()!=View.GONE) b.setVisibility(View.GONE);
                if (b.getVisibility()!=View.GONE) shown++;
                // Styled once only, so a background the activity assigns afterwards is not
                // overwritten on later syncs.
                if (b instanceof TextView && !styledButtons.contains(b)) {
                    style((TextView)b,14,BLUE,true);
                    b.setBackgroundDrawable(bg(a,0xffffffff,12));
                    styledButtons.add(b);
                }
            }
            int buttonVisibility=shown==0?View.GONE:View.VISIBLE;
            if (row.buttons.getVisibility()!=buttonVisibility) row.buttons.setVisibility(buttonVisibility);
        }

        /**
         * Builds a tappable card; a tap calls performClick on the target view only while that view
         * is enabled, so a disabled state in the original layout still applies.
         */
        FrameLayout card(Context c,String t,String icon,View button,final TextView status,final TextView linkButton){
            FrameLayout f=new FrameLayout(c);f.setBackgroundDrawable(bg(c,0xffffffff,17));f.setContentDescription(t);f.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(button.isEnabled())button.performClick();}});
            add(f,"usb".equals(icon)?new UsbBadge(c):icon(c,icon),d(a,55),d(a,55),d(a,21),d(a,35));add(f,text(c,t,20f,TEXT,true),d(a,245),d(a,32),d(a,94),d(a,24));
            detach(status);style(status,12f,MUTED,false);status.setMaxLines(3);add(f,status,-1,d(a,48),d(a,94),d(a,61));detach(linkButton);style(linkButton,13f,BLUE,true);linkButton.setBackgroundDrawable(null);linkButton.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);linkButton.setPadding(0,0,0,0);linkButton.setMinHeight(0);add(f,linkButton,-1,d(a,31),d(a,94),d(a,109));return f;
        }
        /**
         * The navigation rail gets an exact width and the full height, and the main column gets
         * the rest of the width and the height left below the top inset.
         */
        @Override protected void onMeasure(int ws,int hs){int w=MeasureSpec.getSize(ws),h=MeasureSpec.getSize(hs);
            // Example: 1280px at density 1.5 is about 853dp, at least 850, so the rail is d(102) =
            // 153px; the remaining 1127px is not under d(640) = 960px, so the layout is not
            // narrow.
            int side=w/a.getResources().getDisplayMetrics().density<850f?d(a,82):d(a,102);narrow=w-side<d(a,640);
            nav.measure(MeasureSpec.makeMeasureSpec(side,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            main.measure(MeasureSpec.makeMeasureSpec(w-side,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Math.max(0,h-contentTopInset(a)),MeasureSpec.EXACTLY));setMeasuredDimension(w,h);}
        /**
         * The main column starts at the top inset, matching the height that onMeasure gave it.
         */
        @Override protected void onLayout(boolean c,int l,int t,int r,int b){int height=b-t;int s=nav.getMeasuredWidth();nav.layout(0,0,s,height);main.layout(s,contentTopInset(a),r-l,height);int hw=header.getWidth();
            // Visible buttons are packed against the right edge 31dp in. At density 1 with a 900px
            // header and two buttons, x starts at 900 - 31 - 128 + 8 = 749, the buttons sit at 749
            // and 813, and the title width becomes 749 - 100 = 649.
            int gap=d(a,8),bw=d(a,56),x=hw-d(a,31)-visibleHeaderButtons()*(bw+gap)+gap;for(View button:buttons){if(button.getVisibility()==View.GONE)continue;FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)button.getLayoutParams();p.leftMargin=x;p.topMargin=d(a,2);p.width=bw;p.height=d(a,56);if(button.getLeft()!=x||button.getTop()!=d(a,2))button.setLayoutParams(p);x+=bw+gap;}int tw=Math.max(d(a,100),x-visibleHeaderButtons()*(bw+gap)-d(a,100));View title=header.getChildAt(1),subtitle=header.getChildAt(2);if(title.getLayoutParams().width!=tw){title.getLayoutParams().width=tw;title.requestLayout();}if(subtitle.getLayoutParams().width!=tw){subtitle.getLayoutParams().width=tw;subtitle.requestLayout();}((TextView)title).setTextSize(hw<d(a,800)?16f:18f);if(((TextView)subtitle).getMaxLines()!=2)((TextView)subtitle).setMaxLines(2);
            // The status panel takes 55% of the width left after a 2dp gap and its height grows
            // with the row. Example wide at density 1 with width 1000: status 548px, right column
            // 450px at left 550. When narrow the right column drops below the panel at full width,
            // and the top area grows by 330dp.
            int topWidth=top.getWidth();int statusWidth=(int)((topWidth-d(a,2))*0.55f),rightWidth=topWidth-statusWidth-d(a,2);int calculatedTopHeight=Math.max(d(a,318),row.getMeasuredHeight()+d(a,204));int topHeight,bodyTop;if(narrow){topHeight=calculatedTopHeight+d(a,330);statusWidth=topWidth;rightWidth=topWidth;bodyTop=calculatedTopHeight+d(a,12);}else{topHeight=calculatedTopHeight;bodyTop=0;}LinearLayout.LayoutParams tp=(LinearLayout.LayoutParams)top.getLayoutParams();if(tp.height!=topHeight){tp.height=topHeight;top.setLayoutParams(tp);}place(status0,statusWidth,calculatedTopHeight,0,0);place(right,rightWidth,d(a,308),narrow?0:statusWidth+d(a,2),bodyTop);}
        /**
         * Counts header buttons that are not GONE; onLayout relies on this count to right-align
         * the buttons and size the title.
         */
        int visibleHeaderButtons(){int visible=0;for(View button:buttons) if(button.getVisibility()!=View.GONE) visible++;return visible;}
        /**
         * Layout params are changed only when a value differs, because setLayoutParams requests
         * another layout pass and writing them unconditionally inside onLayout would keep
         * scheduling passes.
         */
        void place(View v,int w,int h,int l,int t){FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)v.getLayoutParams();if(p.width!=w||p.height!=h||p.leftMargin!=l||p.topMargin!=t){p.width=w;p.height=h;p.leftMargin=l;p.topMargin=t;v.setLayoutParams(p);}}
    }

    /**
     * Callback the sidebar uses to open a page by its key.
     */
    interface PageAction { void open(String page); }
    /**
     * Vertical navigation rail with four fixed entries and a bottom badge that shows the running
     * diagnostics session; it polls for that session once per second while attached to a window.
     */
    static class Sidebar extends FrameLayout {
        final Activity activity; final ScrollView navigation; final LinearLayout items; final TextView diagnosticStatus;
        /**
         * Posts on the main looper so updates touch views only from the UI thread.
         */
        final Handler statusHandler = new Handler(Looper.getMainLooper());
        /**
         * Reschedules itself after each refresh; only onDetachedFromWindow stops the loop.
         */
        final Runnable updateStatus = new Runnable() {
            public void run() { refreshDiagnosticStatus(); statusHandler.postDelayed(this, 1000); }
        };
        /**
         * Uses the host activity's navigation: "detection" opens HeadUnitCheckActivity, and any
         * other key calls go unless it names the page already shown.
         */
        Sidebar(DiPlayActivity a, String current) {
            this(a, current, new PageAction() {
                public void open(String page) {
                    if ("detection".equals(page)) QuietPages.open(a, new Intent(a, HeadUnitCheckActivity.class));
                    else if (!page.equals(a.page)) a.go(page);
                }
            });
        }
        /**
         * Item order, icons and page keys live in three parallel arrays; current picks the
         * highlighted entry, and a key matching no entry leaves all of them unselected.
         */
        Sidebar(final Activity a, String current, PageAction action) {
            super(a); activity=a; setBackgroundColor(UiAppearance.color(a,0xfff1f7ff));
            // The navigation scrolls instead of compressing its rows.
            navigation=new ScrollView(a); navigation.setFillViewport(true); navigation.setVerticalScrollBarEnabled(false); addView(navigation,new FrameLayout.LayoutParams(-1,-1));
            items=col(a); items.setGravity(Gravity.CENTER_HORIZONTAL); items.setPadding(d(a,10),d(a,100),d(a,10),d(a,16)); navigation.addView(items,new FrameLayout.LayoutParams(-1,-2));
            // Shown only while a diagnostics session is active.
            diagnosticStatus=text(a,"",12f,BLUE,true); diagnosticStatus.setTag("carup-diagnostic-sidebar-status");
            diagnosticStatus.setGravity(Gravity.CENTER); diagnosticStatus.setPadding(d(a,3),d(a,6),d(a,3),d(a,6));
            diagnosticStatus.setBackgroundDrawable(bg(a,0xffe7f0ff,12)); diagnosticStatus.setClickable(true);
            diagnosticStatus.setFocusable(true); diagnosticStatus.setVisibility(View.GONE);
            diagnosticStatus.setOnClickListener(new OnClickListener(){public void onClick(View v){Diagnostics.show(a);}});
            // The badge is 64dp tall with 8dp margins; refreshDiagnosticStatus gives the
            // navigation an 80dp bottom margin (64 + 8 + 8) so the list never sits under it.
            FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(-1,d(a,64),Gravity.BOTTOM);
            sp.leftMargin=d(a,8);sp.rightMargin=d(a,8);sp.bottomMargin=d(a,8);
            addView(diagnosticStatus,sp);
            // Index i of labels, icons and pages describes one item, so all three arrays must stay
            // the same length and order.
            String[] labels=new String[]{lang(a,"\u9996\u9875","Home"),lang(a,"\u68c0\u6d4b","Detection"),a.getString(R.string.settings),a.getString(R.string.about)};
            String[] icons=new String[]{"home","diagnostic","settings","about"},pages=new String[]{"home","detection","settings","about"};
            for(int i=0;i<pages.length;i++){
                final String p=pages[i];boolean s=p.equals(current);LinearLayout item=col(a);item.setGravity(Gravity.CENTER);item.setSelected(s);item.setContentDescription(labels[i]);if(s)item.setBackgroundDrawable(bg(a,0xffffffff,15));item.setOnClickListener(new OnClickListener(){public void onClick(View v){action.open(p);}});
                ImageView ic=icon(a,icons[i]);ic.setColorFilter(s?BLUE:MUTED,PorterDuff.Mode.SRC_IN);item.addView(ic,new LinearLayout.LayoutParams(d(a,27),d(a,27)));TextView tv=text(a,labels[i],14f,s?BLUE:MUTED,s);tv.setGravity(Gravity.CENTER);item.addView(tv,new LinearLayout.LayoutParams(-1,d(a,29)));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,d(a,78));lp.bottomMargin=d(a,18);items.addView(item,lp);
            }
        }
        /**
         * Any pending update is removed before posting, so attaching again never leaves two
         * polling loops running.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); statusHandler.removeCallbacks(updateStatus); statusHandler.post(updateStatus); }
        @Override protected void onDetachedFromWindow() { statusHandler.removeCallbacks(updateStatus); super.onDetachedFromWindow(); }
        /**
         * Toggles the badge and the navigation margin only when visibility changes, then refreshes
         * the elapsed time every second while a session exists.
         */
        void refreshDiagnosticStatus() {
            Diagnostics.Session session = Diagnostics.active;
            boolean visible = session != null;
            int visibility = visible ? View.VISIBLE : View.GONE;
            if (diagnosticStatus.getVisibility() != visibility) {
                diagnosticStatus.setVisibility(visibility);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) navigation.getLayoutParams();
                p.bottomMargin = visible ? d(activity, 80f) : 0;
                navigation.setLayoutParams(p);
            }
            if (!visible) return;
            // Elapsed time is clamped at zero and shown as minutes and seconds: 125 seconds gives
            // "02:05", and minutes are not capped, so 6000 seconds gives "100:00".
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - session.start) / 1000);
            String elapsed = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
            diagnosticStatus.setText(lang(activity, "\u8bca\u65ad\u4e2d", "Recording") + "\n" + elapsed);
            diagnosticStatus.setContentDescription(lang(activity, "\u8bca\u65ad\u4e2d\uff0c\u5df2\u8bb0\u5f55 ", "Recording, elapsed ") + elapsed
                    + lang(activity, "\uff0c\u70b9\u51fb\u8fd4\u56de\u8bca\u65ad", ", open diagnostics"));
        }
        /**
         * Short rails under 540dp tall get 60dp of top padding instead of 100dp, leaving more room
         * for the four items.
         */
        @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){super.onSizeChanged(w,h,oldw,oldh);int topPad=d(activity,h/activity.getResources().getDisplayMetrics().density<540f?60f:100f);items.setPadding(d(activity,10),topPad,d(activity,10),d(activity,16));}
    }

    /**
     * Puts the sidebar on the left and the page content in the rest of the width; unlike Dashboard
     * it reserves no top inset.
     */
    static final class MainPageFrame extends ViewGroup {
        final DiPlayActivity activity; final Sidebar sidebar; final View pageContent;
        MainPageFrame(DiPlayActivity a, View page, String current) {
            super(a); activity=a; pageContent=page; sidebar=new Sidebar(a, current);
            setBackgroundColor(UiAppearance.color(a,0xfff1f7ff)); addView(sidebar); addView(pageContent);
        }
        /**
         * The rail is 82dp under 850dp of width and 102dp otherwise, but never wider than the
         * frame itself; the page gets whatever width is left, never less than zero.
         */
        @Override protected void onMeasure(int ws,int hs) {
            int w=MeasureSpec.getSize(ws),h=MeasureSpec.getSize(hs),side=Math.min(w,d(activity,w/activity.getResources().getDisplayMetrics().density<850f?82f:102f));
            sidebar.measure(MeasureSpec.makeMeasureSpec(side,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            pageContent.measure(MeasureSpec.makeMeasureSpec(Math.max(0,w-side),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            setMeasuredDimension(w,h);
        }
        /**
         * Both children span the full height; the page starts where the measured sidebar ends.
         */
        @Override protected void onLayout(boolean c,int l,int t,int r,int b) {
            int side=sidebar.getMeasuredWidth(); sidebar.layout(0,0,side,b-t); pageContent.layout(side,0,r-l,b-t);
        }
    }

    /**
     * Vector badge drawn on a 24 by 24 unit grid, scaled by density and centered in the view.
     */
    static final class UsbBadge extends View {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        UsbBadge(Context c){super(c);setContentDescription("USB");}
        /**
         * Reads BLUE at draw time, so the badge follows the palette set by the latest colors()
         * call on its next redraw.
         */
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);float density=getResources().getDisplayMetrics().density;canvas.save();canvas.translate((getWidth()-24*density)/2f,(getHeight()-24*density)/2f);canvas.scale(density,density);
            paint.setColor(BLUE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawLine(12,19,12,5,paint);
            Path branches=new Path();branches.moveTo(12,15);branches.lineTo(6,12);branches.lineTo(6,8);branches.moveTo(12,11);branches.lineTo(18,9);branches.lineTo(18,6);canvas.drawPath(branches,paint);
            paint.setStyle(Paint.Style.FILL);Path arrow=new Path();arrow.moveTo(12,2);arrow.lineTo(8.7f,6);arrow.lineTo(15.3f,6);arrow.close();canvas.drawPath(arrow,paint);
            canvas.drawCircle(6,6.5f,1.9f,paint);canvas.drawRect(16,2.5f,20,6.5f,paint);canvas.drawCircle(12,20.5f,2.3f,paint);
            canvas.restore();
        }
    }

    /**
     * Scaled drawing built from rounded rectangles, dots, a line and two asset bitmaps on a 293 by
     * 98 unit canvas.
     */
    static final class Illustration extends View {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Illustration(Context c){super(c);setContentDescription("\u8f66\u673a\u5c4f\u5e55\u3001\u9ea6\u514b\u98ce\u4e0e iPhone \u793a\u610f\u56fe");}
        /**
         * Fills with the remapped color, then strokes the same rectangle only when the stroke
         * width is positive; the stroke color is used as given, without remapping.
         */
        void r(Canvas c,float x,float y,float wd,float h,float rad,int fill,int stroke,float sw){p.setStyle(Paint.Style.FILL);p.setColor(UiAppearance.color(getContext(),fill));RectF rr=new RectF(x,y,x+wd,y+h);c.drawRoundRect(rr,rad,rad,p);if(sw>0){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(sw);p.setColor(stroke);c.drawRoundRect(rr,rad,rad,p);}}
        void line(Canvas c,float x1,float y1,float x2,float y2,int color,float sw){p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(sw);p.setStrokeCap(Paint.Cap.ROUND);c.drawLine(x1,y1,x2,y2,p);}void circle(Canvas c,float x,float y,float rad,int color){p.setStyle(Paint.Style.FILL);p.setColor(color);c.drawCircle(x,y,rad,p);}
        /**
         * u is the largest scale that keeps a 360 by 140 unit box inside the view, and the 293 by
         * 98 drawing is centered. Example: a 720 by 300 view gives u = min(2, 2.14) = 2.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float u=Math.min(getWidth()/360f,getHeight()/140f);c.save();c.translate((getWidth()-293*u)/2f,(getHeight()-98*u)/2f);c.scale(u,u);
            r(c,129,0,164,98,12,0xfff5faff,BLUE,2.8f);r(c,140,10,142,77,6,0xffffffff,0xff82b5f3,1.7f);
            circle(c,136,19,1.8f,BLUE);circle(c,136,34,1.8f,0xff91acd2);circle(c,136,49,1.8f,0xff91acd2);line(c,171,86,254,86,0xffbed8f6,1.4f);
            // Draws five dots between the two shapes, at x = 76, 88, 100, 112 and 124.
            logo(c); for(int i=76;i<=124;i+=12)circle(c,i,48,3.1f,BLUE);
            r(c,0,0,48,98,9,0xffffffff,BLUE,2.4f);r(c,16,6,16,2.8f,1.4f,BLUE,0,0);r(c,17,87,14,2,1,BLUE,0,0);apple(c);
            c.restore();
        }

        /**
         * The circle is drawn before the asset is opened, so if loading fails the exception is
         * swallowed and only the circle remains.
         */
        public void apple(Canvas canvas) {
            try {
                circle(canvas, 24, 47, 14, 0xff000000);
                InputStream pngStream = getContext().getAssets().open("v11/apple_logo.png");
                Bitmap customIcon = BitmapFactory.decodeStream(pngStream);
                pngStream.close();
                canvas.drawBitmap(customIcon, null, new RectF(12, 34, 36, 60), null);
            } catch (Exception ex) { }
        }

        /**
         * The bitmap is drawn into a 40 unit square inside the larger rounded rectangle; a failure
         * to load skips it without stopping the rest of onDraw.
         */
        public void logo(Canvas canvas) {
            try {
                InputStream pngStream = getContext().getAssets().open("v11/qiplay_logo.png");
                Bitmap customIcon = BitmapFactory.decodeStream(pngStream);
                pngStream.close();
                canvas.drawBitmap(customIcon, null, new RectF(192, 28, 232, 68), null);
            } catch (Exception ex) { }
        }
    }
}
