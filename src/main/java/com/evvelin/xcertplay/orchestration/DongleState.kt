package com.evvelin.xcertplay.orchestration

/** Whether a USB Bluetooth dongle can carry the wireless start. */
enum class DongleState { READY, ABSENT, NOT_ALLOWED }
