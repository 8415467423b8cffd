/*
 * Centres each visible child and shrinks it with view scale, not re-layout, when its natural
 * height is larger than the box. onMeasure works out this box's own fit. A Group takes the
 * smallest fit among its live boxes and pushes that scale to all of them, so measuring one box can
 * rescale its siblings. onLayout centres the children and applies the scale again, so the pivots
 * use the final sizes.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * Centres its content and scales it down when it is taller than the box. Boxes of one [Group] all
 * use the smallest scale any of them needs, so side-by-side tiles keep one text size.
 */
class FitBox(context: Context, private val group: Group?) : FrameLayout(context) {

    class Group {
        /**
         * Weak references let boxes be collected without being removed; cleared entries stay in
         * the list and are skipped.
         */
        internal val boxes = ArrayList<WeakReference<FitBox>>()

        /**
         * Example: live boxes with fits 1, 0.8 and 0.9 give 0.8; with no live box the scale is 1.
         */
        internal fun scale(): Float = boxes.mapNotNull { it.get() }.minOfOrNull { it.fit } ?: 1f

        internal fun apply() = boxes.forEach { it.get()?.applyScale() }
    }

    /** The scale this box's own content needs. */
    private var fit = 1f

    init {
        group?.boxes?.add(WeakReference(this))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val width = maxOf(0, MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
        val height = maxOf(0, MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom)
        var naturalWidth = 0
        var natural = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val spec = when {
                widthMode == MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                child.layoutParams.width == LayoutParams.MATCH_PARENT -> MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                else -> MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
            }
            // An unbounded height lets the child report its full natural height, which the fit is
            // then based on.
            child.measure(spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            naturalWidth = maxOf(naturalWidth, child.measuredWidth)
            natural = maxOf(natural, child.measuredHeight)
        }
        // Shrinks only when the height is bounded and the content is taller. Example: 200px of
        // room and 250px of content give 0.8.
        fit = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && natural > height && natural > 0) {
            height.toFloat() / natural
        } else 1f
        // Reports the unscaled content size, clamped by the specs; the scale changes only how the
        // children are drawn.
        setMeasuredDimension(
            resolveSize(naturalWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(natural + paddingTop + paddingBottom, heightMeasureSpec),
        )
        if (group != null) group.apply() else applyScale()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left - paddingLeft - paddingRight
        val height = bottom - top - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // A child wider than the box gets a negative offset, so its overflow is split evenly
            // on both sides.
            val x = paddingLeft + (width - child.measuredWidth) / 2
            val y = paddingTop + (height - child.measuredHeight) / 2
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
        applyScale()
    }

    private fun applyScale() {
        val scale = group?.scale() ?: fit
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // A pivot at the child's centre keeps it centred as it shrinks.
            child.pivotX = child.measuredWidth / 2f
            child.pivotY = child.measuredHeight / 2f
            child.scaleX = scale
            child.scaleY = scale
        }
    }
}
