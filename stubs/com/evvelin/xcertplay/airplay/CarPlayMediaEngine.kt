// Stand-in for the media engine that receives the iPhone's screen streams; the stand-in phone sets up none.
package com.evvelin.xcertplay.airplay

import java.util.concurrent.ConcurrentHashMap

/** The streams of one session, by key. */
class CarPlayMediaEngine {
    /** Identifies a stream by its type and the id the phone gave it. */
    data class StreamKey(val type: Int, val id: Long)

    val streams: MutableMap<StreamKey, ScreenStream> = ConcurrentHashMap()
}
