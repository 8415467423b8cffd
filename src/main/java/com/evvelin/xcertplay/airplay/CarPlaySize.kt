package com.evvelin.xcertplay.airplay

/**
 * The CarPlay size setting. CarPlay sizes its icons and text from the display's physical width:
 * the narrower the width it is told, the larger it draws.
 */
enum class CarPlaySize(val widthMillimeters: Int, val label: String) {
    LARGE(150, "Large"),
    MEDIUM(200, "Medium"),
    SMALL(300, "Small");

    companion object {
        val DEFAULT = MEDIUM

        /** The size whose width is nearest to [mm]. */
        fun fromWidthMillimeters(mm: Int): CarPlaySize = entries.minBy { kotlin.math.abs(it.widthMillimeters - mm) }
    }
}
