package com.evvelin.xcertplay

/** A secondary display that can show the CarPlay cluster map, and the one the person chose. */
object GenericClusterDisplay {
    /** A connected presentation display: id, name, real size in pixels, density and rotation. */
    data class Candidate(
        val id: Int,
        val name: String,
        val width: Int,
        val height: Int,
        val densityDpi: Int,
        val hardwareDensityDpi: Float,
        val rotation: Int,
    ) {
        /** True when this is the display [choice] was saved from: same name and size. */
        fun matches(choice: Choice): Boolean = name == choice.name && width == choice.width && height == choice.height
    }

    /** The saved choice, kept by name and size because display ids change between boots. */
    data class Choice(val name: String, val width: Int, val height: Int)
}
