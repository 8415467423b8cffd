// Stand-in for reading the BYD cluster's navigation mode (through the adb shell, absent here), which pauses the cluster map stream.
package com.evvelin.xcertplay.hud

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** State of the cluster-map pause task. */
object BydClusterMapPause {
    @JvmField val tickerStarted = AtomicBoolean()
    @JvmField @Volatile var context: Context? = null
    @JvmField @Volatile var streamControl: ((@JvmSuppressWildcards Boolean) -> Unit)? = null
    @JvmField @Volatile var clusterMapShown = false
    @JvmField @Volatile var lastMode: BydClusterNaviMode? = null
    @JvmField val shell = BydServiceShell()

    /** The cluster's navigation mode; it is read through the adb shell, so here it is never known. */
    @JvmField val readMode: (Context) -> BydClusterNaviMode? = { null }
}
