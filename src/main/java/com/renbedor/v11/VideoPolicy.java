/*
 * The picture size and rate automatic video mode offers the iPhone: the asked size scaled down in
 * fixed steps (aspect kept) until the decoder takes it, at 60 or 30 fps.
 */
package com.renbedor.v11;

public final class VideoPolicy {
    /** Scale steps in percent of the asked size, largest first. */
    static final int[] STEPS = {100, 90, 80, 75, 67, 60, 50};

    private VideoPolicy() {}

    static final class Profile {
        final int width;
        final int height;
        final int fps;

        Profile(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        /** Shown to the person and written to the log, e.g. "1280x720@60". */
        @Override public String toString() {
            return width + "x" + height + "@" + fps;
        }
    }

    /** What the decoder can play; null limits mean nothing is known and every size passes. */
    interface Limits {
        boolean supports(int width, int height, int fps);
    }

    /**
     * The largest step at or under {@code ceilingPercent} that {@code limits} supports, at 60 fps
     * when asked for and supported, else 30. When no step is supported, the smallest step at 30.
     */
    static Profile choose(int width, int height, int fps, int ceilingPercent, Limits limits) {
        Profile last = null;
        for (int step : STEPS) {
            if (step > ceilingPercent) continue;
            // Even sides, as the decoders need.
            int w = width * step / 100 & ~1;
            int h = height * step / 100 & ~1;
            for (int rate : fps >= 60 ? new int[]{60, 30} : new int[]{30}) {
                last = new Profile(w, h, rate);
                if (limits == null || limits.supports(w, h, rate)) return last;
            }
        }
        return last != null ? last : new Profile(width * STEPS[STEPS.length - 1] / 100 & ~1,
                height * STEPS[STEPS.length - 1] / 100 & ~1, 30);
    }

    /** The next step below the share of the base width that failed ({@code failedWidth}). */
    static int nextCeiling(int failedWidth, int baseWidth) {
        int failed = baseWidth > 0 ? failedWidth * 100 / baseWidth : 100;
        for (int step : STEPS) {
            if (step < failed) return step;
        }
        return STEPS[STEPS.length - 1];
    }
}
