package com.evvelin.xcertplay.network

/** Whether the Wi-Fi Direct group takes the system's channel or a chosen frequency. */
enum class P2pCreationMode { SYSTEM_DEFAULT, FREQUENCY }
