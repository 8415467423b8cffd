/*
 * The app's secondary pages (detection, diagnostics, wheel keys) open and close without a
 * transition, so switching between them and home reads as one screen.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Intent;

public final class QuietPages {
    private QuietPages() {}

    /** Starts the page of {@code intent} from {@code from} with no animation. */
    public static void open(Activity from, Intent intent) {
        from.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        from.overridePendingTransition(0, 0);
    }

    /** Called by a page in onCreate: it appears without the system's opening animation. */
    public static void enter(Activity page) {
        page.overridePendingTransition(0, 0);
    }

    /** Called by a page after finish(): it goes without the closing animation. */
    public static void leave(Activity page) {
        page.overridePendingTransition(0, 0);
    }
}
