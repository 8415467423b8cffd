package com.evvelin.xcertplay.hud

/** Converts between the iPhone's route guidance, BYD's HUD data and `service call` output. */
object BydParcel {
    // AMap turn icons, which the BYD HUD draws.
    private const val LEFT = 2
    private const val RIGHT = 3
    private const val SLIGHT_LEFT = 4
    private const val SLIGHT_RIGHT = 5
    private const val SHARP_LEFT = 6
    private const val SHARP_RIGHT = 7
    private const val U_TURN = 8
    private const val STRAIGHT = 9
    private const val ENTER_ROUNDABOUT = 11
    private const val LEAVE_ROUNDABOUT = 12
    private const val ARRIVED = 15

    /** Apple maneuver types 28..46 are "take exit 1..19" of a roundabout. */
    private val ROUNDABOUT_EXITS = 28..46

    /** Apple maneuver type (index) to HUD icon. */
    private val ICONS = intArrayOf(
        STRAIGHT, LEFT, RIGHT, STRAIGHT, U_TURN, STRAIGHT, ENTER_ROUNDABOUT, LEAVE_ROUNDABOUT, // 0..7
        SLIGHT_RIGHT, SLIGHT_RIGHT, ARRIVED, STRAIGHT, ARRIVED, SLIGHT_LEFT, SLIGHT_RIGHT, // 8..14
        STRAIGHT, STRAIGHT, STRAIGHT, U_TURN, U_TURN, LEFT, RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, // 15..23
        ARRIVED, ARRIVED, U_TURN, ARRIVED, // 24..27
    )

    /** The HUD frame of [maneuver], or null for a maneuver type Apple does not define. */
    @JvmStatic
    fun from(maneuver: BydAppleManeuver): BydClusterFrame? {
        val type = maneuver.maneuverType
        val icon = when {
            type in ICONS.indices -> ICONS[type]
            type in ROUNDABOUT_EXITS -> ENTER_ROUNDABOUT
            type == 47 -> SHARP_LEFT
            type == 48 -> SHARP_RIGHT
            type == 49 || type == 52 -> SLIGHT_LEFT
            type == 50 || type == 53 -> SLIGHT_RIGHT
            type == 51 -> STRAIGHT
            else -> return null
        }
        val exit = if (type in ROUNDABOUT_EXITS) type - ROUNDABOUT_EXITS.first + 1 else 0
        return BydClusterFrame(maneuver.roadName.orEmpty(), icon, exit, maneuver.distanceMeters.coerceAtLeast(0))
    }

    /**
     * The int a `service call` returned, from output like
     * `Result: Parcel(00000000 00000004   '........')`: the first word is the exception code
     * (0 = none), the second the value. Null for no output, an exception or a short reply.
     */
    @JvmStatic
    fun value(shellOutput: String?): Int? {
        val body = shellOutput?.substringAfter("Parcel(", "")?.substringBefore('\'') ?: return null
        val words = Regex("\\b[0-9a-fA-F]{8}\\b").findAll(body).map { it.value.toLong(16).toInt() }.toList()
        if (words.size < 2 || words[0] != 0) return null
        return words[1]
    }
}
