package com.evvelin.xcertplay.orchestration

/** The band of a hotspot the person set up by hand. */
enum class ManualHotspotBand { AUTO, GHZ_2_4, GHZ_5 }
