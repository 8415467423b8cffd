package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import androidx.core.content.ContextCompat
import com.evvelin.xcertplay.orchestration.CarPlayController
import java.lang.ref.WeakReference

/**
 * Keeps a CarPlay session running while the CarPlay screen is not in front, with
 * [DiPlaySessionService] in the foreground for it. The CarPlay screen attaches its session and
 * the way to shut it down; anyone may stop it.
 */
object CarPlayBackgroundSession {
    /** The session is connected (CarPlay runs on the iPhone). */
    @JvmField
    @Volatile
    var active = false

    /** The iPhone's main picture stream is running. */
    @Volatile
    var pictureStream = false

    /** While armed, the session stays when its screen goes behind. */
    @Volatile
    var armed = false
        private set

    private var owner: WeakReference<Activity>? = null
    private var controller: CarPlayController? = null
    private var shutdown: ((() -> Unit) -> Unit)? = null

    @Synchronized
    fun hasSession(): Boolean = controller != null

    @Synchronized
    fun isOwner(host: Any?): Boolean = host != null && owner?.get() === host

    /** [host] runs [session]; [shutdown] ends it and runs its argument when done. Starts the service. */
    @Synchronized
    fun attach(host: Activity, session: CarPlayController, shutdown: (() -> Unit) -> Unit) {
        owner = WeakReference(host)
        controller = session
        this.shutdown = shutdown
        armed = true
        ContextCompat.startForegroundService(host.applicationContext, Intent(host.applicationContext, DiPlaySessionService::class.java))
        // The car outputs (HUD, cluster, gear and speed) run while a session does.
        host.applicationContext.startService(Intent(host.applicationContext, CarPlayService::class.java))
    }

    /** The host ended its session by itself. */
    @Synchronized
    fun detach(host: Activity) {
        if (owner?.get() === host) clear()
    }

    /** Ends the session and stops the service; [done] runs once it has shut down (at once without one). */
    fun stop(done: () -> Unit) {
        val end = synchronized(this) { shutdown.also { clear() } }
        if (end != null) end(done) else done()
    }

    /** The session will not outlive its screen any more; a running one ends now. */
    fun disarm() {
        armed = false
        stop {}
    }

    private fun clear() {
        owner?.get()?.applicationContext?.let {
            it.stopService(Intent(it, DiPlaySessionService::class.java))
            it.stopService(Intent(it, CarPlayService::class.java))
        }
        owner = null
        controller = null
        shutdown = null
        active = false
        pictureStream = false
        armed = false
    }
}
