package com.evvelin.xcertplay

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.widget.TextView

/**
 * A TextView that shrinks its text, down to [minSp], until it fits its width in [fitLines] lines
 * (and its height when that is bounded) without breaking a word. Above [oneLineMinSp] the text must
 * fit on one line; it wraps only once that size is not enough.
 */
class FitText(context: Context, private val fitLines: Int, private val minSp: Float) : TextView(context) {

    var oneLineMinSp: Float = 0f
        @JvmName("putOneLineMinSp") set

    fun setOneLineMinSp(sp: Float) {
        oneLineMinSp = sp
    }

    /** The size set by the caller; fitting never goes above it. */
    private var wantedPx = textSize
    private var fitting = false

    init {
        maxLines = fitLines
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (!fitting) wantedPx = textSize
    }

    /** A size change made while measuring is measured at once, so it asks for no second pass. */
    override fun requestLayout() {
        if (!fitting) super.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0 && text.isNotEmpty()) {
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(heightMeasureSpec) - compoundPaddingTop - compoundPaddingBottom
            val px = fittedPx(width, height)
            if (px != textSize) {
                fitting = true
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
                fitting = false
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @Suppress("DEPRECATION")
    private fun fittedPx(width: Int, height: Int): Float {
        val scaled = resources.displayMetrics.scaledDensity
        val minPx = minSp * scaled
        val oneLinePx = oneLineMinSp * scaled
        val step = 0.5f * scaled
        val probe = TextPaint(paint)
        val words = text.split(' ', '\n').filter { it.isNotEmpty() }
        var px = maxOf(wantedPx, minPx)
        while (px > minPx) {
            probe.textSize = px
            val layout = StaticLayout(text, probe, width, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
            val lines = if (oneLineMinSp > 0f && px >= oneLinePx) 1 else fitLines
            if (layout.lineCount <= lines && layout.height <= height &&
                words.all { probe.measureText(it) <= width }
            ) return px
            px -= step
        }
        return minPx
    }
}
