package com.evvelin.xcertplay

import android.content.Context
import android.os.Environment
import com.evvelin.xcertplay.compat.RealApi
import java.io.File

/**
 * Saves the diagnostic report to a USB drive plugged into the head unit: its top folder when the
 * system lets the app write there, else the app's folder on the drive, else the head unit's
 * shared storage.
 */
object DiagnosticUsbExport {
    enum class Kind { USB_OTG, USB_OTG_PRIVATE, INTERNAL_SHARED }

    class Result(val kind: Kind, val path: String)

    fun export(context: Context, fileName: String, text: String): Result {
        val dirs = context.getExternalFilesDirs(null).toList()
        // The first entry is the primary shared storage; the others are removable volumes.
        val removable = dirs.drop(1).filterNotNull().filter {
            RealApi.SDK_INT < 21 || Environment.isExternalStorageRemovable(it)
        }
        for (appDir in removable) {
            val root = File(appDir.path.substringBefore("/Android/data/"))
            write(File(root, fileName), text)?.let { return Result(Kind.USB_OTG, it.path) }
        }
        for (appDir in removable) {
            write(File(appDir, fileName), text)?.let { return Result(Kind.USB_OTG_PRIVATE, it.path) }
        }
        val shared = dirs.firstOrNull() ?: context.filesDir
        val file = File(shared, fileName)
        file.parentFile?.mkdirs()
        file.writeText(text)
        return Result(Kind.INTERNAL_SHARED, file.path)
    }

    private fun write(file: File, text: String): File? = runCatching {
        file.parentFile?.mkdirs()
        file.writeText(text)
        file
    }.getOrNull()
}
