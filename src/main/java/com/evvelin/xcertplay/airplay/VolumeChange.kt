package com.evvelin.xcertplay.airplay

/** One change of an audio stream's volume index, from [from] to [to]. */
data class VolumeChange(val stream: Int, val from: Int, val to: Int)
