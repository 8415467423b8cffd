// Stand-in for the callbacks of an AirPlay session with the iPhone.
package com.evvelin.xcertplay.airplay

/** What a running session reports to the app. */
interface AirPlaySessionListener {
    /** A setup stage has begun. */
    fun onStage(stage: AirPlaySession.Stage)

    /** CarPlay runs with the screen size the app asked for. */
    fun onConnected(width: Int, height: Int)

    /** A log line of the session. */
    fun onLog(line: String)

    /** The link to the phone failed; the session closes after this. */
    fun onTransportError(error: Throwable)

    /** The session has ended. */
    fun onClosed(reason: String)
}
