package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runtime receiver of the CarPlay screen. [classId] 1, the one in use, watches the system hotspot
 * (android.net.wifi.WIFI_AP_STATE_CHANGED) while it blocks the wireless setup: once it is off,
 * the screen's hotspotOffResume reconnects.
 */
class HotspotStateReceiver(private val activity: CarPlayHostActivity, private val classId: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The hidden extra "wifi_state" holds the hotspot state; 11 is WIFI_AP_STATE_DISABLED.
        if (classId == 1 && intent.getIntExtra("wifi_state", -1) == 11) {
            activity.mainHandler.post(activity.hotspotOffResume)
        }
    }
}
