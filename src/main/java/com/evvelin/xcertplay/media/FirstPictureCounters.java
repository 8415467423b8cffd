package com.evvelin.xcertplay.media;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How far the main picture got: bytes received, whether the decoder produced a frame, whether a
 * frame reached the screen, and whether there is a surface to draw on.
 */
public final class FirstPictureCounters {
    public final AtomicLong bytes = new AtomicLong();
    public volatile boolean decoded;
    public volatile boolean rendered;
    public volatile boolean hasSurface;
}
