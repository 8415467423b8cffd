/*
 * Rewrites fixed old names to one replacement in a TextView's text and content description,
 * leaving texts with a license marker untouched. apply walks a view tree recursively, normalizes
 * each non-editable TextView and attaches one TextWatcher per view, tracked in a weak map, so
 * later text changes are rewritten too.
 */
package com.renbedor.v11;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

// Replaces the old product names in visible texts with QiPlay and keeps them
// replaced when the text changes later.
public final class Brand {
    /**
     * Marks TextViews that already carry a watcher so repeated apply calls add no second one; weak
     * keys let views be collected.
     */
    static final WeakHashMap<TextView, Boolean> watched = new WeakHashMap<>();

    static String product(CharSequence raw) {
        if (raw == null) return null;
        String value = raw.toString();
        // Texts containing either marker come back unchanged, so attribution and license notices
        // keep their original wording.
        if (value.contains("基于开源项目") || value.contains("GPL-3.0")) return value;
        return value.replace("Free CarPlay", "QiPlay")
                .replace("FreePlay", "QiPlay")
                .replace("Free Auto", "QiPlay");
    }

    static void normalize(TextView view) {
        CharSequence current = view.getText();
        String product = product(current);
        // setText runs only when the rewrite changed something, which avoids needless updates and
        // watcher callbacks.
        if (current != null && !product.contentEquals(current)) view.setText(product);

        CharSequence description = view.getContentDescription();
        String accessibleProduct = product(description);
        if (description != null && !accessibleProduct.contentEquals(description)) {
            view.setContentDescription(accessibleProduct);
        }
    }

    public static void apply(View view) {
        if (view == null) return;
        // EditText is excluded so text a user types is never rewritten.
        if (view instanceof TextView && !(view instanceof EditText)) {
            final TextView text = (TextView) view;
            normalize(text);
            if (!watched.containsKey(text)) {
                watched.put(text, Boolean.TRUE);
                text.addTextChangedListener(new TextWatcher() {
                    boolean changing;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // normalize calls setText, which fires this watcher again; the flag makes
                        // that nested call return at once.
                        if (changing) return;
                        changing = true;
                        try {
                            normalize(text);
                        } finally {
                            changing = false;
                        }
                    }
                });
            }
        }
        // Children are visited whether or not the group itself was handled as a TextView.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
}
