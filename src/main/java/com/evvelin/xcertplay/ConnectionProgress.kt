package com.evvelin.xcertplay

import android.os.SystemClock
import com.evvelin.xcertplay.ConnectionSteps.Ev
import com.evvelin.xcertplay.airplay.CarPlayAttention
import com.evvelin.xcertplay.orchestration.CarPlayStatus

/**
 * How far the current connection has come: its phase, the step list with the evidence seen, and
 * the first picture. Writers read-modify-write [state] under this object's monitor and hand the
 * result to [set]; the diagnostics read [state] and its fields by reflection.
 */
object ConnectionProgress {
    enum class Phase { IDLE, CONNECTING, CONNECTED, RECONNECTING, STUCK }

    /** The first picture: [failedCode] and [recovery] once it failed, [dataSeen] once video arrives. */
    class Picture(
        @JvmField val message: String,
        error: String? = null,
        @JvmField val recovery: String? = null,
        receiving: Boolean,
    ) {
        @JvmField val failedCode: String? = error
        @JvmField val dataSeen: Boolean = receiving
    }

    data class State(
        @JvmField val phase: Phase = Phase.IDLE,
        @JvmField val wireless: Boolean,
        @JvmField val startedAt: Long = 0L,
        @JvmField val stepSince: Long = 0L,
        @JvmField val fps: Int? = null,
        @JvmField val hevc: Boolean? = null,
        @JvmField val waitReason: String? = null,
        @JvmField val evidence: Set<Ev> = emptySet(),
        @JvmField val route: ConnectionSteps.Route = ConnectionSteps.Route.ANY,
        @JvmField val step: Int = 1,
        @JvmField val automatic: Boolean = false,
        @JvmField val waited: Boolean = false,
        /** What the app did by itself on this attempt (a route or link switch), for the step list. */
        @JvmField val handled: String? = null,
        @JvmField val wifiCardShown: Boolean = false,
        @JvmField val stepsExpanded: Boolean = false,
        /** The person cancelled and the iPhone was plugged in again; cleared once it is gone from USB. */
        @JvmField val iphoneAfterCancel: Boolean = false,
        @JvmField val picture: Picture? = null,
        @JvmField val connectedAt: Long = 0L,
        /** The code of the problem the CarPlay screen shows, null while it shows none. */
        @JvmField val errorCode: String? = null,
    )

    @JvmField
    @Volatile
    var state = State(wireless = true)

    /** Told when the picture comes up or the connection gets stuck, on the thread that noticed it. */
    @Volatile
    var listener: ((CarPlayAttention.Reason) -> Unit)? = null

    fun clock(): Long = SystemClock.elapsedRealtime()

    fun set(next: State) {
        synchronized(this) { state = next }
    }

    private inline fun update(change: (State) -> State) {
        synchronized(this) { state = change(state) }
    }

    fun handled(text: String) = update { it.copy(handled = text) }

    /** The CarPlay screen shows the problem [code], or none when null. */
    fun problem(code: String?) = update { it.copy(errorCode = code) }

    fun toggleStepsExpanded() = update { it.copy(stepsExpanded = !it.stepsExpanded) }

    fun toggleWifiCard() = update { it.copy(wifiCardShown = !it.wifiCardShown) }

    /** The first picture is on screen: the connection is up. */
    fun pictureShown() {
        update {
            it.copy(
                phase = Phase.CONNECTED,
                connectedAt = clock(),
                evidence = it.evidence + Ev.DATA + Ev.PICTURE,
                picture = Picture("", receiving = true),
            )
        }
        listener?.invoke(CarPlayAttention.Reason.PICTURE_SHOWN)
    }

    /** The first picture's progress; a failed one leaves the connection stuck. */
    fun picture(picture: Picture) {
        update {
            it.copy(
                picture = picture,
                phase = if (picture.failedCode != null) Phase.STUCK else it.phase,
                evidence = if (picture.dataSeen) it.evidence + Ev.DATA else it.evidence,
            )
        }
        if (picture.failedCode != null) listener?.invoke(CarPlayAttention.Reason.STUCK)
    }

    /** The person stopped the connection: back to idle, keeping the path and the panel choices. */
    fun stopped() = update {
        State(wireless = it.wireless, stepsExpanded = it.stepsExpanded, iphoneAfterCancel = it.iphoneAfterCancel)
    }

    fun noteIphonePluggedAfterCancel() = update { it.copy(iphoneAfterCancel = true) }

    fun clearIphoneAfterCancel() = update { it.copy(iphoneAfterCancel = false) }

    /** What [status] proves has happened on the [wireless] or wired path. */
    fun ofStatus(wireless: Boolean, status: CarPlayStatus): Set<Ev> = when (status) {
        CarPlayStatus.DiscoveringMfi, CarPlayStatus.DiscoveringIphone -> setOf(Ev.USB_HOST)
        CarPlayStatus.MfiReady -> setOf(Ev.USB_HOST, Ev.MFI)
        CarPlayStatus.RequestingIphonePermission -> setOf(Ev.IPHONE_FOUND, Ev.USB_PROMPT_SHOWN)
        CarPlayStatus.WaitingForReenumeration -> setOf(Ev.USB_ALLOWED, Ev.USB_IN_EFFECT, Ev.SWITCH_ACCEPTED)
        CarPlayStatus.SelectingConfiguration -> setOf(Ev.USB_ALLOWED, Ev.USB_IN_EFFECT)
        CarPlayStatus.OpeningDataPaths -> setOf(Ev.CARPLAY_CONFIG)
        CarPlayStatus.Pairing -> setOf(Ev.USBMUX)
        CarPlayStatus.ConnectingControl -> setOf(Ev.PAIR_RECORD)
        CarPlayStatus.RunningControl -> setOf(Ev.CONTROL_OPEN, Ev.TRANSPORT)
        is CarPlayStatus.HotspotReady, CarPlayStatus.WaitingForPairedIphone -> setOf(Ev.MFI, Ev.HOTSPOT)
        is CarPlayStatus.SwitchingBluetoothRoute ->
            setOf(if (status.to == com.evvelin.xcertplay.orchestration.WirelessBtRoute.USB_DONGLE) Ev.ROUTE_USB else Ev.ROUTE_CAR)
        CarPlayStatus.ConnectingBluetooth -> setOf(Ev.PORT)
        is CarPlayStatus.WaitingForIphoneWifi ->
            if (status.joinedHotspot == true) setOf(Ev.BT_CONTROL, Ev.WIFI_REQUEST, Ev.WIFI_SENT, Ev.JOINED)
            else setOf(Ev.BT_CONTROL, Ev.WIFI_REQUEST, Ev.WIFI_SENT)
        CarPlayStatus.AttachingNetwork -> if (wireless) setOf(Ev.JOINED) else setOf(Ev.CONTROL_OPEN)
        CarPlayStatus.RunningWireless, CarPlayStatus.WirelessActive -> setOf(Ev.JOINED, Ev.FOUND_CAR, Ev.SESSION)
        else -> emptySet()
    }

    /** The step a waiting [status] stands on, for statuses that prove nothing themselves. */
    fun forStatus(wireless: Boolean, status: CarPlayStatus): Int? {
        val id = when (status) {
            CarPlayStatus.WaitingForMfi -> if (wireless) "wl_mfi" else "wd_mfi"
            CarPlayStatus.WaitingForIphone -> "wd_found"
            CarPlayStatus.RequestingIphonePermission -> "wd_allowed"
            CarPlayStatus.WaitingForIphoneUnlock -> "wd_unlocked"
            CarPlayStatus.WaitingForIphoneTrust -> "wd_trusted"
            CarPlayStatus.StartingHotspot -> "wl_hotspot"
            CarPlayStatus.WaitingForPairedIphone, is CarPlayStatus.WaitingForIphoneReconnect -> "wl_paired"
            is CarPlayStatus.WaitingForIphoneWifi -> "wl_joined"
            else -> return null
        }
        if (id.startsWith("wl_") != wireless) return null
        return ConnectionSteps.number(id, wireless)
    }

    /** The Bluetooth route the [evidence] shows, else [route] as it was. */
    fun route(route: ConnectionSteps.Route, evidence: Set<Ev>): ConnectionSteps.Route = when {
        Ev.ROUTE_USB in evidence || Ev.DONGLE_FOUND in evidence -> ConnectionSteps.Route.USB_BT
        Ev.ROUTE_CAR in evidence -> ConnectionSteps.Route.CAR_BT
        else -> route
    }
}
