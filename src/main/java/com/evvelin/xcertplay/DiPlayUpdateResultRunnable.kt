/*
 * Acts on the UI thread on the result of an update download. With classId 0 it reads the APK
 * verification. A good APK is either staged for the next start with a record in preferences, or
 * installed through the unknown-sources prompt, a PackageInstaller session on a background thread,
 * or the system install intent. Any failed check deletes the file and shows why. The session's
 * callback posts a new instance with classId 1 through the secondary constructor; that instance
 * reports success, offers a privileged install for refusal-like messages, or falls back to the
 * system intent.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.update.ApkInstallStrategy
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

/**
 * The update's next step on the UI thread; [classId] 0 acts on the verification of the downloaded
 * APK, 1 on the installer's outcome.
 */
class DiPlayUpdateResultRunnable(
    private val activity: DiPlayActivity,
    private val available: UpdateChecker.Outcome.Available,
    private val file: File,
    private val payload: Any?,
    private val flag: Boolean,
    private val status: TextView,
    private val classId: Int = 0,
) : Runnable {

    /**
     * The argument order differs from the primary constructor: message goes to payload, installed
     * to flag, and classId is 1.
     */
    constructor(
        activity: DiPlayActivity,
        installed: Boolean,
        status: TextView,
        message: String?,
        file: File,
        available: UpdateChecker.Outcome.Available,
    ) : this(activity, available, file, message, installed, status, 1)
    /**
     * Any classId other than 0 takes the installer-outcome path.
     */
    override fun run() {
        when (classId) {
            0 -> {
                // Here flag means the update should be staged for later rather than installed now.
                val v = payload as ApkInstaller.Verification
                val auto = flag
                // This runs before anything touches status or opens dialogs.
                if (activity.isFinishing || activity.isDestroyedCompat) {
                    // Activity is gone: pass the update on.
                    activity.handUpdateOn(available, file)
                    return
                }
                when (v) {
                    is ApkInstaller.Verification.Ok -> {
                        if (auto) {
                            // Keep it on disk for the next start instead of installing now.
                            val context = activity.applicationContext
                            val m = available.manifest
                            // Any exception while moving, copying or writing gives false, as does
                            // a failed commit(); both show the storage failure.
                            val kept = runCatching {
                                // The target is fixed, so a new staged APK replaces the one before
                                // it.
                                val target = File(File(context.filesDir, "update"), "staged.apk")
                                target.parentFile?.mkdirs()
                                // Renaming is tried first. Copying over an earlier staged APK and
                                // then deleting covers the case where the rename fails.
                                if (file.absolutePath != target.absolutePath && !file.renameTo(target)) {
                                    file.copyTo(target, overwrite = true)
                                    file.delete()
                                }
                                // bootStart is clock time minus time since boot; for example
                                // 1,000,000 ms minus 200,000 ms gives 800,000 ms.
                                context.getSharedPreferences("free_auto_staged_update", Context.MODE_PRIVATE)
                                    .edit()
                                    .putInt("versionCode", m.versionCode)
                                    .putString("versionName", m.versionName)
                                    .putString("apk", m.apk)
                                    .putString("sha256", m.sha256)
                                    .putLong("size", m.size)
                                    .putString("notes", m.notes)
                                    .putString("apkUrl", available.apkUrl)
                                    // Wall-clock time of the current boot.
                                    .putLong("bootStart", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                                    // commit() so the record is on disk before this returns.
                                    .commit()
                            }.getOrDefault(false)
                            if (kept) {
                                Log.i("DiPlayUpdate", "update ${m.versionName} verified and kept for the next start (CarPlay running)")
                                status.text = activity.getString(R.string.update_staged, m.versionName)
                                // Redraws only when the settings page is showing, so the staged
                                // state appears there.
                                if (activity.page == "settings") activity.render()
                            } else {
                                status.text = activity.getString(R.string.update_download_failed, "storage")
                            }
                        } else {
                            val sdk = RealApi.SDK_INT
                            val unknownSources = activity.unknownSourcesSetting()
                            // A setting value of 0 means the switch is off; this path is taken
                            // only below API 26.
                            if (sdk < 26 && unknownSources == 0) {
                                // Below Android 8 the unknown-sources switch must be on:
                                // keep the update and ask for the switch first.
                                val kept = DiPlayActivity.KeptUpdate(available, file)
                                kept.waitingForUnknownSources = true
                                DiPlayActivity.keptUpdate = kept
                                Log.i("DiPlayUpdate", "unknown sources off: update kept, asking for the switch first")
                                activity.showKeptUpdate()
                                activity.askForUnknownSources()
                            } else if (sdk >= 21) {
                                // PackageInstaller session on a background thread; the result
                                // is handled on the UI thread.
                                status.text = activity.getString(R.string.update_installing)
                                // The callback may run on the installer thread, so it posts a
                                // classId 1 instance; the reason becomes that instance's payload.
                                val done: (Boolean, String?) -> Unit = { installed, reason ->
                                    activity.runOnUiThread(
                                        DiPlayUpdateResultRunnable(activity, installed, status, reason, file, available)
                                    )
                                }
                                val context = activity.applicationContext
                                if (sdk < 21) {
                                    done(false, "PackageInstaller needs Android 5.0")
                                } else {
                                    val thread = Thread(
                                        Runnable { ApkInstallStrategy.installWithSession(context, file, done) },
                                        "update-session",
                                    )
                                    // As a daemon thread it does not keep the JVM alive while the
                                    // session is pending.
                                    thread.isDaemon = true
                                    thread.start()
                                }
                            } else {
                                // Below API 21 only the system install prompt is left.
                                DiPlayActivity.keptUpdate = DiPlayActivity.KeptUpdate(available, file)
                                // The update is recorded in keptUpdate before the system prompt
                                // opens.
                                activity.installViaSystemIntent(file, status)
                            }
                        }
                    }
                    is ApkInstaller.Verification.ShaMismatch -> {
                        // Each refusal deletes the file, ignoring any failure, shows a short
                        // status and passes the full text to refuseUpdate.
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_refused_sha_short)
                        activity.refuseUpdate(activity.getString(R.string.update_refused_sha))
                    }
                    is ApkInstaller.Verification.PackageMismatch -> {
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_refused_package_short)
                        activity.refuseUpdate(
                            activity.getString(
                                R.string.update_refused_package,
                                v.actual ?: "?",
                                v.expected,
                            )
                        )
                    }
                    is ApkInstaller.Verification.SignatureMismatch -> {
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_refused_signature_short)
                        activity.refuseUpdate(activity.getString(R.string.update_refused_signature))
                    }
                    is ApkInstaller.Verification.VersionMismatch -> {
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_refused_version_short)
                        activity.refuseUpdate(
                            activity.getString(
                                R.string.update_refused_version,
                                v.announced.toString(),
                                v.actual?.toString() ?: "?",
                                v.installed.toString(),
                            )
                        )
                    }
                    is ApkInstaller.Verification.Incompatible -> {
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_refused_incompatible_short)
                        activity.refuseUpdate(
                            activity.getString(R.string.update_refused_incompatible, v.reason)
                        )
                    }
                    is ApkInstaller.Verification.Error -> {
                        // An error only sets the status text; unlike the mismatch branches, it
                        // does not call refuseUpdate.
                        try { file.delete() } catch (_: Throwable) {}
                        status.text = activity.getString(R.string.update_check_failed, v.reason)
                    }
                }
            }
            else -> {
                // In this branch the payload is the installer's message and flag tells whether the
                // install succeeded.
                val raw = payload as String?
                val installed = flag
                // A finished activity ends this branch quietly; nothing is handed on, unlike
                // branch 0.
                if (activity.isFinishing || activity.isDestroyedCompat) return
                if (installed) {
                    status.text = activity.getString(R.string.update_installed)
                } else {
                    // Installer messages that point to the package being refused outright.
                    val msg = raw?.lowercase().orEmpty()
                    val sigIsh = "install_failed_invalid_apk" in msg ||
                        "apkauth" in msg ||
                        "whitelist" in msg ||
                        "not allowed by" in msg ||
                        "rejected by" in msg
                    if (sigIsh) {
                        // The negative button has no listener, so it only closes the dialog.
                        val dialog = Appearance.dialog(activity)
                            .setTitle(activity.getString(R.string.update_blocked_title))
                            .setMessage(activity.getString(R.string.update_blocked_message))
                            .setPositiveButton(activity.getString(R.string.update_try_privileged), DiPlayDialogButtonListener(activity, file, status, 2))
                            .setNegativeButton(activity.getString(R.string.cancel), null)
                            .create()
                        dialog.show()
                        Appearance.followAppDirection(dialog)
                    } else {
                        // Fall back to the system install prompt.
                        DiPlayActivity.keptUpdate = DiPlayActivity.KeptUpdate(available, file)
                        // keptUpdate is set first, as on the other system-intent path.
                        activity.installViaSystemIntent(file, status)
                    }
                }
            }
        }
    }
}
