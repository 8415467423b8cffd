/*
 * Routes callbacks from a CarPlay session into the host activity, chosen by `kind`. For kind 0 it
 * drops any status whose captured generation no longer matches the activity's `restartGeneration`.
 * Otherwise it folds the status into the shared `ConnectionProgress` state under a lock, updates
 * the hotspot card in wireless mode and builds a display string. It then chooses between showing a
 * setup problem, showing a stage or starting a reconnect. Failures drive counters on the activity
 * that reveal a repair button and stop automatic wireless retries. Any other kind forwards a
 * String to the controller's debug log unless that run is stale.
 */
package com.evvelin.xcertplay

import android.content.IntentFilter
import android.os.SystemClock
import android.util.Log
import android.view.View

import com.qipay.R
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.orchestration.WirelessRetryCap

import java.util.Locale

/**
 * Stale-generation guard. Every status callback captures the restart generation it belongs
 * to; a callback from a session that has since been superseded is dropped before it may
 * touch UI state.
 */
class CarPlayHostActivityLambda68(
    private val target: Any,
    private val generation: Int,
    private val kind: Int,
) : (Any?) -> Unit {
    /**
     * The type of `value` depends on `kind`: a CarPlayStatus for 0 and a String otherwise. The
     * casts throw ClassCastException if a callback is built with the wrong pairing of target, kind
     * and value.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val activity = target as CarPlayHostActivity
                val status = value as CarPlayStatus
                // When a restart has changed `restartGeneration` since this callback was created,
                // the method returns before anything below runs. No progress, text, button or
                // counter is touched.
                if (generation != activity.restartGeneration) return
                // Read once so the whole progress update inside the lock sees one value. Later
                // sections read `activity.wirelessEnabled` again directly.
                val wirelessEnabled = activity.wirelessEnabled
                // Locking the `ConnectionProgress` object makes the read of `state`, the
                // computation and the `set` one step. This holds relative to other code that locks
                // the same object.
                synchronized(ConnectionProgress) {
                    var state = ConnectionProgress.state
                    val now = ConnectionProgress.clock()
                    // The evidence this single status contributes. It is used both by the
                    // connected branch and by the attempt branch below.
                    val evidence = ConnectionProgress.ofStatus(wirelessEnabled, status)
                    // In CONNECTED, any status other than a reconnect wait leaves phase and step
                    // alone. A reconnect wait falls through to the else branch so the phase can
                    // move away from CONNECTED.
                    if (state.phase == ConnectionProgress.Phase.CONNECTED &&
                        status !is CarPlayStatus.WaitingForIphoneReconnect
                    ) {
                        // Once connected, only new evidence is recorded.
                        if (state.wireless == wirelessEnabled && !state.evidence.containsAll(evidence)) {
                            // Nothing is recorded if the transport mode differs from the stored
                            // one. Nothing is recorded either if every piece of evidence is
                            // already present, so repeated statuses do not rewrite the state.
                            ConnectionProgress.set(state.copy(evidence = state.evidence + evidence))
                        }
                    } else {
                        // When `forStatus` gives no step and the status carries no evidence, the
                        // state is left exactly as it was.
                        val step = ConnectionProgress.forStatus(wirelessEnabled, status)
                        if (step != null || evidence.isNotEmpty()) {
                            val phase = state.phase
                            // The attempt counts as restarted from IDLE or STUCK, or when the
                            // transport mode changed. For example, state.wireless true with
                            // wirelessEnabled now false gives restarted = true even
                            // mid-connection.
                            val restarted = phase == ConnectionProgress.Phase.IDLE ||
                                phase == ConnectionProgress.Phase.STUCK ||
                                state.wireless != wirelessEnabled
                            // Evidence, route, step, handled and automatic are not passed on from
                            // the old state. Only fps, hevc and waitReason carry over into the new
                            // attempt.
                            if (restarted) {
                                // A new attempt starts its clock from now and keeps the stream settings.
                                state = ConnectionProgress.State(
                                    phase = ConnectionProgress.Phase.CONNECTING,
                                    wireless = wirelessEnabled,
                                    startedAt = now,
                                    stepSince = now,
                                    fps = state.fps,
                                    hevc = state.hevc,
                                    waitReason = state.waitReason,
                                )
                            }
                            // After a restart, `state` already refers to the fresh State. The
                            // union therefore starts from that object's evidence rather than the
                            // previous attempt's.
                            val allEvidence = state.evidence + evidence
                            // The route is advanced from the stored route using only this status's
                            // evidence, not the accumulated set.
                            val route = ConnectionProgress.route(state.route, evidence)
                            // A status with evidence but no step passes 1 as its own step. The
                            // previous step passed in is forced to 1 on a restart, so a new
                            // attempt does not inherit the old attempt's progress.
                            val current = ConnectionSteps.current(
                                wirelessEnabled,
                                allEvidence,
                                route,
                                step ?: 1,
                                if (restarted) 1 else state.step
                            )
                            // A reconnect wait is the one status that can move the phase into
                            // RECONNECTING.
                            val reconnecting = status is CarPlayStatus.WaitingForIphoneReconnect
                            // RECONNECTING is entered on a reconnect wait only if the phase is
                            // already RECONNECTING or the state is automatic. Otherwise
                            // RECONNECTING is kept if already set, else the phase becomes
                            // CONNECTING. Example: phase CONNECTED, automatic false, reconnect
                            // wait gives CONNECTING.
                            val nextPhase =
                                if (reconnecting &&
                                    (state.phase == ConnectionProgress.Phase.RECONNECTING || state.automatic)
                                ) {
                                    ConnectionProgress.Phase.RECONNECTING
                                } else {
                                    state.phase.takeIf { it == ConnectionProgress.Phase.RECONNECTING }
                                        ?: ConnectionProgress.Phase.CONNECTING
                                }
                            // `stepSince` keeps its old time only when the step is unchanged and
                            // no restart happened, so it measures time spent on the current step.
                            // `waited` stays true once any reconnect wait was seen, while
                            // `handled` and `wifiCardShown` are cleared on a restart.
                            ConnectionProgress.set(
                                state.copy(
                                    phase = nextPhase,
                                    step = current,
                                    stepSince = if (current == state.step && !restarted) state.stepSince else now,
                                    waited = state.waited || reconnecting,
                                    handled = if (restarted) null else state.handled,
                                    wifiCardShown = if (restarted) false else state.wifiCardShown,
                                    evidence = allEvidence,
                                    route = route,
                                )
                            )
                        }
                    }
                }
                // The hotspot card changes only in wireless mode. `return@run` leaves
                // `hotspotStatus` unchanged for statuses not listed here, without leaving
                // `invoke`.
                if (activity.wirelessEnabled) run {
                    activity.hotspotStatus =
                        if (status == CarPlayStatus.StartingHotspot) {
                            // StartingHotspot clears every detail to null and HotspotReady fills
                            // ssid, band, channel and backend. The other listed statuses copy the
                            // previous card, changing only its first field, so earlier hotspot
                            // details stay visible.
                            CarPlayHostActivity.HotspotStatus(
                                activity.getString(R.string.starting), null, null, null, null
                            )
                        } else if (status is CarPlayStatus.HotspotReady) {
                            CarPlayHostActivity.HotspotStatus(
                                activity.getString(R.string.ready),
                                status.ssid,
                                status.band,
                                status.channel,
                                status.backend
                            )
                        } else if (status == CarPlayStatus.WaitingForPairedIphone) {
                            activity.hotspotStatus.copy(activity.getString(R.string.waiting_for_paired_iphone))
                        } else if (status == CarPlayStatus.ConnectingBluetooth) {
                            activity.hotspotStatus.copy(activity.getString(R.string.connecting_bluetooth))
                        } else if (status == CarPlayStatus.RunningWireless) {
                            activity.hotspotStatus.copy(activity.getString(R.string.running))
                        } else if (status == CarPlayStatus.WirelessActive) {
                            activity.hotspotStatus.copy(activity.getString(R.string.active))
                        } else if (status == CarPlayStatus.AttachingNetwork) {
                            activity.hotspotStatus.copy(activity.getString(R.string.starting_airplay_service))
                        } else {
                            // Only Failed sets the error text here. Every other unlisted status
                            // leaves the card exactly as it was.
                            if (status !is CarPlayStatus.Failed) {
                                return@run
                            }
                            activity.hotspotStatus.copy(activity.getString(R.string.error))
                        }
                }
                // Built for every status, but read only when a failure ends up in
                // `reconnectAfterLoss` below.
                val string: String
                if (status == CarPlayStatus.DiscoveringMfi) {
                    string = activity.getString(R.string.preparing_mfi_authentication)
                } else if (status == CarPlayStatus.WaitingForMfi) {
                    string = activity.getString(R.string.waiting_for_mfi_coprocessor)
                } else if (status == CarPlayStatus.RequestingMfiPermission) {
                    string = activity.getString(R.string.requesting_mfi_usb_permission)
                } else if (status == CarPlayStatus.MfiReady) {
                    string = activity.getString(R.string.mfi_authentication_ready)
                } else if (status == CarPlayStatus.StartingHotspot) {
                    string = activity.getString(R.string.starting_wireless_hotspot)
                } else if (status is CarPlayStatus.SwitchingBluetoothRoute) {
                    // The same helper text is stored as the handled message further down, so both
                    // places show identical wording.
                    string = activity.bluetoothRouteSwitchText(status)
                } else if (status is CarPlayStatus.SwitchingWifiLink) {
                    // The elapsed seconds are passed through `toInt()`. A null `from` shows the
                    // auto label, and `to` is always given as a mode label.
                    string = activity.getString(
                        R.string.wl_switched_link,
                        status.afterSeconds.toInt(),
                        status.from?.let {
                            activity.hotspotModeLabel(it)
                        } ?: activity.getString(R.string.auto_value),
                        activity.hotspotModeLabel(status.to)
                    )
                } else if (status is CarPlayStatus.HotspotReady) {
                    // A channel of 0 is shown as the auto label instead of the digit 0.
                    val channel: Int = status.channel
                    string = activity.getString(
                        R.string.status_hotspot_ready,
                        status.backend,
                        status.ssid,
                        status.band,
                        if (channel == 0) activity.getString(R.string.auto_value) else channel.toString()
                    )
                } else if (status == CarPlayStatus.WaitingForPairedIphone) {
                    string = activity.getString(R.string.waiting_for_paired_iphone)
                } else if (status is CarPlayStatus.WaitingForIphoneReconnect) {
                    // A reconnect wait reuses the paired-iPhone waiting text, so the user sees the
                    // same message for both.
                    string = activity.getString(R.string.waiting_for_paired_iphone)
                } else if (status == CarPlayStatus.ConnectingBluetooth) {
                    string = activity.getString(R.string.connecting_bluetooth)
                } else if (status == CarPlayStatus.RunningWireless) {
                    string = activity.getString(R.string.wireless_carplay_control_running)
                } else if (status == CarPlayStatus.WirelessActive) {
                    string = activity.getString(R.string.wireless_carplay_active)
                } else if (status == CarPlayStatus.DiscoveringIphone) {
                    string = activity.getString(R.string.discovering_iphone)
                } else if (status == CarPlayStatus.WaitingForIphone) {
                    string = activity.getString(R.string.waiting_for_iphone_over_usb)
                } else if (status == CarPlayStatus.RequestingIphonePermission) {
                    string = activity.getString(R.string.requesting_iphone_usb_permission)
                } else if (status == CarPlayStatus.WaitingForReenumeration) {
                    string = activity.getString(R.string.status_waiting_reenumeration)
                } else if (status == CarPlayStatus.SelectingConfiguration) {
                    string = activity.getString(R.string.selecting_carplay_configuration)
                } else if (status == CarPlayStatus.OpeningDataPaths) {
                    string = activity.getString(R.string.opening_usb_data_paths)
                } else if (status == CarPlayStatus.Pairing) {
                    string = activity.getString(R.string.pairing_with_iphone)
                } else if (status == CarPlayStatus.WaitingForIphoneTrust) {
                    string = activity.getString(R.string.setup_trust_pending_title)
                } else if (status == CarPlayStatus.WaitingForIphoneUnlock) {
                    string = activity.getString(R.string.setup_iphone_locked_title)
                } else if (status is CarPlayStatus.WaitingForIphoneWifi) {
                    string = activity.getString(R.string.wait_iphone_wifi)
                } else if (status == CarPlayStatus.ConnectingControl) {
                    string = activity.getString(R.string.connecting_iap2_control)
                } else if (status == CarPlayStatus.AttachingNetwork) {
                    // The same status gets a different label by mode: the AirPlay service text
                    // when wireless and the NCM attach text when wired.
                    string =
                        if (activity.wirelessEnabled) activity.getString(R.string.starting_airplay_service) else activity.getString(
                            R.string.status_attaching_ncm
                        )
                } else if (status == CarPlayStatus.RunningControl) {
                    string = activity.getString(R.string.carplay_control_running)
                } else if (status == CarPlayStatus.ControlEnded) {
                    string = activity.getString(R.string.carplay_control_window_ended)
                } else {
                    // Any status not matched above that is not Failed throws
                    // NoWhenBranchMatchedException. Adding a CarPlayStatus subtype therefore needs
                    // a branch in this chain.
                    if (status !is CarPlayStatus.Failed) {
                        throw NoWhenBranchMatchedException()
                    }
                    string = activity.getString(
                        R.string.status_failed,
                        status.message
                    )
                }
                // This runs before `waitingForIphoneSince` is read below, so any change it makes
                // to that field is seen by the wait calculation.
                activity.noteSetupStatus(status)
                // Milliseconds since `waitingForIphoneSince`, with 0 there meaning not waiting.
                // Example: since 100000 and now 117500 gives 17500, which is at least 15000, so
                // NO_IPHONE_ON_USB is raised.
                val waited: Long =
                    if (activity.waitingForIphoneSince != 0L) SystemClock.elapsedRealtime() - activity.waitingForIphoneSince else 0L
                val setupProblem =
                    if (status == CarPlayStatus.WaitingForIphone) {
                        if (waited >= 15000) SetupProblem.NO_IPHONE_ON_USB else null
                    } else if (status == CarPlayStatus.RequestingIphonePermission) {
                        SetupProblem.USB_PERMISSION_PENDING
                    } else if (status == CarPlayStatus.WaitingForIphoneTrust) {
                        SetupProblem.IPHONE_TRUST_PENDING
                    } else if (status == CarPlayStatus.WaitingForIphoneUnlock) {
                        SetupProblem.IPHONE_LOCKED
                    } else if (status is CarPlayStatus.WaitingForIphoneWifi) {
                        // `joinedHotspot` is a nullable Boolean. Unknown (null) raises no problem,
                        // false means not on Wi-Fi, and true splits on whether TCP was seen.
                        when (status.joinedHotspot) {
                            false -> SetupProblem.IPHONE_NOT_ON_WIFI
                            true -> {
                                if (status.noTcp) {
                                    SetupProblem.WIRELESS_JOINED_NO_TCP
                                } else {
                                    SetupProblem.IPHONE_ON_WIFI_NO_CARPLAY
                                }
                            }
                            null -> null
                        }
                    } else {
                        null
                    }
                // A setup problem takes precedence over the stage text. A wired Failed without a
                // setup problem shows neither here.
                if (setupProblem != null) {
                    activity.showProblem(setupProblem, null)
                } else if (status !is CarPlayStatus.Failed || activity.wirelessEnabled) {
                    // Wired failures are reported through reconnectAfterLoss below.
                    activity.showStage(activity.friendlyStatus(status))
                }
                // Failure handling. A failure that needs a Wi-Fi reset only reveals the recovery
                // button; counters, problem matching and reconnect are all skipped.
                if (status is CarPlayStatus.Failed) {
                    if (status.wifiResetRequired) {
                        activity.wifiRecoveryButton?.visibility = View.VISIBLE
                    } else {
                        val message: String = status.message
                        // Matched case-insensitively. The app returns to its home screen with
                        // "reconnect" instead of retrying, and no counter or button is changed.
                        if (message.contains("no longer paired", true)) {
                            activity.appendLog("Saved iPhone is no longer paired; choosing again")
                            activity.showDiPlayHome("reconnect")
                        } else {
                            activity.wifiRecoveryButton?.visibility = View.GONE
                            // Both patterns are matched case-insensitively. The count only grows
                            // here and is reset to 0 only when a running or active wireless status
                            // arrives.
                            if (message.contains("RFCOMM", true)) {
                                // Count RFCOMM-shaped failures; after enough of them
                                // the repair button shows.
                                activity.bluetoothFailures++
                            } else if (message.contains("socket might closed", true)) {
                                activity.bluetoothFailures++
                            }
                            // Example: a count going from 2 to 3 makes the repair button visible.
                            // Any failure with the count below 3 keeps it hidden.
                            activity.bluetoothRepairButton
                                ?.visibility = if (activity.bluetoothFailures >= 3) View.VISIBLE else View.GONE
                            // Known causes are looked for only in wireless mode, so wired failures
                            // always give null. Matching is case-sensitive on exact substrings and
                            // the first match wins, so these texts must equal the failure messages
                            // word for word.
                            val knownProblem = run {
                                if (activity.wirelessEnabled) {
                                    if (message.contains(
                                            "The system hotspot is on and Android 8-9 lets Free Auto neither read nor change it",
                                            false
                                        )
                                    ) {
                                        SetupProblem.SYSTEM_HOTSPOT_LOCKED
                                    } else if (message.contains(
                                            "The car's Bluetooth does not let apps open RFCOMM and no USB Bluetooth dongle is plugged in",
                                            false
                                        )
                                    ) {
                                        SetupProblem.CAR_BT_NO_RFCOMM
                                    } else if (message.contains(
                                            "The iPhone joined the car's Wi-Fi but did not open the CarPlay connection (FIRST_TCP_TIMEOUT)",
                                            false
                                        )
                                    ) {
                                        SetupProblem.WIRELESS_JOINED_NO_TCP
                                    } else if ((!message.contains(
                                            "The iPhone did not open wireless CarPlay in time",
                                            false
                                        ) ||
                                                !message.contains("Wi-Fi details sent=false", false)) &&
                                        message.contains(
                                            "The iPhone did not open wireless CarPlay in time",
                                            false
                                        )
                                    ) {
                                        // After a timeout, whether the iPhone was seen on the
                                        // car's Wi-Fi separates joined-but-no-CarPlay from
                                        // never-joined.
                                        if (message.contains("on the car's Wi-Fi=true", false)) {
                                            SetupProblem.WIRELESS_JOINED_NO_CARPLAY
                                        } else {
                                            SetupProblem.WIRELESS_NEVER_JOINED
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            }

                            // Failures with a known cause stop retrying after 3 in a row; any other failure resets the count.
                            val stopProblem: SetupProblem? =
                                if (!activity.wirelessEnabled || knownProblem != null) knownProblem else {
                                    // Lowercased with Locale.ROOT so matching does not shift with
                                    // the device language. A pattern containing upper-case letters
                                    // could never match.
                                    val lowered = message.lowercase(Locale.ROOT)
                                    // Matching failures count 1, 2, 3 and the third stops
                                    // retrying; a non-matching failure resets to 0. When
                                    // knownProblem is set, the count is left as it was.
                                    val failures =
                                        if (WirelessRetryCap.CERTAIN.any { lowered.contains(it, false) }) {
                                            // Example: three matching failures in a row give
                                            // counts 1, 2 and 3. Any non-matching unknown failure
                                            // in between sets the count back to 0.
                                            activity.wirelessCertainFailures + 1
                                        } else {
                                            0
                                        }
                                    // Stored before the check below, so the next failure continues
                                    // counting from this value.
                                    activity.wirelessCertainFailures = failures
                                    // Logs only counted failures, and cuts the message to its
                                    // first 120 characters.
                                    if (failures > 0) {
                                        activity.appendLog(
                                            "wireless certain failure $failures of 3 (#271): ${message.take(120)}"
                                        )
                                    }
                                    // The count is not reset on stopping, so a fourth matching
                                    // failure gives 4 and still stops.
                                    if (activity.wirelessCertainFailures < 3) null else SetupProblem.WIRELESS_RETRIES_STOPPED
                                }
                            if (stopProblem != null) {
                                // Stop here and show the problem instead of retrying.
                                activity.appendLog("wireless setup stopped ($stopProblem); not retrying by itself")
                                Log.i(
                                    "xcertplay-usb",
                                    "wireless setup stopped ($stopProblem); not retrying by itself"
                                )
                                // The problem is shown with the raw failure message. No reconnect
                                // is started on this path.
                                activity.showProblem(stopProblem, message)
                                // The hotspot-state receiver is added only for the locked-hotspot
                                // problem, and only once while the field is null. This lets a
                                // later hotspot change be noticed.
                                if (stopProblem == SetupProblem.SYSTEM_HOTSPOT_LOCKED && activity.hotspotStateReceiver == null) {
                                    val receiver = HotspotStateReceiver(activity, 1)
                                    // Registration errors are caught by `runCatching`, leaving the
                                    // field null. A later identical failure then tries to register
                                    // again.
                                    val registered =
                                        runCatching {
                                            activity.registerReceiver(
                                                receiver,
                                                IntentFilter(
                                                    "android.net.wifi.WIFI_AP_STATE_CHANGED"
                                                )
                                            )
                                        }
                                    // The field is set only on success, so a failed registration
                                    // is not mistaken for an active receiver.
                                    if (registered.isSuccess) {
                                        activity.hotspotStateReceiver = receiver
                                    }
                                }
                            } else {
                                // Retrying passes the detailed status text, a wired problem
                                // classification (null in wireless mode) and the raw message.
                                activity.reconnectAfterLoss(
                                    string,
                                    if (activity.wirelessEnabled) null else activity.wiredProblem(message),
                                    message
                                )
                            }
                        }
                    }
                } else if (status !is CarPlayStatus.RunningWireless && status !is CarPlayStatus.WirelessActive) {
                    // For statuses that are neither failures nor running or active, only the two
                    // route-switch statuses record a handled message in `ConnectionProgress` and
                    // write a log line.
                    if (status is CarPlayStatus.SwitchingBluetoothRoute) {
                        ConnectionProgress.handled(activity.bluetoothRouteSwitchText(status))
                        activity.appendLog("wireless: ${status.code} ${status.from} unavailable (${status.evidence}); using ${status.to}")
                    } else if (status is CarPlayStatus.SwitchingWifiLink) {
                        // The same wording as the status text above is built again here, so the
                        // handled message and the status text agree.
                        ConnectionProgress.handled(
                            activity.getString(
                                R.string.wl_switched_link,
                                status.afterSeconds.toInt(),
                                status.from
                                    ?.let {
                                        activity.hotspotModeLabel(it)
                                    } ?: activity.getString(R.string.auto_value),
                                activity.hotspotModeLabel(status.to)
                            )
                        )
                        activity.appendLog("wireless: ${status.evidence}; switching ${status.from} -> ${status.to}")
                    }
                } else {
                    // A running or active wireless status clears both failure counters and hides
                    // the repair button. The next failures then count from zero.
                    activity.bluetoothFailures = 0
                    activity.wirelessCertainFailures = 0
                    activity.bluetoothRepairButton?.visibility = View.GONE
                    if (status is CarPlayStatus.WirelessActive) {
                        // Both values come from shared memory objects, so they reflect the link
                        // state at the moment this status arrives.
                        val mode: WirelessHotspotMode? = WirelessLinkMemory.current?.mode
                        val override = WirelessLinkMemory.overrideForThisConnection
                        // A quick-switch override that led to a working link is remembered.
                        if (override != null && mode == override) {
                            WirelessLinkMemory.prefs(activity)
                                ?.edit()
                                ?.putString("remembered_quick_switch", override.name)
                                ?.apply()
                            // Clearing the override means the remembered mode is written at most
                            // once per connection.
                            WirelessLinkMemory.overrideForThisConnection = null
                            activity.appendLog(
                                "quick switch worked: $mode is remembered for this head unit (automatic mode tries it first)"
                            )
                        }
                    }
                }
            }
            else -> {
                // Any kind other than 0 lands here, with `value` expected to be a log message.
                val controller = target as CarPlayController
                val message = value as String
                // The controller decides staleness from the captured generation. Messages from a
                // superseded wireless run are dropped silently.
                if (!controller.isStaleWirelessRun(generation)) {
                    controller.debugLog(message, true)
                }
            }
        }
    }

}
