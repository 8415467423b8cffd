package com.evvelin.xcertplay

/**
 * Returns to CarPlay after the person left it for the app's pages and stopped touching them.
 * [armed] while a session runs behind the app's pages; each touch restarts the idle time.
 */
class AutoReturnToCarPlay {
    sealed class State {
        object Off : State()
        data class Counting(val secondsLeft: Int) : State()
    }

    @Volatile
    var armed = false

    private var lastTouch = 0L

    @Synchronized
    fun touched(nowUptime: Long) {
        lastTouch = nowUptime
    }

    /** Off while not armed; else the seconds left of the idle time at [nowUptime]. */
    @Synchronized
    fun state(nowUptime: Long): State =
        if (!armed) State.Off else State.Counting(((lastTouch + IDLE_MILLIS - nowUptime + 999) / 1000).coerceAtLeast(0L).toInt())

    companion object {
        const val IDLE_MILLIS = 30_000L

        @JvmField
        val shared = AutoReturnToCarPlay()
    }
}
