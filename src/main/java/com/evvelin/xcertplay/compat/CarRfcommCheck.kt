package com.evvelin.xcertplay.compat

/**
 * The last verdict on whether apps can open RFCOMM sockets on the car's own Bluetooth, kept for this
 * process; the verdict for a build is also stored in the "car_rfcomm" preferences.
 */
object CarRfcommCheck {

    enum class Verdict { USABLE, UNUSABLE }

    @Volatile @JvmField var cached: Verdict? = null

    /** elapsedRealtime of [cached]. */
    @Volatile @JvmField var cachedAt: Long = 0L
}
