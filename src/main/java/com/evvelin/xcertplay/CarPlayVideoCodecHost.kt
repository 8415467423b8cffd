/*
 * Plays one media URL into a SurfaceView: a MediaExtractor supplies samples, MediaCodec decodes
 * video and optional audio, and rendered frames are paced against the wall clock. attach creates
 * the surface and a worker HandlerThread. load records a pending URL, and maybeStartPending posts
 * runPipeline to the worker once both a URL and a live surface exist. Rate, seek and skip calls
 * only write atomics that the decode loop polls on each pass, and the loop writes position,
 * duration and prepared back for the query methods. Each run captures a generation number, and
 * bumping it makes that run exit; a ConditionVariable lets stopPlaybackLoop wait up to 800 ms for
 * the exit.
 */
package com.evvelin.xcertplay

import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.ConditionVariable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

import com.qipay.R
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.compat.RealApi

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Default bundled player. A plain [MediaExtractor] -> [MediaCodec] loop
 * rendering to a [SurfaceView] via [MediaCodec.releaseOutputBuffer].
 *
 * HLS playlists are rejected; every error is reported through the error
 * callback instead of hanging.
 *
 * All decoder work happens on one [HandlerThread]; only lifecycle,
 * position, duration and error-code values cross threads.
 */
class CarPlayVideoCodecHost : CarPlayVideoPlayerHost {

    /**
     * Read on the worker thread to obtain the Surface each run renders into; cleared by release.
     */
    private var surfaceView: SurfaceView? = null
    /**
     * Called with an error code and an optional string resource id, always on the main looper, via
     * fail.
     */
    private var onError: ((Int, Int?) -> Unit)? = null
    private var worker: HandlerThread? = null
    /**
     * Null before attach and after release, which turns maybeStartPending into a no-op.
     */
    private var handler: Handler? = null

    /**
     * Written by the surface callbacks and read by the worker to tell a real failure apart from a
     * stop caused by surface loss.
     */
    @Volatile private var surfaceReady = false
    /**
     * Desired play/pause state; while false the decode loop idles in 40 ms sleeps.
     */
    private val wantPlaying = AtomicBoolean(false)
    /**
     * True from the end of a successful setup until releaseAll; gates currentPositionMillis and
     * the duplicate-load shortcut.
     */
    private val prepared = AtomicBoolean(false)
    /**
     * Incremented on every start and every stop, so a run whose captured value no longer matches
     * stops at its next current(gen) check.
     */
    private val generation = AtomicInteger(0)
    /**
     * Latch of the most recently posted run, opened when runPipeline returns or throws; null when
     * no run is outstanding.
     */
    private val runDone = AtomicReference<ConditionVariable?>(null)
    /**
     * Pending seek target in microseconds, where -1 means none; the loop takes it with
     * getAndSet(-1), so a request is applied once and only the latest one survives.
     */
    private val seekToUs = AtomicLong(-1)
    /**
     * Presentation time of the last video frame handled, or the start or seek target until the
     * next frame arrives.
     */
    private val positionUs = AtomicLong(0)
    private val durationUs = AtomicLong(0)
    private val loadedUrl = AtomicReference<String?>(null)
    /**
     * URL waiting to start; runPipeline clears it after setup only if no newer URL replaced it.
     */
    private val pendingUrl = AtomicReference<String?>(null)
    private val startAtUs = AtomicLong(0)
    /**
     * 0 until a failure is reported; a nonzero value also breaks the decode loop.
     */
    private val errorCode = AtomicInteger(0)

    /**
     * Adds the SurfaceView at child index 0, beneath any other children of the container, and
     * starts the worker thread that every later run is posted to.
     */
    override fun attach(
        activity: CarPlayVideoActivity,
        container: FrameLayout,
        onError: ((Int, Int?) -> Unit),
    ) {
        this.onError = onError
        val sv = SurfaceView(activity)
        surfaceView = sv
        container.addView(
            sv,
            0,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Paint the container black behind the video surface.
        container.setBackgroundColor(Color.BLACK)
        // Surface creation may start a pending URL; destruction stops the loop and waits (bounded)
        // so that decoding into the vanishing surface ends.
        sv.holder.addCallback(
            object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    surfaceReady = true
                    maybeStartPending()
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    surfaceReady = false
                    stopPlaybackLoop()
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int,
                ) {
                }
            },
        )
        // A single looper runs posted work in order, so a newly posted run starts only after the
        // previous runPipeline has returned.
        val thread = HandlerThread("renbedor-park-video").apply { start() }
        worker = thread
        handler = Handler(thread.looper)
    }

    /**
     * A repeat of an already prepared URL is ignored. Otherwise playlists are rejected before
     * anything is queued, and the start offset is converted to microseconds, e.g. 1500 ms to
     * 1_500_000; zero or negative values become 0.
     */
    override fun load(startPositionMs: Int, url: String) {
        if (url == loadedUrl.get() && prepared.get()) return // same clip already prepared
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) {
            fail(-12927, "hls", R.string.video_hls_unsupported)
            return
        }
        pendingUrl.set(url)
        startAtUs.set(if (startPositionMs > 0) startPositionMs * 1000L else 0)
        maybeStartPending()
    }

    /**
     * Runs only when a URL is pending, the surface is ready and a handler exists. It is called
     * from both load and surfaceCreated, so whichever arrives last starts playback.
     */
    fun maybeStartPending() {
        val url = pendingUrl.get() ?: return
        if (!surfaceReady) return
        val h = handler ?: return
        // The previous run is stopped first and the error latch reset, so the new item can report
        // its own failure.
        stopPlaybackLoop()
        errorCode.set(0)
        prepared.set(false)
        // A fresh item starts from the current play/pause state.
        wantPlaying.set(CarPlayVideo.playing)
        // Captured by the posted run; any later start or stop bumps the counter and makes this run
        // stale.
        val gen = generation.incrementAndGet()
        // Opened in finally so stopPlaybackLoop's wait also ends when runPipeline throws.
        val done = ConditionVariable()
        runDone.set(done)
        h.post {
            try {
                runPipeline(gen, url)
            } finally {
                done.open()
            }
        }
    }

    override fun applyRate(playing: Boolean) {
        wantPlaying.set(playing)
    }

    /**
     * Negative targets clamp to 0. The loop applies the seek on its next pass, and positionUs
     * changes only then.
     */
    override fun applySeek(positionMs: Int) {
        seekToUs.set(if (positionMs < 0) 0 else positionMs * 1000L)
    }

    /**
     * Relative seek from the last known position, clamped to the duration. For example, with a
     * duration of 60_000_000 us, 58_000_000 + 5000 ms gives 63_000_000, which becomes 60_000_000.
     */
    override fun skip(deltaMs: Int) {
        val target = (positionUs.get() + deltaMs * 1000L)
            .coerceIn(0, durationUs.get().takeIf { it >= 0 } ?: 0)
        seekToUs.set(target)
    }

    /**
     * Null until prepared; microseconds are truncated to milliseconds, so 1_234_567 becomes 1234.
     */
    override fun currentPositionMillis(): Int? {
        if (!prepared.get()) return null
        return (positionUs.get() / 1000).toInt()
    }

    /**
     * Reports playing only when the item is both wanted playing and prepared, clamps negatives to
     * zero, and reports buffered time as equal to the duration.
     */
    override fun state(): VideoInCar.PlayerState {
        val durationSeconds = (durationUs.get().coerceAtLeast(0L) / 1_000_000.0)
        return VideoInCar.PlayerState(
            prepared = prepared.get(),
            playing = wantPlaying.get() && prepared.get(),
            positionSeconds = positionUs.get().coerceAtLeast(0L) / 1_000_000.0,
            durationSeconds = durationSeconds,
            bufferedSeconds = durationSeconds,
        )
    }

    /**
     * Clearing the pending URL first means a later surfaceCreated finds nothing to start; the
     * worker's looper is quit only after the bounded wait for the running pipeline.
     */
    override fun release() {
        pendingUrl.set(null)
        stopPlaybackLoop()
        worker?.quit()
        worker = null
        handler = null
        surfaceView = null
        onError = null
    }

    /** Stop the decode loop and wait (bounded) until the running pipeline has finished. */
    fun stopPlaybackLoop() {
        // The bump makes the running loop see itself as stale at its next check. A timed-out wait
        // is only logged, and the caller carries on.
        generation.incrementAndGet()
        val done = runDone.getAndSet(null) ?: return
        if (!done.block(800)) {
            Log.w("DiPlay-Video", "pipeline did not stop within 800 ms")
        }
    }

    /**
     * Logs every call but notifies only the first failure since the last reset. The callback is
     * captured before posting, so a later release does not drop a notification that is already
     * queued.
     */
    fun fail(code: Int, detail: String, messageRes: Int?) {
        Log.w("DiPlay-Video", "bundled player fail code=$code detail=$detail")
        if (errorCode.compareAndSet(0, code)) {
            val cb = onError ?: return
            Handler(Looper.getMainLooper()).post { cb(code, messageRes) }
        }
    }

    fun current(gen: Int) = generation.get() == gen

    /** Open + prepare + pump frames until EOS, error, stop, or surface loss. */
    fun runPipeline(gen: Int, url: String) {
        // The run may have gone stale while queued behind earlier work on the worker.
        if (!current(gen)) return
        var extractor: MediaExtractor? = null
        var videoCodec: MediaCodec? = null
        var audioCodec: MediaCodec? = null
        var audioTrack: AudioTrack? = null
        try {
            // A missing or invalid surface counts as a failure only while this run is current and
            // the surface is still marked ready.
            val surface = surfaceView?.holder?.surface
            if (surface == null || !surface.isValid) {
                if (current(gen) && surfaceReady) fail(-12911, "no-surface", null)
                prepared.set(false)
                return
            }
            // Exceptions from setDataSource or later steps reach the catch below.
            extractor = MediaExtractor().apply { setDataSource(url) }
            // A video track is required and an audio track is optional; each index is the first
            // track whose MIME type starts with the given prefix.
            val videoIndex = extractor.indexOf("video/")
            val audioIndex = extractor.indexOf("audio/")
            if (videoIndex < 0) {
                fail(-12927, "no-video-track", null)
                releaseAll(null, null, null, extractor)
                return
            }
            extractor.selectTrack(videoIndex)
            // Both tracks are selected, so samples arrive interleaved and sampleTrackIndex tells
            // which decoder gets each one.
            if (audioIndex >= 0) extractor.selectTrack(audioIndex)

            val videoFormat = extractor.getTrackFormat(videoIndex)
            durationUs.set(
                if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    videoFormat.getLong(MediaFormat.KEY_DURATION)
                } else {
                    0L
                },
            )
            // No codec exists yet at this point, so only the extractor needs releasing.
            val videoMime = videoFormat.getString(MediaFormat.KEY_MIME) ?: run {
                fail(-12927, "no-mime", null)
                extractor.release()
                prepared.set(false)
                return
            }
            // Configured with the surface, so releaseOutputBuffer(index, true) draws the frame.
            videoCodec = MediaCodec.createDecoderByType(videoMime).apply {
                configure(videoFormat, surface, null, 0)
                start()
            }
            // An audio setup failure is logged and playback continues with video only; a created
            // audio codec is still released by releaseAll.
            if (audioIndex >= 0) {
                val audioFormat = extractor.getTrackFormat(audioIndex)
                val audioMime = audioFormat.getString(MediaFormat.KEY_MIME)
                if (audioMime != null) {
                    runCatching {
                        // Assigned before configure, so a decoder that fails to start is still released.
                        audioCodec = MediaCodec.createDecoderByType(audioMime)
                        audioCodec?.apply {
                            configure(audioFormat, null, null, 0)
                            start()
                        }
                        audioTrack = newAudioTrack(audioFormat)
                    }.onFailure { Log.w("DiPlay-Video", "audio path skipped: ${it.javaClass.simpleName}") }
                }
            }
            loadedUrl.set(url)
            // Compares by identity; a failed compareAndSet means another thread changed the value
            // between the read and the swap, so the loop reads it again.
            val pendingNow = pendingUrl
            // Only clear if no newer URL arrived mid-setup.
            while (true) {
                val current = pendingNow.get()
                if (current !== url) break
                if (pendingNow.compareAndSet(url, null)) break
            }
            // Set before the start seek, so position queries return startAtUs until the first
            // frame arrives.
            prepared.set(true)
            val startUs = startAtUs.get()
            if (startUs > 0) {
                // The closest sync frame may lie before startUs, so decoding can resume slightly
                // earlier than requested.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                positionUs.set(startUs)
            }

            val info = MediaCodec.BufferInfo()
            var pumping = true
            var extractorDone = false
            // -1 means pacing has no anchor yet; the next rendered frame sets it.
            var basePtsUs = -1L
            var baseWallMs = 0L
            // Exits when the run goes stale, video EOS is reached or an error is latched.
            while (current(gen) && pumping) {
                if (errorCode.get() != 0) break
                val seekUs = seekToUs.getAndSet(-1)
                if (seekUs >= 0) {
                    // Flushing both decoders drops input from before the seek; extractorDone is
                    // reset because EOS may have been queued earlier, and pacing re-anchors on the
                    // next frame.
                    extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    runCatching { videoCodec.flush() }
                    audioCodec?.let { runCatching { it.flush() } }
                    positionUs.set(seekUs)
                    basePtsUs = -1
                    extractorDone = false
                }
                // While paused, nothing is fed or dequeued; the 40 ms sleep polls for resume, seek
                // or stop.
                if (!wantPlaying.get()) {
                    SystemClock.sleep(40)
                    basePtsUs = -1 // restart pacing after a pause
                    continue
                }
                // Feed input; a sample index of -1 means the extractor is exhausted.
                if (!extractorDone) {
                    // Reports -1 once the extractor has no more samples.
                    val track = extractor.sampleTrackIndex
                    when {
                        track == videoIndex -> extractorDone = feed(extractor, videoCodec)
                        // Audio samples are fed only when both the audio decoder and the
                        // AudioTrack exist.
                        track == audioIndex && audioCodec != null && audioTrack != null ->
                            extractorDone = feed(extractor, audioCodec!!)
                        // The end of the samples goes to the video decoder, which then ends the loop.
                        track == -1 -> extractorDone = feed(extractor, videoCodec)
                        // Audio samples are skipped when no audio decoder or AudioTrack exists, so
                        // the extractor keeps advancing.
                        track == audioIndex -> extractor.advance()
                        else -> extractor.advance()
                    }
                }
                // Video out: paced against the wall clock.
                val index = videoCodec.dequeueOutputBuffer(info, 10_000)
                // Status codes need no action here; that pass simply goes on to the audio drain.
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    index >= 0 -> {
                        val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        if (eos) {
                            videoCodec.releaseOutputBuffer(index, false)
                            pumping = false
                        } else {
                            // Each frame is due at baseWallMs + (pts - basePtsUs) / 1000. For
                            // example, with base pts 0 at wall time 5000, a frame at pts 40_000 is
                            // due at 5040; if now is 5010, lateMs is 30 and the loop sleeps 30 ms.
                            // Sleeps are capped at 50 ms, and frames that are already late render
                            // at once rather than being dropped.
                            val pts = info.presentationTimeUs
                            positionUs.set(pts)
                            if (basePtsUs < 0) {
                                basePtsUs = pts
                                baseWallMs = SystemClock.elapsedRealtime()
                            }
                            val lateMs = (baseWallMs + (pts - basePtsUs) / 1000) -
                                SystemClock.elapsedRealtime()
                            if (lateMs > 2) SystemClock.sleep(lateMs.coerceAtMost(50))
                            // Rechecked after the sleep, because a stop or surface loss may have
                            // happened during it; the frame is then released without rendering.
                            if (!current(gen) || !surfaceReady) {
                                videoCodec.releaseOutputBuffer(index, false)
                                break
                            }
                            videoCodec.releaseOutputBuffer(index, true) // render to surface
                        }
                    }
                }
                // Non-blocking audio drain once per pass; the returned track replaces the current
                // one when it has been rebuilt or lost.
                audioTrack = drainAudio(audioCodec, audioTrack, info)
            }
            // Normal exit: release everything.
            releaseAll(videoCodec, audioCodec, audioTrack, extractor)
            // The end of the video ends the item and closes the player screen.
            if (!pumping) Handler(Looper.getMainLooper()).post(CarPlayDeferredTask(0))
        } catch (e: Exception) {
            // An exception is reported only while this run is current and the surface is ready;
            // otherwise it follows a stop or surface loss and is just logged.
            if (current(gen) && surfaceReady) {
                Log.w("DiPlay-Video", "pipeline failed: ${e.javaClass.simpleName}: ${e.message}")
                fail(-12911, e.javaClass.simpleName, null)
            } else {
                Log.i(
                    "DiPlay-Video",
                    "pipeline stopped (${e.javaClass.simpleName} after stop / surface gone): not a failure",
                )
            }
            releaseAll(videoCodec, audioCodec, audioTrack, extractor)
        } catch (e: Throwable) {
            // Non-Exception throwables still free the codecs, track and extractor before
            // propagating.
            releaseAll(videoCodec, audioCodec, audioTrack, extractor)
            throw e
        }
    }

    /** Audio out, best effort. Returns the AudioTrack to keep using (null if a rebuild failed). */
    fun drainAudio(codec: MediaCodec?, track: AudioTrack?, info: MediaCodec.BufferInfo): AudioTrack? {
        // Returns the given track unchanged when there is no audio path.
        if (codec == null || track == null) return track
        // A zero timeout keeps audio from holding up video pacing.
        val outIndex = codec.dequeueOutputBuffer(info, 0)
        // Missing keys fall back to the current track's values, so they never force a rebuild; for
        // example, 44100 Hz stereo changing to 48000 Hz stereo rebuilds the track.
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            val format = codec.outputFormat
            val rate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else {
                track.sampleRate
            }
            val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else {
                track.channelCount
            }
            // Rebuild the AudioTrack only when the output format really changed.
            if (rate != track.sampleRate || channels != track.channelCount) {
                Log.i("DiPlay-Video", "audio format changed to $rate Hz × $channels; new AudioTrack")
                runCatching { track.pause() }
                runCatching { track.release() }
                // On failure this returns null, every later call returns early and the audio
                // samples are skipped, so the clip continues without audio.
                return runCatching { newAudioTrack(format) }.getOrNull()
            }
        } else if (outIndex >= 0) {
            // Empty buffers skip the write but are still released below.
            if (info.size > 0) {
                val out: ByteBuffer? = if (RealApi.SDK_INT >= 21) {
                    codec.getOutputBuffer(outIndex)
                } else {
                    @Suppress("DEPRECATION")
                    codec.getOutputBuffers()[outIndex]
                }
                if (out != null) {
                    // The scratch array only grows, and it is reused across calls.
                    if (audioBytes.size < info.size) audioBytes = ByteArray(info.size)
                    // The buffer position is saved and restored around the copy; the bytes are
                    // taken from info.offset for info.size.
                    val saved = out.position()
                    out.position(info.offset)
                    out.get(audioBytes, 0, info.size)
                    out.position(saved)
                    track.write(audioBytes, 0, info.size)
                }
            }
            codec.releaseOutputBuffer(outIndex, false)
        }
        return track
    }

    /**
     * Scratch PCM buffer, touched only from drainAudio on the worker thread.
     */
    private var audioBytes = ByteArray(0)

    /**
     * Each step is wrapped separately, so one failing stop or release does not prevent the rest.
     * Null arguments are skipped, and prepared always ends up false.
     */
    private fun releaseAll(
        video: MediaCodec?,
        audio: MediaCodec?,
        track: AudioTrack?,
        extractor: MediaExtractor?,
    ) {
        video?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        audio?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        track?.let {
            runCatching { it.pause() }
            runCatching { it.release() }
        }
        extractor?.let { runCatching { it.release() } }
        prepared.set(false)
    }

    companion object {
        /** Feed one input buffer to a codec; true once EOS was queued. */
        fun feed(extractor: MediaExtractor, codec: MediaCodec): Boolean {
            // Waits up to 10 ms for a free input buffer. With none free it returns false without
            // advancing, so the same sample is retried on the next pass.
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) return false
            val buffer: ByteBuffer? = if (RealApi.SDK_INT >= 21) {
                codec.getInputBuffer(index)
            } else {
                @Suppress("DEPRECATION")
                codec.inputBuffers[index]
            }
            if (buffer == null) return false
            buffer.clear()
            // A negative size means no more samples, so an empty buffer flagged END_OF_STREAM is
            // queued and true is returned.
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return true
            }
            codec.queueInputBuffer(
                index,
                0,
                size,
                extractor.sampleTime.coerceAtLeast(0),
                0,
            )
            // Advances only after queueing, so no sample is skipped.
            extractor.advance()
            return false
        }

        /** Streaming 16-bit PCM AudioTrack matching [format], already playing. */
        @Suppress("DEPRECATION")
        fun newAudioTrack(format: MediaFormat): AudioTrack {
            // Defaults to 44100 Hz and 2 channels when the format omits them; any count of 2 or
            // more maps to the stereo configuration.
            val rate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else {
                44100
            }
            val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else {
                2
            }
            val channelConfig = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
            // The minimum buffer is raised to at least 4096 bytes, e.g. 3528 becomes 4096. The
            // track starts playing at once, so writes are heard immediately.
            val minBuffer = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
            return AudioTrack(
                AudioManager.STREAM_MUSIC,
                rate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                if (minBuffer < 4096) 4096 else minBuffer,
                AudioTrack.MODE_STREAM,
            ).apply { play() }
        }
    }
}

/** Index of the first track whose MIME type starts with [prefix], or -1. */
private fun MediaExtractor.indexOf(prefix: String): Int =
    (0 until trackCount).firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true } ?: -1
