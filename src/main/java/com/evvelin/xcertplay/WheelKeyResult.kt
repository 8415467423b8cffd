package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.WheelVerdict

/** A stored wizard verdict for one action, with the key code and volume stream it saw. */
data class WheelKeyResult(val verdict: WheelVerdict, val keyCode: Int?, val stream: Int?)
