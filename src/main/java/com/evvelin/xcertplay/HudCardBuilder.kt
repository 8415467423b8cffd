/*
 * Fills one settings card with rows for HUD output, cluster map options, the data fed to the
 * iPhone, charging settings and ADB checks, added to the given layout in the order written. Each
 * row reads its current value from SharedPreferences or BydOutputSettings, saves the user's choice
 * back to the same store, then usually notifies CarPlayService or CarPlayClusterDisplay. Cluster
 * options appear only on SDK 21 and up when a cluster display is found, and then split into a
 * DiLink 5.1 branch or a generic branch. The ADB status label is shared with the activity, which
 * must hold it before checkAdbAccess first runs.
 */
package com.evvelin.xcertplay

import android.content.Context.MODE_PRIVATE
import android.widget.LinearLayout
import androidx.core.content.edit
import com.qipay.R
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.hud.BydOutputSettings
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput
import com.evvelin.xcertplay.transport.EvChargingConnectors

/**
 * Builds the "HUD and instrument cluster" card in the settings screen (the
 * HUD output paths, the cluster map options, the charging-connector picker
 * and the ADB check buttons).
 */
class HudCardBuilder(
    private val activity: DiPlayActivity,
) : (LinearLayout) -> Unit {
    /**
     * Appends every row to the layout in one pass. Nothing here removes existing children, so the
     * caller supplies the container. Values shown as selected are read once, at build time.
     */
    override fun invoke(layout: LinearLayout) {
            activity.toggle(
                layout,
                activity.getString(R.string.navigation_on_hud_and_instrument_cluster),
                activity.getString(R.string.show_phone_navigation_arrows_distance_and_street_names_on),
                BydOutputSettings.enabled(activity),
            ) { toggled ->
                BydOutputSettings.setEnabled(activity, toggled)
                // The subjectless when runs the first matching branch. Turning off always hides.
                // Turning on shows only when CarPlayService.shared is non-null. With toggled true
                // and shared null, no branch matches and only the setting is saved.
                when {
                    !toggled -> CarPlayService.hide(activity)
                    CarPlayService.shared != null -> CarPlayService.show(activity)
                }
            }
            // This note sits directly under the toggle, with 4 dp of padding above and below.
            layout.addView(activity.label(
                activity.getString(R.string.hud_cluster_related_note),
                14,
                Glass.current.muted,
                false,
            ).apply { setPadding(0, activity.dp(4), 0, activity.dp(4)) })

            // Which output paths this head unit offers for the HUD.
            layout.addView(activity.label(
                    activity.getString(R.string.hud_match_title),
                    15,
                    Glass.current.text,
                    true,
                ).apply { setPadding(0, activity.dp(8), 0, activity.dp(4)) })
                // All three package checks below run against the application context.
                val hudContext = activity.applicationContext
                val standalone = BydStandaloneHudOutput.available(hudContext)
                // getPackageInfo throws when the package is not installed or not visible to this
                // app. runCatching turns that into isSuccess false, so each flag is true only when
                // the lookup returns.
                val someipPresent = runCatching { hudContext.packageManager.getPackageInfo("com.ts.car.someip.service", 0) }.isSuccess
                val amapPresent = runCatching { hudContext.packageManager.getPackageInfo("com.byd.amapservice", 0) }.isSuccess
                // One line per available path, in the fixed order standalone, SOME/IP, amap. The
                // "none" line is added only when no earlier add ran. For example, standalone false
                // with SOME/IP and amap present gives two lines.
                val matchPaths = buildList {
                    if (standalone) add(activity.getString(R.string.hud_match_path_standalone))
                    if (someipPresent) add(activity.getString(R.string.hud_match_path_someip))
                    if (amapPresent) add(activity.getString(R.string.hud_match_path_amap))
                    if (isEmpty()) add(activity.getString(R.string.hud_match_path_none))
                }
                // The colour depends only on the three flags, not on the line itself. The warning
                // colour therefore only ever appears on the lone "none" line.
                matchPaths.forEach { line ->
                    // Highlight the empty state in the warning colour so a tester
                    // sees immediately that there is no way to push to the cluster.
                    val color =
                        if (!standalone && !someipPresent && !amapPresent) Glass.current.warning
                        else Glass.current.muted
                    // Each path line gets 2 dp of vertical padding.
                    layout.addView(
                        activity.label(
                            line,
                            14,
                            color,
                            false,
                        ).apply { setPadding(0, activity.dp(2), 0, activity.dp(2)) },
                    )
                }
                // Re-runs the detection without restarting the app.
                layout.addView(
                    activity.button(
                        activity.getString(R.string.hud_match_again),
                        onClick = { activity.detectAfterFeatureChange() },
                    ),
                    activity.matchButton(8),
                )

            // Below SDK 21 the whole cluster section is skipped, and the card continues with the
            // battery toggle.
            if (RealApi.SDK_INT >= 21) {
                // The theme is stored as an enum name under "theme" in diplay_cluster_layout. A
                // missing or unrecognised name falls back to SCENARIO. The result only selects
                // which display to look up.
                val clusterTheme = DiLink51ClusterLayout.Theme.entries.firstOrNull {
                    it.name == activity.getSharedPreferences("diplay_cluster_layout", MODE_PRIVATE).getString("theme", null)
                } ?: DiLink51ClusterLayout.Theme.SCENARIO
                // A null result means no cluster display, so none of the cluster rows are added.
                val clusterDisplay = GenericClusterPlaceholder.findDisplay(activity, clusterTheme)
                if (clusterDisplay != null) {
                    // Starts or stops the map on the cluster; the choice is kept in
                    // cluster_map_enabled.
                    val mapPrefs = activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
                    // This callback only saves cluster_map_enabled and makes no service call.
                    activity.toggle(
                        layout,
                        activity.getString(R.string.carplay_map_on_instrument_cluster_experimental),
                        activity.getString(R.string.shows_the_iphone_s_cluster_map_on_the_instrument_cluster_c),
                        mapPrefs.getBoolean("cluster_map_enabled", false),
                    ) { enabled ->
                        mapPrefs.edit { putBoolean("cluster_map_enabled", enabled) }
                    }
                    // Exactly one of two option sets is shown. A supported DiLink 5.1 layout gets the theme
                    // and contrast pickers; otherwise the content, size and marker pickers appear.
                    if (DiLink51ClusterLayout.supported()) {
                        // Automatic mode follows the instrument theme and needs Usage
                        // Access; in manual mode the theme is picked here.
                        val autoTheme = DiLink51ClusterLayout.automatic(activity)
                        // The callback only saves the mode. The manual theme picker below depends
                        // on autoTheme as read at build time, so it does not appear or disappear
                        // until the card is built again.
                        activity.toggle(
                            layout,
                            activity.getString(R.string.follow_instrument_theme_and_map_card),
                            activity.getString(R.string.show_the_side_map_only_when_its_card_is_open_and_switch_to),
                            autoTheme,
                        ) { enabled -> DiLink51ClusterLayout.setAutomatic(activity, enabled) }

                        // Access is checked once while building. The status text and colour stay
                        // as they are until the card is rebuilt.
                        val granted = DiLink51ClusterMonitor.hasAccess(activity)
                        val status = if (granted) activity.getString(R.string.usage_access_enabled)
                            else activity.getString(R.string.usage_access_setup_needed_for_automatic_mode)
                        // Without Usage Access the status is shown in the warning colour.
                        layout.addView(activity.label(status, 14,
                            if (granted) Glass.current.muted else Glass.current.warning, false))
                        // The button starts head-unit detection with skipPermissionRequest set to
                        // false.
                        layout.addView(
                            activity.button(
                                activity.getString(R.string.automatic_map_setup_adb),
                                onClick = { activity.detectHeadUnit(skipPermissionRequest = false) },
                            ),
                            activity.matchButton(10),
                        )
                        // The theme picker and its note are added only in manual mode.
                        if (!autoTheme) {
                            val themes = DiLink51ClusterLayout.Theme.entries
                            // This repeats the lookup used for clusterTheme, so currentTheme is
                            // always one of themes and indexOf never returns -1.
                            val currentTheme = DiLink51ClusterLayout.Theme.entries.firstOrNull {
                                it.name == activity.getSharedPreferences("diplay_cluster_layout", MODE_PRIVATE).getString("theme", null)
                            } ?: DiLink51ClusterLayout.Theme.SCENARIO
                            // The label list is built by position from Theme.entries, so label i
                            // always names themes[i].
                            activity.choice(
                                layout,
                                activity.getString(R.string.instrument_theme),
                                themes.map { theme -> when (theme) {
                                    // The when is used as an expression, so adding a Theme
                                    // constant without a branch here fails to compile.
                                    DiLink51ClusterLayout.Theme.SCENARIO -> activity.getString(R.string.option_theme_scenario)
                                    DiLink51ClusterLayout.Theme.MAP -> activity.getString(R.string.option_theme_map)
                                    DiLink51ClusterLayout.Theme.SIMPLE -> activity.getString(R.string.option_theme_simple)
                                } },
                                themes.indexOf(currentTheme),
                            ) { index ->
                                // The enum name is stored; only the displayed labels
                                // follow the app language.
                                activity.getSharedPreferences("diplay_cluster_layout", MODE_PRIVATE).edit {
                                    // The index is used directly as a position in themes, matching
                                    // the label list built above.
                                    putString("theme", themes[index].name)
                                }
                            }
                            // This note is shown only in manual mode, under the picker.
                            layout.addView(activity.label(
                                activity.getString(R.string.manual_mode_match_the_cluster_theme_here_the_map_cannot_fo),
                                14, Glass.current.muted, false,
                            ))
                        }

                        // The contrast picker follows the same pattern as the theme picker and is
                        // shown in both modes. A missing or unknown stored name selects DEFAULT.
                        val contrasts = DiLink51ClusterLayout.Contrast.entries
                        val currentContrast = DiLink51ClusterLayout.Contrast.entries.firstOrNull {
                            it.name == activity.getSharedPreferences("diplay_cluster_layout", MODE_PRIVATE).getString("contrast", null)
                        } ?: DiLink51ClusterLayout.Contrast.DEFAULT
                        activity.choice(
                            layout,
                            activity.getString(R.string.instrument_contrast),
                            contrasts.map { contrast -> when (contrast) {
                                // Like the theme labels, this when must cover every Contrast
                                // constant.
                                DiLink51ClusterLayout.Contrast.DEFAULT -> activity.getString(R.string.option_contrast_default)
                                DiLink51ClusterLayout.Contrast.LIGHT -> activity.getString(R.string.option_contrast_light)
                                DiLink51ClusterLayout.Contrast.DARK -> activity.getString(R.string.option_contrast_dark)
                            } },
                            contrasts.indexOf(currentContrast),
                        ) { index ->
                            activity.getSharedPreferences("diplay_cluster_layout", MODE_PRIVATE).edit {
                                // Only the enum name is saved. No service call or redraw follows a
                                // contrast or theme change.
                                putString("contrast", contrasts[index].name)
                            }
                        }
                    } else {
                    // Loaded once, this value decides the titles and labels of every later picker
                    // in this branch.
                    val clusterContent = AirPlayPersistence.loadClusterContent(activity)
                    // Option order must match CarPlayClusterDisplay.Content.entries.
                    activity.choice(
                        layout,
                        activity.getString(R.string.dashboard_shows),
                        listOf(
                            activity.getString(R.string.dashboard_content_map),
                            activity.getString(R.string.dashboard_content_turn_card),
                            activity.getString(R.string.dashboard_content_map_with_turn_card),
                        ),
                        CarPlayClusterDisplay.Content.entries.indexOf(clusterContent),
                        optionDescriptions = CarPlayClusterDisplay.clusterContents(activity),
                    ) { index ->
                        val chosen = CarPlayClusterDisplay.Content.entries.getOrNull(index)
                            ?: CarPlayClusterDisplay.Content.MAP_WITH_TURN_CARD
                        // The new content is saved before reconfiguring the service.
                        AirPlayPersistence.saveClusterContent(activity, chosen)
                        // The display is reconfigured with the currently saved size, converted
                        // from a preset percent to a scale factor, so a content change keeps the
                        // size.
                        CarPlayService.reconfigureClusterDisplay(
                            activity,
                            CarPlayClusterDisplay.scaleFactorForPresetPercent(
                                AirPlayPersistence.loadClusterMapScalePercent(activity)
                            ),
                        )
                        // The size and marker pickers depend on the chosen content.
                        activity.cardFor("cluster")?.let { activity.redraw("cluster", it) }
                    }
                    // "Turn card only" sizes and moves the turn card instead of the map.
                    val turnCardOnly = clusterContent == CarPlayClusterDisplay.Content.TURN_CARD
                    // The three size labels are matched to sizePresets by position. A saved
                    // percent not found among the presets gives indexOf -1, which is raised to 0
                    // so the first option appears selected.
                    val sizePresets = CarPlayClusterDisplay.scalePresets
                    activity.choice(
                        layout,
                        activity.getString(
                            if (turnCardOnly) R.string.turn_card_size else R.string.cluster_map_size,
                        ),
                        listOf(
                            activity.getString(R.string.cluster_size_standard),
                            activity.getString(R.string.cluster_size_larger),
                            activity.getString(R.string.cluster_size_largest),
                        ),
                        (sizePresets.indexOf(AirPlayPersistence.loadClusterMapScalePercent(activity)))
                            .coerceAtLeast(0),
                        optionDescriptions = CarPlayClusterDisplay.clusterSizes(activity),
                    ) { index ->
                        val percent = sizePresets.getOrElse(index) { 100 }
                        // An out-of-range index saves 100 percent. The new value is saved first,
                        // then passed straight to the service rather than reloaded.
                        AirPlayPersistence.saveClusterMapScalePercent(activity, percent)
                        CarPlayService.reconfigureClusterDisplay(
                            activity,
                            CarPlayClusterDisplay.scaleFactorForPresetPercent(percent),
                        )
                    }
                    // Marker offset steps: left/right and up/down.
                    val hValues = CarPlayClusterDisplay.horizontalSteps.toList()
                    // The saved step is first clamped into horizontalSteps, then looked up in the
                    // list. If the range were -2..2, a stored 5 would become 2. A -1 from indexOf
                    // is raised to 0.
                    activity.choice(
                        layout,
                        activity.getString(if (turnCardOnly) R.string.turn_card_horizontal else R.string.car_marker_horizontal),
                        hValues.map {
                            // Each step gets a label built from the step and the left and right
                            // words.
                            activity.markerStepLabel(activity.getString(R.string.marker_left), it, activity.getString(R.string.marker_right))
                        },
                        hValues.indexOf(
                            activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
                                .getInt("cluster_marker_horizontal_step", 0)
                                .coerceIn(CarPlayClusterDisplay.horizontalSteps),
                        ).coerceAtLeast(0),
                    ) { index ->
                        activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit {
                            // An out-of-range index stores 0, the same value the reset button uses
                            // for centre.
                            putInt("cluster_marker_horizontal_step", hValues.getOrElse(index) { 0 })
                        }
                        // The callback is optional. When no listener is set, the safe call does
                        // nothing.
                        CarPlayClusterDisplay.onMarkerStepChanged?.invoke()
                        // If no cluster card exists, return@choice leaves the callback early, but
                        // the step has already been saved and the listener already called.
                        activity.redraw("cluster", activity.cardFor("cluster") ?: return@choice)
                    }
                    // The vertical steps mirror the horizontal ones, using their own range and
                    // preference key.
                    val vValues = CarPlayClusterDisplay.verticalSteps.toList()
                    // The current index is clamped and defaulted in the same way as the horizontal
                    // picker.
                    activity.choice(
                        layout,
                        activity.getString(if (turnCardOnly) R.string.turn_card_vertical else R.string.car_marker_vertical),
                        vValues.map {
                            // Vertical labels use the up and down words instead of left and right.
                            activity.markerStepLabel(activity.getString(R.string.marker_up), it, activity.getString(R.string.marker_down))
                        },
                        vValues.indexOf(
                            activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE)
                                .getInt("cluster_marker_vertical_step", 0)
                                .coerceIn(CarPlayClusterDisplay.verticalSteps),
                        ).coerceAtLeast(0),
                    ) { index ->
                        activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit {
                            // An out-of-range index falls back to step 0 here too.
                            putInt("cluster_marker_vertical_step", vValues.getOrElse(index) { 0 })
                        }
                        // The same optional listener is notified after a vertical change.
                        CarPlayClusterDisplay.onMarkerStepChanged?.invoke()
                        // The redraw shows the new vertical step in the card.
                        activity.redraw("cluster", activity.cardFor("cluster") ?: return@choice)
                    }
                    // Both offsets are reset to 0 in a single edit. The listener and redraw then
                    // run, so both pickers show the centred state.
                    layout.addView(activity.button(
                        activity.getString(if (turnCardOnly) R.string.reset_turn_card_to_centre else R.string.reset_car_marker_to_centre),
                        onClick = {
                            activity.getSharedPreferences("xcertplay_airplay", MODE_PRIVATE).edit {
                                // Horizontal is reset first; both keys are written in one edit.
                                putInt("cluster_marker_horizontal_step", 0)
                                putInt("cluster_marker_vertical_step", 0)
                            }
                            CarPlayClusterDisplay.onMarkerStepChanged?.invoke()
                            activity.cardFor("cluster")?.let { activity.redraw("cluster", it) }
                        },
                    ), activity.matchButton(10))
                    // Parked map gating: stop the stream while parked unless a
                    // turn-by-turn map (small or full) is showing.
                    activity.toggle(
                        layout,
                        activity.getString(R.string.dashboard_map_only_in_small_and_full_navi),
                        activity.getString(R.string.dashboard_map_only_in_small_and_full_navi_description),
                        BydOutputSettings.clusterStreamPause(activity),
                    ) {
                        // The setting is saved before it is passed to the service.
                        BydOutputSettings.setClusterStreamPause(activity, it)
                        // The gate state goes straight to the service, so the change applies
                        // without rebuilding the card.
                        CarPlayService.setDashboardGate(it)
                    }
                    }
                }
            }
            // This toggle and all rows below are added on every device, whatever the SDK level or
            // cluster display.
            activity.toggle(
                layout,
                activity.getString(R.string.car_battery_for_the_iphone),
                activity.getString(R.string.car_battery_for_the_iphone_description),
                BydOutputSettings.batteryToIphone(activity),
            ) {
                // The choice is saved before the service is updated.
                BydOutputSettings.setBatteryToIphone(activity, it)
                // The service is told of the new state at once.
                CarPlayService.setBatteryEnabled(it)
            }
            // Charging-connector picker: the plug types matching this car.
            activity.choice(
                layout,
                activity.getString(R.string.charging_connectors),
                EvChargingConnectors.entries.map { c ->
                    when (c) {
                        // This when must cover every EvChargingConnectors constant, and the labels
                        // follow entries order.
                        EvChargingConnectors.CCS2_TYPE2 -> activity.getString(R.string.connectors_ccs2_type2)
                        EvChargingConnectors.GB_T -> activity.getString(R.string.connectors_gb_t)
                        EvChargingConnectors.CCS1_J1772 -> activity.getString(R.string.connectors_ccs1_j1772)
                    }
                },
                EvChargingConnectors.entries.indexOf(BydOutputSettings.chargingConnectors(activity)),
            ) { index ->
                BydOutputSettings.setChargingConnectors(
                    activity,
                    EvChargingConnectors.entries[index],
                )
                // The connector is saved first. The service receives the activity, not the chosen
                // value.
                CarPlayService.setEvConnector(activity)
            }
            // A saved low-charge percent that is not in the presets shows as the first option. An
            // out-of-range index saves 20.
            val lowChargePresets = BydOutputSettings.lowChargePresets
            activity.choice(
                layout,
                activity.getString(R.string.low_charge_warning),
                lowChargePresets.map {
                    // The preset 20 uses the "default" string, and every other value uses the
                    // plain percent string. For example, 20 gives the default label and 30 gives
                    // the plain one.
                    if (it == 20) activity.getString(R.string.percent_default, it) else activity.getString(R.string.percent_value, it)
                },
                lowChargePresets.indexOf(
                    activity.getSharedPreferences("diplay_byd_outputs", MODE_PRIVATE).getInt("low_charge_percent", 20),
                ).coerceAtLeast(0),
            ) { index ->
                BydOutputSettings.setLowChargePercent(
                    activity,
                    lowChargePresets.getOrElse(index) { 20 },
                )
                // The service receives the activity after the percent is saved.
                CarPlayService.setLowChargePercent(activity)
            }
            // As with the other toggles, the value is saved before the service is updated.
            activity.toggle(
                layout,
                activity.getString(R.string.wheel_speed_for_tunnels),
                activity.getString(R.string.wheel_speed_for_tunnels_description),
                BydOutputSettings.wheelSpeedToIphone(activity),
            ) {
                // The value is saved before the service hears about it.
                BydOutputSettings.setWheelSpeedToIphone(activity, it)
                // The service is updated without rebuilding the card.
                CarPlayService.setWheelSpeedEnabled(it)
            }
            // This toggle follows the same save-then-notify order.
            activity.toggle(
                layout,
                activity.getString(R.string.video_while_parked),
                activity.getString(R.string.video_while_parked_description),
                BydOutputSettings.videoWhileParked(activity),
            ) {
                // The choice is saved before the service call below.
                BydOutputSettings.setVideoWhileParked(activity, it)
                // The new value goes straight to the service.
                CarPlayService.setVideoWhileParked(it)
            }
            // ADB-access status line. Checked right away when any ADB-backed
            // feature is on; the button below re-tests on demand.
            val adbStatus = activity.label("", 14, Glass.current.muted, false)
            // The label starts empty. checkAdbAccess is expected to fill it through
            // activity.adbStatus.
            layout.addView(adbStatus)
            // The label is handed to the activity before checkAdbAccess can run, so that check has
            // a view to write its result into. Keep this assignment ahead of the checkAdbAccess call below.
            activity.adbStatus = adbStatus
            // The automatic check runs only when at least one of the four ADB-backed settings is
            // on, and always passes false, false.
            if (BydOutputSettings.clusterStreamPause(activity) ||
                BydOutputSettings.batteryToIphone(activity) ||
                BydOutputSettings.wheelSpeedToIphone(activity) ||
                BydOutputSettings.videoWhileParked(activity)) {
                // This call relies on adbStatus having just been assigned above.
                activity.checkAdbAccess(false, false)
            }
            // The button reads the settings at click time, not build time. The first argument is
            // the cluster pause setting, and the second is true when any of battery, wheel speed
            // or video while parked is on.
            layout.addView(
                activity.button(
                    activity.getString(R.string.check_adb_access),
                    onClick = {
                        activity.checkAdbAccess(
                            BydOutputSettings.clusterStreamPause(activity),
                            BydOutputSettings.batteryToIphone(activity) ||
                                BydOutputSettings.wheelSpeedToIphone(activity) ||
                                BydOutputSettings.videoWhileParked(activity),
                        )
                    },
                ),
                activity.matchButton(10),
            )

            // This last row is always added, after the ADB check button.
            layout.addView(activity.button(activity.getString(R.string.apply_and_reconnect), onClick = { activity.applyHudAndReconnect() }), activity.matchButton(10))
    }
}
