/*
 * Reads the microphone and Opus encoder settings from the app's private shared preferences into an
 * immutable Settings, putting the default in place of any stored value that is unknown or out of
 * range. SOURCES, MODES and CALL_MODES hold the accepted names; SOURCES maps each to an Android
 * audio source and MODES to a Concentus Opus mode. A null context or preferences object gives
 * defaults().
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import io.github.jaredmdobson.concentus.OpusMode;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public abstract class MicrophoneTuning {

    /**
     * Typed as Object, so callers cast it to Map; "mic" and "voice_communication" map to the same
     * source, and "auto" is accepted by read without being a key here.
     */
    public static final Object SOURCES = MapsKt.mapOf(
        new Pair("voice_communication", MediaRecorder.AudioSource.VOICE_COMMUNICATION),
        new Pair("mic", MediaRecorder.AudioSource.VOICE_COMMUNICATION),
        new Pair("voice_recognition", MediaRecorder.AudioSource.VOICE_RECOGNITION),
        new Pair("camcorder", MediaRecorder.AudioSource.CAMCORDER)
    );

    public static final Object MODES = MapsKt.mapOf(
        new Pair("celt", OpusMode.MODE_CELT_ONLY),
        new Pair("auto", OpusMode.MODE_AUTO),
        new Pair("hybrid", OpusMode.MODE_HYBRID),
        new Pair("silk", OpusMode.MODE_SILK_ONLY)
    );

    /**
     * Only the names are checked; nothing here maps them to audio modes.
     */
    public static final Set CALL_MODES = ArraysKt.toSet(new String[]{"hands-free", "media", "normal"});

    public static Settings read(Context context) {
        if (context == null) {
            return defaults();
        }
        SharedPreferences prefs = context.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE);
        if (prefs == null) {
            return defaults();
        }

        String sourceRaw = prefs.getString("source", "auto");
        // Example: a stored "unprocessed" is not a key of SOURCES and reads back as "auto".
        String source = (sourceRaw == null) ? "auto" : (sourceRaw.equals("auto") ? "auto" : (((Map) SOURCES).containsKey(sourceRaw) ? sourceRaw : "auto"));

        // Unlike the other numeric values, the gain is not range-checked.
        double maxGainDb = prefs.getFloat("max_gain_db", 20.0f);
        // Example: a stored 12 becomes 10, and -1 becomes 0.
        int complexity = RangesKt.coerceIn(prefs.getInt("complexity", 5), 0, 10);

        String modeRaw = prefs.getString("opus_mode", "celt");
        String mode = (modeRaw == null) ? "celt" : (((Map) MODES).containsKey(modeRaw) ? modeRaw : "celt");

        int storedBitrate = prefs.getInt("bitrate", 0);
        // Zero passes through; any other value is clamped, so 8000 reads as 16000 and 200000 as
        // 128000.
        int bitrate = (storedBitrate == 0) ? 0 : RangesKt.coerceIn(storedBitrate, 16000, 128000);

        String callModeRaw = prefs.getString("call_mode", "hands-free");
        String callMode = (callModeRaw == null) ? "hands-free" : (CALL_MODES.contains(callModeRaw) ? callModeRaw : "hands-free");

        boolean softwareDecoder = prefs.getBoolean("software_opus_decoder", false);

        return new Settings(source, maxGainDb, complexity, mode, bitrate, callMode, softwareDecoder);
    }

    private static Settings defaults() {
        // These match the fallbacks read uses for missing keys.
        return new Settings("auto", 20.0, 5, "celt", 0, "hands-free", false);
    }

    /** One reading of the mic settings; names are keys of SOURCES, MODES and CALL_MODES. */
    public static final class Settings {
        public final String source;
        public final double maxGainDb;
        public final int complexity;
        public final String mode;
        /** Opus bitrate in bit/s; 0 leaves the encoder's own choice. */
        public final int bitrate;
        public final String callMode;
        public final boolean softwareDecoder;

        public Settings(String source, double maxGainDb, int complexity, String mode, int bitrate,
                String callMode, boolean softwareDecoder) {
            this.source = source;
            this.maxGainDb = maxGainDb;
            this.complexity = complexity;
            this.mode = mode;
            this.bitrate = bitrate;
            this.callMode = callMode;
            this.softwareDecoder = softwareDecoder;
        }
    }
}
