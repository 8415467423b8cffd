package com.evvelin.xcertplay

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Saves the audio channel picked in the channel dialog: [kind] 1 the navigation channel, 0 the
 * media channel. A changed channel is stored, shown in the row held by [row] and passed to
 * [channelValue]; picking [current] again changes nothing.
 */
class DiPlayActivityChannelAction(
    private val activity: DiPlayActivity,
    private val current: Int,
    private val row: Ref.ObjectRef<*>,
    private val channelValue: (Int) -> Unit,
    private val kind: Int,
) : (Int) -> Unit {
    override fun invoke(channel: Int) {
        if (channel == current) return
        if (kind == 1) AirPlayPersistence.saveNavigationAudioChannel(activity, channel)
        else AirPlayPersistence.saveMediaAudioChannel(activity, channel)
        (row.element as? TextView)?.text = activity.getString(AudioChannelPreview.CHANNELS[channel])
        channelValue(channel)
    }
}
