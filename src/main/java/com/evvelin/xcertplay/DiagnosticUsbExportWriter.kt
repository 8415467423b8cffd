package com.evvelin.xcertplay

import android.content.Context

/**
 * The write step of the USB export ([id] 1): builds the diagnostic report and saves it as
 * [fileName] on a USB drive, or on the head unit's storage when no drive takes it.
 */
class DiagnosticUsbExportWriter(private val fileName: String, private val id: Int, private val activity: DiPlayActivity) : (Context) -> Any? {
    override fun invoke(context: Context): Any? =
        DiagnosticUsbExport.export(context, fileName, activity.buildDiagnosticReportText(context))
}
