/*
 * Maps seek bar moves to a display scale of 6 to 10 tenths, updating the caption on every change.
 * While a drag is in progress nothing is saved; the scale is saved on release, or at once for a
 * user change outside a drag.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.widget.SeekBar
import android.widget.TextView
import com.qipay.R

class ResolutionScaleListener(
    private val caption: TextView,
    private val activity: DiPlayActivity,
) : SeekBar.OnSeekBarChangeListener {
    var tracking = false

    // Seek bar progress 0..4 maps to a display scale of 6..10 tenths.
    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
        val scale = (value + 6).coerceIn(6, 10)
        caption.text = activity.resolutionScaleCaption(scale)
        if (fromUser && !tracking) save(scale)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        tracking = true
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        tracking = false
        save((bar.progress + 6).coerceIn(6, 10))
    }

    /**
     * Nothing happens when the stored scale, 10 by default, already matches; otherwise it is
     * saved, and a reconnect is offered if a session is running.
     */
    fun save(scale: Int) {
        if (scale == activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                .getInt("display_scale_tenths", 10).coerceIn(6, 10)
        ) return
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putInt("display_scale_tenths", scale.coerceIn(6, 10)).apply()
        if (CarPlayBackgroundSession.hasSession()) {
            activity.offerReconnect(activity.getString(R.string.resolution))
        }
    }
}
