package com.evvelin.xcertplay.airplay

import java.net.InetAddress

/** Where the microphone uplink sends its audio: the iPhone's address and port of the session. */
data class MicrophoneConfig(val host: InetAddress, val port: Int)
