package com.evvelin.xcertplay.orchestration

/**
 * Follows the first picture of a session: data, decode, display, shown. The CarPlay screen's
 * first-frame tick advances [State] once a second from the sink's [Counters].
 */
object FirstFrameWatch {
    /** In order of progress; the tick compares ordinals. */
    enum class SubStep { WAITING_DATA, WAITING_DECODE, WAITING_DISPLAY, SHOWN, FAILED }

    enum class Action { NONE, REQUEST_KEY_FRAME, FORCE_HOST_FRONT, DOWNGRADE_CODEC, STOP_WITH_TIMEOUT }

    data class Counters(val bytes: Long, val decoded: Boolean, val rendered: Boolean, val hasSurface: Boolean)

    /** A fresh watch starts at [attemptSinceElapsed] with every time stamp set to it. */
    data class State(
        val subStep: SubStep = SubStep.WAITING_DATA,
        val lastTickElapsed: Long,
        val bytes: Long = 0L,
        val bytesPerSec: Long = 0L,
        val hasSurface: Boolean = false,
        val backgrounded: Boolean = false,
        val lastAction: Action = Action.NONE,
        val stageSinceElapsed: Long = lastTickElapsed,
        val errorCode: String? = null,
        val keyFrameRequests: Int = 0,
        val keyFrameAtElapsed: Long = 0L,
        val attemptSinceElapsed: Long = lastTickElapsed,
        val wireless: Boolean,
        val forcedFront: Boolean = false,
        val downgraded: Boolean = false,
    )

    /** One more key-frame request at [now], for the stall named by [code]. */
    fun keyFrame(state: State, now: Long, code: String): State =
        state.copy(
            keyFrameRequests = state.keyFrameRequests + 1,
            keyFrameAtElapsed = now,
            errorCode = code,
            lastAction = Action.REQUEST_KEY_FRAME,
        )
}
