package com.evvelin.xcertplay

/** Features the person can switch off; [DiPlayActivity.diIfAllowed] checks them before acting. */
enum class DiFeature { CAPTURE_WHEEL_KEYS }
