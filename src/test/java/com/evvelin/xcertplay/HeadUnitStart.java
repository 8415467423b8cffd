/*
 * Boots the app under Robolectric the way a launcher would and reports what its first screen
 * shows. It reads the application class name from the manifest and compares it with the class
 * Robolectric actually built. It then asks the package manager for the launch intent, loads that
 * activity class by name and sets it up. The window's decor view is laid out at the display's
 * pixel size, its visible texts are printed by a depth-first walk, and the same laid-out tree is
 * drawn into a bitmap saved as a PNG. If the launcher class is missing, the run prints a message
 * and returns instead of failing.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The README's start command: does the head unit's part and no more. It creates the application
 * as Android does, launches the activity that the manifest names for MAIN/LAUNCHER, prints the
 * texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class HeadUnitStart {

    @Test
    public void start() throws Exception {
        // Routes the app's log calls to standard output so they appear alongside the printed
        // screen texts.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The manifest path is relative to the working directory, so the run must start from the
        // module root; the first application element's android:name is taken as the expected
        // class.
        String named = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("application")
                .item(0).getAttributes().getNamedItem("android:name").getNodeValue();
        System.out.println("application: " + named + (app.getClass().getName().equals(named)
                ? " started" : " is not in the build yet; started " + app.getClass().getName()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity; only
            // ClassNotFoundException is caught below.
            type = Class.forName(launcher).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("launcher: " + launcher + " is not in the build yet");
            return;
        }
        // setup drives create, start and resume, and passes along the launch intent so the
        // activity receives what a launcher would send.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring with EXACTLY at the display size gives every view real bounds before printing
        // and drawing; with the 1024dp by 600dp mdpi qualifiers, density is 1, so this is 1024 x
        // 600 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("launcher: " + launcher + " shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create parent
        // directories.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first, so texts print in view-tree order; a view that is not VISIBLE is skipped
     * together with all its children, and empty texts are left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
