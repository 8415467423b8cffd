package com.evvelin.xcertplay

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.BidiFormatter
import androidx.core.os.ConfigurationCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat

/**
 * Builds the rows of the settings pages that redraw themselves (the Bluetooth receiver and the
 * hotspot pages) on [activity], and redraws them.
 */
class SettingsKit(val activity: DiPlayActivity) {

    /** Whether the screen the page was drawn on is still up. */
    fun alive(): Boolean = !activity.isFinishing && !activity.isDestroyedCompat()

    fun render() = activity.render()

    fun dp(value: Int): Int = activity.dp(value)

    fun miniButton(text: String, onClick: () -> Any?): View = activity.miniButton(text, onClick)

    fun divider(container: LinearLayout) = activity.divider(container)

    fun toggle(container: LinearLayout, title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Any?) =
        activity.toggle(container, title, detail, checked, onChange)

    /** A settings action row whose title is drawn in [color] (a state colour) when given. */
    fun actionRow(container: LinearLayout, title: String, detail: CharSequence, actions: List<View>, color: Int?): WrapRow {
        val row = activity.actionRow(container, title, detail, actions, false)
        if (color != null) ((row.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView)?.setTextColor(color)
        return row
    }

    /**
     * A one-line text field of at most [maxLength] characters; a [password] is hidden unless
     * [shown]. [onChange] hears every edit.
     */
    fun field(text: String, maxLength: Int, password: Boolean, shown: Boolean, hint: String, onChange: (String) -> Unit): EditText =
        EditText(activity).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or when {
                password && shown -> InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                password -> InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            setText(text)
            this.hint = hint
            contentDescription = hint
            textSize = 17f
            setTextColor(Glass.current.text)
            setHintTextColor(Glass.current.muted)
            setBackgroundCompat(Glass.panel(activity, Glass.Kind.CONTROL, 14f))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            minimumHeight = dp(52)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
            })
        }

    @JvmName("actionRowIn")
    fun LinearLayout.actionRow(title: String, detail: CharSequence, actions: List<View>, color: Int?): WrapRow =
        actionRow(this, title, detail, actions, color)

    @JvmName("toggleIn")
    fun LinearLayout.toggle(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Any?) =
        toggle(this, title, detail, checked, onChange)

    @JvmName("dividerIn")
    fun LinearLayout.divider() = divider(this)

    /** The heading of a block of rows inside a card. */
    fun LinearLayout.blockTitle(title: String) {
        addView(activity.label(title, 15, Glass.current.accent, true).apply { setPadding(0, dp(18), 0, dp(4)) })
    }

    /** Greys out the switch of the last toggle row added, so it shows its state but cannot change. */
    fun LinearLayout.disableLastToggle() {
        for (i in childCount - 1 downTo 0) {
            val row = getChildAt(i) as? ViewGroup ?: continue
            val switch = row.getChildAt(row.childCount - 1) as? Switch ?: continue
            switch.isEnabled = false
            row.alpha = 0.5f
            return
        }
    }

    companion object {
        @JvmStatic
        fun showStatus(text: String, context: Context) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }

        /** The code of a failure as a tag that keeps its reading order inside any language. */
        @JvmStatic
        fun small(context: Context, code: String): String {
            val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]
            val tag = "[$code]"
            return (if (locale != null) BidiFormatter.getInstance(locale) else BidiFormatter.getInstance()).unicodeWrap(tag)
        }
    }
}
