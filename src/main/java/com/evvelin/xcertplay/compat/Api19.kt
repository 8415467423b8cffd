package com.evvelin.xcertplay.compat

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Process

/** Service names for the classes the app asks for, before Context.getSystemService(Class) (API 23). */
private val LEGACY_SERVICE_NAMES: Map<Class<*>, String> = mapOf(
    WifiManager::class.java to Context.WIFI_SERVICE,
    WifiP2pManager::class.java to Context.WIFI_P2P_SERVICE,
    ClipboardManager::class.java to Context.CLIPBOARD_SERVICE,
    UsbManager::class.java to Context.USB_SERVICE,
    DisplayManager::class.java to Context.DISPLAY_SERVICE,
    LocationManager::class.java to Context.LOCATION_SERVICE,
    BluetoothManager::class.java to Context.BLUETOOTH_SERVICE,
)

/** The system service of [type], or null when the device has none. */
fun <T> Context.systemService(type: Class<T>): T? =
    if (RealApi.SDK_INT >= 23) getSystemService(type)
    else LEGACY_SERVICE_NAMES[type]?.let { type.cast(getSystemService(it)) }

@JvmName("systemServiceOf")
fun <T> systemService(context: Context, type: Class<T>): T? = context.systemService(type)

/** Install-time permissions (before API 23) are checked through the process id. */
fun Context.checkSelfPermissionCompat(permission: String): Int =
    if (RealApi.SDK_INT >= 23) checkSelfPermission(permission)
    else checkPermission(permission, Process.myPid(), Process.myUid())

@JvmName("checkSelfPermissionCompatOf")
fun checkSelfPermissionCompat(context: Context, permission: String): Int =
    context.checkSelfPermissionCompat(permission)

/** The head unit's own Bluetooth adapter, or null when Android has no Bluetooth stack. */
fun Context.bluetoothAdapterCompat(): BluetoothAdapter? =
    if (RealApi.SDK_INT >= 18) systemService(BluetoothManager::class.java)?.adapter
    else BluetoothAdapter.getDefaultAdapter()

@JvmName("bluetoothAdapterCompatOf")
fun bluetoothAdapterCompat(context: Context): BluetoothAdapter? = context.bluetoothAdapterCompat()

/** Activity.isDestroyed came with API 17; before it a finishing activity counts as gone. */
fun Activity.isDestroyedCompat(): Boolean = if (RealApi.SDK_INT >= 17) isDestroyed else isFinishing

@JvmName("isDestroyedCompatOf")
fun isDestroyedCompat(activity: Activity): Boolean = activity.isDestroyedCompat()

val Activity.isDestroyedCompat: Boolean
    @JvmName("isDestroyedCompatProperty") get() = isDestroyedCompat()

/** Releases a Wi-Fi Direct channel; channels have close() only from API 27. */
fun WifiP2pManager.Channel.closeCompat() {
    if (RealApi.SDK_INT >= 27) close()
}
