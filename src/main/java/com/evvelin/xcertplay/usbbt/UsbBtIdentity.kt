package com.evvelin.xcertplay.usbbt

/** How the receiver presents itself to phones: name, class of device, iAP2 RFCOMM channel, I/O capability. */
class UsbBtIdentity(
    val name: String,
    val classOfDevice: Int,
    val iap2RfcommChannel: Int,
    val ioCapability: Int,
) {
    /** Extended inquiry response: the local name (shortened when long), TX power and the iAP2 service UUID. */
    fun extendedInquiryResponse(txPower: Int): ByteArray {
        val nameBytes = HciCommands.utf8Prefix(MAX_NAME_BYTES, name)
        val nameType = if (nameBytes.size < name.toByteArray(Charsets.UTF_8).size) 0x08 else 0x09
        return field(nameType, nameBytes) + field(0x0A, byteArrayOf(txPower.toByte())) + field(0x07, IAP2_UUID_LE)
    }

    private fun field(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    companion object {
        /** Car audio device with the audio service bit. */
        const val CAR_AUDIO = 0x200420
        /** Room left for the name after the TX power and UUID fields in 240 bytes. */
        private const val MAX_NAME_BYTES = 240 - 2 - 3 - 18

        /** The iAP2 service UUID 00000000-deca-fade-deca-deafdecacafe, least significant byte first. */
        private val IAP2_UUID_LE = byteArrayOf(
            0x00, 0x00, 0x00, 0x00, 0xde.toByte(), 0xca.toByte(), 0xfa.toByte(), 0xde.toByte(),
            0xde.toByte(), 0xca.toByte(), 0xde.toByte(), 0xaf.toByte(), 0xde.toByte(), 0xca.toByte(), 0xca.toByte(), 0xfe.toByte(),
        ).reversedArray()
    }
}
