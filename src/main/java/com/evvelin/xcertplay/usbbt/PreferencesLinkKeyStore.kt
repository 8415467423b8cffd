package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.SharedPreferences

/**
 * The receiver's Bluetooth link keys, one per paired phone, kept in preferences under the
 * address's [BdAddr.key] as 32 hex digits. [mode] is the preferences mode.
 */
class PreferencesLinkKeyStore(context: Context, mode: Int) {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, mode)

    /** Paired addresses whose key decodes. */
    fun addresses(): List<BdAddr> =
        prefs.all.mapNotNull { (key, value) -> BdAddr.fromKey(key)?.takeIf { decode(value as? String) != null } }

    fun put(address: BdAddr, linkKey: ByteArray) {
        prefs.edit().putString(address.key(), linkKey.joinToString("") { "%02x".format(it) }).apply()
    }

    companion object {
        const val FILE = "free_auto_usb_bt_link_keys"

        /** The 16-byte link key a stored value holds, or null. */
        fun decode(value: String?): ByteArray? {
            if (value == null || value.length != 32) return null
            return runCatching { ByteArray(16) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }.getOrNull()
        }
    }
}
