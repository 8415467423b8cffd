package com.evvelin.xcertplay

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Holds the value of a settings row. It never takes so much of the row that [label] gets less than
 * its own width (or half the row, when the label is longer), after [chevron] and [gapPx].
 */
class RowValueBox(
    context: Context,
    private val label: View,
    private val chevron: View,
    private val gapPx: Int,
) : FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        val available = MeasureSpec.getSize(widthMeasureSpec)
        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        chevron.measure(free, free)
        label.measure(free, free)
        val keep = minOf(label.measuredWidth, available / 2)
        val cap = maxOf(0, available - chevron.measuredWidth - gapPx - keep)
        super.onMeasure(MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST), heightMeasureSpec)
    }
}
