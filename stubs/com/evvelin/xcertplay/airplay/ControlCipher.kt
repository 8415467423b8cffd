// Stand-in for the encrypted AirPlay event channel to the iPhone (its read and write keys).
package com.evvelin.xcertplay.airplay

/** The pair of keys for one event connection; the read key comes first. */
class ControlCipher(val readKey: ByteArray, val writeKey: ByteArray)
