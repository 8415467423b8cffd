package com.evvelin.xcertplay.usbbt

/** HCI command packets as the controller takes them on the USB control endpoint. */
object HciCommands {
    const val DISCONNECT = 0x0406
    const val WRITE_LOCAL_NAME = 0x0C13
    const val WRITE_EXTENDED_INQUIRY_RESPONSE = 0x0C52

    /** Opcode (little-endian), parameter length, parameters. */
    fun command(opcode: Int, parameters: ByteArray): ByteArray =
        byteArrayOf(opcode.toByte(), (opcode shr 8).toByte(), parameters.size.toByte()) + parameters

    /** Disconnects [handle] with reason 0x13 (remote user terminated the connection). */
    fun disconnect(handle: Int): ByteArray =
        command(DISCONNECT, byteArrayOf(handle.toByte(), ((handle shr 8) and 0x0f).toByte(), 0x13))

    /** The UTF-8 bytes of the longest prefix of [text] that fits in [maxBytes] without cutting a character. */
    fun utf8Prefix(maxBytes: Int, text: String): ByteArray {
        var end = text.length
        while (end > 0) {
            if (end < text.length && Character.isLowSurrogate(text[end])) end--
            val bytes = text.substring(0, end).toByteArray(Charsets.UTF_8)
            if (bytes.size <= maxBytes) return bytes
            end--
        }
        return ByteArray(0)
    }

    /** Writes [eir] (240 bytes at most, zero-padded) with FEC not required. */
    fun writeExtendedInquiryResponse(eir: ByteArray): ByteArray =
        command(WRITE_EXTENDED_INQUIRY_RESPONSE, byteArrayOf(0) + eir.copyOf(240))
}
