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

    /** The iPhone asks the car to play [url], its item [itemUuid]; the answers go to its stream [streamId]. */
    fun onPlayItem(url: String, itemUuid: String?, streamId: Long)

    /** The link to the phone failed; the session closes after this. */
    fun onTransportError(error: Throwable)

    /** The session has ended. */
    fun onClosed(reason: String)
}
