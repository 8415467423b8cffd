/*
 * Fills two settings cards inside a LinearLayout that arrives typed as Any. The wheel card lists
 * every steering-wheel action by key group, showing the learned key, a stored verdict, or neither.
 * The cluster card chooses a secondary display and how the map or turn card is shown on it. Both
 * read state from SteeringWheelKeys, the "xcertplay_airplay" preferences, Appearance and
 * AirPlayPersistence. Handlers that change stored state call activity.render() afterwards, so the
 * cards are rebuilt from the new values rather than patched in place.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import com.qipay.R
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay.Content
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelKeyGroup
import com.evvelin.xcertplay.airplay.WheelVerdict

// Builds the wheel-key card and the cluster display card of the DiPlayActivity screen.
class DiPlayWheelClusterCardBuilder(val activity: DiPlayActivity) {

    fun buildWheelCard(cardView: Any?): Any {
        // The cast throws ClassCastException if the caller passes anything other than a
        // LinearLayout.
        val root = cardView as LinearLayout
        val wheelKeys = SteeringWheelKeys.load(activity)
        val verdicts = run {
            val p = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
            // Verdicts are only looked up for keys that have not been learned yet.
            val halRowKeys = SteeringWheelKeys.load(activity).keys
            WheelAction.entries
                .filter { it !in halRowKeys }
                .mapNotNull { a ->
                    val raw = p.getString("wheel_verdict_${a.storageKey}", null) ?: return@mapNotNull null
                    // A stored verdict has the form "verdictKey:keyCode:stream". For example
                    // "X:24:3", where X matches a WheelVerdict storageKey, gives WheelKeyResult(v,
                    // 24, 3). Missing or non-numeric parts become null instead of failing.
                    val parts = raw.split(':')
                    val storageKey = parts.getOrNull(0)
                    // An unrecognised verdict key drops the entry, so the row falls back to the
                    // unlearned text.
                    val v = WheelVerdict.entries.firstOrNull { it.storageKey == storageKey } ?: return@mapNotNull null
                    // LEARN and NONE are treated like no verdict at all, so such rows show the
                    // learn or check button rather than recheck.
                    if (v == WheelVerdict.LEARN || v == WheelVerdict.NONE) return@mapNotNull null
                    a to WheelKeyResult(v, parts.getOrNull(1)?.toIntOrNull(), parts.getOrNull(2)?.toIntOrNull())
                }.toMap()
        }
        // wheelFlash is snapshotted once for the whole build. wheelFlashRow is cleared so it can
        // only point at a row created by this build (set further down).
        val flash = activity.wheelFlash
        activity.wheelFlashRow = null
        root.addView(activity.label(activity.getString(R.string.wheel5_head), 14, Glass.current.muted, false))
        // In car layout the wizard start button is omitted. Otherwise it starts the wizard with no
        // specific action, gated by the capture permission.
        if (!activity.carLayout()) root.addView(activity.button(activity.getString(R.string.wheel_keys_start), true) {
            activity.diIfAllowed(DiFeature.CAPTURE_WHEEL_KEYS) { activity.startWheelWizard(null) }
        }, activity.matchButton(12))

        WheelKeyGroup.entries.forEach { group ->
            root.addView(activity.label(activity.getString(when (group) {
                WheelKeyGroup.MEDIA -> R.string.wheel5_group_media
                WheelKeyGroup.PHONE -> R.string.wheel5_group_phone
                WheelKeyGroup.SIRI -> R.string.wheel5_group_siri
                WheelKeyGroup.SHORTCUT -> R.string.wheel5_group_shortcut
                WheelKeyGroup.KNOB -> R.string.wheel5_group_knob
                WheelKeyGroup.VOLUME -> R.string.wheel5_group_volume
            }), 15, Glass.current.accent, true).apply { setPadding(0, activity.dpToPx(14), 0, activity.dpToPx(2)) })
            WheelAction.entries.filter { it.group == group }.forEach { action ->
                val learned = wheelKeys[action]
                val verdict = verdicts[action]
                val isVolume = group == WheelKeyGroup.VOLUME
                // Precedence is learned key, then stored verdict, then the volume "unchecked"
                // text, then plain "not learned". Because verdicts are only loaded for unlearned
                // actions, the first two never both apply.
                val detail: CharSequence = when {
                    learned != null -> activity.getString(R.string.wheel5_row_learned, learned)
                    verdict != null -> when (verdict.verdict) {
                        // A missing key code is shown as 0, and a missing stream falls back to
                        // stream 3 when naming it.
                        WheelVerdict.SYSTEM -> activity.getString(R.string.wheel5_row_system, verdict.keyCode ?: 0)
                        WheelVerdict.CAR_HANDLED -> activity.getString(R.string.wheel5_row_car, SteeringWheelKeys.stream(activity, verdict.stream ?: 3))
                        WheelVerdict.HARDWARE -> activity.getString(R.string.wheel5_row_hw)
                        else -> activity.getString(R.string.wheel5_row_reserved)
                    }
                    action.group == WheelKeyGroup.VOLUME -> activity.getString(R.string.wheel5_row_unchecked)
                    else -> activity.getString(R.string.wheel_keys_not_learned)
                }
                val flagged = flash != null && action in flash.actions
                // flagged already implies flash is non-null. Skipped actions have their detail
                // text wrapped in the skipped string before highlighting.
                var l: CharSequence = if (flagged && action in flash!!.skipped) activity.getString(R.string.wheel5_row_skipped, detail) else detail
                val buttons = mutableListOf<View>()
                // Learned rows get relearn and delete. Rows with a verdict get recheck. Anything
                // else gets learn, or check for volume keys. Each wizard entry passes the action
                // so only that key is captured.
                when {
                    learned != null -> {
                        buttons += activity.miniButton(activity.getString(R.string.wheel5_relearn)) { activity.diIfAllowed(DiFeature.CAPTURE_WHEEL_KEYS) { activity.startWheelWizard(action) } }
                        // Deleting saves the captured map minus this action and then re-renders,
                        // so the row immediately shows its verdict or unlearned state.
                        buttons += activity.miniButton(activity.getString(R.string.wheel5_delete)) { SteeringWheelKeys.save(activity, wheelKeys - action); activity.render() }
                    }
                    verdict != null -> buttons += activity.miniButton(activity.getString(R.string.wheel5_recheck)) { activity.diIfAllowed(DiFeature.CAPTURE_WHEEL_KEYS) { activity.startWheelWizard(action) } }
                    else -> buttons += activity.miniButton(activity.getString(if (isVolume) R.string.wheel5_check else R.string.wheel5_learn)) { activity.diIfAllowed(DiFeature.CAPTURE_WHEEL_KEYS) { activity.startWheelWizard(action) } }
                }
                // The colour and bold spans cover the whole text and are applied after the skipped
                // wrapping, so the wrapper text is highlighted too.
                if (flagged) l = SpannableString(l).apply { setSpan(ForegroundColorSpan(Glass.current.good), 0, this.length, 0); setSpan(StyleSpan(Typeface.BOLD), 0, this.length, 0) }
                val row = activity.actionRow(root, SteeringWheelKeys.name(activity, action), l, buttons, false)
                row.tag = "wheel:${action.storageKey}"
                if (flagged) {
                    // Highlight the flashed row with a translucent tint of the "good" colour.
                    row.setBackgroundCompat(GradientDrawable().apply { cornerRadius = activity.dpToPx(12).toFloat(); setColor((Glass.current.good and 0x00FFFFFF) or 0x24000000) })
                    // Only the first flagged row, in group then action order, is remembered.
                    if (activity.wheelFlashRow == null) activity.wheelFlashRow = row
                }
            }
        }
        // Clearing all learned keys happens only after the confirmation dialog is accepted,
        // followed by a re-render.
        root.addView(activity.button(activity.getString(R.string.wheel_keys_clear_all), false) {
            activity.showConfirm(R.string.wheel_keys_clear_all, R.string.wheel_keys_clear_all_message, R.string.delete) {
                SteeringWheelKeys.clearAll(activity)
                activity.render()
            }
        }, activity.matchButton(14))
        // The result is Unit, returned as Any to match the signature.
        return Unit
    }

    fun buildClusterCard(cardView: Any?): Any {
        val root = cardView as LinearLayout
        val availableCandidates = Appearance.candidates(activity)
        val savedChoice = Appearance.choice(activity)
        // selectedCandidate is null when nothing is saved and select finds no match, or when the
        // saved display is absent.
        val selectedCandidate = Appearance.select(availableCandidates, savedChoice)
        val relatedNote = activity.label(activity.getString(R.string.hud_cluster_related_note), 14, Glass.current.muted, false)
        relatedNote.setPadding(0, activity.dpToPx(4), 0, activity.dpToPx(4))
        root.addView(relatedNote)
        // The toggle's initial state and its writes both use the "cluster_map_enabled" preference,
        // defaulting to off.
        activity.toggle(
            root,
            activity.getString(R.string.carplay_map_on_instrument_cluster_experimental),
            activity.getString(R.string.cluster_generic_desc),
            activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("cluster_map_enabled", false)
        ) { enabled ->
            activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putBoolean("cluster_map_enabled", enabled)
                .apply()
            activity.render()
        }
        activity.nextConnectionNote(root)
        // A display was chosen before but is not among the connected ones now.
        val missingSelected = savedChoice != null && selectedCandidate == null
        // A blank display name is shown as "Display". For example a 1920×720 display with id 2
        // reads "Display · 1920×720 · ID 2".
        val candidateNames = availableCandidates.map { candidate ->
            val name = if (candidate.name.isBlank()) "Display" else candidate.name
            "$name \u00b7 ${candidate.width}\u00d7${candidate.height} \u00b7 ID ${candidate.id}"
        }
        // The saved but absent display is appended as one extra option, so it is always the last
        // entry.
        val missingNames = if (missingSelected) {
            listOf(activity.getString(R.string.cluster_display_not_connected, "${savedChoice!!.name} \u00b7 ${savedChoice.width}\u00d7${savedChoice.height}"))
        } else {
            emptyList()
        }
        val options = candidateNames + missingNames
        // With no connected displays and no saved choice, the picker is left out entirely.
        if (options.isNotEmpty()) {
            val selectedIndex = if (missingSelected) {
                options.lastIndex
            } else {
                // If no candidate is selected, indexOf returns -1 and the picker starts at the
                // first option.
                availableCandidates.indexOf(selectedCandidate).let { if (it < 0) 0 else it }
            }
            // Choosing the appended absent entry gives an idx equal to the candidate count, so
            // getOrNull yields null and null is saved as the choice.
            activity.choice(
                root,
                activity.getString(R.string.cluster_display_picker),
                options,
                selectedIndex,
                null
            ) { idx ->
                Appearance.saveChoice(activity, availableCandidates.getOrNull(idx))
                activity.render()
            }
        }
        if (missingSelected) {
            val absentNote = activity.label(activity.getString(R.string.cluster_display_absent_note), 14, Glass.current.warning, false)
            absentNote.setPadding(0, activity.dpToPx(4), 0, activity.dpToPx(4))
            root.addView(absentNote)
        }
        // The match line repeats the option format for the selected display. It uses the warning
        // colour when none is selected.
        val matchText = when {
            selectedCandidate != null -> activity.getString(R.string.hud_match_generic_ok, "${if (selectedCandidate.name.isBlank()) "Display" else selectedCandidate.name} \u00b7 ${selectedCandidate.width}\u00d7${selectedCandidate.height} \u00b7 ID ${selectedCandidate.id}")
            else -> activity.getString(R.string.hud_match_generic_none)
        }
        val matchLabel = activity.label(matchText, 14, if (selectedCandidate != null) Glass.current.muted else Glass.current.warning, false)
        matchLabel.setPadding(0, activity.dpToPx(4), 0, activity.dpToPx(4))
        root.addView(matchLabel)
        val contents = Content.entries
        val loadClusterContent = AirPlayPersistence.loadClusterContent(activity)
        // The three labels must stay in the same order as Content.entries, because the chosen
        // index is used directly as contents[idx].
        activity.choice(
            root,
            activity.getString(R.string.dashboard_shows),
            listOf(activity.getString(R.string.dashboard_content_map), activity.getString(R.string.dashboard_content_turn_card), activity.getString(R.string.dashboard_content_map_with_turn_card)),
            contents.indexOf(loadClusterContent),
            CarPlayClusterDisplay.clusterContents(activity)
        ) { idx ->
            AirPlayPersistence.saveClusterContent(activity, contents[idx])
            activity.render()
        }
        val presets = CarPlayClusterDisplay.scalePresets
        val clusterScale = AirPlayPersistence.loadClusterMapScalePercent(activity)
        // A stored percent that is not a preset shows the first option. The raw stored value is
        // still used for the stream size below.
        val presetIndex = presets.indexOf(clusterScale)
        // The title switches to turn card size when the turn card is the saved content. The three
        // labels must line up with scalePresets, since presets[idx] is saved.
        activity.choice(
            root,
            activity.getString(if (loadClusterContent == Content.TURN_CARD) R.string.turn_card_size else R.string.cluster_map_size),
            listOf(activity.getString(R.string.cluster_size_standard), activity.getString(R.string.cluster_size_larger), activity.getString(R.string.cluster_size_largest)),
            if (presetIndex < 0) 0 else presetIndex,
            CarPlayClusterDisplay.clusterSizes(activity)
        ) { idx ->
            AirPlayPersistence.saveClusterMapScalePercent(activity, presets[idx])
            activity.render()
        }
        if (selectedCandidate != null) {
            // The stream size is derived from the selected display's width and height and the
            // stored scale percent. It is shown only when a display is selected.
            val streamSize = CarPlayClusterDisplay.genericStreamSize(selectedCandidate.width, selectedCandidate.height, clusterScale)
            root.addView(activity.label(activity.getString(R.string.cluster_generic_stream_info, selectedCandidate.width, selectedCandidate.height, streamSize.first, streamSize.second), 13, Glass.current.muted, false).apply { setPadding(0, activity.dpToPx(8), 0, 0) })
        }
        // The apply-and-reconnect action is delegated to DiPlayActivityLambda12 with the argument
        // 2.
        root.addView(activity.button(activity.getString(R.string.apply_and_reconnect), false, DiPlayActivityLambda12(activity, 2)), activity.matchButton(10))
        return Unit
    }

}
