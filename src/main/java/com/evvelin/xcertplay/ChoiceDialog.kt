package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.core.widget.CompoundButtonCompat
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.usbbt.UsbBtSession

/** One row of a [ChoiceDialog]: a title, a line saying what it does, and whether it can be picked. */
data class ChoiceOption(val label: String, val description: String, val enabled: Boolean)

/** Single-choice dialogs whose rows explain each option, with Save and Cancel. */
object ChoiceDialog {

    /** The USB Bluetooth receiver: [ok] when the app may open it; [detail] is its product name. */
    class Dongle(val ok: Boolean, val detail: String?)

    /** The plugged-in USB Bluetooth receiver, or null when there is none. */
    @JvmStatic
    fun dongle(context: Context): Dongle? {
        val device = UsbBtSession.dongle(context) ?: return null
        return Dongle(
            UsbBtSession.hasPermission(context, device),
            if (RealApi.SDK_INT >= 21) device.productName else null,
        )
    }

    /** [onPick] gets the chosen index when Save is pressed. */
    @JvmStatic
    fun show(
        activity: Activity,
        title: String,
        options: List<ChoiceOption>,
        selected: Int,
        save: String,
        cancel: String,
        onPick: (Int) -> Unit,
    ) = show(activity, title, options, selected, save, cancel, {}, {}, onPick)

    /**
     * [onSelect] hears each row as it is tapped (a preview), [onCancel] that the dialog closed
     * without saving, and [onSave] the index that was saved.
     */
    @JvmStatic
    fun show(
        activity: Activity,
        title: String,
        options: List<ChoiceOption>,
        selected: Int,
        save: String,
        cancel: String,
        onSelect: (Int) -> Unit,
        onCancel: () -> Unit,
        onSave: (Int) -> Unit,
    ) {
        val dp = activity.resources.displayMetrics.density
        var chosen = selected
        val group = RadioGroup(activity).apply {
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
        }
        options.forEachIndexed { index, option ->
            val text = SpannableStringBuilder(option.label)
            if (option.description.isNotEmpty()) {
                val start = text.length
                text.append('\n').append(option.description)
                text.setSpan(AbsoluteSizeSpan(13, true), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(ForegroundColorSpan(Glass.current.muted), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            group.addView(RadioButton(activity).apply {
                id = index + 1
                this.text = text
                textSize = 17f
                setTextColor(Glass.current.text)
                isEnabled = option.enabled
                alpha = if (option.enabled) 1f else 0.5f
                minHeight = (56 * dp).toInt()
                setPadding(paddingLeft, (8 * dp).toInt(), paddingRight, (8 * dp).toInt())
                CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(Glass.current.accent))
            })
        }
        if (selected in options.indices) group.check(selected + 1)
        group.setOnCheckedChangeListener { _, id ->
            if (id > 0 && group.findViewById<CompoundButton>(id)?.isChecked == true) {
                chosen = id - 1
                onSelect(chosen)
            }
        }
        var saved = false
        val dialog = Appearance.dialog(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(group) })
            .setPositiveButton(save) { _, _ ->
                saved = true
                if (chosen in options.indices) onSave(chosen)
            }
            .setNegativeButton(cancel, null)
            .create()
        dialog.setOnDismissListener { if (!saved) onCancel() }
        dialog.show()
        Appearance.followAppDirection(dialog)
    }
}
