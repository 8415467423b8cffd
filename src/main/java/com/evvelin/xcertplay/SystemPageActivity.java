/*
 * Opens a page carried as an Intent in an extra, then closes itself once the user comes back. On a
 * fresh create it starts the target, and if the extra is missing or starting it throws, it shows a
 * toast and finishes. The left flag is set in onPause and kept across recreation, and it makes the
 * next onResume finish the activity.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.qipay.R;

public final class SystemPageActivity extends Activity {

    public boolean left;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.left = savedInstanceState != null
                ? savedInstanceState.getBoolean("left")
                : false;
        // A recreated activity does not launch the target again; it only restores left.
        if (savedInstanceState != null) {
            return;
        }
        final Intent target = targetOf(this.getIntent());
        if (target != null) {
            try {
                this.startActivity(target);
                return;
            } catch (Throwable t) {
                Log.w("xcertplay-boot", "system page did not start: " + t.getClass().getSimpleName());
            }
        }

        final CharSequence text = this.getString(R.string.open_this_setting_from_your_car_s_settings_app);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        this.finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Set whenever the activity goes to the background, including when the target page covers
        // it.
        this.left = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.left) {
            this.finish();
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("left", this.left);
    }

    /** The page to open, carried in the {@code com.evvelin.xcertplay.extra.SYSTEM_PAGE} extra. */
    @SuppressWarnings("deprecation")
    static Intent targetOf(final Intent intent) {
        // A null intent or a missing extra gives null, which onCreate treats as no page.
        return intent == null ? null : (Intent) intent.getParcelableExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE");
    }

    /** Finishes without animation. */
    @Override
    public final void finish() {
        super.finish();
        // Passing zero for both resources turns off the closing animation.
        this.overridePendingTransition(0, 0);
    }
}
