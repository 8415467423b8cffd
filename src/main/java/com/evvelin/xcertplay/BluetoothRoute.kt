package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.compat.systemService

/** How a wireless start uses the car's own Bluetooth: use it, ask to turn it on, or guide to a USB dongle. */
enum class BluetoothRoute {
    USE, TURN_ON, GUIDE_TO_USB;

    companion object {
        /** Enable requests in the current window; a car whose Bluetooth keeps turning off stops getting them. */
        @Volatile
        var attemptsInWindow = 0

        /** Until this elapsed time the car's Bluetooth counts as broken and is not enabled again. */
        @Volatile
        var brokenUntilMs = 0L

        /** The brief "will not stay on" note was shown. */
        @Volatile
        var announced = false

        private var windowStart = 0L
        private const val WINDOW_MS = 600_000L
        private const val MAX_ATTEMPTS = 3

        /** No adapter means no standard stack apps can use, so only a USB dongle can carry the start. */
        fun of(context: Context, adapter: BluetoothAdapter?): BluetoothRoute = when {
            adapter == null -> GUIDE_TO_USB
            runCatching { adapter.isEnabled }.getOrDefault(false) -> USE
            else -> TURN_ON
        }

        /** Reads the radios once so their services are bound before the first route decision. */
        fun warmUp(context: Context) {
            runCatching { BluetoothAdapter.getDefaultAdapter()?.state }
            runCatching { context.systemService(WifiManager::class.java)?.wifiState }
        }

        /**
         * Runs [enable] unless the car's Bluetooth was asked too often: the third request in ten
         * minutes marks it broken for two minutes instead. True when the enable was started.
         */
        @Synchronized
        fun requestEnable(now: Long, enabled: Boolean, enable: () -> Boolean): Boolean {
            if (enabled) return false
            if (now - windowStart > WINDOW_MS) {
                windowStart = now
                attemptsInWindow = 0
            }
            if (attemptsInWindow >= MAX_ATTEMPTS) {
                brokenUntilMs = now + 120_000L
                return false
            }
            attemptsInWindow++
            return runCatching(enable).getOrDefault(false)
        }
    }
}
