package com.evvelin.xcertplay

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Takes the option saved in a choice dialog: remembers it in [selected], shows its label in the
 * row held by [pending] and passes the label to [onResult]. Saving the option already selected
 * does nothing unless [reapply] is set.
 */
class DiPlayActivityChoiceResultAction(
    private val selected: Ref.IntRef,
    private val onResult: (String) -> Unit,
    private val pending: Ref.ObjectRef<*>,
    private val labels: List<String>,
    private val reapply: Boolean,
    activity: DiPlayActivity,
    title: String,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (index == selected.element && !reapply) return
        selected.element = index
        (pending.element as? TextView)?.text = labels[index]
        onResult(labels[index])
    }
}
