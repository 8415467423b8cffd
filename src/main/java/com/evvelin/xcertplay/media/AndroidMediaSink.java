package com.evvelin.xcertplay.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The decoding end of a CarPlay session: the session feeds the main screen stream into
 * {@link #video}, and a {@link MediaCodec} renders it to the surface the CarPlay screen gives
 * through {@link #surface}. Progress is counted in {@link #mainPicture}; events go to the log as
 * "Video: …" lines, the audio side reports through {@link #audioReport}.
 */
public final class AndroidMediaSink {
    public final FirstPictureCounters mainPicture = new FirstPictureCounters();
    public final Function1<String, Unit> audioReport;

    private final Function1<String, Unit> log;
    private final String mime;
    private final int width;
    private final int height;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private Surface surface;
    private MediaCodec codec;
    private boolean closed;

    public AndroidMediaSink(boolean hevc, int width, int height, Function1<String, Unit> log) {
        this.mime = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        this.width = width;
        this.height = height;
        this.log = log;
        this.audioReport = line -> log.invoke("Audio: " + line);
    }

    /** A new (or no) surface: the decoder restarts on it with the next data. */
    public synchronized void surface(Surface next) {
        if (next == surface) return;
        releaseCodec();
        surface = next;
        mainPicture.hasSurface = next != null && next.isValid();
    }

    /** One access unit of the main screen stream. */
    public synchronized void video(byte[] data, long presentationUs) {
        mainPicture.bytes.addAndGet(data.length);
        if (closed || surface == null || !surface.isValid()) return;
        try {
            if (codec == null) codec = start();
            int in = codec.dequeueInputBuffer(10_000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(data);
                codec.queueInputBuffer(in, 0, data.length, presentationUs, 0);
            }
            drain();
        } catch (Exception e) {
            // A broken decoder is rebuilt with the next data; the watchdog asks for a key frame.
            log.invoke("Video: decoder failed: " + e);
            releaseCodec();
        }
    }

    public synchronized void close() {
        closed = true;
        releaseCodec();
        surface = null;
        mainPicture.hasSurface = false;
    }

    private MediaCodec start() throws Exception {
        MediaCodec created = MediaCodec.createDecoderByType(mime);
        try {
            created.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
            created.start();
        } catch (Exception e) {
            created.release();
            log.invoke("Video: decoder configuration failed: " + e);
            throw e;
        }
        log.invoke("Video: decoder=" + created.getName() + " " + mime + " " + width + "x" + height);
        return created;
    }

    private void drain() {
        while (true) {
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                log.invoke("Video: output format " + codec.getOutputFormat());
            } else if (out >= 0) {
                mainPicture.decoded = true;
                codec.releaseOutputBuffer(out, true);
                mainPicture.rendered = true;
            } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
        }
    }

    private void releaseCodec() {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        codec.release();
        codec = null;
    }
}
