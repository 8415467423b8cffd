package com.evvelin.xcertplay

import android.content.Context
import android.widget.LinearLayout
import com.evvelin.xcertplay.ConnectionProgress.Phase
import com.evvelin.xcertplay.ConnectionSteps.Ev
import com.evvelin.xcertplay.ConnectionSteps.Mark
import com.evvelin.xcertplay.usbbt.UsbBtReconnectMonitor
import com.qipay.R
import java.util.LinkedHashSet

/**
 * What the home page last showed for the connection: the [wireless] and [wired] cards, the status
 * [row] and the [phase] they were computed for. The companion turns the connection state into them.
 */
class ConnectionUi(val wireless: Card, val wired: Card, val row: Row, val phase: Phase) {

    /** The connection state the cards and the row are computed from. */
    class Input(
        val progress: ConnectionProgress.State,
        val sessionRunning: Boolean,
        val sessionActive: Boolean,
        /** The USB receiver trying to get a lost iPhone back, or null. */
        val reconnect: UsbBtReconnectMonitor.Status?,
        val wirelessReady: WirelessReady,
        val wirelessIdleHint: String,
        val iphoneOnUsb: Boolean,
        /** The remembered wireless iPhone, or null when none is remembered. */
        val iphoneName: String?,
        val now: Long,
    )

    /** What stands in the way of a wireless connect, in the order the checks run. */
    enum class WirelessReady { OK, RECEIVER_NOT_ALLOWED, NO_RECEIVER, NOT_PAIRED }

    /** A transport card: its hint line ([warn] shows it in the warning colour) and its button. */
    class Card(val hint: String, val warn: Boolean, val label: String, val enabled: Boolean, val action: CardAction)

    enum class CardAction { CONNECT, OPEN, RECEIVER, USB_PERMISSION, CHOOSE_PHONE, NONE }

    enum class Tone { IDLE, BUSY, OK, BAD }

    /**
     * The status row: [third] is the detail line, [paths] the transport and Bluetooth route in use,
     * [segments] one mark per step group on the route.
     */
    class Row(
        val tone: Tone,
        val title: String,
        val third: String?,
        val paths: List<String>,
        val segments: List<Mark>,
        val buttons: List<Button>,
    )

    class Button(val label: String, val action: RowAction)

    /** The home row's actions, and those of the waiting screen's row (STEPS … END). */
    enum class RowAction {
        TOGGLE_STEPS, CANCEL, STOP, DISCONNECT, RETRY, RETRY_WIRELESS, USE_WIFI_P2P, TOGGLE_WIFI_CARD,
        USE_WIRELESS, USE_WIRED, STOP_RECONNECT,
        STEPS, WIFI_DIRECT, WIFI, HOME_OTHER, SETTING_OTHER, HOME, END,
    }

    companion object {
        /** A step that waits longer than this offers the other ways to connect. */
        private const val SLOW_STEP_MS = 20_000L

        /** The step whose hint the person opened in the step list. */
        private var openStep: String? = null

        /**
         * The phase the page shows: none without a session, connected while it is active; a
         * running session that is not active yet reads CONNECTED progress as reconnecting and
         * IDLE progress as connecting.
         */
        fun phase(input: Input): Phase = when {
            !input.sessionRunning -> Phase.IDLE
            input.sessionActive -> Phase.CONNECTED
            input.progress.phase == Phase.CONNECTED -> Phase.RECONNECTING
            input.progress.phase == Phase.IDLE -> Phase.CONNECTING
            else -> input.progress.phase
        }

        /** The [wireless] or wired card: the attempt on its own path first, then what blocks a connect. */
        fun card(ctx: Context, input: Input, phase: Phase, wireless: Boolean): Card {
            val connect = ctx.getString(R.string.card_connect)
            if (phase != Phase.IDLE && input.progress.wireless == wireless) {
                return when (phase) {
                    Phase.CONNECTED -> Card(
                        ctx.getString(if (wireless) R.string.wireless_carplay_active else R.string.carplay_control_running),
                        false, ctx.getString(R.string.row_open), true, CardAction.OPEN,
                    )
                    Phase.STUCK -> Card(
                        ctx.getString(if (wireless) R.string.steps_title_wl_stuck else R.string.steps_title_wd_stuck),
                        true, ctx.getString(R.string.row_open), true, CardAction.OPEN,
                    )
                    else -> Card(
                        ctx.getString(
                            if (phase == Phase.RECONNECTING) R.string.reconnecting_to_your_iphone
                            else R.string.connecting_to_your_iphone,
                        ),
                        false, connect, false, CardAction.NONE,
                    )
                }
            }
            if (!wireless) return Card(ctx.getString(R.string.tile_wired_hint), false, connect, true, CardAction.CONNECT)
            return when (input.wirelessReady) {
                WirelessReady.OK -> Card(input.wirelessIdleHint, false, connect, true, CardAction.CONNECT)
                WirelessReady.RECEIVER_NOT_ALLOWED -> Card(
                    ctx.getString(R.string.bt_external_title) + ": " + ctx.getString(R.string.bt273_not_authorized),
                    true, ctx.getString(R.string.bt273_fix_authorize), true, CardAction.USB_PERMISSION,
                )
                WirelessReady.NO_RECEIVER -> Card(
                    ctx.getString(R.string.bt283_not_plugged), true,
                    ctx.getString(R.string.bt273_fix_how), true, CardAction.RECEIVER,
                )
                WirelessReady.NOT_PAIRED ->
                    Card(input.wirelessIdleHint, false, ctx.getString(R.string.wl_pair), true, CardAction.CHOOSE_PHONE)
            }
        }

        /** The status row for [phase]: what is going on and what the person can do about it. */
        fun row(ctx: Context, input: Input, phase: Phase): Row {
            val p = input.progress
            val wl = p.wireless
            val steps = ConnectionSteps.of(wl)
            val step = p.step.coerceIn(1, steps.size)
            val buttons = ArrayList<Button>()
            fun offer(label: Int, action: RowAction) = buttons.add(Button(ctx.getString(label), action))
            fun text(id: Int) = ctx.getString(id)
            val using = input.iphoneName?.let { ctx.getString(R.string.using_paired_iphone, it) }
            if (phase != Phase.IDLE) offer(R.string.row_all_steps, RowAction.TOGGLE_STEPS)
            val slow = input.now - p.stepSince >= SLOW_STEP_MS
            val tone: Tone
            val title: String
            val third: String?
            when (phase) {
                Phase.IDLE -> {
                    // Plugged in again after a cancel: the cable is the way back.
                    if (p.iphoneAfterCancel && input.iphoneOnUsb) offer(R.string.row_use_wired, RowAction.USE_WIRED)
                    if (input.reconnect != null) {
                        tone = Tone.BUSY; title = text(R.string.reconnecting_to_your_iphone); third = using
                    } else {
                        tone = Tone.IDLE; title = text(R.string.row_idle_title); third = text(R.string.row_idle_hint)
                    }
                }
                Phase.CONNECTING -> {
                    offer(R.string.cancel, RowAction.CANCEL)
                    if (wl) {
                        val joining = Ev.HOTSPOT in p.evidence && Ev.JOINED !in p.evidence
                        if (joining) offer(R.string.steps_group_wifi, RowAction.TOGGLE_WIFI_CARD)
                        // One switch per attempt: a handled attempt already switched its link.
                        if (joining && Ev.WIFI_SENT in p.evidence && slow && p.handled == null) {
                            offer(R.string.wifi_direct, RowAction.USE_WIFI_P2P)
                        }
                        if (input.iphoneOnUsb) offer(R.string.row_use_wired, RowAction.USE_WIRED)
                    } else if (!input.iphoneOnUsb && slow && input.wirelessReady == WirelessReady.OK) {
                        offer(R.string.row_use_wireless, RowAction.USE_WIRELESS)
                    }
                    tone = Tone.BUSY
                    title = text(if (wl) R.string.steps_title_wl else R.string.steps_title_wd)
                    third = "$step/${steps.size} · " + text(steps[step - 1].label)
                }
                Phase.RECONNECTING -> {
                    offer(R.string.row_stop_reconnect, RowAction.STOP_RECONNECT)
                    tone = Tone.BUSY
                    title = text(if (wl) R.string.steps_title_wl_reconnect else R.string.reconnecting_to_your_iphone)
                    third = using
                }
                Phase.CONNECTED -> {
                    offer(R.string.disconnect, RowAction.DISCONNECT)
                    tone = Tone.OK
                    title = text(if (wl) R.string.wireless_carplay_active else R.string.carplay_control_running)
                    third = using
                }
                Phase.STUCK -> {
                    // Retries on the path of the progress, wired or wireless.
                    offer(R.string.setup_try_again, RowAction.RETRY_WIRELESS)
                    if (wl && input.iphoneOnUsb) offer(R.string.row_use_wired, RowAction.USE_WIRED)
                    offer(R.string.cancel, RowAction.STOP)
                    tone = Tone.BAD
                    title = text(if (wl) R.string.steps_title_wl_stuck else R.string.steps_title_wd_stuck)
                    third = p.picture?.recovery ?: text(steps[step - 1].hint)
                }
            }
            if (phase == Phase.IDLE) return Row(tone, title, third, emptyList(), emptyList(), buttons)
            val paths = listOfNotNull(
                text(if (wl) R.string.tile_wireless_title else R.string.tile_wired_title),
                when (p.route) {
                    ConnectionSteps.Route.CAR_BT -> text(R.string.bt273_builtin_title)
                    ConnectionSteps.Route.USB_BT -> text(R.string.bt_external_title)
                    ConnectionSteps.Route.ANY -> null
                }.takeIf { wl },
            )
            // One mark per group: stuck or current if a row of it is, done once no row waits.
            val marks = marks(input, wl, phase)
            val segments = steps.indices.groupBy { steps[it].group }.values.mapNotNull { rows ->
                val own = rows.map { marks[it] }.filter { it != Mark.NOT_APPLICABLE }
                when {
                    own.isEmpty() -> null
                    Mark.STUCK in own -> Mark.STUCK
                    Mark.NOW in own -> Mark.NOW
                    Mark.WAIT in own -> Mark.WAIT
                    else -> Mark.DONE
                }
            }
            return Row(tone, title, third, paths, segments, buttons)
        }

        /**
         * The CarPlay screen's [row]: each button of the home page's row as the waiting screen's own
         * action. A stop ends the attempt, a stuck one goes home; the cable starts here, wireless
         * from the home page, where its receiver and pairing show; a retry is the problem's button.
         */
        fun waitingRow(ctx: Context, row: Row): Row = Row(row.tone, row.title, row.third, row.paths, row.segments,
            row.buttons.mapNotNull { button ->
                when (button.action) {
                    RowAction.TOGGLE_STEPS -> Button(button.label, RowAction.STEPS)
                    RowAction.TOGGLE_WIFI_CARD -> Button(button.label, RowAction.WIFI)
                    RowAction.USE_WIFI_P2P -> Button(button.label, RowAction.WIFI_DIRECT)
                    RowAction.USE_WIRED -> Button(button.label, RowAction.SETTING_OTHER)
                    RowAction.USE_WIRELESS -> Button(button.label, RowAction.HOME_OTHER)
                    RowAction.STOP -> Button(ctx.getString(R.string.diplay), RowAction.HOME)
                    RowAction.CANCEL, RowAction.DISCONNECT, RowAction.STOP_RECONNECT -> Button(button.label, RowAction.END)
                    else -> null
                }
            },
        )

        /**
         * Fills [list] with the [wireless] path's steps, each with its mark; the current row shows its
         * hint (or the first picture's progress), and tapping a row opens or closes its hint, then
         * [onChange] redraws. On its own page ([inCard]) the rows stand under their group titles.
         * Returns the current row, for scrolling it into view.
         */
        fun fill(
            activity: DiPlayActivity,
            list: LinearLayout,
            input: Input,
            wireless: Boolean,
            inCard: Boolean,
            onChange: () -> Unit,
        ): LinearLayout? {
            list.removeAllViews()
            val p = input.progress
            val palette = Glass.current
            val phase = phase(input)
            val marks = marks(input, wireless, phase)
            p.handled?.let { list.addView(activity.label(it, 14, palette.accent, false)) }
            var focus: LinearLayout? = null
            var group: ConnectionSteps.Group? = null
            ConnectionSteps.of(wireless).forEachIndexed { i, step ->
                val mark = marks[i]
                if (mark == Mark.NOT_APPLICABLE) return@forEachIndexed
                if (inCard && step.group != group) {
                    group = step.group
                    list.addView(activity.label(activity.getString(step.group.title), 13, palette.muted, true).apply {
                        setPadding(0, activity.dp(if (i == 0) 0 else 12), 0, activity.dp(2))
                    })
                }
                val current = mark == Mark.NOW || mark == Mark.STUCK
                val glyph = when (mark) {
                    Mark.DONE -> "\u2713"
                    Mark.NO_EVIDENCE -> "\u2013"
                    Mark.STUCK -> "!"
                    Mark.NOW -> "\u25CF"
                    else -> "\u25CB"
                }
                val line = activity.column().apply {
                    setPadding(0, activity.dp(4), 0, activity.dp(4))
                    addView(activity.row().apply {
                        addView(activity.label(glyph, 15, tint(mark), true), LinearLayout.LayoutParams(activity.dp(26), -2))
                        addView(activity.label(activity.getString(step.label), if (inCard) 16 else 15,
                            if (mark == Mark.WAIT) palette.muted else palette.text, current),
                            LinearLayout.LayoutParams(0, -2, 1f))
                    })
                }
                val picture = p.picture?.takeIf { current && step.group == ConnectionSteps.Group.PICTURE }
                val detail = when {
                    picture?.recovery != null && mark == Mark.STUCK -> picture.recovery
                    picture != null && picture.message.isNotBlank() -> picture.message
                    current || openStep == step.id -> activity.getString(step.hint)
                    else -> null
                }
                if (detail != null) {
                    line.addView(activity.label(detail, 13, if (mark == Mark.STUCK) palette.bad else palette.muted, false).apply {
                        setPadding(activity.dp(26), 0, 0, 0)
                    })
                }
                line.setOnClickListener {
                    openStep = if (openStep == step.id) null else step.id
                    onChange()
                }
                if (current) focus = line
                list.addView(line)
            }
            return focus
        }

        /** Each step's mark; nothing can be told while no session runs. */
        private fun marks(input: Input, wireless: Boolean, phase: Phase): List<Mark> {
            val p = input.progress
            val current = ConnectionSteps.current(wireless, LinkedHashSet(p.evidence), p.route, p.step, 1)
            return ConnectionSteps.marks(wireless, p.evidence, p.route, current, phase == Phase.STUCK, phase == Phase.IDLE)
        }

        /** The colour of a step [mark], for the list glyphs and the row's bar. */
        internal fun tint(mark: Mark): Int = when (mark) {
            Mark.DONE -> Glass.current.good
            Mark.STUCK -> Glass.current.bad
            Mark.NOW -> Glass.current.accent
            Mark.NO_EVIDENCE -> Glass.current.muted
            else -> Glass.current.divider
        }
    }
}
