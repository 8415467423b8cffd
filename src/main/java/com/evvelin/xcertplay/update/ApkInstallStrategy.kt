package com.evvelin.xcertplay.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import com.evvelin.xcertplay.compat.RealApi
import java.io.File

/** Installs an APK through a PackageInstaller session (Android 5.0 and later). */
object ApkInstallStrategy {
    private const val ACTION = "com.evvelin.xcertplay.update.INSTALL_RESULT"

    /**
     * Writes the APK into a session and commits it. [done] gets (installed, installer message)
     * once the installer reports; when it asks the user to confirm, its prompt is opened first.
     */
    fun installWithSession(context: Context, apk: File, done: (Boolean, String?) -> Unit) {
        val app = context.applicationContext
        try {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(apk.length())
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                val action = "$ACTION.$id"
                ContextCompat.registerReceiver(app, Result(done), IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
                // From Android 12 the installer adds its status to the intent, so it must be mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (RealApi.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                val result = PendingIntent.getBroadcast(app, id, Intent(action).setPackage(app.packageName), flags)
                session.commit(result.intentSender)
            }
        } catch (t: Throwable) {
            done(false, "${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private class Result(val done: (Boolean, String?) -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // The final status arrives after the user answered the prompt.
                val opened = confirm != null && runCatching {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
                if (opened) return
            }
            runCatching { context.unregisterReceiver(this) }
            done(status == PackageInstaller.STATUS_SUCCESS, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
