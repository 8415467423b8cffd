package com.evvelin.xcertplay.media;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The music buffer choices, in milliseconds of audio held before playback. */
public final class MediaAudioBuffer {
    public static final List<Integer> presets =
            Collections.unmodifiableList(Arrays.asList(0, 50, 100, 150, 300, 500, 1000));

    private MediaAudioBuffer() {}

    /** Keeps a stored value inside the offered range. */
    public static int sanitize(int ms) {
        return Math.max(presets.get(0), Math.min(presets.get(presets.size() - 1), ms));
    }
}
