/*
 * Restyles the head-unit check screen. apply recolors and brands the content, then hides the
 * language and recheck controls, and on the overview page also the back control, in the original
 * action row. It moves the remaining controls into a right-aligned row and wraps the original
 * layout in a CheckFrame that places a sidebar menu to its left. Choosing another page in the
 * sidebar builds an intent with mainIntent and finishes this activity. apply returns early once
 * the content is already wrapped, so calling it again changes nothing.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.HeadUnitCheckActivity;

import java.util.ArrayList;

public final class Detection {
    static final int BACK = R.string.back;
    static final int RECHECK = R.string.chk_recheck;
    static final int LANGUAGE = R.string.language_app_language;

    /** Whether a control in the original action row should be hidden. */
    static boolean hideAction(CharSequence text, CharSequence description,
            boolean overview, String back, String recheck, String language) {
        // A null text or description just skips its own tests. The back label is hidden only when
        // overview is true.
        return (description != null && language.contentEquals(description))
            || (text != null && ("English".contentEquals(text) || "中文".contentEquals(text)
                || recheck.contentEquals(text) || (overview && back.contentEquals(text))));
    }

    /** Finds the TextView whose content description equals the given text. */
    static TextView languageAction(View view, String description) {
        // Searches depth-first, checking a view before its children, and returns the first
        // TextView whose description matches, or null. A null description is compared as an empty
        // string.
        if (view instanceof TextView
            && description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView match = languageAction(group.getChildAt(i), description);
                if (match != null) return match;
            }
        }
        return null;
    }

    public static void apply(HeadUnitCheckActivity activity) {
        Home.colors(activity);
        Brand.apply(activity.findViewById(android.R.id.content));
        // Branding runs even for a destroyed activity, but the layout rewrite does not.
        if (activity.destroyed) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Proceeds only when content has exactly one child and it is not already a CheckFrame;
        // this prevents wrapping twice.
        if (content == null || content.getChildCount() != 1
            || content.getChildAt(0) instanceof CheckFrame) return;
        View original = content.getChildAt(0);
        // The language control is located by its content description.
        String languageDescription = activity.getString(LANGUAGE);
        TextView language = languageAction(original, languageDescription);
        // The language control's parent is taken to be the action row, so without that control the
        // page is left as it was.
        if (language == null || !(language.getParent() instanceof ViewGroup)) {
            Log.e("V11Check", "Original detection actions not found; retaining original page");
            return;
        }
        ViewGroup actions = (ViewGroup) language.getParent();
        // The page is compared by its enum constant name; a null page counts as not overview.
        boolean overview = activity.page != null && "OVERVIEW".equals(activity.page.name());
        // Counts the controls still shown after hiding; the non-LinearLayout branch uses it.
        int visible = 0;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            if (child instanceof TextView && hideAction(((TextView) child).getText(),
                child.getContentDescription(), overview, activity.getString(BACK),
                activity.getString(RECHECK), languageDescription)) {
                child.setVisibility(View.GONE);
            }
            if (child.getVisibility() != View.GONE) visible++;
        }
        // Move the remaining visible actions into a right-aligned row below the first child.
        if (original instanceof LinearLayout) {
            LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ArrayList<View> visibleActions = new ArrayList<>();
            for (int i = 0; i < actions.getChildCount(); i++) {
                if (actions.getChildAt(i).getVisibility() != View.GONE) {
                    visibleActions.add(actions.getChildAt(i));
                }
            }
            // The old action row is detached along with its hidden controls. Each visible control
            // is moved into the new row, 56 high through Home.d, with a 12 gap before every
            // control after the first.
            Home.detach(actions);
            for (int i = 0; i < visibleActions.size(); i++) {
                View child = visibleActions.get(i);
                Home.detach(child);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    Home.d(activity, 56));
                if (i > 0) params.leftMargin = Home.d(activity, 12);
                actionRow.addView(child, params);
            }
            if (!visibleActions.isEmpty()) {
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                actionParams.topMargin = Home.d(activity, 10);
                actionParams.bottomMargin = Home.d(activity, 4);
                ((LinearLayout) original).addView(actionRow, 1, actionParams);
            }
        } else if (visible == 0) {
            Home.detach(actions);
        }
        // The original must leave content before CheckFrame can add it as a child.
        Home.detach(original);
        content.addView(new CheckFrame(activity, original),
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * "detection" targets the check activity with no extra. Any other page targets the main
     * activity with a "page" extra. CLEAR_TOP with SINGLE_TOP reuses an existing instance in the
     * task instead of stacking a new one.
     */
    static Intent mainIntent(Activity activity, String page) {
        Intent intent = new Intent();
        intent.setClassName(activity, "detection".equals(page)
            ? "com.evvelin.xcertplay.HeadUnitCheckActivity"
            : "com.evvelin.xcertplay.DiPlayActivity");
        if (!"detection".equals(page)) intent.putExtra("page", page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Places the menu along the left edge at full height, and the original page to its right,
     * below the top inset reported by Home.contentTopInset.
     */
    static final class CheckFrame extends ViewGroup {
        final Activity activity;
        final Menu menu;
        final View original;

        CheckFrame(HeadUnitCheckActivity activity, View original) {
            super(activity);
            this.activity = activity;
            this.original = original;
            menu = new Menu(activity);
            setBackgroundColor(UiAppearance.color(activity, -919553));
            addView(menu);
            addView(original);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The menu is 82 wide when the screen is under 850 dp, else 102, scaled through Home.d
            // and capped at the screen width. Example: 1600 px at density 2 is 800 dp, so 82. The
            // original gets the remaining width and the height minus the inset, both clamped at 0.
            int screenWidth = MeasureSpec.getSize(widthMeasureSpec), screenHeight = MeasureSpec.getSize(heightMeasureSpec);
            float density = activity.getResources().getDisplayMetrics().density;
            int menuWidth = Math.min(screenWidth, Home.d(activity,
                screenWidth / density < 850f ? 82 : 102));
            menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY));
            original.measure(MeasureSpec.makeMeasureSpec(Math.max(0, screenWidth - menuWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0,
                    screenHeight - Home.contentTopInset(activity)), MeasureSpec.EXACTLY));
            setMeasuredDimension(screenWidth, screenHeight);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int menuWidth = menu.getMeasuredWidth();
            menu.layout(0, 0, menuWidth, bottom - top);
            // Uses the same inset as onMeasure, so the original is laid out exactly in the space
            // it was measured for.
            original.layout(menuWidth, Home.contentTopInset(activity), right - left, bottom - top);
        }
    }

    /**
     * The sidebar is marked as on "detection". Picking the same page, or any page after the
     * activity is destroyed, does nothing; otherwise QuietPages opens the target and this activity
     * finishes.
     */
    static final class Menu extends Home.Sidebar {
        Menu(HeadUnitCheckActivity activity) {
            super(activity, "detection", new Home.PageAction() {
                @Override public void open(String page) {
                    if (activity.destroyed || "detection".equals(page)) return;
                    QuietPages.open(activity, mainIntent(activity, page));
                    activity.finish();
                }
            });
        }
    }
}
