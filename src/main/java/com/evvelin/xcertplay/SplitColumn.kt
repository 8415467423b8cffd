/*
 * Measures the visible children to one shared height, then stacks them top to bottom in child
 * order. onMeasure stores that height in itemPx and gives each shown child exactly itemPx and the
 * inner width. onLayout then places children from their measured sizes, skipping GONE ones just as
 * measuring did.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.ViewGroup

/**
 * A column whose children share its height equally at its full width, with [gapPx] between them.
 * Each child gets at least [minItemPx] (the column then grows past its bounds) and at most
 * [maxItemPx] when that is above 0.
 */
class SplitColumn(
    context: Context,
    private val gapPx: Int,
    private val minItemPx: Int,
    private val maxItemPx: Int,
) : ViewGroup(context) {

    /**
     * Child height chosen by the last onMeasure; it is recomputed on every pass.
     */
    private var itemPx = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val shown = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val widthSpec = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        } else MeasureSpec.makeMeasureSpec(maxOf(0, width), MeasureSpec.EXACTLY)
        val gaps = gapPx * maxOf(0, shown.size - 1)
        // With a fixed height, the gaps come off first: 500 px, no padding, three children and
        // gapPx 10 leave (500 − 20) / 3 = 160 px each. With no height limit, or no shown children,
        // the tallest child's own height is used, or 0.
        itemPx = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || shown.isEmpty()) {
            shown.maxOfOrNull { it.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); it.measuredHeight } ?: 0
        } else {
            (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom - gaps) / shown.size
        }
        itemPx = maxOf(itemPx, minItemPx)
        // The minimum is applied first, so a positive maxItemPx wins when it is smaller than
        // minItemPx.
        if (maxItemPx > 0) itemPx = minOf(itemPx, maxItemPx)
        val heightSpec = MeasureSpec.makeMeasureSpec(itemPx, MeasureSpec.EXACTLY)
        var widest = 0
        for (child in shown) {
            child.measure(widthSpec, heightSpec)
            widest = maxOf(widest, child.measuredWidth)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(itemPx * shown.size + gaps + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y = paddingTop
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            child.layout(paddingLeft, y, paddingLeft + child.measuredWidth, y + child.measuredHeight)
            y += child.measuredHeight + gapPx
        }
    }
}
