/*
 * Keeps USB Bluetooth settings in one private SharedPreferences file and turns stored values into
 * forms ready for display. Every accessor reads through prefs, which prefers the application
 * context. name may rewrite a saved value once, so later reads return the new prefix.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.SharedPreferences
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import java.util.Locale

object UsbBtSettings {
    /** The last controller seen: its address, LMP version index and manufacturer code. */
    data class Controller(val address: String, val lmpVersion: Int?, val manufacturer: Int?)

    /**
     * A position in this list is the LMP version index kept in Controller, so index 9 reads as
     * "5.0".
     */
    val CORE_VERSIONS = listOf("1.0b", "1.1", "1.2", "2.0", "2.1", "3.0", "4.0", "4.1", "4.2", "5.0", "5.1", "5.2", "5.3", "5.4", "6.0")

    /**
     * Keys are the manufacturer codes kept in Controller.manufacturer; codes missing here have no
     * entry.
     */
    val MAKERS = mapOf(2 to "Intel", 10 to "CSR", 13 to "Texas Instruments", 15 to "Broadcom", 29 to "Qualcomm", 70 to "MediaTek", 93 to "Realtek", 305 to "Cypress", 1521 to "Barrot")

    /**
     * Defaults to true when never set.
     */
    fun enabled(context: Context) = prefs(context).getBoolean("enabled", true)

    @JvmStatic
    fun setEnabled(context: Context, value: Boolean) {
        /**
         * commit writes synchronously, unlike the apply used in name.
         */
        prefs(context).edit().putBoolean("enabled", value).commit()
    }

    fun forceClaimArmed(context: Context): Boolean {
        val prefs = prefs(context)
        // The disarmed flag wins, so both flags set gives false.
        return prefs.getBoolean("force_claim_armed", false) && !prefs.getBoolean("force_claim_disarmed", false)
    }

    fun name(context: Context): String {
        val prefs = prefs(context)
        val saved = prefs.getString("name", null)?.takeIf { it.isNotBlank() }
        if (saved != null) {
            // Migrate names saved under the old "RenbeDor-" prefix to "QiPlay-"
            if (saved.startsWith("RenbeDor-")) {
                val suffix = RenbeDorHotspotName.suffix(context)
                // Only a name equal to the default built from the current suffix is renamed. Any
                // other "RenbeDor-" name is kept as the user saved it.
                if ("RenbeDor-$suffix" == saved) {
                    val renamed = "QiPlay-$suffix"
                    prefs.edit().putString("name", renamed).apply()
                    return renamed
                }
            }
            return saved
        }
        // A missing or blank saved name falls back to this default, which is not stored.
        return "QiPlay-${RenbeDorHotspotName.suffix(context)}"
    }

    fun lastController(context: Context): Controller? {
        val prefs = prefs(context)
        // No saved address gives null, and a stored -1 or other negative value becomes a null
        // field.
        return prefs.getString("controller_address", null)?.let { address ->
            Controller(
                address,
                prefs.getInt("controller_lmp", -1).takeIf { it >= 0 },
                prefs.getInt("controller_manufacturer", -1).takeIf { it >= 0 },
            )
        }
    }

    fun maskedAddress(address: String): String {
        val parts = address.uppercase(Locale.ROOT).split(':')
        // Input without exactly six colon-separated parts comes back unchanged, not uppercased.
        if (parts.size != 6) return address
        // For example, "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:••:••:FF".
        return (parts.take(3) + listOf("\u2022\u2022", "\u2022\u2022") + parts.last()).joinToString(":")
    }

    @JvmStatic
    fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences("free_auto_usb_bt_settings", Context.MODE_PRIVATE)
}
