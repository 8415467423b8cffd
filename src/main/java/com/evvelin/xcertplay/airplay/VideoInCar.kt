package com.evvelin.xcertplay.airplay

/** Video the iPhone asks the car to play while parked. */
object VideoInCar {
    /** True while the car is parked and video while parked is on; set by the gear reader. */
    @JvmField @Volatile var allowed: Boolean = false

    /** What the player reports back to the iPhone. */
    data class PlayerState(
        val prepared: Boolean,
        val playing: Boolean,
        val positionSeconds: Double,
        val durationSeconds: Double,
        val bufferedSeconds: Double,
    )

    /** The reply telling the iPhone where the player of [itemUuid] is. */
    @JvmStatic
    fun stateNotification(state: PlayerState, itemUuid: String?): Map<String, Any> =
        mapOf("type" to "playbackState", "params" to buildMap {
            put("prepared", state.prepared)
            put("playing", state.playing)
            put("position", state.positionSeconds)
            put("duration", state.durationSeconds)
            put("buffered", state.bufferedSeconds)
            if (itemUuid != null) put("itemUUID", itemUuid)
        })

    /** The reply telling the iPhone that playing [itemUuid] failed with [code]. */
    @JvmStatic
    fun errorNotification(code: Int, itemUuid: String?): Map<String, Any> =
        mapOf("type" to "playbackError", "params" to buildMap {
            put("errorCode", code)
            if (itemUuid != null) put("itemUUID", itemUuid)
        })
}
