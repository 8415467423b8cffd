/*
 * Checks that Brand.apply walks a nested view tree and rewrites old product names in text and
 * content descriptions, skipping a licence notice and an editable field, and that text set later
 * is rewritten as well.
 */
package com.renbedor.v11;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void renamesOldProductNamesInTheTreeAndKeepsThemRenamed() {
        LinearLayout root = new LinearLayout(context);
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText("Free Auto settings");
        title.setContentDescription("Open FreePlay");
        TextView notice = new TextView(context);
        notice.setText("Free CarPlay, GPL-3.0");
        EditText typed = new EditText(context);
        typed.setText("Free Auto");
        row.addView(title);
        root.addView(row);
        root.addView(notice);
        root.addView(typed);

        Brand.apply(root);
        // The second pass leaves the already rewritten text as it is.
        Brand.apply(root);

        assertEquals("QiPlay settings", title.getText().toString());
        assertEquals("Open QiPlay", title.getContentDescription().toString());
        // A licence notice and what the user types are left as they are.
        assertEquals("Free CarPlay, GPL-3.0", notice.getText().toString());
        assertEquals("Free Auto", typed.getText().toString());
        // A later change of the text is rewritten too.
        title.setText("Free CarPlay is ready");
        // The rewrite keeps working after apply returns, so later text needs no further pass.
        assertEquals("QiPlay is ready", title.getText().toString());
    }
}
