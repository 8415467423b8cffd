package com.evvelin.xcertplay.airplay

import android.content.Context

/**
 * The CarPlay map on the instrument cluster: what it shows, how large it is drawn, and how far the
 * car marker (or the turn card) is moved from the centre.
 */
object CarPlayClusterDisplay {
    /** What the cluster shows; the pickers list the options in this order. */
    enum class Content { MAP, TURN_CARD, MAP_WITH_TURN_CARD }

    /** Standard, larger and largest, in percent. */
    val scalePresets: List<Int> = listOf(100, 125, 150)

    /** Marker offset steps, left/up negative. */
    val horizontalSteps: IntRange = -5..5
    val verticalSteps: IntRange = -5..5

    /** Called after a marker step was saved, so a running cluster display can move the marker. */
    @Volatile var onMarkerStepChanged: (() -> Unit)? = null

    fun scaleFactorForPresetPercent(percent: Int): Float = percent / 100f

    /**
     * The stream size for a cluster of [width] × [height] pixels at [percent]: a larger map is a
     * smaller stream scaled up. Sides are even, as the video encoder needs.
     */
    fun genericStreamSize(width: Int, height: Int, percent: Int): Pair<Int, Int> {
        val scale = scaleFactorForPresetPercent(percent.coerceAtLeast(1))
        fun side(px: Int) = ((px / scale).toInt() / 2 * 2).coerceAtLeast(2)
        return side(width) to side(height)
    }

    /** Help text per [Content] option. */
    fun clusterContents(ctx: Context): List<String> = listOf(
        text(ctx, "The iPhone's map fills the cluster.", "仪表显示 iPhone 地图。"),
        text(ctx, "Only the next turn and its distance.", "仅显示下一个转向和距离。"),
        text(ctx, "The map with the next turn on top.", "地图，并在上方显示下一个转向。"),
    )

    /** Help text per [scalePresets] option. */
    fun clusterSizes(ctx: Context): List<String> = listOf(
        text(ctx, "Drawn at the cluster's own size.", "按仪表原始尺寸显示。"),
        text(ctx, "A quarter larger; shows less area.", "放大四分之一，显示范围更小。"),
        text(ctx, "Half again as large; easiest to read.", "放大一半，最易看清。"),
    )

    private fun text(ctx: Context, english: String, chinese: String) =
        if (ctx.resources.configuration.locales[0]?.language == "zh") chinese else english
}
