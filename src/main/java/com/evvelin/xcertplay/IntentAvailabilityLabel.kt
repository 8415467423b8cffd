package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent

/**
 * Labels one settings page for a joined list: its component (or action) and whether it opens on
 * this head unit. [classId] 1 is the only label in use.
 */
class IntentAvailabilityLabel(private val context: Context, @Suppress("UNUSED_PARAMETER") classId: Int) : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence {
        val intent = item as? Intent ?: return item.toString()
        val found = intent.resolveActivity(context.packageManager) != null
        return (intent.component?.flattenToShortString() ?: intent.action) + if (found) " (found)" else " (missing)"
    }
}
