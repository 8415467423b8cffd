package com.evvelin.xcertplay

import android.widget.FrameLayout
import com.evvelin.xcertplay.airplay.VideoInCar

/** A player the parked-video screen runs: it puts its view into the screen and plays one URL. */
interface CarPlayVideoPlayerHost {
    /** Adds the player's view to [container]; failures go to [onError] (code, message resource). */
    fun attach(activity: CarPlayVideoActivity, container: FrameLayout, onError: (Int, Int?) -> Unit)

    fun load(startPositionMs: Int, url: String)

    fun applyRate(playing: Boolean)

    fun applySeek(positionMs: Int)

    fun skip(deltaMs: Int)

    /** Null until the clip is prepared. */
    fun currentPositionMillis(): Int?

    fun state(): VideoInCar.PlayerState

    fun release()
}
