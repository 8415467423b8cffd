package com.evvelin.xcertplay.airplay

import android.content.Context

/** Display settings chosen on the video card and sent to the iPhone at the next connection. */
object AirPlayDisplaySettings {
    /** The stream width in pixels that a saved physical width refers to. */
    const val DEFAULT_PHYSICAL_SIZE_BASIS = 1280

    fun saveAppliedSize(ctx: Context, size: CarPlaySize, basisWidthPixels: Int) {
        ctx.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putInt("display_width_physical_mm", size.widthMillimeters)
            .putInt("display_physical_basis_px", basisWidthPixels)
            .apply()
    }

    /** CarPlay streams at 30 or 60 fps; anything else counts as 30. */
    fun sanitizeFps(fps: Int): Int = if (fps == 60) 60 else 30
}
