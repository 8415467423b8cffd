/*
 * One receiver class serves several registrations: classId picks the branch and owner is cast to
 * what that branch needs, so each registration must pair the two correctly. Branch 1 reports
 * volume changes to a WheelKeysActivity, and 2 turns them into a CarPlay music gain for a
 * KeyVolumeFollower. Branch 3 forwards the intent to a callback, 4 handles the USB permission
 * answer, and any other id releases a UsbBtSession.
 */
package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.util.Log
import com.evvelin.xcertplay.airplay.VolumeChange
import com.evvelin.xcertplay.media.KeyVolumeFollower
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import kotlin.math.pow

/**
 * Volume, USB permission and power broadcasts, dispatched on [classId].
 */
class MiscReceiver(private val classId: Int, private val owner: Any) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (classId) {
            1 -> {
                owner as WheelKeysActivity
                if (intent == null) return
                val stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                val now = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                val before = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE",
                    owner.snapshot.getOrElse(stream) { -1 })
                // Drops broadcasts missing a stream or value, and unchanged levels; when the
                // previous-value extra is absent, the cached snapshot stands in for it.
                if (stream < 0 || now < 0 || before == now) return
                // Streams beyond the snapshot array are still reported but not cached.
                if (stream < owner.snapshot.size) owner.snapshot[stream] = now
                owner.logVolume(VolumeChange(stream, before, now), "broadcast")
                owner.onVolume(VolumeChange(stream, before, now))
            }

            2 -> {
                owner as KeyVolumeFollower
                val audio = owner.audio
                if (intent == null) return
                val stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                val index = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                // A null AudioManager or a failing lookup ends here without a gain.
                val max = runCatching { audio?.getStreamMaxVolume(stream) }.getOrNull() ?: return
                val normalMode = runCatching { audio?.mode == AudioManager.MODE_NORMAL }.getOrDefault(false)
                if (index < 0 || max <= 0) return
                // Music is always full gain. Other streams in normal mode, except system and DTMF,
                // map linearly in dB: with max 15 and index 8, (15-8)*-40/14 = -20 dB, gain 0.1;
                // index 1 gives -40 dB, 0.01. Anything else yields null and is skipped.
                val gain: Float? = when {
                    stream == AudioManager.STREAM_MUSIC -> 1.0f
                    normalMode && stream != AudioManager.STREAM_SYSTEM && stream != AudioManager.STREAM_DTMF -> when {
                        index <= 0 -> 0.0f
                        index >= max -> 1.0f
                        // -40 dB over the whole range.
                        else -> 10.0.pow((max - index) * -40.0 / (max - 1).coerceAtLeast(1) / 20.0).toFloat()
                    }
                    else -> null
                }
                if (gain == null) return
                Log.i("DiPlay-KeyVolume", "volume stream=$stream index=$index/$max -> CarPlay music gain=%.3f".format(gain))
                // Remember which stream the last change came from.
                try {
                    // A failed preference write is swallowed so onGain still runs.
                    owner.app
                        .getSharedPreferences("free_auto_key_volume", Context.MODE_PRIVATE)
                        .edit().putInt("last_stream", stream).apply()
                } catch (_: Throwable) {
                }
                owner.onGain(stream, gain)
            }

            // Here the owner is the callback itself; a null intent throws.
            3 -> {
                @Suppress("UNCHECKED_CAST")
                (owner as (Intent) -> Unit).invoke(intent!!)
            }

            4 -> {
                // The USB permission answer. On a grant, enable USB Bluetooth and
                // bring it up on a worker thread, off the main thread.
                val granted = intent!!.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                Log.i(
                    "RenbeDorUsbBt",
                    "usb bt receiver: USB permission ${if (granted) "allowed" else "refused"}" +
                            " by the person (#289)",
                )
                if (granted) {
                    val ctx = owner as Context
                    UsbBtSettings.setEnabled(ctx, true)
                    // UsbBtSession.start runs on a daemon thread so onReceive returns without
                    // waiting for it.
                    val worker = Thread({ UsbBtSession.start(ctx) }, "usb-bt-after-permission")
                    worker.isDaemon = true
                    worker.start()
                }
                // A pending permission callback, if any, hears the answer whether granted or
                // refused.
                UsbBtSession.permissionResult?.invoke(granted)
            }

            else -> {
                // Any classId outside 1–4 is treated as a power-off broadcast; the action only
                // labels the release reason.
                val action = intent!!.action ?: "?"
                val s = owner as UsbBtSession
                s.releaseForExit("power off ($action)")
            }
        }
    }

}
