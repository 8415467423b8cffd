package com.evvelin.xcertplay

import android.content.Context
import android.widget.ScrollView

/** A ScrollView that grows with its content up to [maxHeightPx], then scrolls. */
class MaxHeightScrollView(context: Context, var maxHeightPx: Int) : ScrollView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val cap = if (mode == MeasureSpec.UNSPECIFIED) maxHeightPx else minOf(maxHeightPx, MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
    }
}
