package com.evvelin.xcertplay.airplay

/**
 * RTP timestamp (16 kHz clock) and sequence number of the microphone uplink. They outlive one
 * uplink run so a restarted uplink continues where the last one stopped.
 */
class MicrophoneCounters {
    @JvmField var timestamp: Int = 0
    @JvmField var sequence: Int = 0
}
