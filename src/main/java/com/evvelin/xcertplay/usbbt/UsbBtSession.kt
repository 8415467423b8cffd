package com.evvelin.xcertplay.usbbt

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.evvelin.xcertplay.TargetAction
import com.evvelin.xcertplay.DiPlayActivity
import com.evvelin.xcertplay.MiscReceiver
import com.evvelin.xcertplay.UsbBtPairingPrompt
import com.qipay.R

/**
 * The USB Bluetooth receiver session: finds the receiver, asks for its USB permission, runs its
 * [driver] and passes its status to [listeners]. Start results are error codes (BT-01-NODONGLE,
 * BT-02-OFF, BT-03-NOPERM, or the driver's own), null on success.
 */
object UsbBtSession {
    const val ACTION_USB_PERMISSION = "com.evvelin.xcertplay.action.USB_BT_PERMISSION"

    @JvmField @Volatile var driver: UsbBtDriver? = null
    @Volatile var lastStatus: UsbBtHost.Status? = null
    val listeners: MutableList<() -> Unit> = java.util.concurrent.CopyOnWriteArrayList()

    /** Told the person's answer to the last permission request. */
    @Volatile var permissionResult: ((Boolean) -> Unit)? = null

    /** Runs on the main thread once the receiver came up (the home page offers it as default). */
    @Volatile var defaultOffer: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var permissionReceiver: BroadcastReceiver? = null
    private var powerReceiver: BroadcastReceiver? = null
    private var appContext: Context? = null
    private var droppedByPerson: BdAddr? = null
    private var previousConnections: Set<BdAddr> = emptySet()

    private fun usb(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager?

    private fun isReceiver(device: UsbDevice) = device.deviceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER ||
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER }

    /** The attached Bluetooth receiver, or null. */
    fun attachedDongle(context: Context): UsbDevice? = usb(context)?.deviceList?.values?.firstOrNull(::isReceiver)

    /** The receiver in use, else the attached one. */
    fun dongle(context: Context): UsbDevice? = driver?.device ?: attachedDongle(context)

    fun hasPermission(context: Context, device: UsbDevice): Boolean = usb(context)?.hasPermission(device) == true

    /** "vendor:product name" of [device] for the log, e.g. "0bda:8771 Bluetooth Radio". */
    fun summary(device: UsbDevice): String = listOfNotNull(
        String.format("%04x:%04x", device.vendorId, device.productId),
        if (Build.VERSION.SDK_INT >= 21) device.productName else null,
    ).joinToString(" ")

    /**
     * The [defaultOffer] body: once the receiver [dongle] is up after an attach that left no
     * default (flagged when it was plugged in), tips once to tick "Use by default" next time.
     */
    fun maybeOffer(activity: DiPlayActivity, dongle: UsbDevice?) {
        val prefs = activity.getSharedPreferences("renbedor_usb_bt_permission", Context.MODE_PRIVATE)
        if (dongle == null || !prefs.getBoolean("default_offer", false)) return
        prefs.edit().putBoolean("default_offer", false).apply()
        activity.toast(activity.getString(R.string.usb_bt_default_hint))
    }

    /** Asks the person for USB access to [device]; the answer reaches [MiscReceiver] and then [permissionResult]. */
    fun requestPermission(context: Context, device: UsbDevice) {
        val app = context.applicationContext ?: context
        synchronized(this) {
            if (permissionReceiver == null) {
                permissionReceiver = MiscReceiver(4, app).also { register(app, it, IntentFilter(ACTION_USB_PERMISSION)) }
            }
        }
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(app, 0, Intent(ACTION_USB_PERMISSION).setPackage(app.packageName), flags)
        usb(app)?.requestPermission(device, intent)
    }

    @JvmStatic
    fun isRunning(): Boolean = driver?.host != null

    /** Opens the receiver unless it runs; null when it is up, else the error code. */
    @Synchronized
    fun start(context: Context): String? {
        if (isRunning()) return null
        val app = context.applicationContext ?: context
        val device = attachedDongle(app) ?: return "BT-01-NODONGLE"
        if (!hasPermission(app, device)) return "BT-03-NOPERM"
        if (!UsbBtSettings.enabled(app)) return "BT-02-OFF"
        val phone = BdAddr.parse(app.getSharedPreferences("diplay", Context.MODE_PRIVATE).getString("phone_address", null))
        val next = UsbBtDriver(app, device)
        driver = next
        appContext = app
        val error = next.open(UsbBtSettings.name(app), phone, ::onStatus) { request -> main.post { UsbBtPairingPrompt.raise(request) } }
        if (error != null) {
            stop()
            return error
        }
        if (powerReceiver == null) {
            powerReceiver = MiscReceiver(0, this).also {
                register(app, it, IntentFilter(Intent.ACTION_SHUTDOWN).apply { addAction(Intent.ACTION_REBOOT) })
            }
        }
        main.post { defaultOffer?.invoke() }
        return null
    }

    fun restart(context: Context): String? {
        stop()
        return start(context)
    }

    @Synchronized
    fun stop() {
        val was = connectedAddresses()
        driver?.stop()
        driver = null
        powerReceiver?.let { r -> appContext?.let { runCatching { it.unregisterReceiver(r) } } }
        powerReceiver = null
        previousConnections = emptySet()
        UsbBtReconnectMonitor.onConnections(was, emptySet(), true)
        listeners.forEach { it() }
    }

    /** Stops and lets go of the receiver when the app leaves or the car powers off. */
    fun releaseForExit(reason: String) {
        Log.i("RenbeDorUsbBt", "usb bt receiver released: $reason")
        stop()
    }

    /** Shows or hides the receiver to phones as the person chose. */
    @JvmStatic
    fun setDiscoverable(on: Boolean) {
        driver?.host?.setDiscoverable(on, byPerson = true)
    }

    /** Makes the receiver visible again, e.g. for pairing. */
    fun reopenDiscoverable() {
        driver?.host?.setDiscoverable(on = true, byPerson = false)
    }

    /** Connects the first paired phone that answers. */
    fun connectKnownPlayer() {
        val host = driver?.host ?: return
        host.linkKeys.addresses().firstOrNull { it in connectedAddresses() || host.connect(it) }
    }

    fun connectedAddresses(): Set<BdAddr> = driver?.host?.let { synchronized(it) { it.connections.values.toSet() } } ?: emptySet()

    /** Drops the link to [address] on the person's request. */
    fun disconnect(address: BdAddr) {
        droppedByPerson = address
        TargetAction(10, address).invoke()
    }

    /** The system page where Bluetooth is switched on. */
    fun systemDialog(): Intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)

    private fun onStatus(status: UsbBtHost.Status) {
        lastStatus = status
        val now = connectedAddresses()
        val dropped = droppedByPerson
        val onPurpose = dropped != null && dropped in previousConnections && dropped !in now
        UsbBtReconnectMonitor.onConnections(previousConnections, now, onPurpose)
        if (onPurpose) droppedByPerson = null
        previousConnections = now
        listeners.forEach { it() }
    }

    private fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }
}
