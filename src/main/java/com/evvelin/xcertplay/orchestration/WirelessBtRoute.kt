package com.evvelin.xcertplay.orchestration

/** The Bluetooth that carries the iPhone's wireless CarPlay start: the car's own or a USB dongle. */
enum class WirelessBtRoute { CAR_BLUETOOTH, USB_DONGLE }
