package com.evvelin.xcertplay

/** One wheel key event as a learner sees it, with where it came from. */
data class WheelKeyInput(val keyCode: Int, val scanCode: Int, val down: Boolean, val source: WheelKeySource)
