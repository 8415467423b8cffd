/*
 * Drives CarPlayGestures with made-up MotionEvents at x 100 and chosen y values. Each call passes
 * 60 as the top band and an explicit time in milliseconds. The first test shows a single finger
 * held back until a second pointer flushes the held events, after which moves go straight through.
 * The second test shows that a touch at y 10 inside the band is held and becomes an ordinary touch
 * once it moves to y 200. Once the state is SWALLOW, the rest of the touch is dropped.
 */
package com.evvelin.xcertplay

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which touches on the CarPlay picture wait, go through or open the menu. */
@RunWith(RobolectricTestRunner::class)
class CarPlayGesturesTest {
    private fun event(action: Int, y: Float) = MotionEvent.obtain(0L, 0L, action, 100f, y, 0)

    @Test
    fun aFirstFingerWaitsForASecondOneThenGoesThrough() {
        val gestures = CarPlayGestures()
        assertEquals(CarPlayGestures.Action.HOLD, gestures.onTouch(event(MotionEvent.ACTION_DOWN, 300f), 60f, 1_000L).action)
        assertEquals(CarPlayGestures.State.HOLD_BACK, gestures.state)
        // The deadline is the down time plus SECOND_FINGER_MS, so a down at 1000 waits until 1000
        // plus that constant.
        assertEquals(1_000L + CarPlayGestures.SECOND_FINGER_MS, gestures.deadline)
        assertEquals(CarPlayGestures.Action.HOLD, gestures.onTouch(event(MotionEvent.ACTION_MOVE, 310f), 60f, 1_050L).action)
        assertEquals(CarPlayGestures.Action.FLUSH, gestures.onTouch(event(MotionEvent.ACTION_POINTER_DOWN, 310f), 60f, 1_060L).action)
        assertEquals(CarPlayGestures.Action.FORWARD, gestures.onTouch(event(MotionEvent.ACTION_MOVE, 320f), 60f, 1_070L).action)
    }

    @Test
    fun theTopEdgeHoldsAndIsSwallowedOnceTheMenuOpened() {
        val gestures = CarPlayGestures()
        assertEquals(CarPlayGestures.Action.HOLD, gestures.onTouch(event(MotionEvent.ACTION_DOWN, 10f), 60f, 0L).action)
        assertEquals(CarPlayGestures.State.EDGE_HOLD, gestures.state)
        // Leaving the edge band makes it an ordinary touch.
        assertEquals(CarPlayGestures.Action.FLUSH, gestures.onTouch(event(MotionEvent.ACTION_MOVE, 200f), 60f, 100L).action)
        // After the timer turned a hold into SWALLOW, the rest of the touch is dropped.
        gestures.onTouch(event(MotionEvent.ACTION_DOWN, 10f), 60f, 0L)
        // The state is set by hand because no timer runs in this test to turn the hold into
        // SWALLOW.
        gestures.state = CarPlayGestures.State.SWALLOW
        assertEquals(CarPlayGestures.Action.DROP, gestures.onTouch(event(MotionEvent.ACTION_UP, 10f), 60f, 900L).action)
        // After the up the state goes back to PASS, so the next touch starts fresh.
        assertEquals(CarPlayGestures.State.PASS, gestures.state)
    }
}
