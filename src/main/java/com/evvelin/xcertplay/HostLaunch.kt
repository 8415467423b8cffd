package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Whether the CarPlay screen may come forward by itself: the person stopped CarPlay, left it on
 * purpose, or has one of the app's own pages open. Holds the live home and CarPlay screens.
 */
object HostLaunch {
    /** The person stopped CarPlay; automatic starts and returns stay off until they connect again. */
    @JvmField
    @Volatile
    var userStopped = false

    /** The person left CarPlay for another app's page on purpose. */
    @Volatile
    var leftOnPurpose = false

    /** The home screen comes back after the person went to another app; read and cleared under this monitor. */
    var homeReopen = false

    @JvmField
    @Volatile
    var live: WeakReference<CarPlayHostActivity>? = null

    @Volatile
    var home: WeakReference<DiPlayActivity>? = null

    private var installed = false
    private var pagesStarted = 0

    @JvmStatic
    fun personStopped(reason: String) {
        userStopped = true
        Log.i("xcertplay-boot", "CarPlay stopped by the person: $reason")
    }

    /** A CarPlay screen exists and is not shutting down, even before its session is up. */
    fun connecting(): Boolean = live?.get()?.let { !it.isFinishing && !it.shuttingDown.get() } ?: false

    /** One of the app's own pages (not the CarPlay screen) is started. */
    @Synchronized
    fun anyStarted(): Boolean = pagesStarted > 0

    /** The person pressed Home or switched app from the home screen. */
    @Synchronized
    fun leavingToAnotherApp() {
        homeReopen = true
    }

    /** The home screen starts [intent]; a page of another package is a deliberate leave. */
    fun pageStarted(intent: Intent, packageName: String) {
        val target = intent.component?.packageName ?: intent.`package`
        if (target != null && target != packageName) leftOnPurpose = true
    }

    /** Counts the app's started pages; installed once per process. */
    @Synchronized
    fun install(application: Application) {
        if (installed) return
        installed = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (activity !is CarPlayHostActivity) synchronized(HostLaunch) { pagesStarted++ }
            }

            override fun onActivityStopped(activity: Activity) {
                if (activity !is CarPlayHostActivity) synchronized(HostLaunch) { pagesStarted = (pagesStarted - 1).coerceAtLeast(0) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
