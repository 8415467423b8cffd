/*
 * Captures 16-bit mono audio on a daemon worker thread, scales each 20 ms frame by a smoothed
 * gain, Opus-encodes it and sends one RTP packet per frame over a connected UDP socket. start()
 * builds the socket, recorder and encoder and hands them to run(), which owns the recorder and
 * releases it when its loop ends. The socket field is shared with stop(): closing it ends the loop
 * without a failure report, while any other error goes to MicSelfHeal.onFailure.
 */
package com.evvelin.xcertplay.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evvelin.xcertplay.airplay.MicrophoneConfig;
import com.evvelin.xcertplay.airplay.MicrophoneCounters;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The car's microphone to the iPhone: 16 kHz mono in 20 ms frames, levelled up to the tuned
 * maximum gain, Opus-encoded and sent as RTP over UDP. A failure while sending hands the uplink
 * to {@link MicSelfHeal}, which restarts it on the same socket; {@link #stop} ends it for good.
 */
public final class MicrophoneUplink {
    private static final int RATE = 16_000;
    /**
     * 16000 / 50 = 320 samples per 20 ms frame; the RTP timestamp also advances by this much per
     * packet.
     */
    private static final int FRAME = RATE / 50;
    /**
     * Size of the fixed RTP header that header() writes; the Opus payload is encoded right after
     * it.
     */
    private static final int HEADER = 12;
    private static final int PAYLOAD_TYPE = 96;

    /**
     * Kept between runs so a restart reuses an open socket; stop() nulls it before closing, so the
     * next start() connects a fresh one.
     */
    public volatile DatagramSocket socket;

    private final MicrophoneConfig config;
    private final MicrophoneTuning.Settings settings;
    private final Function1<String, Unit> audioReport;
    /**
     * Chosen once per instance, so every restart of this uplink keeps the same RTP SSRC.
     */
    private final int ssrc = new Random().nextInt();
    private Thread worker;

    public MicrophoneUplink(MicrophoneConfig config, MicrophoneTuning.Settings settings,
            Function1<String, Unit> audioReport) {
        this.config = config;
        this.settings = settings;
        this.audioReport = audioReport;
    }

    /** Starts recording and sending, or restarts after a failure. False when it cannot. */
    public synchronized boolean start() {
        if (worker != null && worker.isAlive()) return true;
        AudioRecord recorder = null;
        try {
            DatagramSocket sock = socket;
            if (sock == null || sock.isClosed()) {
                sock = new DatagramSocket();
                sock.connect(config.getHost(), config.getPort());
                socket = sock;
            }
            if ("hands-free".equals(settings.callMode)) MicSelfHeal.forceCommMode();
            // A source name that is unknown, or not mapped to an Integer, falls back to
            // VOICE_COMMUNICATION.
            Object source = ((Map<?, ?>) MicrophoneTuning.SOURCES).get(settings.source);
            int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer size is in bytes: FRAME * 8 = 2560 bytes, four 20 ms frames of 16-bit
            // samples, unless the platform minimum is larger.
            recorder = new AudioRecord(source instanceof Integer ? (Integer) source : MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, FRAME * 8));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("microphone unavailable");
            OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            Object mode = ((Map<?, ?>) MicrophoneTuning.MODES).get(settings.mode);
            // Mode names not mapped to an OpusMode fall back to CELT-only coding.
            encoder.setForceMode(mode instanceof OpusMode ? (OpusMode) mode : OpusMode.MODE_CELT_ONLY);
            encoder.setComplexity(settings.complexity);
            // A bitrate of zero or less keeps the encoder's own default.
            if (settings.bitrate > 0) encoder.setBitrate(settings.bitrate);
            final AudioRecord record = recorder;
            final DatagramSocket out = sock;
            worker = new Thread(() -> run(record, encoder, out), "mic-uplink");
            worker.setDaemon(true);
            worker.start();
            audioReport.invoke("microphone started, source " + settings.source + ", " + settings.mode);
            return true;
        } catch (Exception e) {
            // Only the recorder is released here; an opened socket stays in the field for the next
            // attempt or for stop().
            if (recorder != null) recorder.release();
            audioReport.invoke("microphone not started: " + e);
            return false;
        }
    }

    /**
     * Does not wait for the worker: closing the socket makes its send or loop check fail, and the
     * closed socket tells run() to skip healing.
     */
    public synchronized void stop() {
        DatagramSocket sock = socket;
        socket = null;
        if (sock != null) sock.close();
        if (worker != null) worker.interrupt();
        worker = null;
    }

    private void run(AudioRecord recorder, OpusEncoder encoder, DatagramSocket sock) {
        short[] pcm = new short[FRAME];
        // 1275 bytes is the largest single Opus frame, so the buffer holds any encoded frame plus
        // the header.
        byte[] packet = new byte[HEADER + 1275];
        // Decibels to a linear factor, e.g. 12 dB gives 10^(12/20) ≈ 3.98.
        float maxGain = (float) Math.pow(10, settings.maxGainDb / 20);
        float gain = 1f;
        MicrophoneCounters counters = MicSelfHeal.obtain();
        try {
            recorder.startRecording();
            while (!Thread.currentThread().isInterrupted() && !sock.isClosed()) {
                // read() may return fewer samples than asked, so it repeats until the 320-sample
                // frame is full; zero or an error code ends the uplink through the catch.
                for (int n = 0; n < FRAME; ) {
                    int read = recorder.read(pcm, n, FRAME - n);
                    if (read <= 0) throw new IOException("microphone read " + read);
                    n += read;
                }
                // Starts at 1 so a silent frame cannot divide by zero below.
                int peak = 1;
                for (short s : pcm) peak = Math.max(peak, Math.abs(s));
                // Lowers the gain at once on a loud frame, raises it slowly in quiet ones.
                float wanted = Math.min(maxGain, 0.7f * Short.MAX_VALUE / peak);
                // With maxGain 3.98 and gain 1, a peak of 16000 wants 0.7 × 32767 / 16000 ≈ 1.43,
                // so gain only rises to about 1.02; a later peak of 30000 wants 0.76 and gain
                // drops straight to it.
                gain = wanted < gain ? wanted : gain + (wanted - gain) * 0.05f;
                for (int i = 0; i < FRAME; i++) {
                    // Clamps to the 16-bit range so amplified samples do not wrap around.
                    pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * gain)));
                }
                int length = encoder.encode(pcm, 0, FRAME, packet, HEADER, packet.length - HEADER);
                int sequence;
                int timestamp;
                // Sequence and timestamp are read and advanced under one lock so each packet gets
                // a matching pair.
                synchronized (counters) {
                    sequence = counters.sequence++;
                    timestamp = counters.timestamp;
                    counters.timestamp += FRAME;
                }
                header(packet, sequence, timestamp);
                sock.send(new DatagramPacket(packet, HEADER + length));
            }
        } catch (Exception e) {
            // A closed socket means stop(); anything else is a failure to heal.
            if (!sock.isClosed()) {
                audioReport.invoke("microphone failed: " + e);
                MicSelfHeal.onFailure(this);
            }
        } finally {
            recorder.release();
        }
    }

    private void header(byte[] packet, int sequence, int timestamp) {
        // 0x80 is RTP version 2 with no padding, extension or CSRC entries; byte 1 is payload type
        // 96 with the marker bit clear.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) PAYLOAD_TYPE;
        // Only the low 16 bits of the sequence are sent, so it wraps after 65535; timestamp and
        // SSRC are written big-endian.
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }
}
