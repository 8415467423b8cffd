/*
 * Restarts a failing MicrophoneUplink on a background thread, allowing 32 restart attempts per
 * process, and owns the one MicrophoneCounters object the restarts advance. onFailure stores the
 * failure time in lastFailureNs, which MicSelfHealRestart reads after its pause; forceCommMode
 * switches the audio system to communication mode.
 */
package com.evvelin.xcertplay.media;

import android.app.ActivityThread;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.evvelin.xcertplay.airplay.MicrophoneCounters;

import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicInteger;

public final class MicSelfHeal {
    /**
     * Overwritten by each failure, so a pending restart measures its gap from the latest failure.
     */
    public static volatile long lastFailureNs = 0;
    public static final AtomicInteger restarts = new AtomicInteger(0);

    private static final MicrophoneCounters shared = new MicrophoneCounters();

    public static MicrophoneCounters obtain() {
        return shared;
    }

    public static void onFailure(MicrophoneUplink uplink) {
        lastFailureNs = System.nanoTime();
        int current = restarts.get();
        // Example: the 33rd failure only logs. The budget counts every failure that passes this
        // check, even one whose socket is already null or closed and so gets no restart.
        if (current >= 32) {
            Log.w("MicSelfHeal", "self-heal budget exhausted");
            return;
        }
        restarts.incrementAndGet();
        DatagramSocket socket = uplink.socket;
        if (socket != null && !socket.isClosed()) {
            Thread restartThread = new Thread(new MicSelfHealRestart(uplink), "mic-self-heal");
            restartThread.setDaemon(true);
            restartThread.start();
            Log.w("MicSelfHeal", "restart scheduled");
        }
    }

    public static void forceCommMode() {
        Context app = ActivityThread.currentApplication();
        if (app == null) return;
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Log.w("MicSelfHeal", "forced MODE_IN_COMMUNICATION");
        }
    }
}
