/*
 * Builds two settings cards into a LinearLayout that the activity supplies: an appearance-mode
 * card and a car logo branding card. Each card adds value rows through the activity's helpers. A
 * tap on a row either opens a picker or runs a DiPlayActivityLambda12 action, and each card ends
 * with muted notes at text size 13. The appearance card reads and stores the mode through
 * Appearance. The invoke override is empty, so cards appear only when the build methods are called
 * directly.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.qipay.R
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

class DiPlayActivityCards(
  private val activity: DiPlayActivity,
) : (android.widget.LinearLayout) -> Unit {

  fun buildAppearanceCard(card: android.widget.LinearLayout) {
    // Auto / Light / Dark override.
    val modes = Appearance.Mode.values().toList()
    val title = activity.getString(R.string.appearance_title)
    // Labels and descriptions are indexed by the position in modes, so their order must match the
    // declaration order of Appearance.Mode.
    val labels = listOf(
      activity.getString(R.string.appearance_auto),
      activity.getString(R.string.appearance_light),
      activity.getString(R.string.appearance_dark),
    )
    var selected = modes.indexOf(Appearance.mode(activity))
    val descriptions = listOf(
      activity.getString(R.string.appearance_auto_desc),
      activity.getString(R.string.appearance_light_desc),
      activity.getString(R.string.appearance_dark_desc),
    )
    val onPick: (Int) -> Unit = { modes[it].store(activity) }
    // Set once the row exists, so the picker can update the shown value.
    var row: TextView? = null
    val resolvedText = activity.valueRow(card, title, labels[selected]) {
      activity.showChoice(title, labels, selected, descriptions, false) { index ->
        selected = index
        // Updating selected makes the picker open on the latest choice next time, and it replaces
        // any AUTO explanation with the plain label.
        row?.text = labels[index]
        onPick(index)
      }
    }
    row = resolvedText
    if (Appearance.mode(activity) == Appearance.Mode.AUTO) {
      // Show how AUTO decided: car signal, sun times or clock fallback.
      val now = Calendar.getInstance()
      val resolved = Appearance.decide(
        Appearance.Mode.AUTO,
        activity.resources.configuration.uiMode,
        Appearance.systemNightMode(activity),
        Appearance.minuteOfDay(now),
        Appearance.sunToday(activity, now),
      )
      val sun = resolved.sun
      // In AUTO mode, the row text is overwritten with the reason for the outcome: the car signal,
      // the next sun change, or the clock.
      resolvedText.text = if (resolved.source == Appearance.Source.CAR) {
        activity.getString(R.string.appearance_auto_by_car)
      } else if (sun != null && resolved.dark) {
        // When it is dark, the row shows the sunrise time. Wrapping into 0..1439 turns a negative
        // or past-midnight minute into a clock time: -30 becomes 1410, shown as "23:30", and 1500
        // becomes 60, shown as "1:00".
        val minute = (sun.sunriseMinute.roundToInt() % 1440 + 1440) % 1440
        activity.getString(
          R.string.appearance_auto_by_sun_light_at,
          String.format(Locale.ROOT, "%d:%02d", minute / 60, minute % 60),
        )
      } else if (sun != null) {
        // When it is light, the row shows the sunset time, wrapped the same way.
        val minute = (sun.sunsetMinute.roundToInt() % 1440 + 1440) % 1440
        activity.getString(
          R.string.appearance_auto_by_sun_dark_at,
          String.format(Locale.ROOT, "%d:%02d", minute / 60, minute % 60),
        )
      } else {
        activity.getString(R.string.appearance_auto_by_clock)
      }
    }
    val note = activity.label(
      activity.getString(R.string.appearance_language_note), 13, Glass.current.muted, false,
    )
    note.setPadding(0, activity.dp(8), 0, 0)
    card.addView(note)
  }

  fun buildCarBrandCard(card: android.widget.LinearLayout) {
    // Logo branding: device name plus an optional custom logo image.
    activity.valueRow(
      card,
      activity.getString(R.string.car_brand_logo),
      activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("oem_label", null)
        .orEmpty().ifBlank { AirPlayPersistence.defaultOemLabel(activity) }.let { name ->
          if (File(activity.filesDir, "airplay-icon.png").takeIf { it.isFile } != null)
            // A saved custom icon shows the bare name. Otherwise, the name is wrapped in the
            // default-value text. A blank saved label falls back to the default OEM label.
            name
          else
            activity.getString(R.string.car_brand_default_value, name)
        },
    ) { DiPlayActivityLambda12(activity, 6)() }
    // Each row passes a different index to DiPlayActivityLambda12 and runs it on tap.
    activity.valueRow(card, activity.getString(R.string.choose_image), "") { DiPlayActivityLambda12(activity, 7)() }
    activity.valueRow(card, activity.getString(R.string.car_brand_reset_default), "") {
      DiPlayActivityLambda12(activity, 8)()
    }
    // Re-reads the label with the same blank fallback, so the note names the same brand as the row
    // above.
    val brandNote = activity.label(
      activity.getString(
        R.string.car_logo_brand_note,
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
          .getString("oem_label", null).orEmpty()
          .takeIf(String::isNotBlank) ?: AirPlayPersistence.defaultOemLabel(activity),
      ),
      13,
      Glass.current.muted,
      false,
    )
    brandNote.setPadding(0, activity.dp(10), 0, 0)
    card.addView(brandNote)
    val note = activity.label(activity.getString(R.string.car_brand_note), 13, Glass.current.muted, false)
    note.setPadding(0, activity.dp(6), 0, 0)
    card.addView(note)
  }
  override fun invoke(card: android.widget.LinearLayout) {
  }
}
