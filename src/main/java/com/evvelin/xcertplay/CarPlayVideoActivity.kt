/*
 * The screen reads the clip's URL from the shared CarPlayVideo state only once, when it is
 * created. It registers itself as CarPlayVideo.activity so that CarPlayVideo.stop() can close it
 * from any thread. It then gives the player its container and an error route, loads the clip from
 * the start and begins a one-second report loop to the iPhone. onDestroy ends that loop, releases
 * the player and drops the registration.
 */
package com.evvelin.xcertplay

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.compat.CarPlayVideoCallback
import com.qipay.R

/**
 * The parked-video screen: plays [CarPlayVideo.url] full screen through a [CarPlayVideoPlayerHost]
 * with play/pause, skip and close controls that hide after a few seconds; a tap brings them back.
 * It closes when the video ends, fails or the car leaves P.
 */
class CarPlayVideoActivity : ComponentActivity() {
    /**
     * One main-thread handler drives the control-hiding timer and the report loop, so onDestroy
     * can cancel both with a single call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val player: CarPlayVideoPlayerHost = CarPlayVideoCodecHost()
    private var controls: View? = null
    private val hideControls = Runnable { controls?.visibility = View.GONE }

    /** Each second once the clip is prepared, the iPhone hears where the player is. */
    private val reportState: Runnable = object : Runnable {
        override fun run() {
            val streamId = CarPlayVideo.streamId
            // The player gives a null position until the clip is prepared, so nothing is sent
            // before then. The loop still reschedules itself.
            if (streamId != null && player.currentPositionMillis() != null) {
                CarPlayVideo.reply(streamId, VideoInCar.stateNotification(player.state(), CarPlayVideo.itemUuid))
            }
            // The loop reposts itself every time, so only removeCallbacksAndMessages in onDestroy
            // ends it.
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window the activity
        // builds.
        setTheme(Appearance.activityTheme(true))
        super.onCreate(savedInstanceState)
        val url = CarPlayVideo.url
        // A null URL means the item was already dropped. The screen closes at once, without
        // registering itself or starting a player.
        if (url == null) {
            finish()
            return
        }
        CarPlayVideo.activity = this
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        val root = FrameLayout(this)
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = Glass.panel(this@CarPlayVideoActivity, Glass.Kind.CARD, 22f)
            addView(control("−15 s") { player.skip(-15_000) })
            addView(control("⏯") {
                CarPlayVideo.playing = !CarPlayVideo.playing
                player.applyRate(CarPlayVideo.playing)
            })
            addView(control("+15 s") { player.skip(15_000) })
            addView(control(getString(R.string.video_back_to_carplay)) { TargetAction(2, this@CarPlayVideoActivity).invoke() })
        }
        controls = bar
        root.addView(bar, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(24) })
        root.setOnClickListener(ViewClickAction({ handler.removeCallbacks(hideControls) }, 1, this))
        setContentView(root)
        player.attach(this, root) { code, message -> CarPlayVideoCallback(0).invoke(code, message) }
        player.load(0, url)
        showControls()
        handler.postDelayed(reportState, 1_000L)
    }

    /** Shows the controls for four seconds. */
    fun showControls() {
        controls?.visibility = View.VISIBLE
        handler.removeCallbacks(hideControls)
        // The pending hide is removed first, so each tap restarts the four-second countdown
        // instead of leaving an earlier hide queued.
        handler.postDelayed(hideControls, 4_000L)
    }

    private fun control(label: String, onClick: () -> Unit) = FitText(this, 1, 12f).apply {
        text = label
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(Glass.current.text)
        setPadding(dp(18), dp(8), dp(18), dp(8))
        setOnClickListener { onClick(); showControls() }
    }

    private fun dp(value: Int) = dpToPx(value)

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        player.release()
        // The identity check keeps a newer player screen registered when an older instance is
        // destroyed after it.
        if (CarPlayVideo.activity === this) CarPlayVideo.activity = null
        super.onDestroy()
    }
}
