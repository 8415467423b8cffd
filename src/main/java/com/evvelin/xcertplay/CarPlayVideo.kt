package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.evvelin.xcertplay.airplay.VideoInCar

/**
 * The video the iPhone asked the car to play while parked: what it is, the open player screen,
 * and the answers that go back to the iPhone.
 */
object CarPlayVideo {
    private const val TAG = "DiPlay-Video"
    private val main = Handler(Looper.getMainLooper())

    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var url: String? = null
    @JvmField @Volatile var itemUuid: String? = null

    /** The iPhone's stream the answers go to; null once the video ended. */
    @JvmField @Volatile var streamId: Long? = null

    /** The open player screen, if any. */
    @JvmField @Volatile var activity: Activity? = null

    /** Whether the person (or the iPhone) wants it playing rather than paused. */
    @Volatile var playing = true

    /** Ends the video: the item is dropped and the player screen closes. */
    @JvmStatic
    fun stop() {
        url = null
        itemUuid = null
        playing = false
        activity?.let { open -> open.runOnUiThread { open.finish() } }
    }

    /** Sends [payload] to the iPhone for [streamId] over the running session; dropped without one. */
    @JvmStatic
    fun reply(streamId: Long, payload: Map<String, Any>) {
        val session = HostLaunch.live?.get()?.activeAirPlaySession
        if (session == null || !session.sendCommand(payload + ("streamID" to streamId))) {
            Log.w(TAG, "no CarPlay session for the reply on stream $streamId")
        }
    }

    /** The player failed with [code]: the person sees [messageRes], the iPhone hears of it, the video ends. */
    @JvmStatic
    fun onPlayerFailed(code: Int, messageRes: Int) {
        main.post {
            Log.w(TAG, "player failed with $code")
            appContext?.let { Toast.makeText(it, messageRes, Toast.LENGTH_LONG).show() }
            streamId?.let { reply(it, VideoInCar.errorNotification(code, itemUuid)) }
            CarPlayDeferredTask(0).run()
        }
    }
}
