// Stand-in for a screen stream from the iPhone (110 main picture, 111 cluster map); it carries no video.
package com.evvelin.xcertplay.airplay

/** One screen stream the phone set up, by its stream [type]. */
class ScreenStream(val type: Int)
