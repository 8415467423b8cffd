package com.evvelin.xcertplay

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qipay.R
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.UsbBtHost
import com.evvelin.xcertplay.usbbt.UsbBtOpenRecovery
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import java.lang.ref.WeakReference

object ExternalBluetoothSettingsPage {

    /** Why the receiver cannot be used: message resource and error code. */
    data class Failure(val messageRes: Int, val code: String)

    @JvmField var busy: BdAddr? = null
    var draftName: String? = null
    @JvmField var lastKey: String? = null
    var listening = false
    @JvmField var nameField: WeakReference<*>? = null
    var revealed: Failure? = null
    @JvmField var shown: WeakReference<SettingsKit>? = null
    var unpairDialog: WeakReference<*>? = null
    /**
     * Keyed by address; a connect attempt removes its entry.
     */
    val failed = HashMap<BdAddr, String>()

    /** open 被拒的真实原因。有就优先看这个。 */
    @JvmField var failure: Failure? = null

    /** Set while a start from this page is running, so it is not started twice. */
    @JvmField var starting = false

    /**
     * Records the outcome of a start. A receiver that did not answer is kept in [receiverFailure];
     * any other error code becomes the page's [failure] with the given message.
     */
    fun noteStart(messageId: Int, reason: String?) {
        // A successful start clears the receiver failure and restartTried, so the next failure
        // offers RESTART again.
        if (reason == null) {
            receiverFailure = null
            restartTried = false
        } else if (reason == "BT-06-SELFTEST" || reason == "BT-07-KERNEL") {
            receiverFailure = reason
            val st = UsbBtSession.lastStatus
            val kernelDiag = st?.error ?: "-"
            // After one restart was tried, the next step is REPLUG.
            val what = if (restartTried)
                UsbBtOpenRecovery.Action.REPLUG else UsbBtOpenRecovery.Action.RESTART
            Log.i(
                "xcertplay-boot",
                "usb bt receiver: no answer ($reason, $kernelDiag); next action=$what",
            )
            // Returns without setting failure; the receiver case is reported through
            // receiverFailure.
            return
        } else failure = Failure(messageId, reason)
    }

    /** Error code of the last start whose receiver did not answer, and whether a restart was already tried. */
    @JvmField var receiverFailure: String? = null
    @JvmField var restartTried = false

    /** Returns the error code that keeps the USB Bluetooth receiver from starting, or null. */
    @JvmStatic
    fun gate(c: Context): String? {
        val dongle = UsbBtSession.dongle(c)
        // Checked in order and the first hit wins. A dongle without permission gives BT-03-NOPERM
        // even if the setting is off.
        return when {
            dongle == null -> "BT-01-NODONGLE"
            !UsbBtSession.hasPermission(c, dongle) -> "BT-03-NOPERM"
            !UsbBtSettings.enabled(c) -> "BT-02-OFF"
            else -> null
        }
    }

    /**
     * A daemon thread does not keep the process alive.
     */
    @JvmStatic
    fun background(name: String, task: () -> Unit) = Thread(task, name).apply { isDaemon = true }.start()

    /**
     * Results go back to the main thread, where the page is rendered.
     */
    @JvmStatic
    fun onMain(task: () -> Unit) {
        Handler(Looper.getMainLooper()).post(task)
    }

    /** The discoverable switch of the page. */
    fun setDiscoverable(o: SettingsKit, on: Boolean) {
        SettingsSwitchHandler(o, 2).invoke(on)
    }

    /** The Connect / Retry button of a paired phone. */
    fun connect(o: SettingsKit, address: BdAddr) = BluetoothPageAction(o, address, 1).invoke()

    /** The Disconnect button of a connected phone. */
    fun disconnect(o: SettingsKit, address: BdAddr) = BluetoothPageAction(o, address, 0).invoke()

    /** The Unpair button: asks before the pairing of [address] is forgotten. */
    fun unpair(o: SettingsKit, address: BdAddr, label: String) = DiPlayActivityDialogAction(o, address, label, 2).invoke()

    /** The external Bluetooth switch. */
    fun setEnabled(o: SettingsKit, on: Boolean) = SettingsSwitchHandler(o, 1).invoke(on)

    /** The Save button of the name field: stores the draft and passes it on to the receiver. */
    fun saveName(o: SettingsKit) = SettingsKitAction(o, 7).invoke()

    /** Gives the running receiver [name]; blocks, so it runs off the main thread. */
    fun rename(name: String) = BluetoothPageTask(name, 0).invoke()

    /** Redraws the page on the main thread when the session reports; session callbacks come from other threads. */
    fun refresh() {
        Handler(Looper.getMainLooper()).post(CarPlayDeferredTask(11))
    }

    /** The Allow button: asks for USB access to the receiver; the answer clears the failure and redraws the page. */
    fun askPermission(activity: DiPlayActivity, o: SettingsKit) {
        val dongle = UsbBtSession.dongle(activity) ?: return o.render()
        activity.requestUsb(dongle)
        UsbBtSession.permissionResult = { CarPlayDeferredTask(9).run() }
    }

    /** The Reset name fix: drops the saved name and saves the default one in its place. */
    fun resetName(activity: DiPlayActivity, o: SettingsKit) {
        UsbBtSettings.prefs(activity).edit().remove("name").commit()
        draftName = UsbBtSettings.name(activity)
        saveName(o)
    }

    /** A pairing found on the attached receiver; [all] are the addresses to forget. */
    class Candidate(val all: List<BdAddr>)

    /** The pairing of [address] on the receiver attached to [usb], or null when none is attached or the phone is not paired. */
    fun deviceFor(ctx: Context, usb: UsbManager, address: BdAddr): Candidate? {
        val dongle = UsbBtSession.dongle(ctx) ?: return null
        if (dongle.deviceName !in usb.deviceList) return null
        return Candidate(listOf(address)).takeIf { address in PreferencesLinkKeyStore(ctx, 0).addresses() }
    }

    /** Drops the links to [all] and their link keys and names, so the phones must pair again; blocks, so it runs off the main thread. */
    fun forgetInBackground(ctx: Context, all: List<BdAddr>) {
        val live = UsbBtSession.connectedAddresses()
        all.filter { it in live }.forEach(UsbBtSession::disconnect)
        val keys = ctx.getSharedPreferences(PreferencesLinkKeyStore.FILE, Context.MODE_PRIVATE).edit()
        val names = UsbBtSettings.prefs(ctx).edit()
        for (a in all) {
            keys.remove(a.key())
            names.remove("peer_name_" + a.key())
        }
        keys.commit()
        names.commit()
        onMain { redraw() }
    }

    /** Label and handler of the button offered after the receiver did not answer. */
    fun receiverAction(o: SettingsKit): Pair<String, () -> Unit> {
        val context = o.activity
        // RESTART is offered first, then REPLUG once a restart was tried.
        val action = if (restartTried)
            UsbBtOpenRecovery.Action.REPLUG else UsbBtOpenRecovery.Action.RESTART
        return when (action) {
            UsbBtOpenRecovery.Action.RESTART ->
                Pair(context.getString(R.string.bt273_restart), { restart(o) })
            UsbBtOpenRecovery.Action.REPLUG ->
                Pair(context.getString(R.string.bt283_replug), { restart(o) })
            else -> throw NoWhenBranchMatchedException()
        }
    }

    @JvmStatic
    fun redraw() {
        // Renders only while the screen is still referenced and alive.
        shown?.get()?.takeIf { it.alive() }?.render()
    }

    fun restart(o: SettingsKit) {
        val applicationContext = o.activity.applicationContext
        val reason = gate(applicationContext)
        if (reason != null) {
            failure = Failure(R.string.bt273_fail_open, reason)
            o.render()
            return
        }
        // A prior receiver failure or a FAILED last session marks this as a retry, so a further
        // failure offers REPLUG.
        if (receiverFailure == null) {
            if (UsbBtSession.lastStatus?.phase == UsbBtHost.Phase.FAILED) {
                restartTried = true
            }
        } else {
            restartTried = true
        }
        receiverFailure = null
        // Cleared before rendering so an old error is not shown while the restart runs.
        failure = null
        o.render()
        background("settings-usb-bt-restart") {
            val result = UsbBtSession.restart(applicationContext)
            onMain {
                noteStart(R.string.bt273_fail_open, result)
                redraw()
            }
        }
    }

    @JvmStatic
    fun switchOn(o: SettingsKit) {
        val applicationContext = o.activity.applicationContext
        // Enabled before gate runs, since gate checks this setting.
        UsbBtSettings.setEnabled(applicationContext, true)
        failure = null
        val activity = o.activity
        activity.toast(activity.getString(R.string.hs273_done_on))
        val reason = gate(applicationContext)
        if (reason != null) {
            failure = Failure(R.string.bt273_fail_open, reason)
        }
        o.render()
        // starting blocks a second start while one runs; it is cleared on the main thread before
        // the result is noted.
        if (reason == null && !starting && !UsbBtSession.isRunning()) {
            starting = true
            background("settings-usb-bt-on") {
                val result = UsbBtSession.start(applicationContext)
                onMain {
                    starting = false
                    noteStart(R.string.bt273_fail_open, result)
                    redraw()
                }
            }
        }
    }
}
