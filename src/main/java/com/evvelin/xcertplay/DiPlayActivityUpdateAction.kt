/*
 * Two update-screen actions chosen by classId. Id 0 checks for an update. It needs an http or
 * https source URL with a host; without one it asks the user to set the URL, and with one it runs
 * the check on a daemon thread named update-check. Any other id installs the kept download. It
 * drops the download first if its file is gone, and asks for the unknown-sources permission when
 * the platform requires it.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import android.widget.TextView
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi

class DiPlayActivityUpdateAction(private val activity: DiPlayActivity, private val view: TextView, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
                val baseUrl = prefs.getString("update_base_url", null).orEmpty()
                if (!looksLikeBaseUrl(baseUrl)) {
                    view.setText(activity.getString(R.string.update_set_url_first))
                    activity.editUpdateSourceUrl()
                } else {
                    view.setText(activity.getString(R.string.update_checking))
                    // The installed version code is read on the calling thread and handed to the
                    // worker together with the base URL and the status view.
                    val installedCode = activity.installedVersionCode()
                    // As a daemon thread, a slow or stuck check does not keep the process alive.
                    Thread(DiPlayActivityUpdateCheckAction(baseUrl, installedCode, activity, view), "update-check").apply { isDaemon = true; start() }
                }
            }
            else -> {
                // A kept update whose apk is no longer a file counts as absent, so the field is
                // cleared and the kept-update view is redrawn.
                val kept = DiPlayActivity.keptUpdate?.takeIf { it.apk.isFile }
                if (kept == null) { DiPlayActivity.keptUpdate = null; activity.showKeptUpdate() } else {
                    val unknownSources = activity.unknownSourcesSetting()
                    // From Android O onward the install request always goes ahead; on older
                    // versions a nonzero unknown-sources setting is required.
                    val canRequestInstall = RealApi.SDK_INT >= Build.VERSION_CODES.O || unknownSources != 0
                    // The waiting flag is set before showKeptUpdate redraws, so the view can show
                    // that the install is waiting on that setting.
                    if (!canRequestInstall) { kept.waitingForUnknownSources = true; activity.showKeptUpdate(); activity.askForUnknownSources() }
                    else {
                        kept.waitingForUnknownSources = false
                        activity.verifyAndInstall(view, kept.available, kept.apk)
                    }
                }
            }
        }
        return Unit
    }
}

/** Whether [url] is an http(s) address with a host, as the update source must be. */
private fun looksLikeBaseUrl(url: String): Boolean =
    runCatching { java.net.URI(url.trim()) }.getOrNull()
        ?.let { (it.scheme == "http" || it.scheme == "https") && !it.host.isNullOrEmpty() } == true
