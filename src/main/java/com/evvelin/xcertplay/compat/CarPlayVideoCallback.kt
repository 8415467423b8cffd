package com.evvelin.xcertplay.compat

import com.qipay.R
import com.evvelin.xcertplay.CarPlayVideo

/**
 * Callbacks of the video player page; classId selects the behaviour: 5 answers false, and every
 * other value reports a player failure.
 */
class CarPlayVideoCallback(val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?): Any? {
        if (this.classId != 5) {
            // first must be a non-null Int; anything else throws ClassCastException.
            val code: Int = first as Int
            // A null second argument falls back to the generic cannot-play message.
            CarPlayVideo.onPlayerFailed(code, second as Int? ?: R.string.video_cannot_play)
            return Unit
        } else {
            // Wheel key events are never consumed here.
            return false
        }
    }
}
