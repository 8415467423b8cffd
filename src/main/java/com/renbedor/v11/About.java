/*
 * Builds the About page as a view tree for the activity, and separately a license dialog whose
 * text is read from bundled assets. create stacks a fixed header over a scrolling column of white
 * cards, using the small static helpers label, card, line and section, which sit on Home's shared
 * text and layout helpers. The two QR cards load their images from assets through qrCard. The
 * usage card and the QR row go into Columns, which switches between side-by-side and stacked
 * layout whenever its measured width crosses a threshold. assetText reads whole asset files as
 * UTF-8 for showIconLicense, which shows them in a scrolling dialog, or shows a toast when either
 * file can't be read.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvelin.xcertplay.DiPlayActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class About {
    /**
     * Shown after the prefix of the version line in the identity card.
     */
    static final String VERSION = "1.0.0";

    /**
     * Every text on this page goes through here, so all of it gets the same extra line spacing on
     * top of what Home.text sets up.
     */
    static TextView label(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = Home.text(activity, value, sp, color, bold);
        view.setLineSpacing(Home.d(activity, 3.0F), 1.0F);
        return view;
    }

    /**
     * A vertical container with equal padding on all four sides and a white background drawable;
     * every card on the page starts from this.
     */
    static LinearLayout card(Activity activity) {
        LinearLayout card = Home.col(activity);
        int padding = Home.d(activity, 18.0F);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundDrawable(Home.bg(activity, Color.WHITE, 17));
        return card;
    }

    /**
     * Appends the child stretched to the parent's width (-1 is MATCH_PARENT) with its height
     * wrapped (-2 is WRAP_CONTENT), plus a top margin; passing 0 gives no gap, as for the first
     * card on the page.
     */
    static void line(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Home.d(parent.getContext(), topDp);
        parent.addView(child, p);
    }

    /**
     * A heading and body pair; the 14 before the heading separates consecutive sections in one
     * card, and the 7 keeps the body close to its own heading.
     */
    static void section(Activity activity, LinearLayout parent, String title, String body) {
        line(parent, label(activity, title, 17, Home.TEXT, true), 14);
        line(parent, label(activity, body, 14, Home.MUTED, false), 7);
    }

    /**
     * Returns the unattached root; the caller must place it. The top padding comes from
     * Home.contentTopInset, so the header clears whatever that inset accounts for.
     */
    public static View create(final DiPlayActivity activity) {
        LinearLayout root = Home.col(activity);
        int pad = Home.d(activity, 20.0F);
        root.setPadding(pad, Home.contentTopInset(activity), pad, Home.d(activity, 12.0F));
        TextView title = label(activity, "关于", 22, Home.TEXT, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The title has a fixed height and sits outside the scroll view, so it stays in place
        // while the cards scroll.
        root.addView(title, new LinearLayout.LayoutParams(-1, Home.d(activity, 52.0F)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 gives the scroll view all the height left below the title.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        LinearLayout page = Home.col(activity);
        page.setPadding(0, Home.d(activity, 12.0F), 0, Home.d(activity, 20.0F));
        // ScrollView is a FrameLayout that takes a single child, hence the FrameLayout params and
        // one page column holding every card.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout identity = card(activity);
        LinearLayout identityRow = new LinearLayout(activity);
        identityRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        // The icon is the application's own launcher icon from its ApplicationInfo, not an asset.
        icon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        identityRow.addView(icon,
                new LinearLayout.LayoutParams(Home.d(activity, 48.0F), Home.d(activity, 48.0F)));
        LinearLayout identityText = Home.col(activity);
        // Width 0 with weight 1 lets the text column take the row width left beside the 48-sized
        // icon.
        LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(0, -2, 1.0F);
        textP.leftMargin = Home.d(activity, 14.0F);
        identityRow.addView(identityText, textP);
        identityText.addView(label(activity, "QiPlay", 24, Home.TEXT, true));
        line(identityText, label(activity, "版本 " + VERSION, 13, Home.BLUE, false), 3);
        identity.addView(identityRow);
        line(identity, label(activity, "让安卓车机轻松连接 iPhone，在车机屏幕上使用 CarPlay 导航、音乐、电话和 Siri。",
                15, Home.MUTED, false), 12);
        line(page, identity, 0);

        LinearLayout usage = card(activity);
        section(activity, usage, "系统与连接",
                "适用系统：Android 4.0 及以上的安卓车机。\n"
                        + "有线连接：通过 USB 数据线连接 iPhone。\n"
                        + "无线连接：支持 Wi-Fi Direct、系统热点和外部 Wi-Fi，具体可用方式取决于车机硬件及系统能力。");
        section(activity, usage, "产品亮点",
                "• 有线、无线两种连接方式，按需选择。\n"
                        + "• 支持自动连接，减少上车后的操作。\n"
                        + "• 支持方向盘按键学习，操作更方便。\n"
                        + "• 内置车机能力检测，帮助了解设备支持情况。\n"
                        + "• 支持浅色、深色及随车机系统切换，适配多种横屏尺寸。");

        // The two QR cards share the row equally, since both get width 0 and weight 1; the second
        // has a 12 left margin as the gap.
        LinearLayout contact = new LinearLayout(activity);
        contact.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout update = qrCard(activity, "获取更新",
                "关注抖音，免费获取最新版本。",
                "v11/about/qr_douyin.jpg", "抖音二维码");
        LinearLayout group = qrCard(activity, "使用帮助",
                "连接和使用问题，请加入交流群。",
                "v11/about/qr_group.jpg", "交流群二维码");
        contact.addView(update, new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout.LayoutParams groupP = new LinearLayout.LayoutParams(0, -2, 1.0F);
        groupP.leftMargin = Home.d(activity, 12.0F);
        contact.addView(group, groupP);
        // Columns overwrites the layout params of usage and contact in onMeasure, so margins set
        // on them here would not survive.
        line(page, new Columns(activity, usage, contact), 16);

        LinearLayout legal = card(activity);
        legal.addView(label(activity, "开源版权与许可声明", 17, Home.TEXT, true));
        line(legal, label(activity,
                "QiPlay 基于开源项目进行二次开发，对原有用户界面及交互进行了重新设计。\n\n"
                        + "应用使用的第三方开源组件，继续遵循各自的许可证，版权归原作者及相关权利人所有。\n\n"
                        + "CarPlay 名称及图标归 Apple Inc. 所有。QiPlay 是独立项目，与 Apple Inc. 无隶属关系。",
                13, Home.MUTED, false), 10);
        line(page, legal, 16);

        return root;
    }

    /**
     * Builds a card with a title, a body and a fixed-height image. If the asset can't be opened,
     * the error is only logged and the empty image keeps its 170 height, so the card's layout is
     * the same either way.
     */
    static LinearLayout qrCard(Activity activity, String title, String body, String asset, String description) {
        LinearLayout card = card(activity);
        card.addView(label(activity, title, 17, Home.TEXT, true));
        line(card, label(activity, body, 13, Home.MUTED, false), 8);

        ImageView image = new ImageView(activity);
        image.setContentDescription(description);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The code sits on white whatever the card colour is.
        image.setBackgroundColor(Color.WHITE);
        try {
            InputStream input = activity.getAssets().open(asset);
            try {
                android.graphics.drawable.BitmapDrawable qr =
                        new android.graphics.drawable.BitmapDrawable(
                                activity.getResources(), BitmapFactory.decodeStream(input));
                // With filtering off, the square modules of the code stay sharp-edged when scaled
                // to fit, instead of being blurred.
                qr.setFilterBitmap(false);
                image.setImageDrawable(qr);
            } finally {
                // The inner finally closes the stream even if decoding throws; an IOException from
                // close is caught by the outer handler like one from open.
                input.close();
            }
        } catch (IOException error) {
            Log.e("V11About", "QR asset unavailable", error);
        }
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                -1, Home.d(activity, 170.0F));
        imageParams.topMargin = Home.d(activity, 14.0F);
        card.addView(image, imageParams);
        return card;
    }

    /**
     * Copies the stream into memory in 4096-byte chunks until read returns -1, then decodes once
     * as UTF-8, so a multibyte character split across two chunks still decodes correctly. The
     * stream is closed before any IOException reaches the caller.
     */
    static String assetText(Activity activity, String relativePath) throws IOException {
        InputStream input = activity.getAssets().open(relativePath);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    static void showIconLicense(Activity activity) {
        try {
            // Both files must be read before anything is shown; if either fails, no dialog appears
            // and the toast is shown instead. The two texts are joined by a blank line.
            String message = assetText(activity, "byd-hud-icons/NOTICE.txt")
                    + "\n\n" + assetText(activity, "byd-hud-icons/LICENSE-BYDMate.txt");
            TextView text = label(activity, message, 14, Home.TEXT, false);
            int pad = Home.d(activity, 20.0F);
            text.setPadding(pad, pad, pad, pad);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(text);
            // A positive button with a null listener just dismisses the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle("比亚迪图标版权与许可")
                    .setView(scroll)
                    .setPositiveButton("关闭", null)
                    .show();
        } catch (IOException error) {
            Toast.makeText(activity, "暂时无法读取许可文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A LinearLayout that chooses its orientation during measuring; initialized and stacked record
     * which mode was last applied.
     */
    static final class Columns extends LinearLayout {
        final Activity activity;
        final View left;
        final View right;
        boolean initialized;
        boolean stacked;

        Columns(Activity activity, View left, View right) {
            super(activity);
            this.activity = activity;
            this.left = left;
            this.right = right;
            addView(left);
            addView(right);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Below 700dp the two columns are stacked vertically.
            boolean narrow = width < Home.d(activity, 700.0F);
            // Params are rebuilt only on the first pass or when the narrow state flips, because
            // setLayoutParams requests another layout and doing it on every measure would keep
            // scheduling passes. For example, a wide first measure sets horizontal with equal
            // weights; a later measure below the threshold flips stacked to true and moves the gap
            // to the top.
            if (!initialized || narrow != stacked) {
                initialized = true;
                stacked = narrow;
                setOrientation(narrow ? VERTICAL : HORIZONTAL);
                left.setLayoutParams(narrow ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1.0F));
                LinearLayout.LayoutParams rightParams = narrow
                        ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1.0F);
                // The 16 gap goes above the right view when stacked and to its left when side by
                // side, so it always sits between the two views.
                if (narrow) rightParams.topMargin = Home.d(activity, 16.0F);
                else rightParams.leftMargin = Home.d(activity, 16.0F);
                right.setLayoutParams(rightParams);
            }
            // The params were just replaced, so this same pass already measures with the new
            // orientation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
