/*
 * Runs a wizard that teaches steering-wheel actions one at a time. In PICK the user chooses
 * actions; in RUN each queued action waits for a key code, a stream-volume change or the page
 * going to the background, and decide() turns what was seen into a verdict. Keys come from
 * dispatchKeyEvent and from the listener registered in onStart. Volume changes come from a 250 ms
 * poll and a system broadcast, and both feed onVolume. Each step begins in startStep, which resets
 * per-step fields and arms timers on one main-looper handler, and render() rebuilds the whole view
 * tree after every state change.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.LocaleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.ConfigurationCompat
import com.renbedor.v11.QuietPages
import com.renbedor.v11.Wheel
import com.renbedor.v11.WheelToggle
import com.qipay.R
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.VolumeChange
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelKeyGroup
import com.evvelin.xcertplay.airplay.WheelKeyVerdicts
import com.evvelin.xcertplay.airplay.WheelVerdict
import com.evvelin.xcertplay.compat.RealApi
import java.lang.ref.WeakReference
import kotlin.math.pow

// 方向盘按键向导：一次只学一个动作，按收到的键值、音量变化以及是否离开页面给出结论。

class WheelKeysActivity : Activity() {

    /**
     * Both references are weak so a static field does not keep a destroyed page alive, and both
     * are cleared only after an identity check, so a newer instance's reference is not wiped by an
     * older one being torn down.
     */
    companion object {
        /**
         * Set in onResume and cleared in onPause or onDestroy, so it is non-null only while this
         * page is the resumed one.
         */
        @Volatile
        @JvmField
        var inFront: WeakReference<WheelKeysActivity>? = null

        // 当前开着的实例
        @Volatile
        var opened: WeakReference<WheelKeysActivity>? = null

        // 按下后可能把本页切到后台的动作
        val LEAVING_KEYS = setOf(WheelAction.HOME, WheelAction.BACK, WheelAction.MODE)
    }

    /**
     * PICK shows the chip grid for choosing actions; RUN walks the queue one step at a time.
     */
    enum class Phase { PICK, RUN }

    @JvmField var phase = Phase.PICK
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Click order in this set does not matter for the run, because startSelected filters
     * WheelAction.entries and so queues actions in declaration order.
     */
    @JvmField val selected = linkedSetOf<WheelAction>()
    /**
     * The actions of the current run, with index pointing at the one being taught; current()
     * yields null once index is past the end or the phase is not RUN.
     */
    private var queue = listOf<WheelAction>()
    private var index = 0
    /**
     * True when launched for one action through the intent extra, or after the cancel chip is
     * pressed. It makes back() finish instead of returning to PICK, and it keeps next() from
     * marking the whole wizard as done.
     */
    private var single = false

    private var dark = true

    // ── 本轮学到的：以动作为键 ──
    private val learned = linkedMapOf<WheelAction, Int>()
    /**
     * done holds actions whose key or verdict was accepted; skipped holds actions passed over
     * without that, and acceptance removes an action from skipped, so the two sets stay disjoint.
     */
    private val done = linkedSetOf<WheelAction>()
    private val skipped = linkedSetOf<WheelAction>()

    // ── 当前步骤 ──
    private var seenKey: Int? = null
    /**
     * Only the first key and the first volume change of a step are kept; onKey and onVolume ignore
     * later ones, so the verdict rests on the first signal of each kind.
     */
    private var seenVolume: VolumeChange? = null
    /**
     * Becomes true when conclude is posted, so a second signal in the same step neither re-posts
     * nor extends the 1.5 s window.
     */
    private var watching = false
    /**
     * Null while the step is open. Once it is set, key and volume input is ignored,
     * dispatchKeyEvent passes keys straight on, and the button row switches to the verdict's
     * choices.
     */
    private var verdict: WheelVerdict? = null
    /**
     * Conflict text for a LEARN verdict. While it is set, learnKey returns early and the primary
     * button is disabled, so the user must retry or skip.
     */
    private var notice: String? = null

    // 步骤进行中本页被切到后台
    private var leftDuringStep = false
    /**
     * Last known volume per stream, indexed by stream type, with -1 for a failed read. The
     * broadcast receiver writes into it so the next poll does not report the same change a second
     * time.
     */
    var snapshot = intArrayOf()
    /**
     * Reads stream types 0 through 10. A failing read yields -1, which poll treats as unknown, and
     * an empty array when no AudioManager is available makes poll compare nothing.
     */
    private fun volumes(): IntArray {
        val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return intArrayOf()
        return IntArray(11) { try { am.getStreamVolume(it) } catch (_: Throwable) { -1 } }
    }

    private var resumed = false
    /**
     * Requests learning focus only while the page is resumed, not finishing, inside an undecided
     * RUN step, and not in a volume try. It is called from onResume, onPause and the end of
     * render, so each state change re-evaluates it.
     */
    private fun syncFocus() = CarPlayMediaKeys.learningFocus(resumed && !isFinishing && phase == Phase.RUN && verdict == null && !trying)

    /**
     * Read while holding the monitor of the same object that the ...Locked reader belongs to, so
     * the state text is taken consistently with its other users.
     */
    private val learningState: String
        get() = synchronized(CarPlayMediaKeys) { CarPlayMediaKeys.learningStateLocked() }

    // 15 秒内什么都没收到
    private var nothingReceived = false
    /**
     * Fires 15 s after startStep. It bails out if the phase left RUN, a verdict exists, anything
     * was seen or the flag is already set. Otherwise it sets the flag so render shows the hint and
     * the Retry button.
     */
    private val nothingYet = Runnable {
        if (phase != Phase.RUN || verdict != null || seenKey != null || seenVolume != null || nothingReceived) return@Runnable
        nothingReceived = true
        Log.i("DiPlayWheel", "wheel step ${index + 1}/${queue.size} ${current()?.storageKey}: nothing received in 15 s ($learningState)")
        render()
    }

    // 收到第一个信号后再等 1.5 秒才下结论
    private val conclude = Runnable { decide(sawNothing = false) }
    /**
     * Called for the first key and the first volume change of a step. It cancels the 15 s hint and
     * arms conclude only once, so a key at 0 s and a volume change at 0.8 s are both recorded when
     * decide runs at 1.5 s.
     */
    private fun signal() {
        handler.removeCallbacks(nothingYet)
        nothingReceived = false
        if (!watching) {
            watching = true
            handler.postDelayed(conclude, 1500)
        }
        render()
    }

    // 每 250 ms 对比各音频流音量
    private val poll = object : Runnable {
        // Each stream that differs from the snapshot is reported, skipping streams missing from
        // the snapshot or reading -1 on either side. onVolume keeps only the first change per
        // step, and the snapshot is then replaced wholesale.
        override fun run() {
            val now = volumes()
            for (stream in now.indices) {
                val before = snapshot.getOrNull(stream) ?: continue
                if (before >= 0 && now[stream] >= 0 && now[stream] != before) {
                    val change = VolumeChange(stream, before, now[stream])
                    logVolume(change, "poll")
                    onVolume(change)
                }
            }
            snapshot = now
            // Rescheduling only in RUN lets the loop die once the page returns to PICK.
            if (phase == Phase.RUN) handler.postDelayed(this, 250L)
        }
    }

    /**
     * Returns null outside RUN even when index is valid, and every handler that uses it treats
     * null as "no step to act on".
     */
    private fun current(): WheelAction? = queue.getOrNull(index)?.takeIf { phase == Phase.RUN }

    // sawNothing：用户确认按了但什么都没发生
    private fun decide(sawNothing: Boolean) {
        // An existing verdict makes this a no-op, so a late conclude or a repeated button press
        // cannot overwrite a decided step.
        val action = current() ?: return
        if (verdict != null) return
        // Cancelling here keeps a pending conclude from running again after the "pressed, nothing
        // happened" button already decided.
        handler.removeCallbacks(conclude)
        val key = seenKey
        val volume = seenVolume
        val verdict = when {
            key == null -> when {
                leftDuringStep -> WheelVerdict.RESERVED
                volume != null -> WheelVerdict.CAR_HANDLED
                // HARDWARE is only reachable through the "nothing happened" button of a volume
                // step, where neither a key nor a volume change was seen.
                action.group == WheelKeyGroup.VOLUME && sawNothing -> WheelVerdict.HARDWARE
                else -> WheelVerdict.NONE
            }
            key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_HOME -> WheelVerdict.RESERVED
            key in WheelKeyVerdicts.VOLUME_CODES -> WheelVerdict.SYSTEM
            key in WheelKeyVerdicts.KNOB_CODES -> if (action.group == WheelKeyGroup.KNOB) WheelVerdict.SYSTEM else WheelVerdict.RESERVED
            key in SteeringWheelKeys.MEDIA_SESSION_KEYS || SteeringWheelKeys.builtInAction(key) != null -> WheelVerdict.SYSTEM
            key <= 0 || key in SteeringWheelKeys.RESERVED -> WheelVerdict.RESERVED
            volume != null && action.group == WheelKeyGroup.VOLUME -> WheelVerdict.CAR_HANDLED
            else -> WheelVerdict.LEARN
        }
        Log.i("DiPlayWheel", "wheel ${action.storageKey}: key=$key volume=$volume left=$leftDuringStep -> $verdict")
        // NONE：还没有结论，继续等
        if (verdict == WheelVerdict.NONE) return
        watching = false
        this.verdict = verdict
        // 同一个键值已学给另一个动作时提示冲突
        notice = seenKey?.takeIf { verdict == WheelVerdict.LEARN }?.let { code ->
            learned.entries.firstOrNull { it.value == code && it.key != action }?.key
                ?.let { getString(R.string.wheel_keys_conflict, SteeringWheelKeys.name(this, it)) }
        }
        // Redraws so the verdict card, the notice and the verdict's buttons appear.
        render()
    }

    /**
     * Logs each first down and up before any filtering. Keys pass to the system when no step is
     * open or it is decided, and so do BACK outside the BACK step and knob codes outside knob
     * steps, so the user can still navigate. Volume keys are recorded and also passed on so the
     * system changes the volume, which the poll and the broadcast then see; all other keys are
     * consumed during a step.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.repeatCount == 0 && (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP)) logKey(WheelKeyInput(event.keyCode, event.scanCode, event.action == KeyEvent.ACTION_DOWN, WheelKeySource.WINDOW))
        val action = current()
        if (action == null || verdict != null) return super.dispatchKeyEvent(event)
        val key = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        // 返回键（不是在学返回时）和非旋钮步骤里的旋钮键照常交给系统
        if (key == KeyEvent.KEYCODE_BACK && action != WheelAction.BACK ||
            key in WheelKeyVerdicts.KNOB_CODES && action.group != WheelKeyGroup.KNOB) return super.dispatchKeyEvent(event)
        // Only the first, non-repeated down press is recorded; up events and auto-repeats still
        // reach the return below.
        if (down) onKey(key)
        if (key in WheelKeyVerdicts.VOLUME_CODES) return super.dispatchKeyEvent(event)
        return true
    }

    /**
     * Reached both from dispatchKeyEvent and from the learning listener set in onStart. The
     * seenKey guard makes a press that arrives on both paths count once.
     */
    fun onKey(key: Int) {
        val cur = current() ?: return
        if (verdict != null || seenKey != null) return
        val n = index + 1
        Log.i("DiPlayWheel", "wheel step $n/${queue.size} ${cur.storageKey} received keyCode=$key")
        seenKey = key
        signal()
    }

    /**
     * Works in two modes. During a volume try, the first change ends the try and picks the result
     * text. Otherwise it records the step's first volume change and starts the conclude window.
     */
    fun onVolume(change: VolumeChange) {
        val to = change.to
        val stream = change.stream
        if (trying) {
            trying = false
            handler.removeCallbacks(tryTimeout)
            val manager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // An unreadable maximum becomes 0, which later forces a null gain, and a failed mode
            // read is taken as normal mode.
            val max = runCatching { manager?.getStreamMaxVolume(stream) }.getOrNull() ?: 0
            val normalMode = runCatching { manager != null && manager.mode == AudioManager.MODE_NORMAL }.getOrDefault(true)
            val name = SteeringWheelKeys.stream(this, stream)
            tryText = if (stream == AudioManager.STREAM_MUSIC) {
                getString(R.string.wheel5_try_music)
            } else {
                // 该流的音量是否会影响实际输出（线性增益，0 为静音）
                val gain: Float? = if (to < 0 || max <= 0) null else when {
                    stream == AudioManager.STREAM_MUSIC -> 1f
                    normalMode && stream != AudioManager.STREAM_SYSTEM && stream != AudioManager.STREAM_DTMF -> when {
                        to <= 0 -> 0f
                        to < max -> 10.0.pow((max - to) * -40.0 / maxOf(max - 1, 1) / 20.0).toFloat()
                        else -> 1f
                    }
                    else -> null
                }
                if (gain != null) getString(R.string.wheel5_try_follow, name) else getString(R.string.wheel5_try_no, name)
            }
            render()
            return
        }
        // Outside a try, changes are ignored when no step is open, the step is decided, or a
        // change was already recorded.
        if (current() == null || verdict != null || seenVolume != null) return
        val n = index + 1
        val before = change.from
        Log.i("DiPlayWheel", "wheel step $n volume stream=$stream $before->$to")
        seenVolume = change
        signal()
    }

    // 系统音量变化广播
    private var receiverOn = false
    /**
     * Takes the stream type and the old and new values from the broadcast extras, defaulting each
     * to -1. An unknown stream or an unchanged value is dropped, and the new value is stored in
     * the snapshot before reporting.
     */
    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
            val from = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1)
            val to = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
            if (stream < 0 || from == to) return
            if (stream < snapshot.size) snapshot[stream] = to
            val change = VolumeChange(stream, from, to)
            logVolume(change, "broadcast")
            onVolume(change)
        }
    }
    /**
     * receiverOn becomes true only if registration succeeded, so unregister is attempted only
     * after a successful register, and a failing unregister is ignored. It is paired with onStart
     * and onStop.
     */
    private fun listenVolume(on: Boolean) {
        if (on && !receiverOn) receiverOn = runCatching { registerReceiver(volumeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION")) }.isSuccess
        else if (!on && receiverOn) { receiverOn = false; runCatching { unregisterReceiver(volumeReceiver) } }
    }

    /**
     * Writes the phase, source, direction, key code with its constant name, scan code and learning
     * state on one log line for each key event.
     */
    fun logKey(input: WheelKeyInput) {
        val keyCode = input.keyCode
        Log.i("DiPlayWheel", "wheel key ${phaseText()} source=${input.source.label} ${if (input.down) "down" else "up"} keyCode=$keyCode (${KeyEvent.keyCodeToString(keyCode)}) scanCode=${input.scanCode} learning=[$learningState]")
    }

    fun logVolume(change: VolumeChange, via: String) {
        Log.i("DiPlayWheel", "wheel key ${phaseText()} source=${WheelKeySource.VOLUME.label} ($via) stream=${change.stream} ${change.from}->${change.to}")
    }

    /**
     * Builds the phase part of the log lines: a RUN step shows its number out of the queue size,
     * its action key, and its verdict, "trying" or "waiting".
     */
    private fun phaseText(): String = when (phase) {
        Phase.PICK -> "phase=PICK"
        Phase.RUN -> {
            val state = verdict?.let { "verdict=$it" } ?: if (trying) "trying" else "waiting"
            "phase=RUN step=${index + 1}/${queue.size} ${current()?.storageKey ?: "-"} $state"
        }
    }

    // 试一下：让用户再按一次音量键，看音量是否跟随
    private var trying = false
    /**
     * Null means no try has started. Once it is non-null it holds the waiting or result text, and
     * in volume steps it unlocks the Next button as primary.
     */
    private var tryText: String? = null
    /**
     * Ends an unanswered try after 10 s with the "no change" text; the trying check keeps it from
     * overwriting a result that arrived first.
     */
    private val tryTimeout = Runnable { if (trying) { trying = false; tryText = getString(R.string.wheel5_try_none); render() } }

    /**
     * Takes a fresh snapshot so the try compares against current levels, restarts the poll and
     * arms the 10 s timeout; the render call also drops learning focus because trying is now true.
     */
    private fun startTry() {
        trying = true
        tryText = getString(R.string.wheel5_try_waiting)
        snapshot = volumes()
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, 250L)
        handler.removeCallbacks(tryTimeout)
        handler.postDelayed(tryTimeout, 10_000)
        render()
    }

    /**
     * Restarts the learning source before resetting the step, so the retried step begins with
     * fresh input.
     */
    private fun retryStep() {
        Log.i("DiPlayWheel", "wheel step ${index + 1}/${queue.size} ${current()?.storageKey}: retry")
        CarPlayMediaKeys.retryLearning(this)
        startStep()
    }

    /**
     * An action already accepted earlier in this run is not added to skipped.
     */
    private fun skipStep() {
        val action = current()
        if (action != null && action !in done) skipped.add(action)
        next()
    }

    /**
     * Records the verdict instead of a key. It drops any learned binding for the action, both in
     * memory and in storage, then stores "verdict:key:stream" with empty parts for missing values;
     * a step with no key and stream 3 stores "<verdict>::3".
     */
    private fun keepVerdict() {
        val action = current() ?: return
        val verdict = verdict ?: return
        val key = seenKey
        val stream = seenVolume?.stream
        learned.remove(action)
        if (SteeringWheelKeys.load(this).containsKey(action)) {
            val map = LinkedHashMap(SteeringWheelKeys.load(this))
            map.remove(action)
            SteeringWheelKeys.save(this, map)
        }
        getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit()
            .putString("wheel_verdict_${action.storageKey}", "${verdict.storageKey}:${key ?: ""}:${stream ?: ""}")
            .apply()
        done.add(action)
        skipped.remove(action)
        next()
    }

    // 把收到的键值学给当前动作；同一键值原先绑定的其他动作一并解除
    private fun learnKey() {
        val action = current() ?: return
        val key = seenKey ?: return
        if (notice != null) return
        learned.entries.removeAll { it.value == key }
        learned[action] = key
        val map = LinkedHashMap(SteeringWheelKeys.load(this))
        map.entries.filter { it.value == key }.forEach { map.remove(it.key) }
        map[action] = key
        SteeringWheelKeys.save(this, map)
        getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit().remove("wheel_verdict_${action.storageKey}").apply()
        done.add(action)
        skipped.remove(action)
        next()
    }

    /**
     * Resets done and skipped for the new run but keeps learned, so conflicts with earlier
     * bindings are still detected; an empty selection leaves the page unchanged.
     */
    private fun startSelected() {
        val list = WheelAction.entries.filter { it in selected }
        if (list.isEmpty()) return
        queue = list
        index = 0
        done.clear()
        skipped.clear()
        phase = Phase.RUN
        startStep()
    }

    /**
     * Replaces the whole selection with the common set rather than adding to it.
     */
    private fun selectCommon() {
        selected.clear()
        selected.addAll(WheelAction.COMMON)
        render()
    }

    // 在中文与英文之间切换应用语言
    private fun switchLanguage(fromChinese: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(if (fromChinese) "en" else "zh")
        }
    }

    /**
     * At the end of the queue it marks the wizard done only for full runs, leaves a summary with
     * the queue, the skipped set and the accepted count, and finishes.
     */
    private fun next() {
        if (++index >= queue.size) {
            if (!single) getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit().putBoolean("wheel_keys_wizard_done", true).apply()
            SteeringWheelKeys.pendingFlash = WheelFlash(queue, skipped.toSet(), done.size)
            finish(); return
        }
        startStep()
    }

    /**
     * Resets every per-step field and restarts all three timers. Cancelling conclude and
     * tryTimeout first keeps a post left from the previous step from deciding or ending a try in
     * this one.
     */
    private fun startStep() {
        handler.removeCallbacks(conclude)
        handler.removeCallbacks(tryTimeout)
        seenKey = null
        seenVolume = null
        watching = false
        verdict = null
        leftDuringStep = false
        notice = null
        tryText = null
        trying = false
        snapshot = volumes()
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, 250L)
        nothingReceived = false
        handler.removeCallbacks(nothingYet)
        handler.postDelayed(nothingYet, 15_000)
        Log.i("DiPlayWheel", "wheel step ${index + 1}/${queue.size} ${current()?.storageKey}: waiting ($learningState)")
        render()
    }

    /**
     * Wraps the base context before the framework uses it, so resources and configuration come
     * from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }

    /**
     * The theme is set before super.onCreate so it applies to the window. Stored bindings seed
     * learned so conflict checks include earlier sessions. An action extra jumps straight to a
     * one-step RUN, saved state is restored over that, and the step starts only after the first
     * render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        dark = Appearance.isDark(this)
        setTheme(Appearance.activityTheme(dark))
        super.onCreate(savedInstanceState)
        QuietPages.enter(this)
        opened = WeakReference(this)
        WheelLogObserver.start()
        ScreenRotation.apply(this)
        if (RealApi.SDK_INT < 30) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        learned.putAll(SteeringWheelKeys.load(this))
        val action = WheelAction.forStorageKey(intent.getStringExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION"))
        selected.addAll(WheelAction.COMMON)
        if (action != null) {
            single = true
            queue = listOf(action)
            phase = Phase.RUN
        }
        if (savedInstanceState != null) restore(savedInstanceState)
        render()
        if (phase == Phase.RUN) startStep()
    }

    /**
     * An invalid phase name keeps the current phase. The index is clamped to the queue, so a saved
     * 7 with 3 queued actions becomes 2. Bindings are restored only when both arrays are present
     * and of equal size, and a RUN with an empty queue falls back to PICK.
     */
    private fun restore(state: Bundle) {
        fun actions(name: String): ArrayList<WheelAction>? =
            state.getStringArray(name)?.mapNotNullTo(arrayListOf()) { WheelAction.forStorageKey(it) }

        phase = runCatching { Phase.valueOf(state.getString("phase") ?: "") }.getOrDefault(phase)
        actions("selected")?.let { selected.clear(); selected.addAll(it) }
        actions("queue")?.takeIf { it.isNotEmpty() }?.let { queue = it }
        index = state.getInt("index", 0).coerceIn(0, (queue.size - 1).coerceAtLeast(0))
        actions("done")?.let { done.addAll(it) }
        actions("skipped")?.let { skipped.addAll(it) }
        val names = state.getStringArray("learned_actions")
        val codes = state.getIntArray("learned_codes")
        if (names != null && codes != null && names.size == codes.size) {
            learned.clear()
            names.forEachIndexed { i, name -> WheelAction.forStorageKey(name)?.let { learned[it] = codes[i] } }
        }
        if (phase == Phase.RUN && queue.isEmpty()) phase = Phase.PICK
    }

    /**
     * Actions are saved by storage key, and learned is split into two parallel arrays in map
     * order, which restore pairs back up by position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("phase", phase.name)
        outState.putStringArray("selected", selected.map { it.storageKey }.toTypedArray())
        outState.putStringArray("queue", queue.map { it.storageKey }.toTypedArray())
        outState.putInt("index", index)
        outState.putStringArray("done", done.map { it.storageKey }.toTypedArray())
        outState.putStringArray("skipped", skipped.map { it.storageKey }.toTypedArray())
        outState.putStringArray("learned_actions", learned.keys.map { it.storageKey }.toTypedArray())
        outState.putIntArray("learned_codes", learned.values.toIntArray())
        super.onSaveInstanceState(outState)
    }

    /**
     * Re-reads dark mode and the theme and redraws, so the page follows a configuration change
     * without being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CarDisplay.onConfigurationChanged(this)
        dark = Appearance.isDark(this)
        setTheme(Appearance.activityTheme(dark))
        render()
    }

    /**
     * Starts the learning listener, whose down events go through onKey like window keys. If the
     * page came back after leaving during an undecided step, it decides at once; with no key seen,
     * that gives RESERVED.
     */
    override fun onStart() {
        super.onStart()
        CarPlayMediaKeys.startLearning(this) { input: WheelKeyInput ->
            logKey(input)
            if (input.down) onKey(input.keyCode)
        }
        listenVolume(true)
        if (leftDuringStep && phase == Phase.RUN && verdict == null) decide(sawNothing = false)
    }

    /**
     * Marks the page as resumed and in front, then lets syncFocus take learning focus if a step is
     * waiting.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        inFront = WeakReference(this)
        syncFocus()
    }

    /**
     * Clears resumed first so syncFocus releases learning focus before the pause completes.
     */
    override fun onPause() {
        resumed = false
        if (inFront?.get() === this) inFront = null
        syncFocus()
        super.onPause()
    }

    /**
     * Stops listening. Only a step teaching one of the leaving actions, still undecided and not
     * finishing, records that the page was sent to the background.
     */
    override fun onStop() {
        CarPlayMediaKeys.stopLearning()
        listenVolume(false)
        if (phase == Phase.RUN && verdict == null && !isFinishing && current() in LEAVING_KEYS) leftDuringStep = true
        super.onStop()
    }

    /**
     * Removes every pending callback, including poll, so no runnable touches the page after it is
     * destroyed.
     */
    override fun onDestroy() {
        WheelToggle.apply(this)
        handler.removeCallbacksAndMessages(null)
        if (opened?.get() === this) opened = null
        if (inFront?.get() === this) inFront = null
        super.onDestroy()
    }

    /**
     * Routes the system back action through back() so a full run returns to PICK first.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        back()
    }

    /**
     * Calls leave after the super call, pairing it with the enter call made in onCreate.
     */
    override fun finish() {
        super.finish()
        QuietPages.leave(this)
    }

    /**
     * Truncates toward zero: 14 dp at density 2.75 is 38.5, giving 38 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Forces right-to-left text direction only when the page layout is right-to-left.
     */
    private fun TextView.pageDirection() {
        if (RealApi.SDK_INT >= 17 && resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            textDirection = View.TEXT_DIRECTION_RTL
        }
    }

    /**
     * Fills either the given view or a new TextView, so FitText instances get the same size,
     * color, typeface and line spacing as plain labels.
     */
    private fun text(value: String, sp: Int, color: Int, bold: Boolean = false, view: TextView? = null): TextView =
        (view ?: TextView(this)).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
            setTextColor(color)
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    /**
     * A card with a muted title and a value that uses the accent color only when lit, meaning
     * something was received.
     */
    private fun tile(title: String, value: String, lit: Boolean): LinearLayout {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setBackgroundCompat(Glass.panel(this@WheelKeysActivity, Glass.Kind.CONTROL, 18f))
        }
        layout.addView(text(title, 14, Glass.current.muted).apply { pageDirection() }, LinearLayout.LayoutParams(-1, -2))
        layout.addView(text(value, 18, if (lit) Glass.current.accent else Glass.current.muted, bold = true, view = FitText(this, 2, 12f)).apply { pageDirection() },
            LinearLayout.LayoutParams(-1, -2))
        return layout
    }

    /**
     * A disabled chip is drawn at 45% opacity, and its click is guarded by isEnabled as well.
     */
    private fun railChip(text: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit): FitText {
        val button = FitText(this, 2, 11f).apply {
            setOneLineMinSp(13f)
            this.text = text
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(if (primary) Glass.ON_PRIMARY else Glass.current.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setBackgroundCompat(Glass.panel(this@WheelKeysActivity, if (primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 22f))
            setPadding(dp(14), dp(4), dp(14), dp(4))
            minHeight = dp(56); minimumHeight = dp(56)
            isClickable = true; isFocusable = true
            isEnabled = enabled; alpha = if (enabled) 1f else 0.45f
            contentDescription = text
            setOnClickListener { if (isEnabled) onClick() }
        }
        return button
    }

    /**
     * Rebuilds the whole view tree from the current fields and calls setContentView each time, so
     * every handler that changes state calls it afterwards.
     */
    fun render() {
        val glass = Glass.use(dark)
        window.setBackgroundDrawable(ColorDrawable(glass.base))

        val cfg = resources.configuration
        // 窄屏：内容在上、按钮行在下；否则按钮列放在右侧
        val phone = (cfg.screenWidthDp < 560 || cfg.screenWidthDp * 10 < cfg.screenHeightDp * 9) && cfg.screenHeightDp > cfg.screenWidthDp

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundCompat(Glass.backdrop())
            setPadding(dp(20), dp(10), dp(20), dp(14))
        }
        root.addView(text(getString(R.string.wheel_keys_wizard_title), 24, Glass.current.text, bold = true, view = FitText(this, 1, 15f)).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            pageDirection()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // PICK shows a scrolling card of grouped toggle chips, and RUN shows one step card wrapped
        // in a FitBox.
        val body: FrameLayout = when (phase) {
            Phase.PICK -> ScrollView(this).apply {
                isFillViewport = true
                addView(LinearLayout(this@WheelKeysActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(20), dp(16), dp(20), dp(16))
                    setBackgroundCompat(Glass.panel(this@WheelKeysActivity, Glass.Kind.CARD, 26f))
                    addView(text(getString(R.string.wheel5_pick_hint), 16, Glass.current.text).apply { pageDirection() }, LinearLayout.LayoutParams(-1, -2))
                    for (group in WheelKeyGroup.entries) {
                        addView(text(getString(when (group) {
                            WheelKeyGroup.MEDIA -> R.string.wheel5_group_media
                            WheelKeyGroup.PHONE -> R.string.wheel5_group_phone
                            WheelKeyGroup.SIRI -> R.string.wheel5_group_siri
                            WheelKeyGroup.SHORTCUT -> R.string.wheel5_group_shortcut
                            WheelKeyGroup.KNOB -> R.string.wheel5_group_knob
                            WheelKeyGroup.VOLUME -> R.string.wheel5_group_volume
                        }), 15, Glass.current.accent, bold = true).apply { pageDirection() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                        val flow = ChipFlow(this@WheelKeysActivity, dp(8))
                        for (action in WheelAction.entries.filter { it.group == group }) {
                            val on = action in selected
                            flow.addView(Button(this@WheelKeysActivity).apply {
                                this.text = (if (on) "✓ " else "") + SteeringWheelKeys.name(this@WheelKeysActivity, action)
                                textSize = 15f
                                isAllCaps = false
                                maxLines = 2
                                setTextColor(if (on) Glass.ON_PRIMARY else Glass.current.text)
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                setBackgroundCompat(Glass.panel(this@WheelKeysActivity, if (on) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 18f))
                                setPadding(dp(14), dp(6), dp(14), dp(6))
                                minHeight = dp(44); minimumHeight = dp(44)
                                clearStateListAnimatorCompat()
                                tag = action.storageKey
                                // Toggles the action and redraws, which also refreshes the start
                                // chip's count.
                                setOnClickListener { if (action in selected) selected.remove(action) else selected.add(action); render() }
                            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        }
                        addView(flow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
                    }
                }, ViewGroup.LayoutParams(-1, -2))
            }
            Phase.RUN -> {
                // Falls back to the first queued action when current() is null, so a card can
                // still be drawn.
                val action = current() ?: queue.first()
                val card = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(22), dp(16), dp(22), dp(16))
                    setBackgroundCompat(Glass.panel(this@WheelKeysActivity, Glass.Kind.CARD, 26f))

                    val n = index + 1
                    val total = queue.size
                    addView(text(getString(R.string.wheel5_step, n, total, getString(when (action.group) {
                        WheelKeyGroup.MEDIA -> R.string.wheel5_group_media
                        WheelKeyGroup.PHONE -> R.string.wheel5_group_phone
                        WheelKeyGroup.SIRI -> R.string.wheel5_group_siri
                        WheelKeyGroup.SHORTCUT -> R.string.wheel5_group_shortcut
                        WheelKeyGroup.KNOB -> R.string.wheel5_group_knob
                        WheelKeyGroup.VOLUME -> R.string.wheel5_group_volume
                    })), 15, Glass.current.muted).apply { gravity = Gravity.CENTER; pageDirection() }, LinearLayout.LayoutParams(-1, -2))

                    val name = SteeringWheelKeys.name(this@WheelKeysActivity, action)
                    addView(text(name, 26, Glass.current.text, bold = true, view = FitText(this@WheelKeysActivity, 2, 16f)).apply {
                        gravity = Gravity.CENTER
                        pageDirection()
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

                    val prompt = text(getString(R.string.wheel5_press, SteeringWheelKeys.shortName(this@WheelKeysActivity, action)), 17, Glass.current.text, view = FitText(this@WheelKeysActivity, 2, 12f))
                        .apply { gravity = Gravity.CENTER; pageDirection() }
                    addView(prompt, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

                    // 宽度不足 600dp 时两张状态卡上下叠放
                    val stacked = resources.configuration.screenWidthDp < 600
                    val stats = LinearLayout(this@WheelKeysActivity).apply {
                        orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    }
                    // A code that maps to a named constant shows both forms, so 24 shows
                    // KEYCODE_VOLUME_UP with 24; other codes show the number alone.
                    val keyText = seenKey?.let { code ->
                        val named = runCatching { KeyEvent.keyCodeToString(code).takeIf { it.startsWith("KEYCODE_") } }.getOrNull()
                        if (named != null) getString(R.string.wheel5_code_named, named, code) else getString(R.string.wheel5_code, code)
                    } ?: getString(if (verdict != null) R.string.wheel5_no_key else R.string.wheel5_waiting_key)
                    val volumeText = seenVolume?.let { v ->
                        getString(R.string.wheel5_volume_change, SteeringWheelKeys.stream(this@WheelKeysActivity, v.stream), v.from, v.to)
                    } ?: getString(if (verdict != null) R.string.wheel5_no_change else R.string.wheel5_watching)
                    val keyTile = tile(getString(R.string.wheel5_tile_key), keyText, seenKey != null)
                    val volumeTile = tile(getString(R.string.wheel5_tile_volume), volumeText, seenVolume != null)
                    stats.addView(keyTile, if (stacked) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                    stats.addView(volumeTile, if (stacked) LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
                        else LinearLayout.LayoutParams(0, -2, 1f).apply { setMarginStartCompat(dp(12)) })
                    addView(stats, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

                    verdict?.let { v ->
                        val message = when (v) {
                            WheelVerdict.LEARN -> if (action.group == WheelKeyGroup.VOLUME) getString(R.string.wheel5_v_learn_volume) else getString(R.string.wheel5_v_learn, SteeringWheelKeys.shortName(this@WheelKeysActivity, action))
                            WheelVerdict.SYSTEM -> getString(R.string.wheel5_v_system)
                            WheelVerdict.CAR_HANDLED -> getString(R.string.wheel5_v_car, SteeringWheelKeys.stream(this@WheelKeysActivity, seenVolume?.stream ?: AudioManager.STREAM_MUSIC))
                            WheelVerdict.HARDWARE -> getString(R.string.wheel5_v_hw)
                            WheelVerdict.RESERVED -> getString(R.string.wheel5_v_reserved)
                            WheelVerdict.NONE -> ""
                        }
                        val verdictView = text(message, 16, Glass.current.text, view = FitText(this@WheelKeysActivity, 3, 12f)).apply {
                            gravity = Gravity.CENTER; setPadding(dp(14), dp(10), dp(14), dp(10))
                            // Keeps the RGB of the accent (for LEARN) or the good color, and sets
                            // alpha to 0x24, about 14% opacity.
                            setBackgroundCompat(GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(((if (v == WheelVerdict.LEARN) Glass.current.accent else Glass.current.good) and 0x00FFFFFF) or 0x24000000) })
                            pageDirection()
                        }
                        addView(verdictView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                    }

                    // The "nothing received" hint yields to a verdict, a conflict notice or try
                    // text.
                    val showNothingReceived = nothingReceived && verdict == null && notice == null && tryText == null
                    // 提示优先级：冲突提示 > 试一下的结果 > 什么都没收到
                    val note = notice ?: tryText ?: if (showNothingReceived) getString(R.string.wheel5_nothing_received) else null
                    if (note != null) {
                        // Conflict and nothing-received notes use the warning color; try text uses
                        // the good color.
                        val color = if (notice == null && !showNothingReceived) Glass.current.good else Glass.current.warning
                        addView(text(note, 15, color, view = FitText(this@WheelKeysActivity, 2, 11f)).apply { gravity = Gravity.CENTER; pageDirection() },
                            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                    }

                    addView(LinearLayout(this@WheelKeysActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        val volumeStep = action.group == WheelKeyGroup.VOLUME
                        // With no verdict the row offers retry (after the 15 s hint), "nothing
                        // happened" (volume steps only) and skip. In volume steps with CAR_HANDLED
                        // or HARDWARE, Try is primary until a try result exists; then Next becomes
                        // primary.
                        val choices: List<Triple<String, Boolean, () -> Unit>> = when (verdict) {
                            null -> buildList {
                                if (nothingReceived) add(Triple(getString(R.string.wheel5_retry), true) { retryStep() })
                                if (volumeStep) add(Triple(getString(R.string.wheel5_pressed_nothing), false) { decide(sawNothing = true) })
                                add(Triple(getString(R.string.wheel5_no_such_key), false) { skipStep() })
                            }
                            WheelVerdict.LEARN -> listOf(
                                Triple(getString(R.string.wheel5_confirm), true) { learnKey() },
                                Triple(getString(R.string.wheel_keys_again), false) { startStep() },
                                Triple(getString(R.string.wheel_keys_skip), false) { skipStep() }
                            )
                            WheelVerdict.CAR_HANDLED, WheelVerdict.HARDWARE -> buildList {
                                // 音量步骤先试一下再继续
                                if (volumeStep && tryText == null && !trying) add(Triple(getString(R.string.wheel5_try), true) { startTry() })
                                add(Triple(getString(R.string.wheel5_next), !volumeStep || tryText != null) { keepVerdict() })
                            }
                            else -> listOf(
                                Triple(getString(R.string.wheel5_next), true) { keepVerdict() }
                            )
                        }
                        choices.forEachIndexed { i, (label, important, click) ->
                            // 有冲突提示时主按钮不可点
                            val live = !important || notice == null
                            addView(Button(this@WheelKeysActivity).apply { text = label; textSize = 17f; isAllCaps = false
                                setSingleLine(false)
                                setTextColor(if (important) Glass.ON_PRIMARY else Glass.current.text)
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                setBackgroundCompat(Glass.panel(this@WheelKeysActivity, if (important) Glass.Kind.PRIMARY else Glass.Kind.CONTROL, 22f))
                                setPadding(dp(10), dp(10), dp(10), dp(10)); minimumHeight = dp(58); minHeight = dp(58)
                                clearStateListAnimatorCompat()
                                isEnabled = live; alpha = if (live) 1f else 0.45f
                                contentDescription = label
                                setOnClickListener { click() }
                            }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) setMarginStartCompat(dp(12)) })
                        }
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
                }
                FitBox(this, null).apply { addView(card, FrameLayout.LayoutParams(-1, -2)) }
            }
        }

        // PICK offers start with the selected count, select common and back; RUN offers cancel, a
        // language toggle and back.
        val railChips = when (phase) {
            Phase.PICK -> listOf(
                railChip(getString(R.string.wheel5_start_n, selected.size), primary = true, enabled = selected.isNotEmpty()) { startSelected() },
                railChip(getString(R.string.wheel5_only_common), primary = false, enabled = true) { selectCommon() },
                railChip(getString(R.string.back), primary = false, enabled = true) { back() }
            )
            Phase.RUN -> {
                // The toggle is labelled with the other language, based on the first locale of the
                // current configuration.
                val zh = ConfigurationCompat.getLocales(resources.configuration)[0]?.language == "zh"
                listOf(
                    railChip(getString(R.string.wheel5_cancel), primary = false, enabled = true) { single = true; back() },
                    railChip(if (zh) "English" else "中文", primary = false, enabled = true) { switchLanguage(zh) }
                        .apply { contentDescription = getString(R.string.language_app_language) },
                    railChip(getString(R.string.back), primary = false, enabled = true) { back() }
                )
            }
        }
        // On phones the chips share a horizontal row of equal weights; otherwise they go into a
        // split column.
        val seam: ViewGroup = if (phone) LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL } else SplitColumn(this, dp(12), dp(56), 0)
        for (button in railChips) {
            // Every chip after the first gets a 12 dp start margin on phones; this is found with
            // indexOf, and each chip is a separate instance.
            val slot = if (phone) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { if (railChips.indexOf(button) > 0) setMarginStartCompat(dp(12)) }
                else ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            seam.addView(button, slot)
        }
        if (phone) {
            root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(10) })
            root.addView(seam, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)).apply { topMargin = dp(12) })
        } else {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            // 按钮列宽度取最宽按钮，限制在 120dp 与屏宽 20%（120~220dp）之间
            val sample = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // Each chip is measured unconstrained to find the widest one. For 1280 dp, 20% is 256
            // and is clamped to 220, so the column width lies between dp(120) and dp(220); at 500
            // dp, 100 is raised to 120 and both bounds are dp(120).
            val widest = (0 until seam.childCount).maxOf { seam.getChildAt(it).apply { measure(sample, sample) }.measuredWidth }
            val width = dp((cfg.screenWidthDp * 0.2f).toInt().coerceIn(120, 220))
            row.addView(seam, LinearLayout.LayoutParams(widest.coerceIn(dp(120), width), ViewGroup.LayoutParams.MATCH_PARENT).apply { setMarginStartCompat(dp(16)) })
            root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(10) })
        }
        // Replaces the previous tree, so views from the last render are dropped.
        setContentView(root)
        CarDisplay.textDirection(window.decorView)

        // Runs after each redraw so learning focus follows the new phase, verdict and try state.
        syncFocus()
        Wheel.apply(this)
    }

    /**
     * In a full run, cancels every timer including poll and returns to PICK without recording a
     * summary. Otherwise it leaves a summary listing done then skipped actions, if any exist, and
     * finishes.
     */
    fun back() {
        // 运行中（非单键模式）先回到选择页
        if (phase == Phase.RUN && !single) {
            handler.removeCallbacksAndMessages(null)
            phase = Phase.PICK
            nothingReceived = false
            render()
            return
        }
        if (done.isNotEmpty() || skipped.isNotEmpty()) SteeringWheelKeys.pendingFlash = WheelFlash(done.toList() + skipped, skipped.toSet(), done.size)
        finish()
    }
}
