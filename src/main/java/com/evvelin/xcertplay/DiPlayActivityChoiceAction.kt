/*
 * Opens a choice dialog built from the labels and values lists with selected.element preselected,
 * and passes the user's result to DiPlayActivityChoiceResultAction along with the shared refs, the
 * callback, the flag and the title.
 */
package com.evvelin.xcertplay

import com.qipay.R
import kotlin.jvm.internal.Ref

class DiPlayActivityChoiceAction(private val activity: DiPlayActivity, private val title: String, private val labels: List<String>, private val selected: Ref.IntRef, private val values: List<String>, private val onResult: (String) -> Unit, private val pending: Ref.ObjectRef<*>, private val flag: Boolean) : () -> Any? {
    override fun invoke(): Any? {
        // A label with no value at its index gets an empty value instead of failing, and every
        // option is built enabled.
        ChoiceDialog.show(activity, title, labels.mapIndexed { index, label -> ChoiceOption(label, values.getOrElse(index) { "" }, true) },
            selected.element, activity.getString(R.string.save), activity.getString(R.string.cancel),
            DiPlayActivityChoiceResultAction(selected, onResult, pending, labels, flag, activity, title))
        return Unit
    }
}
