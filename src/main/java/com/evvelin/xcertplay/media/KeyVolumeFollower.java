package com.evvelin.xcertplay.media;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.evvelin.xcertplay.MiscReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lets the car's volume keys set the CarPlay music level: each system volume change becomes a
 * linear gain (see {@link MiscReceiver}, id 2) that is handed to the music output.
 */
public final class KeyVolumeFollower {
    public final Context app;
    public final AudioManager audio;
    private final Function1<? super Float, Unit> musicGain;
    private final MiscReceiver receiver = new MiscReceiver(2, this);
    private boolean listening;

    public KeyVolumeFollower(Context context, Function1<? super Float, Unit> musicGain) {
        this.app = context.getApplicationContext();
        this.audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        this.musicGain = musicGain;
    }

    public synchronized void start() {
        if (listening) return;
        try {
            app.registerReceiver(receiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            listening = true;
        } catch (RuntimeException e) {
            Log.w("DiPlay-KeyVolume", "volume changes cannot be followed", e);
        }
    }

    public synchronized void stop() {
        if (!listening) return;
        listening = false;
        try {
            app.unregisterReceiver(receiver);
        } catch (RuntimeException ignored) {
        }
    }

    /** The receiver's result: after a change of {@code stream}, CarPlay music plays at {@code gain} (0..1). */
    public void onGain(int stream, float gain) {
        musicGain.invoke(gain);
    }
}
