package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display
import com.evvelin.xcertplay.compat.systemService

/**
 * Covers the chosen cluster display while a settings page is in front and the cluster map is on:
 * the map presentation with its "waiting for map" label and no stream. A presentation lives on
 * its activity's window, so it belongs to [owner] and goes when that activity pauses.
 */
object GenericClusterPlaceholder {
    var owner: Activity? = null
        private set
    private var shown: GenericClusterPresentation? = null

    /** Shows, moves or takes down the placeholder to match the cluster-map setting and choice. */
    fun ensure(activity: Activity) {
        val on = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("cluster_map_enabled", false)
        val candidate = if (!on || activity.isFinishing) null
        else Appearance.select(Appearance.candidates(activity), Appearance.choice(activity))
        val current = shown
        if (current != null && (candidate == null || owner !== activity || current.display.displayId != candidate.id)) {
            dismiss(if (candidate == null) "cluster map off or no display" else "display or owner changed")
        }
        if (candidate == null || shown != null) return
        val display = activity.systemService(DisplayManager::class.java)?.getDisplay(candidate.id) ?: return
        val placeholder = GenericClusterPresentation(activity, display, candidate.width, candidate.height) { _: Any? -> }
        runCatching { placeholder.show() }
            .onSuccess { shown = placeholder; owner = activity }
            .onFailure { Log.w("DiPlay-Cluster", "placeholder not shown on display ${candidate.id}", it) }
    }

    fun dismiss(reason: String) {
        shown?.let {
            runCatching { it.dismiss() }
            Log.i("DiPlay-Cluster", "placeholder dismissed: $reason")
        }
        shown = null
        owner = null
    }

    /**
     * The display the cluster map goes to: a BYD cluster's projection display, else the chosen
     * generic one; null when there is none. The projection display is the same for every
     * instrument [theme].
     */
    fun findDisplay(activity: Activity, @Suppress("UNUSED_PARAMETER") theme: DiLink51ClusterLayout.Theme): Display? =
        Appearance.presentationDisplays(activity).firstOrNull { it.name.orEmpty().contains("fission_bg_XDJAScreenProjection") }
            ?: Appearance.select(Appearance.candidates(activity), Appearance.choice(activity))?.let {
                activity.systemService(DisplayManager::class.java)?.getDisplay(it.id)
            }
}
