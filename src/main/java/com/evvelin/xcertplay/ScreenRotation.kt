package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * The screen rotation setting, for car screens mounted turned: a fixed turn from the display's
 * natural orientation, or AUTO to follow the car screen. A choice being tried out stays in
 * [trial] until the person keeps or reverts it.
 */
object ScreenRotation {
    /** Key of the kept choice ([Choice.key]) in preferences "diplay". */
    const val PREF_ROTATION = "screen_rotation"

    enum class Choice(val key: String, val degrees: Int?) {
        AUTO("auto", null), R0("0", 0), R90("90", 90), R180("180", 180), R270("270", 270),
    }

    /** The choice on trial; it wins over the saved one until it is cleared. */
    var trial: Choice? = null

    /** Requested orientations for 0, 90, 180 and 270 degrees on a landscape-natural display. */
    private val TURNS = intArrayOf(
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    /** The kept choice; unset or unknown reads as AUTO. */
    fun saved(ctx: Context): Choice {
        val key = prefs(ctx).getString(PREF_ROTATION, null)
        return Choice.entries.firstOrNull { it.key == key } ?: Choice.AUTO
    }

    fun save(ctx: Context, choice: Choice) {
        prefs(ctx).edit().putString(PREF_ROTATION, choice.key).apply()
    }

    /**
     * Requests the orientation of the trial or kept choice. True when a fixed turn was applied;
     * false for AUTO, which leaves the orientation to the caller.
     */
    @JvmStatic
    fun apply(activity: Activity): Boolean {
        val degrees = (trial ?: saved(activity)).degrees
        if (degrees == null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return false
        }
        // The natural orientation follows from the current one and the display's rotation: at
        // 90 or 270 degrees they are opposite.
        val rotation = runCatching { activity.windowManager.defaultDisplay.rotation }.getOrDefault(0)
        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val naturalPortrait = if (rotation % 2 == 0) portrait else !portrait
        // On a portrait-natural display every turn is one step further along the landscape table.
        activity.requestedOrientation = TURNS[(degrees / 90 + if (naturalPortrait) 3 else 0) % 4]
        return true
    }
}
