/*
 * The row builds its views once in init, and bind() refills them from a ConnectionUi.Row each time
 * the connection state changes. On every bind the bar segments and the buttons are rebuilt from
 * scratch, and any part with no content is hidden. A button's enabled state comes from the row's
 * own state when bind creates it, and later calls to setEnabled update it.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The connection status row of the home page: a tone dot and the title, the path in use, a bar
 * with one segment per step group, the detail line and the buttons, whose taps go to [onAction].
 * Disabling the row disables its buttons.
 */
class ConnectionStatusRow(context: Context, @JvmField val onAction: (ConnectionUi.RowAction) -> Unit) :
    LinearLayout(context) {

    /** The tone dot; the dashboard reads [tone] to colour its panel. */
    class Icon(context: Context) : View(context) {
        /**
         * onDraw reads this field, so a change only shows after invalidate(), which is why bind
         * calls invalidate() right after setting it.
         */
        @JvmField var tone = ConnectionUi.Tone.IDLE
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            // The colour is looked up from Glass.current on every draw, so a palette change shows
            // at the next redraw.
            paint.color = when (tone) {
                ConnectionUi.Tone.OK -> Glass.current.good
                ConnectionUi.Tone.BAD -> Glass.current.bad
                ConnectionUi.Tone.BUSY -> Glass.current.accent
                ConnectionUi.Tone.IDLE -> Glass.current.muted
            }
            // The radius is half the shorter side, so the 12dp square slot gives a 6dp circle that
            // fills it.
            canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
        }
    }

    @JvmField val icon = Icon(context)
    @JvmField val title = text(18f, Glass.current.text).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val path = text(13f, Glass.current.muted)
    private val bar = LinearLayout(context)
    @JvmField val sub = text(14f, Glass.current.muted)
    @JvmField val buttons = WrapRow(context, context.dpToPx(8))

    init {
        orientation = VERTICAL
        setPadding(context.dpToPx(16), context.dpToPx(12), context.dpToPx(16), context.dpToPx(12))
        setBackgroundCompat(Glass.panel(context, Glass.Kind.CARD))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The dot has a fixed 12×12dp size with a 10dp end margin, and the title takes weight
            // 1 to fill the rest of the line.
            addView(icon, LayoutParams(context.dpToPx(12), context.dpToPx(12)).apply { setMarginEndCompat(context.dpToPx(10)) })
            addView(title, LayoutParams(0, -2, 1f))
        })
        addView(path)
        addView(bar, LayoutParams(-1, context.dpToPx(4)).apply { topMargin = context.dpToPx(6) })
        addView(sub, LayoutParams(-1, -2).apply { topMargin = context.dpToPx(4) })
        addView(buttons, LayoutParams(-1, -2).apply { topMargin = context.dpToPx(8) })
    }

    private fun text(sp: Float, color: Int) = TextView(context).apply {
        textSize = sp
        setTextColor(color)
    }

    fun bind(row: ConnectionUi.Row) {
        icon.tone = row.tone
        icon.invalidate()
        title.text = row.title
        // When third is null, the text is still cleared to an empty string, so a hidden line never
        // keeps text from an earlier bind.
        sub.text = row.third ?: ""
        sub.visibility = if (row.third == null) GONE else VISIBLE
        // For example, paths ["A", "B"] become "A · B". An empty list hides the line.
        path.text = row.paths.joinToString(" \u00b7 ")
        path.visibility = if (row.paths.isEmpty()) GONE else VISIBLE
        // The bar is cleared first so that repeated binds replace the segments instead of adding
        // more each time.
        bar.removeAllViews()
        // Each segment has zero width and weight 1, so all segments share the bar equally. Every
        // segment after the first has a 3dp start gap.
        row.segments.forEachIndexed { i, mark ->
            bar.addView(View(context).apply { setBackgroundColor(ConnectionUi.tint(mark)) },
                LayoutParams(0, -1, 1f).apply { if (i > 0) setMarginStartCompat(context.dpToPx(3)) })
        }
        bar.visibility = if (row.segments.isEmpty()) GONE else VISIBLE
        buttons.removeAllViews()
        for (button in row.buttons) {
            buttons.addView(TextView(context).apply {
                text = button.label
                textSize = 15f
                setTextColor(Glass.current.text)
                gravity = Gravity.CENTER
                minHeight = context.dpToPx(40)
                setPadding(context.dpToPx(16), 0, context.dpToPx(16), 0)
                setBackgroundCompat(rippleCompat(ColorStateList.valueOf(Glass.current.ripple),
                    Glass.panel(context, Glass.Kind.CONTROL), null))
                // New buttons copy the row's current enabled state, because setEnabled only
                // reaches buttons that already exist when it is called.
                isEnabled = this@ConnectionStatusRow.isEnabled
                setOnClickListener(ViewClickAction(this@ConnectionStatusRow, 2, button))
            })
        }
        buttons.visibility = if (row.buttons.isEmpty()) GONE else VISIBLE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // This covers buttons that already exist. Buttons added later by bind take the state
        // themselves, so the row and its buttons stay in step in either order.
        for (i in 0 until buttons.childCount) buttons.getChildAt(i).isEnabled = enabled
    }
}
