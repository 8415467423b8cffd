package com.evvelin.xcertplay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.hud.BydBatteryStatus
import com.evvelin.xcertplay.hud.BydClusterMapPause
import com.evvelin.xcertplay.hud.BydNavigationOutputs
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.hud.BydWheelSpeedSource
import com.evvelin.xcertplay.transport.VehicleGear
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the BYD outputs of the HUD card beside CarPlay: navigation on the HUD and cluster, the
 * cluster-map pause, the car battery for the iPhone, and the gear and wheel-speed readings (for
 * tunnels and for video while parked). The card's switches reach the running instance through
 * the companion; a later start reads the saved settings.
 */
class CarPlayService : Service() {
    private var sampling: ScheduledFuture<*>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        shared = this
        wheelSpeed = BydOutputSettings.wheelSpeedToIphone(this)
        videoWhileParked = BydOutputSettings.videoWhileParked(this)
        BydClusterMapPause.context = applicationContext
        BydWheelSpeedSource.context = applicationContext
        // The pause check runs for the life of the process; with the option off a check resumes
        // the stream.
        if (BydClusterMapPause.tickerStarted.compareAndSet(false, true)) {
            worker.scheduleWithFixedDelay(CarPlayDeferredTask(13), 0, 2, TimeUnit.SECONDS)
        }
        if (BydOutputSettings.enabled(this)) show(this)
        setBatteryEnabled(BydOutputSettings.batteryToIphone(this))
        updateSampling()
    }

    override fun onDestroy() {
        if (shared === this) shared = null
        wheelSpeed = false
        videoWhileParked = false
        updateSampling()
        hide(this)
        super.onDestroy()
    }

    /** Reads gear and wheel speed while either is wanted; otherwise closes the shell. */
    private fun updateSampling() {
        val wanted = wheelSpeed || videoWhileParked
        if (wanted && sampling == null) {
            sampling = worker.scheduleWithFixedDelay({ sample() }, 0, 250, TimeUnit.MILLISECONDS)
        } else if (!wanted && sampling != null) {
            sampling?.cancel(false)
            sampling = null
            VideoInCar.allowed = false
            worker.execute(CarPlayDeferredTask(15))
        }
    }

    private fun sample() {
        CarPlayDeferredTask(16).run()
        val parked = videoWhileParked && BydWheelSpeedSource.gear == VehicleGear.PARK
        // Leaving P closes an open player.
        if (VideoInCar.allowed && !parked) main.post(CarPlayDeferredTask(5))
        VideoInCar.allowed = parked
    }

    companion object {
        private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "diplay-byd-outputs").apply { isDaemon = true } }
        private val main = Handler(Looper.getMainLooper())
        @Volatile private var wheelSpeed = false
        @Volatile private var videoWhileParked = false

        /** The running instance, or null. */
        @Volatile
        var shared: CarPlayService? = null
            private set

        /** Puts the route guidance back on the HUD and cluster. */
        fun show(ctx: Context) = BydNavigationOutputs.start(ctx.applicationContext)

        /** Takes the route guidance off the HUD and cluster. */
        fun hide(@Suppress("UNUSED_PARAMETER") ctx: Context) {
            BydNavigationOutputs.standalone.clear()
            BydNavigationOutputs.hud.clear()
            BydNavigationOutputs.cluster.clear()
        }

        /** Rebuilds the CarPlay screen's cluster presentation at the saved content and [scale]. */
        fun reconfigureClusterDisplay(@Suppress("UNUSED_PARAMETER") ctx: Context, scale: Float) {
            val host = HostLaunch.live?.get() ?: return
            host.runOnUiThread {
                Log.i("DiPlay-Cluster", "cluster display reconfigured at scale $scale")
                host.genericCluster?.let { runCatching { it.dismiss() } }
                host.genericCluster = null
                host.placeClusterDisplay()
            }
        }

        /** Applies the saved cluster-map pause option at once instead of at the next check. */
        fun setDashboardGate(on: Boolean) {
            if (shared == null) return
            Log.i("DiPlay-BYD-ClusterMap", "pause while no map: $on")
            worker.execute(CarPlayDeferredTask(13))
        }

        fun setBatteryEnabled(on: Boolean) {
            val service = shared ?: return
            if (on) BydBatteryStatus.start(service)
        }

        /** The battery report reads the connectors and the low-charge level when it starts. */
        fun setEvConnector(ctx: Context) = restartBattery(ctx)

        fun setLowChargePercent(ctx: Context) = restartBattery(ctx)

        private fun restartBattery(ctx: Context) {
            if (shared != null && BydOutputSettings.batteryToIphone(ctx)) BydBatteryStatus.start(ctx)
        }

        fun setWheelSpeedEnabled(on: Boolean) {
            wheelSpeed = on
            shared?.updateSampling()
        }

        fun setVideoWhileParked(on: Boolean) {
            videoWhileParked = on
            shared?.updateSampling()
        }
    }
}
