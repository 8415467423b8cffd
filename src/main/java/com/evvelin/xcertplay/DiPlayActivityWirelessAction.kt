/*
 * Deferred action with two uses selected by a private classId. Each use has its own public
 * constructor, which packs its arguments into untyped slots. The first opens the wireless link
 * choice dialog at the given index and passes the picked result to DiPlayActivityLambda107,
 * together with the mode list, the activity and the current mode. The second asks an AirPlay
 * session for a video keyframe, but only while the engine still maps the key to the same
 * ScreenStream object.
 */
package com.evvelin.xcertplay

import com.qipay.R
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.ScreenStream
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

class DiPlayActivityWirelessAction private constructor(private val classId: Int, private val first: Any?, private val second: Any?, private val count: Int, private val third: Any?, private val fourth: Any?) : () -> Any? {

    /**
     * Slot order is activity, option labels, preselected index, mode list and current mode.
     */
    constructor(activity: DiPlayActivity, list: List<ChoiceOption>, i: Int, list1: List<WirelessHotspotMode?>, mode: WirelessHotspotMode) : this(0, activity, list, i, list1, mode)

    /**
     * The arguments are reordered: engine goes to first, key to second, the number to count,
     * stream to third and session to fourth.
     */
    constructor(i: Int, session: AirPlaySession, key: CarPlayMediaEngine.StreamKey, engine: CarPlayMediaEngine, stream: ScreenStream) : this(1, engine, key, i, stream, session)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val activity = first as DiPlayActivity
                @Suppress("UNCHECKED_CAST")
                val labels = second as List<ChoiceOption>
                @Suppress("UNCHECKED_CAST")
                val choices = third as List<WirelessHotspotMode?>
                val mode = fourth as WirelessHotspotMode
                ChoiceDialog.show(activity, activity.getString(R.string.wireless_link_row), labels,
                    count,
                    activity.getString(R.string.save), activity.getString(R.string.cancel),
                    { DiPlayActivityLambda107(choices, activity, mode)(it) },
                )
                return Unit
            }
            else -> {
                val engine = first as CarPlayMediaEngine
                val key = second as CarPlayMediaEngine.StreamKey
                val stream = third as ScreenStream
                val session = fourth as AirPlaySession
                // This is an identity check: if the stream for this key was replaced or removed
                // after the action was created, no keyframe is requested.
                if (engine.streams[key] !== stream) return Unit
                // When count is 111 the command also carries a params map with a fixed uuid; any
                // other count sends only the forceKeyFrame type.
                val command: Map<String, Any> = if (count == 111) {
                    mapOf("type" to "forceKeyFrame", "params" to mapOf("uuid" to "b7e6c5a0-2222-4000-8000-000000000002"))
                } else {
                    mapOf("type" to "forceKeyFrame")
                }
                // sendCommand runs while the log message is built, so the command is sent whether
                // or not the debug line is printed, and the line records its return value.
                session.logDebug("Video recovery: requested keyframe sent=${session.sendCommand(command)}")
                return Unit
            }
        }
    }
}
