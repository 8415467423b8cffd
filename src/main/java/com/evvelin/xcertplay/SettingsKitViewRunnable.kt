package com.evvelin.xcertplay

import android.graphics.Rect
import android.view.View

/**
 * Posted on a freshly built settings row to scroll it into view once it is laid out. [id] tells the
 * caller apart (0 hotspot result row, 2 receiver self-test row, 3 wheel-key result row); all are
 * revealed the same way.
 */
class SettingsKitViewRunnable(private val view: View, private val id: Int) : Runnable {
    override fun run() {
        if (view.parent == null) return
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), false)
        view.parent?.requestChildFocus(view, view)
    }
}
