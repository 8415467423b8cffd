package com.evvelin.xcertplay.airplay

import java.util.Locale

/**
 * The wizard's conclusion about one wheel key: learn it, or who handles it instead (the system,
 * the car, the hardware), or that it is reserved; NONE means no conclusion yet.
 */
enum class WheelVerdict {
    LEARN, SYSTEM, CAR_HANDLED, HARDWARE, RESERVED, NONE;

    /** First field of the stored "verdict:key:stream" value. */
    val storageKey: String = name.lowercase(Locale.ROOT)
}
