package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelKeyVerdicts
import com.evvelin.xcertplay.orchestration.CarPlayController
import java.util.concurrent.Executors

/**
 * Steering-wheel keys for CarPlay. A key code becomes a [WheelAction] through the learned map or
 * the built-in codes, and the action goes to the iPhone as a command of the running session.
 * Media-button keys arrive through a media session that holds the key focus while CarPlay runs;
 * the wheel-key wizard borrows a second session of its own while it learns.
 */
object CarPlayMediaKeys {
    private const val TAG = "DiPlayWheel"

    /** HID device the session registers for wheel buttons; one bit per action in [HID_BUTTONS]. */
    private const val HID_UUID = "b7e6c5a0-2222-4000-8000-000000000003"
    private val HID_BUTTONS = listOf(
        WheelAction.PLAY_PAUSE, WheelAction.NEXT, WheelAction.PREVIOUS, WheelAction.PLAY, WheelAction.PAUSE,
        WheelAction.CALL, WheelAction.HANG_UP, WheelAction.HOME, WheelAction.BACK,
        WheelAction.VOLUME_UP, WheelAction.VOLUME_DOWN, WheelAction.VOLUME_MUTE,
        WheelAction.KNOB_LEFT, WheelAction.KNOB_RIGHT, WheelAction.KNOB_SELECT,
    )

    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var controller: CarPlayController? = null

    /** Opens the app's home over CarPlay; set by the CarPlay screen while it is in front. */
    @JvmField @Volatile var openRenbeDor: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "carplay-wheel-keys").apply { isDaemon = true } }
    private var carPlaySession: MediaSession? = null
    private var learnSession: MediaSession? = null
    private var learner: ((WheelKeyInput) -> Unit)? = null
    private var learnFocus = false

    /** Takes the wheel keys for [controller]'s session. */
    @Synchronized
    fun attach(context: Context, controller: CarPlayController) {
        appContext = context.applicationContext
        this.controller = controller
        if (carPlaySession == null) carPlaySession = session(context, "carplay-wheel-keys") { event ->
            onWheelKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0, event.action == KeyEvent.ACTION_UP)
        }
        regainFocusLocked(true)
    }

    /** Lets the keys go when [controller]'s session ends. */
    @Synchronized
    fun detach(controller: CarPlayController) {
        if (this.controller !== controller) return
        this.controller = null
        carPlaySession?.release()
        carPlaySession = null
    }

    /**
     * Sends the action of [code] to CarPlay. False when the code means nothing here (volume keys
     * stay with the car), when no session runs, or for MODE while the CarPlay screen is not in
     * front, so the caller handles the key itself.
     */
    fun onWheelKey(code: Int, down: Boolean, up: Boolean): Boolean {
        val learned = appContext?.let { SteeringWheelKeys.load(it) }?.entries?.firstOrNull { it.value == code }?.key
        if (learned == null && code in WheelKeyVerdicts.VOLUME_CODES) return false
        val action = learned ?: SteeringWheelKeys.builtInAction(code) ?: return false
        if (action == WheelAction.MODE && openRenbeDor == null) return false
        if (controller == null) return false
        // Repeats are consumed without sending anything.
        if (down || up) perform(action, "wheel key $code", down)
        return true
    }

    /** Sends one press ([down]) or release of [action]; [source] only goes to the log. */
    fun perform(action: WheelAction, source: String, down: Boolean) {
        Log.i(TAG, "$source: ${action.storageKey} ${if (down) "down" else "up"}")
        if (action == WheelAction.MODE) {
            if (!down) main.post(CarPlayDeferredTask(2, null))
            return
        }
        val command = command(action, down) ?: return
        val session = controller?.session ?: return Unit.also { Log.i(TAG, "$source: no CarPlay session") }
        sender.execute {
            val sent = runCatching { session.sendCommand(command) }.getOrDefault(false)
            if (!sent) Log.w(TAG, "$source: ${action.storageKey} not sent")
        }
    }

    private fun command(action: WheelAction, down: Boolean): Map<String, Any>? = when (action) {
        WheelAction.SIRI -> mapOf("type" to "requestSiri", "params" to mapOf("siriAction" to if (down) 2 else 3))
        WheelAction.OPEN_MAPS, WheelAction.OPEN_MUSIC -> if (!down) null
            else mapOf("type" to "requestUI", "params" to mapOf("url" to if (action == WheelAction.OPEN_MAPS) "maps:" else "music:"))
        else -> {
            val bits = if (down) 1 shl HID_BUTTONS.indexOf(action) else 0
            mapOf("type" to "hidSendReport", "params" to mapOf("uuid" to HID_UUID,
                "hidReport" to byteArrayOf(bits.toByte(), (bits shr 8).toByte())))
        }
    }

    /**
     * Makes the CarPlay key session the one Android sends media buttons to again, after another
     * player or the wizard took them. Without [force] an active session is left as it is.
     */
    @JvmStatic
    fun regainFocusLocked(force: Boolean) {
        val session = carPlaySession ?: return
        if (!force && session.isActive) return
        claim(session, true)
    }

    /** Hands the media buttons to the wizard's session while it waits for a key. */
    @Synchronized
    fun learningFocus(active: Boolean) {
        learnFocus = active
        learnSession?.let { claim(it, active) }
        if (!active) regainFocusLocked(true)
    }

    fun learningStateLocked(): String =
        "learner=${if (learner != null) "on" else "off"} session=${learnSession?.isActive ?: "none"} focus=$learnFocus carplay=${carPlaySession?.isActive ?: "none"}"

    @Synchronized
    fun startLearning(ctx: Context, sink: (WheelKeyInput) -> Unit) {
        learner = sink
        if (learnSession == null) learnSession = session(ctx, "wheel-key-learning") { event ->
            if (event.repeatCount == 0 && event.action != KeyEvent.ACTION_MULTIPLE) {
                val input = WheelKeyInput(event.keyCode, event.scanCode, event.action == KeyEvent.ACTION_DOWN, WheelKeySource.MEDIA_SESSION)
                learner?.invoke(input)
            }
            true
        }
        learnSession?.let { claim(it, learnFocus) }
    }

    /** Builds the learning session anew, for head units that stop routing keys to an old one. */
    @Synchronized
    fun retryLearning(ctx: Context) {
        val sink = learner ?: return
        learnSession?.release()
        learnSession = null
        startLearning(ctx, sink)
    }

    @Synchronized
    fun stopLearning() {
        learner = null
        learnSession?.release()
        learnSession = null
        if (carPlaySession != null) main.post(CarPlayDeferredTask(1, null))
    }

    private fun session(ctx: Context, tag: String, onKey: (KeyEvent) -> Boolean) = MediaSession(ctx.applicationContext, tag).apply {
        setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(intent: Intent): Boolean {
                @Suppress("DEPRECATION")
                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
                return onKey(event)
            }
        }, main)
    }

    // A session gets media buttons only while it is active and reports itself as playing.
    private fun claim(session: MediaSession, active: Boolean) {
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(if (active) PlaybackState.STATE_PLAYING else PlaybackState.STATE_STOPPED, 0L, 1f)
            .build())
        session.isActive = active
    }
}
