/*
 * Deferred dialog opener with three actions selected by classId. Ids 0 and 1 open the channel
 * picker for navigation or media audio. Each starts from the channel saved in xcertplay_airplay
 * and saves through a DiPlayActivityChannelAction that receives the starting channel, the shared
 * ref and the channelValue callback. Any other id builds a confirmation dialog for unpairing an
 * external Bluetooth device. Its positive button runs the forget branch of
 * DiPlayActivityClickAction, and UnpairDialogDismissAction handles its dismissal.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.qipay.R
import com.evvelin.xcertplay.usbbt.BdAddr
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class DiPlayActivityDialogAction(private val first: Any?, private val second: Any?, private val third: Any?, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val activity = first as DiPlayActivity
                val ref = second as Ref.ObjectRef<*>
                val channelValue = third as (Int) -> Unit
                // A stored channel outside 0 to 10 falls back to 0, so a saved 11 or -1 opens the
                // picker at 0.
                val currentChannel = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .getInt("navigation_audio_channel", 0)
                    .takeIf { it in 0 until 11 } ?: 0
                // Navigation previews each channel as it is selected and the media branch does
                // not; the trailing id given to the channel action is 1 here and 0 for media.
                activity.showChannelDialog(
                    activity.getString(R.string.contrib_audio_home_nav_channel_label),
                    currentChannel,
                    previewOnSelect = true,
                    onSave = DiPlayActivityChannelAction(activity, currentChannel, ref, channelValue, 1),
                )
            }
            1 -> {
                val activity = first as DiPlayActivity
                val ref = second as Ref.ObjectRef<*>
                val channelValue = third as (Int) -> Unit
                val currentChannel = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                    .getInt("media_audio_channel", 0)
                    .takeIf { it in 0 until 11 } ?: 0
                activity.showChannelDialog(
                    activity.getString(R.string.contrib_audio_home_media_channel_label),
                    currentChannel,
                    previewOnSelect = false,
                    onSave = DiPlayActivityChannelAction(activity, currentChannel, ref, channelValue, 0),
                )
            }
            else -> {
                val kit = first as SettingsKit
                val address = second as BdAddr
                val name = third as String
                val context: Context = kit.activity
                val applicationContext = context.applicationContext
                // The positive button listener receives the address, kit, activity context and
                // application context in that order, and id 2 selects its unpair branch.
                val dialog = Appearance.dialog(context)
                    .setTitle(context.getString(R.string.bt273_unpair_q, name))
                    .setMessage(context.getString(R.string.bt273_unpair_body))
                    .setPositiveButton(
                        context.getString(R.string.bt273_confirm),
                        DiPlayActivityClickAction(address, kit, context, applicationContext, 2),
                    )
                    .setNegativeButton(context.getString(R.string.bt273_deny), null)
                    .create()
                // The dismiss listener is attached before show, so it covers every way the dialog
                // can close.
                dialog.setOnDismissListener(UnpairDialogDismissAction(1, dialog))
                // The page holds the dialog only weakly, so this reference alone does not keep the
                // dialog or its activity alive.
                ExternalBluetoothSettingsPage.unpairDialog = WeakReference(dialog)
                dialog.show()
            }
        }
        return Unit
    }
}
