package com.evvelin.xcertplay.transport

/** The charging plugs an electric car takes, as the iPhone's EV routing needs to know. */
enum class EvChargingConnectors { CCS2_TYPE2, GB_T, CCS1_J1772 }
