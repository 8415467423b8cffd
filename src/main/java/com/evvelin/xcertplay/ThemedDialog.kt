package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context

/** An alert builder on the app's dialog theme for the current appearance (see [Appearance.dialog]). */
class ThemedDialog(context: Context, theme: Int) : AlertDialog.Builder(context, theme)
