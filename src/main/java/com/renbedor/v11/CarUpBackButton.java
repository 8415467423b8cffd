/*
 * While a CarPlay session runs behind the app's pages, every page other than home offers a way
 * back up to CarPlay in its action rail. The rail's own "Back to CarPlay" chip appears only with
 * an empty back stack and an armed auto-return; this adds the same chip otherwise.
 */
package com.renbedor.v11;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelin.xcertplay.CarPlayBackgroundSession;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.FitText;
import com.qipay.R;

import java.util.ArrayList;

import kotlin.Unit;

public final class CarUpBackButton {
    private CarUpBackButton() {}

    /** Called after each render of {@code a}; a rail that already has the chip is left alone. */
    public static void install(final DiPlayActivity a) {
        if ("home".equals(a.page) || !CarPlayBackgroundSession.INSTANCE.hasSession()) return;
        View rail = Home.findTag(a.findViewById(android.R.id.content), "action-rail");
        if (!(rail instanceof ViewGroup)) return;
        String label = a.getString(R.string.video_back_to_carplay);
        ArrayList<TextView> present = new ArrayList<>();
        Home.collectExactText(rail, label, present);
        if (!present.isEmpty()) return;
        FitText chip = a.railChip(label, null, () -> {
            a.openProjection(false);
            return Unit.INSTANCE;
        });
        ViewGroup bar = (ViewGroup) rail;
        ViewGroup.LayoutParams like = bar.getChildCount() > 0 ? bar.getChildAt(0).getLayoutParams() : null;
        bar.addView(chip, like instanceof LinearLayout.LayoutParams
                ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) like)
                : new LinearLayout.LayoutParams(-2, -2));
    }
}
