package com.evvelin.xcertplay

import android.view.MotionEvent

/**
 * Touches on the CarPlay picture that are held back for a moment before they go to the iPhone: a
 * first finger waits [SECOND_FINGER_MS] for a second one, so a two-finger gesture reaches CarPlay
 * with both fingers down together; a finger held on the top edge for [EDGE_HOLD_MS] opens the
 * CarPlay screen's menu instead of touching CarPlay.
 */
class CarPlayGestures {
    enum class State { PASS, HOLD_BACK, EDGE_HOLD, SWALLOW }

    enum class Action { FORWARD, HOLD, FLUSH, OPEN_MENU, DROP }

    class Decision(val action: Action, val why: String)

    var state = State.PASS

    /** Uptime at which a held state decides by itself (the screen's gesture timer). */
    var deadline = 0L

    /** What to do with [event]; [edgePx] is the height of the top edge band. */
    fun onTouch(event: MotionEvent, edgePx: Float, now: Long): Decision {
        val ended = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (event.y < edgePx) {
                state = State.EDGE_HOLD
                deadline = now + EDGE_HOLD_MS
                return Decision(Action.HOLD, "top edge")
            }
            state = State.HOLD_BACK
            deadline = now + SECOND_FINGER_MS
            return Decision(Action.HOLD, "waiting for a second finger")
        }
        return when (state) {
            State.HOLD_BACK -> when {
                event.actionMasked == MotionEvent.ACTION_POINTER_DOWN -> pass("second finger")
                ended -> pass("lifted within ${SECOND_FINGER_MS} ms")
                else -> Decision(Action.HOLD, "waiting for a second finger")
            }
            // Leaving the edge band or lifting early makes it an ordinary touch.
            State.EDGE_HOLD -> if (ended || event.y > edgePx * 2) pass("left the top edge") else Decision(Action.HOLD, "top edge")
            State.SWALLOW -> {
                if (ended) state = State.PASS
                Decision(Action.DROP, "menu hold")
            }
            State.PASS -> Decision(Action.FORWARD, "")
        }
    }

    private fun pass(why: String): Decision {
        state = State.PASS
        return Decision(Action.FLUSH, why)
    }

    companion object {
        const val SECOND_FINGER_MS = 100L
        const val EDGE_HOLD_MS = 800L
    }
}
