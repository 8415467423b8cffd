/*
 * Checks how MicrophoneTuning.read turns stored preferences into Settings, clamping numbers and
 * replacing unknown words with defaults, and how MicSelfHeal.onFailure restarts a
 * MicrophoneUplink. The restart test connects the uplink to a loopback socket, seeds the shared
 * RTP counters, and reads the first packet the restarted uplink sends to see how far those
 * counters moved. MicSelfHeal keeps its restart count and counters in statics, so the test resets
 * them before relying on them.
 */
package com.evvelin.xcertplay.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.evvelin.xcertplay.airplay.MicrophoneConfig;
import com.evvelin.xcertplay.airplay.MicrophoneCounters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

/** The microphone settings and the uplink's restart after a failure. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreReadWithTheirRangesAndFallbacks() {
        MicrophoneTuning.Settings defaults = MicrophoneTuning.read(null);
        assertEquals("auto", defaults.source);
        assertEquals(5, defaults.complexity);
        assertEquals("hands-free", defaults.callMode);
        app.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE).edit()
                .putString("source", "camcorder").putInt("complexity", 12).putString("opus_mode", "silk")
                .putInt("bitrate", 8000).putString("call_mode", "media").putFloat("max_gain_db", 33.5f)
                .putBoolean("software_opus_decoder", true).commit();
        MicrophoneTuning.Settings read = MicrophoneTuning.read(app);
        assertEquals("camcorder", read.source);
        // Numbers are clamped, not rejected: complexity 12 drops to the top of 10, and bitrate
        // 8000 rises to 16000.
        assertEquals(10, read.complexity);
        assertEquals("silk", read.mode);
        assertEquals(16000, read.bitrate);
        assertEquals("media", read.callMode);
        assertEquals(33.5, read.maxGainDb, 0.0);
        assertTrue(read.softwareDecoder);
        app.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE).edit()
                .putString("source", "line-in").putInt("complexity", -3).putString("opus_mode", "fast")
                .putInt("bitrate", 200000).putString("call_mode", "loud").commit();
        read = MicrophoneTuning.read(app);
        // Unknown words fall back to the defaults auto, celt and hands-free; complexity -3 rises
        // to 0, and bitrate 200000 drops to 128000.
        assertEquals("auto", read.source);
        assertEquals(0, read.complexity);
        assertEquals("celt", read.mode);
        assertEquals(128000, read.bitrate);
        assertEquals("hands-free", read.callMode);
        app.getSharedPreferences("free_auto_mic_test", Context.MODE_PRIVATE).edit().putInt("bitrate", 0).commit();
        // Zero stays zero instead of being raised to the 16000 floor.
        assertEquals(0, MicrophoneTuning.read(app).bitrate);
    }

    @Test
    public void failedUplinkRestartsOnItsSocketAndCarriesTheRtpCountersOn() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket phone = new DatagramSocket(0, loopback)) {
            phone.setSoTimeout(5000);
            List<String> reports = new CopyOnWriteArrayList<>();
            MicrophoneUplink uplink = new MicrophoneUplink(new MicrophoneConfig(loopback, phone.getLocalPort()),
                    MicrophoneTuning.read(app), r -> {
                        reports.add(r);
                        return Unit.INSTANCE;
                    });
            // The socket is connected before the failure, so the packet read below has to come
            // over this socket after the restart.
            uplink.socket = new DatagramSocket();
            uplink.socket.connect(loopback, phone.getLocalPort());
            MicrophoneCounters counters = MicSelfHeal.obtain();
            synchronized (counters) {
                counters.timestamp = 1000;
                counters.sequence = 10;
            }
            // restarts is static and outlives other tests, so it is zeroed before counting.
            MicSelfHeal.restarts.set(0);
            MicSelfHeal.onFailure(uplink);
            assertEquals(1, MicSelfHeal.restarts.get());

            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            phone.receive(packet);
            byte[] rtp = packet.getData();
            // The RTP header holds the sequence number big-endian in bytes 2 and 3 and the
            // timestamp in bytes 4 to 7; masking with 0xff stops sign extension.
            int sequence = ((rtp[2] & 0xff) << 8) | (rtp[3] & 0xff);
            int timestamp = ((rtp[4] & 0xff) << 24) | ((rtp[5] & 0xff) << 16) | ((rtp[6] & 0xff) << 8) | (rtp[7] & 0xff);
            // The gap since the failure (clamped to 100..5000 ms) is skipped on the 16 kHz clock.
            long gap = (timestamp - 1000) / 16;
            assertTrue("gap " + gap, gap >= 100 && gap <= 5000);
            // One packet is counted per 20 ms skipped: a 300 ms gap moves the timestamp from 1000
            // to 5800 and the sequence from 10 to 25.
            assertEquals(10 + gap / 20, sequence);
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager.class).getMode());
            uplink.stop();

            // The budget of 32 restarts is never exceeded, and a closed uplink is not restarted.
            MicSelfHeal.restarts.set(32);
            MicSelfHeal.onFailure(uplink);
            assertEquals(32, MicSelfHeal.restarts.get());
            MicSelfHeal.restarts.set(0);
            // Below the budget the attempt is counted even for the stopped uplink: 0 becomes 1.
            MicSelfHeal.onFailure(uplink);
            assertEquals(1, MicSelfHeal.restarts.get());
        }
    }
}
