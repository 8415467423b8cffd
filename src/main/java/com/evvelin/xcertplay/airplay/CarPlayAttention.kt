package com.evvelin.xcertplay.airplay

/** Why a running connection asks the home page to act for the person. */
object CarPlayAttention {
    enum class Reason {
        /** The first picture is shown: the CarPlay screen can come forward. */
        PICTURE_SHOWN,

        /** The connection is stuck: the steps and their help should be on screen. */
        STUCK,
    }
}
