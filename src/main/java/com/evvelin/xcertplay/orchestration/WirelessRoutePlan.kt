package com.evvelin.xcertplay.orchestration

/** Plans which Bluetooth carries a wireless start: the car's own or a USB dongle. */
object WirelessRoutePlan {
    /** What the car's own Bluetooth offers for RFCOMM. */
    enum class CarBt { USABLE, RFCOMM_UNUSABLE, UNKNOWN }

    class Input(
        val remembered: WirelessBtRoute?,
        val carBt: CarBt,
        val dongle: DongleState,
        val dongleAllowedBySettings: Boolean,
        val trigger: RouteTrigger,
        val hasLinkKeys: Boolean,
        val carBluetoothOn: Boolean,
        val iphonesPaired: Boolean,
    )

    /** [first] is the planned route, null when neither can carry the start; [why] explains it. */
    data class Decision(val first: WirelessBtRoute?, val why: String)

    /** A stack that could not be classified counts as unknown; a known RFCOMM failure as unusable. */
    fun carBtOf(stack: Any?, unusable: Boolean): CarBt = when {
        unusable -> CarBt.RFCOMM_UNUSABLE
        stack == null -> CarBt.UNKNOWN
        else -> CarBt.USABLE
    }

    fun decide(input: Input): Decision {
        val dongle = input.dongle == DongleState.READY && input.dongleAllowedBySettings
        val car = input.carBt != CarBt.RFCOMM_UNUSABLE
        return when {
            dongle && input.remembered == WirelessBtRoute.USB_DONGLE -> Decision(WirelessBtRoute.USB_DONGLE, "remembered dongle is ready")
            car && input.remembered == WirelessBtRoute.CAR_BLUETOOTH && input.carBluetoothOn ->
                Decision(WirelessBtRoute.CAR_BLUETOOTH, "remembered car Bluetooth is on")
            dongle && (input.hasLinkKeys || !car) -> Decision(WirelessBtRoute.USB_DONGLE, "dongle ready" + if (car) " with a paired iPhone" else ", car RFCOMM unusable")
            car && (input.carBluetoothOn || input.trigger == RouteTrigger.TAP || input.trigger == RouteTrigger.RECONNECT) ->
                Decision(WirelessBtRoute.CAR_BLUETOOTH, if (input.iphonesPaired) "car Bluetooth with a paired iPhone" else "car Bluetooth")
            dongle -> Decision(WirelessBtRoute.USB_DONGLE, "car Bluetooth off; dongle ready")
            else -> Decision(null, "no usable Bluetooth (car=${input.carBt}, dongle=${input.dongle})")
        }
    }

    fun journal(input: Input, decision: Decision): String =
        "route=${decision.first ?: "none"} (${decision.why}) remembered=${input.remembered} car=${input.carBt} " +
            "carOn=${input.carBluetoothOn} dongle=${input.dongle} linkKeys=${input.hasLinkKeys} " +
            "paired=${input.iphonesPaired} trigger=${input.trigger}"
}
