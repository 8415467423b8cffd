/*
 * Runs one of four page tasks chosen by classId, each reading the single text value. Id 0 renames
 * a running receiver: under the host lock, and only while it is discoverable and the name is not
 * blank, it queues a local-name write and a new extended inquiry response, then publishes the name
 * in the status. Ids 1 and 2 record a failed open and redraw the page, and only id 1 also clears
 * the starting flag. Any other id checks a network interface by name and returns the answer.
 */
package com.evvelin.xcertplay

import com.qipay.R
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.usbbt.HciCommands
import com.evvelin.xcertplay.usbbt.UsbBtHost
import com.evvelin.xcertplay.usbbt.UsbBtIdentity
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.net.NetworkInterface

class BluetoothPageTask(
    private val text: String?,
    private val classId: Int,
) : () -> Any? {
    /**
     * The controller is not kept; this constructor only selects the interface check for the given
     * name.
     */
    constructor(controller: CarPlayController, s: String) : this(
        s,
        3,
    )

    override fun invoke(): Any? = when (classId) {
        0 -> {
            val name = text
            val driver = UsbBtSession.driver
            val host = driver?.host
            if (host != null) {
                synchronized(host) {
                    if (host.status.phase == UsbBtHost.Phase.DISCOVERABLE && !name.isNullOrBlank()) {
                        // copyOf(248) fixes the name parameter at 248 bytes, padding with zero
                        // bytes when the prefix is shorter.
                        host.enqueueCommand(
                            HciCommands.command(
                                opcode = HciCommands.WRITE_LOCAL_NAME,
                                parameters = HciCommands.utf8Prefix(247, name).copyOf(248)
                            )
                        )
                        host.enqueueCommand(
                            HciCommands.writeExtendedInquiryResponse(
                                host.info.let { info ->
                                    UsbBtIdentity(
                                        name,
                                        host.identity.classOfDevice,
                                        host.identity.iap2RfcommChannel,
                                        host.identity.ioCapability
                                    ).extendedInquiryResponse(info.inquiryTxPower)
                                }
                            )
                        )
                        // The status is published only after both commands are queued, still
                        // inside the host lock.
                        host.publish(host.status.copy(name = name))
                    }
                }
            }
            Unit
        }

        1 -> {
            val reason = this.text
            ExternalBluetoothSettingsPage.starting = false
            ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_open, reason)
            ExternalBluetoothSettingsPage.redraw()
        }

        2 -> {
            val reason = this.text
            ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_open, reason)
            ExternalBluetoothSettingsPage.redraw()
        }

        else -> {
            val ifname = this.text
            // True when the interface is missing, down or has no address; lookup errors count as true.
            runCatching {
                val ni = NetworkInterface.getByName(ifname)
                ni == null || !ni.isUp || !ni.inetAddresses.hasMoreElements()
            }.getOrElse { true }
        }
    }
}
