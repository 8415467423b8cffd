package com.evvelin.xcertplay.orchestration

/** What started a wireless connect; the route plan is stricter for a tap than for a boot start. */
enum class RouteTrigger { TAP, RECONNECT, BOOT, APP_OPEN }
