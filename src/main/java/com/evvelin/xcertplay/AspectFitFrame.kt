package com.evvelin.xcertplay

import android.content.Context
import android.widget.FrameLayout

/**
 * A frame that takes the largest size with the stream's aspect ratio that fits the space it is
 * given, so the picture is never stretched.
 */
class AspectFitFrame(context: Context, private val streamWidth: Int, private val streamHeight: Int) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (streamWidth <= 0 || streamHeight <= 0 || width <= 0 || height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        var fitWidth = width
        var fitHeight = (width.toLong() * streamHeight / streamWidth).toInt()
        if (fitHeight > height) {
            fitHeight = height
            fitWidth = (height.toLong() * streamWidth / streamHeight).toInt()
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(fitWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fitHeight, MeasureSpec.EXACTLY),
        )
    }
}
