package com.evvelin.xcertplay.orchestration

/** The rules a hand-entered hotspot name and passphrase must pass. */
object ManualHotspotValidation {
    /** Empty or longer than 32 bytes as UTF-8, a NUL character, or a passphrase outside 8..63. */
    enum class Error { EMPTY_NAME, LONG_NAME, INVALID_CHARACTER, PASSWORD_LENGTH }
}
