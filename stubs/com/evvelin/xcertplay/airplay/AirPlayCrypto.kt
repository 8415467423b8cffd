// Stand-in for the AirPlay key derivation shared with the iPhone (HKDF-SHA512, as the protocol uses).
package com.evvelin.xcertplay.airplay

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Key derivation for the AirPlay channels. */
object AirPlayCrypto {
    /** RFC 5869 HKDF with SHA-512, giving a 32-byte key. */
    fun hkdfSha512(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(salt, "HmacSHA512"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA512"))
        mac.update(info)
        mac.update(1)
        return mac.doFinal().copyOf(32)
    }
}
