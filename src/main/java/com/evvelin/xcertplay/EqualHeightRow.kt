/*
 * Makes a horizontal row whose visible children all end up as tall as the tallest one.
 * LinearLayout measures first, then the shorter children are measured again at that height.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.widget.LinearLayout

/** A horizontal LinearLayout that stretches every child to the height of the tallest one. */
class EqualHeightRow(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val shown = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        // With no visible children there is nothing to stretch.
        val tallest = shown.maxOfOrNull { it.measuredHeight } ?: return
        for (child in shown) {
            if (child.measuredHeight == tallest) continue
            // Keeps each child's first measured width and forces only its height.
            child.measure(
                MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY),
            )
        }
    }
}
