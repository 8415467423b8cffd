package com.evvelin.xcertplay

import android.util.Log
import android.widget.TextView
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.RootShell
import com.qipay.R
import java.io.File

/**
 * Installs a downloaded update through a root shell (`pm install -r`), for head units whose
 * installer refuses it, and shows the outcome in [status]. [classId] is the id its caller
 * passes (4, the root install).
 */
class DiPlayUpdateRootInstallRunnable(
    private val activity: DiPlayActivity,
    private val apk: File,
    private val status: TextView,
    private val classId: Int,
) : Runnable {
    override fun run() {
        // Single quotes keep the shell from reading anything in the path.
        val output = RootShell.run("pm install -r '" + apk.path.replace("'", "'\\''") + "'")
        val installed = output?.contains("Success") == true
        Log.i("DiPlayUpdate", "root install ($classId): " + (output?.trim() ?: "no root shell"))
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyedCompat()) return@runOnUiThread
            status.text = if (installed) activity.getString(R.string.update_installed)
            else activity.getString(R.string.update_install_failed, output?.trim()?.takeIf { it.isNotEmpty() } ?: "no root")
        }
    }
}
