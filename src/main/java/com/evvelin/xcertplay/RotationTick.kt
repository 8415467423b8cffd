/*
 * Counts down a rotation trial once a second while its dialog is showing. Each run lowers the
 * shared counter and updates the message; at zero it ends the trial without keeping the choice and
 * dismisses the dialog.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import com.qipay.R
import kotlin.jvm.internal.Ref

class RotationTick(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val left: Ref.IntRef,
    private val activity: DiPlayActivity,
    private val choice: ScreenRotation.Choice,
    private val previous: ScreenRotation.Choice,
) : Runnable {
    override fun run() {
        if (!dialog.element.isShowing) return
        left.element -= 1
        if (left.element <= 0) {
            activity.endRotationTrial(choice, previous, persistChoice = false)
            dialog.element.dismiss()
            return
        }
        dialog.element.setMessage(activity.getString(R.string.screen_rotation_keep_countdown, left.element))
        activity.handler.postDelayed(this, 1_000L)
    }
}
