package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.network.WifiP2pGroupManagerLambda4
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.UsbBtHost
import com.evvelin.xcertplay.usbbt.UsbBtSession
import kotlin.jvm.internal.Ref

/** Connects a paired phone over the USB Bluetooth receiver from the settings page. */
object BtModuleRecovery {
    /**
     * Brings the receiver up again when it is not running or reported a failure, then connects the
     * known phone; the outcome settles [addr]'s row on the main thread. Blocks: call it off the main thread.
     */
    fun connectAfterRecovery(ctx: Context, addr: BdAddr) {
        val code = if (UsbBtSession.isRunning() && UsbBtSession.lastStatus?.phase != UsbBtHost.Phase.FAILED) null
            else UsbBtSession.restart(ctx)
        if (code == null) UsbBtSession.connectKnownPlayer()
        val connected = Ref.BooleanRef().apply { element = code == null && addr in UsbBtSession.connectedAddresses() }
        ExternalBluetoothSettingsPage.onMain { WifiP2pGroupManagerLambda4(connected, ctx, code, addr, 1).invoke() }
    }
}
