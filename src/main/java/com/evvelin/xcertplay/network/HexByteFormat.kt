package com.evvelin.xcertplay.network

/** Formats one byte of the group-name hash as two lower-case hex digits. */
class HexByteFormat(val classId: Int) : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xff)
}
