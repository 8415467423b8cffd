/*
 * Builds the plain views of the full-screen diagnostic panels. The views are a list adapter that
 * turns each item into a monospace text row, a factory for text labels, and a factory for buttons
 * driven by an Action. Colours are read from Glass.current when a row is bound or a button is
 * built, so each new or rebound view follows the current look.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

/** The views of the full-screen diagnostic panels: their texts, action buttons and line list. */
object DiagnosticPanels {

    /** A panel button; [primary] draws it as the panel's main action. */
    class Action(val label: String, val primary: Boolean, val run: () -> Unit)

    /** One plain text row per item of [lines], in a small monospace face. */
    class LineAdapter(private val context: Context, val lines: List<*>) : BaseAdapter() {
        override fun getCount(): Int = lines.size
        override fun getItem(position: Int): Any? = lines[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Reuses convertView only when it is a TextView; otherwise it builds a new row, with the
         * face, size and 4dp padding set once. Text and colour are set on every bind, so a
         * recycled row shows its new item.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView as? TextView ?: TextView(context).apply {
                typeface = Typeface.MONOSPACE
                textSize = 12f
                val pad = context.dpToPx(4)
                setPadding(pad, pad, pad, pad)
            }
            view.setTextColor(Glass.current.text)
            // Items may be null because lines is List<*>; Kotlin's toString on null gives the text
            // "null".
            view.text = lines[position].toString()
            return view
        }
    }

    fun text(context: Context, text: String, sp: Float, color: Int): TextView = TextView(context).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
    }

    fun button(context: Context, action: Action): View = Button(context).apply {
        text = action.label
        isAllCaps = false
        textSize = 16f
        // A primary action gets ON_PRIMARY text on a PRIMARY panel; any other gets the current
        // text colour on a CONTROL panel. Both sit under a ripple in the current ripple colour.
        setTextColor(if (action.primary) Glass.ON_PRIMARY else Glass.current.text)
        setBackgroundCompat(
            rippleCompat(
                ColorStateList.valueOf(Glass.current.ripple),
                Glass.panel(context, if (action.primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL),
                null,
            )
        )
        // Sets both TextView's minHeight and View's minimumHeight, so neither limit lets the
        // button fall below 48dp.
        minHeight = context.dpToPx(48)
        minimumHeight = context.dpToPx(48)
        clearStateListAnimatorCompat()
        setOnClickListener { action.run() }
    }
}
