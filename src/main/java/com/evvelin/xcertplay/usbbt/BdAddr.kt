package com.evvelin.xcertplay.usbbt

import java.util.Locale

/** A Bluetooth device address; [bits] holds its six bytes, most significant first. */
data class BdAddr(val bits: Long) {
    /** Twelve lower-case hex digits, the form the preferences are keyed by. */
    fun key(): String = String.format(Locale.ROOT, "%012x", bits)

    override fun toString(): String =
        (5 downTo 0).joinToString(":") { String.format(Locale.ROOT, "%02X", (bits shr (it * 8)) and 0xff) }

    companion object {
        /** Reads "AA:BB:CC:DD:EE:FF"; null for anything else. */
        fun parse(text: String?): BdAddr? {
            val parts = text?.split(':')?.takeIf { it.size == 6 && it.all { p -> p.length == 2 } } ?: return null
            return parts.joinToString("").toLongOrNull(16)?.let(::BdAddr)
        }

        /** Reads [key]'s form back; null for anything else. */
        fun fromKey(key: String): BdAddr? =
            key.takeIf { it.length == 12 }?.toLongOrNull(16)?.let(::BdAddr)
    }
}
