package com.evvelin.xcertplay

import android.content.Context
import android.view.ViewGroup

/**
 * Lays its children out left to right and wraps to a new line when the next child does not fit,
 * with [gapPx] between children and between lines; children are centred in their line. A
 * MATCH_PARENT child takes what its line leaves beside the children after it, or the whole line
 * when that would be less than half of it (they then wrap below).
 */
class WrapRow(context: Context, private val gapPx: Int) : ViewGroup(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        val width = if (unbounded) Int.MAX_VALUE / 2 else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val loose = MeasureSpec.makeMeasureSpec(maxOf(0, width), if (unbounded) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST)
        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val shown = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        for (child in shown) {
            val params = child.layoutParams
            if (params.width != LayoutParams.MATCH_PARENT) {
                child.measure(getChildMeasureSpec(loose, 0, params.width), getChildMeasureSpec(free, 0, params.height))
            }
        }
        shown.forEachIndexed { i, child ->
            if (child.layoutParams.width != LayoutParams.MATCH_PARENT) return@forEachIndexed
            var rest = 0
            for (next in shown.drop(i + 1)) {
                if (next.layoutParams.width == LayoutParams.MATCH_PARENT) break
                rest += gapPx + next.measuredWidth
            }
            val own = if (!unbounded && width - rest >= width / 2) width - rest else width
            child.measure(MeasureSpec.makeMeasureSpec(maxOf(0, own), MeasureSpec.EXACTLY), free)
        }
        val lines = lines(shown.map { it.measuredWidth }, width)
        var used = 0
        var height = 0
        lines.forEachIndexed { n, line ->
            used = maxOf(used, line.sumOf { shown[it].measuredWidth } + gapPx * (line.size - 1))
            height += line.maxOf { shown[it].measuredHeight } + if (n > 0) gapPx else 0
        }
        setMeasuredDimension(
            resolveSize(maxOf(suggestedMinimumWidth, used + paddingLeft + paddingRight), widthMeasureSpec),
            resolveSize(maxOf(suggestedMinimumHeight, height + paddingTop + paddingBottom), heightMeasureSpec),
        )
    }

    /** Indexes of the children on each line, filled greedily. */
    private fun lines(widths: List<Int>, width: Int): List<List<Int>> {
        val lines = ArrayList<MutableList<Int>>()
        var x = 0
        widths.forEachIndexed { i, w ->
            if (lines.isEmpty() || x + gapPx + w > width) {
                lines.add(mutableListOf(i))
                x = w
            } else {
                lines.last().add(i)
                x += gapPx + w
            }
        }
        return lines
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val shown = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val width = r - l - paddingLeft - paddingRight
        val content = lines(shown.map { it.measuredWidth }, width)
        var y = paddingTop + maxOf(0, (b - t - paddingTop - paddingBottom) -
            (content.sumOf { line -> line.maxOf { shown[it].measuredHeight } } + gapPx * (content.size - 1))) / 2
        for (line in content) {
            val lineHeight = line.maxOf { shown[it].measuredHeight }
            var x = 0
            for (i in line) {
                val child = shown[i]
                val left = if (rtl) r - l - paddingRight - x - child.measuredWidth else paddingLeft + x
                val top = y + (lineHeight - child.measuredHeight) / 2
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
                x += child.measuredWidth + gapPx
            }
            y += lineHeight + gapPx
        }
    }
}

/** A wrapping row of buttons or chips. */
typealias FlowRow = WrapRow

typealias ChipFlow = WrapRow
