package com.evvelin.xcertplay

import android.content.Context
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.qipay.R

/**
 * Plays a short tone on an Android audio stream (channel 0..10) while a channel picker is open,
 * so the person hears where the car sends that channel.
 */
class AudioChannelPreview(private val context: () -> Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var generation = 0
    private var tone: ToneGenerator? = null

    /** Sounds [channel] when the picker previews on select; a tone still playing is cut off. */
    fun play(channel: Int, previewOnSelect: Boolean) {
        if (!previewOnSelect) return
        close()
        val stream = channel.coerceIn(0, 10)
        // Step 1: the stream cannot be opened; step 2: the tone does not start.
        val generator = runCatching { ToneGenerator(stream, VOLUME) }.getOrNull()
        val step = when {
            generator == null -> 1
            !generator.startTone(ToneGenerator.TONE_PROP_BEEP2, TONE_MS) -> 2
            else -> 0
        }
        if (step != 0) {
            generator?.release()
            val ctx = context()
            Toast.makeText(ctx, ctx.getString(R.string.contrib_audio_home_channel_preview_unavailable, step), Toast.LENGTH_SHORT).show()
            return
        }
        tone = generator
        handler.postDelayed(StreamStateChangeTask(this, generation, stream, false), TONE_MS + 200L)
    }

    fun stop() = close()

    /** Ends the tone and drops every pending state change. */
    fun close() {
        generation++
        handler.removeCallbacksAndMessages(null)
        tone?.release()
        tone = null
    }

    companion object {
        private const val VOLUME = 80
        private const val TONE_MS = 1_000

        /** Names of the channels 0..10, the Android stream types. */
        @JvmField
        val CHANNELS = intArrayOf(
            R.string.audio_stream_voice_call,
            R.string.audio_stream_system,
            R.string.audio_stream_ring,
            R.string.audio_stream_music,
            R.string.audio_stream_alarm,
            R.string.audio_stream_notification,
            R.string.audio_stream_bluetooth_sco,
            R.string.audio_stream_system_enforced,
            R.string.audio_stream_dtmf,
            R.string.audio_stream_tts,
            R.string.audio_stream_accessibility,
        )

        /** Releases the tone once its stream ([streamType]) went quiet, unless a newer preview took over. */
        @JvmStatic
        fun applyStreamState(preview: AudioChannelPreview, generation: Int, @Suppress("UNUSED_PARAMETER") streamType: Int, active: Boolean) {
            if (active || generation != preview.generation) return
            preview.close()
        }
    }
}
