package com.evvelin.xcertplay.airplay

/** Everything the head unit tells the iPhone about itself when a CarPlay session starts. */
data class AirPlayConfig(
    @JvmField val deviceName: String,
    @JvmField val deviceId: String,
    @JvmField val btMac: String?,
    @JvmField val sourceVersion: String,
    @JvmField val main: AirPlayDisplayConfig?,
    @JvmField val cluster: AirPlayDisplayConfig?,
    @JvmField val rightHandDrive: Boolean,
    @JvmField val port: Int,
    @JvmField val entertainmentSampleRate: Int,
    @JvmField val hevc: Boolean,
    @JvmField val microphone: MicrophoneConfig?,
    @JvmField val manufacturer: String,
    @JvmField val model: String,
    @JvmField val oemLabel: String,
    /** PNG icons for the iPhone's "back to car" button, largest first. */
    @JvmField val icons: List<ByteArray>,
    @JvmField val videoInCar: Boolean,
)
