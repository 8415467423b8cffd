/*
 * Rows the v11 pages build afresh where they move a setting to another card. The music buffer
 * row is the one of the display card (same title, choices, help and preference
 * xcertplay_airplay/media_buffer_ms), made with the activity's own choice and label helpers.
 */
package com.renbedor.v11;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.Glass;
import com.evvelin.xcertplay.media.MediaAudioBuffer;
import com.qipay.R;

import java.util.ArrayList;

import kotlin.Unit;

final class MovedRows {
    /** Label and help of each of MediaAudioBuffer.presets, in its order. */
    private static final int[] LABELS = {R.string.music_buffer_minimum, R.string.music_buffer_50_ms,
            R.string.music_buffer_100_ms, R.string.music_buffer_150_ms, R.string.s_300_ms_default,
            R.string.s_500_ms, R.string.s_1000_ms_most_stable};
    private static final int[] HELP = {R.string.buf_help_minimum, R.string.buf_help_50,
            R.string.buf_help_100, R.string.buf_help_150, R.string.buf_help_300,
            R.string.buf_help_500, R.string.buf_help_1000};

    private final DiPlayActivity activity;

    MovedRows(DiPlayActivity activity) {
        this.activity = activity;
    }

    /** Adds the music buffer row (content description = its title) and its description. */
    void musicRow(LinearLayout parent) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> help = new ArrayList<>();
        for (int i = 0; i < MediaAudioBuffer.presets.size(); i++) {
            labels.add(activity.getString(LABELS[i]));
            help.add(activity.getString(HELP[i]));
        }
        int stored = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .getInt("media_buffer_ms", 300);
        int index = Math.max(0, MediaAudioBuffer.presets.indexOf(MediaAudioBuffer.sanitize(stored)));
        activity.choice(parent, activity.getString(R.string.music_buffer), labels, index, help, true, which -> {
            activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                    .putInt("media_buffer_ms", MediaAudioBuffer.presets.get(which)).apply();
            return Unit.INSTANCE;
        });
        TextView description = activity.label(activity.getString(R.string.music_buffer_desc), 13,
                Glass.getCurrent().muted, false);
        description.setPadding(0, 0, 0, Home.d(activity, 8));
        parent.addView(description);
    }
}
