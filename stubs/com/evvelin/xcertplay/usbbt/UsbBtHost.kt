// Stand-in for the Bluetooth host stack on the USB receiver: takes HCI commands, publishes status, pairs and connects the stand-in phone.
package com.evvelin.xcertplay.usbbt

import java.security.SecureRandom

/**
 * The receiver's host side. Status changes go to [onStatus], pairing requests to [onPairing].
 * The stand-in phone is [phone] (the iPhone the app chose): it asks to pair while the receiver is
 * discoverable and it has no link key, and it connects when it has one. Lock the host object to
 * keep [connections] and the commands consistent.
 */
class UsbBtHost(
    val identity: UsbBtIdentity,
    val linkKeys: PreferencesLinkKeyStore,
    private val phone: BdAddr?,
    private val onStatus: (Status) -> Unit,
    private val onPairing: (PairingRequest) -> Unit,
) {
    enum class Phase { OPENING, DISCOVERABLE, CONNECTED, FAILED }

    class Version(val manufacturer: Int, val lmpVersion: Int)

    /** What the controller told about itself; the stand-in does not know its address or version. */
    class ControllerInfo(val address: BdAddr?, val version: Version?, val inquiryTxPower: Int)

    data class Status(
        val phase: Phase,
        val name: String,
        val controller: ControllerInfo?,
        val discoverable: Boolean,
        val discoverableOffByPerson: Boolean,
        val error: String?,
    )

    /** A phone asks to pair; [numberText] must match the phone's; [answer] is taken once. */
    class PairingRequest(val address: BdAddr, number: Int, private val onAnswer: (Boolean) -> Unit) {
        val numberText = "%06d".format(number)
        private var answered = false

        fun answer(accepted: Boolean) {
            synchronized(this) { if (answered) return else answered = true }
            onAnswer(accepted)
        }
    }

    val info = ControllerInfo(null, null, 0)
    @Volatile var status = Status(Phase.OPENING, identity.name, info, false, false, null)
        private set
    val connections = LinkedHashMap<Int, BdAddr>()
    val l2cap = L2capLayer()

    /** Every command sent to the controller, in order. */
    val commands = ArrayList<ByteArray>()
    private var nextHandle = 1

    fun publish(status: Status) {
        this.status = status
        onStatus(status)
    }

    /** Sends [command]; a Disconnect drops its connection as the controller would. */
    @Synchronized
    fun enqueueCommand(command: ByteArray) {
        commands.add(command)
        val opcode = (command[0].toInt() and 0xff) or ((command[1].toInt() and 0xff) shl 8)
        if (opcode == HciCommands.DISCONNECT) {
            val handle = (command[3].toInt() and 0xff) or ((command[4].toInt() and 0x0f) shl 8)
            if (connections.remove(handle) != null) {
                l2cap.channels.remove(handle)
                publish(status.copy(phase = if (connections.isEmpty()) Phase.DISCOVERABLE else Phase.CONNECTED))
            }
        }
    }

    /** Makes the receiver visible or hidden; a visible receiver lets the unpaired phone ask to pair. */
    @Synchronized
    fun setDiscoverable(on: Boolean, byPerson: Boolean) {
        publish(status.copy(
            phase = if (connections.isEmpty()) Phase.DISCOVERABLE else Phase.CONNECTED,
            discoverable = on,
            discoverableOffByPerson = byPerson && !on,
        ))
        val asking = phone?.takeIf { on && it !in linkKeys.addresses() } ?: return
        onPairing(PairingRequest(asking, SecureRandom().nextInt(1_000_000)) { accepted ->
            if (accepted) {
                linkKeys.put(asking, ByteArray(16).also { SecureRandom().nextBytes(it) })
                connect(asking)
            }
        })
    }

    /** Connects a paired phone; false when it has no link key or is not the phone in reach. */
    @Synchronized
    fun connect(address: BdAddr): Boolean {
        if (address != phone || address !in linkKeys.addresses()) return false
        if (address !in connections.values) {
            val handle = nextHandle++
            connections[handle] = address
            l2cap.channels[handle] = L2capLayer.Channel(handle)
        }
        publish(status.copy(phase = Phase.CONNECTED))
        return true
    }
}
