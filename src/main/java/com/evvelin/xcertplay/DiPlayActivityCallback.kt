/*
 * Routes numbered callbacks back into the main settings activity. DiPlayActivityCallback picks a
 * branch by its classId, runs it with the activity as receiver, and casts its single argument to
 * whatever that branch expects. Most branches either build a settings card into a LinearLayout or
 * store a choice in shared preferences and redraw. The diagnostic report branches chain together:
 * one builds the text, another serves it over HTTP and returns a StartResult, and a third shows
 * that outcome as a QR dialog. CarHotspotDetailsSaveCallback stores manually entered hotspot
 * details, and DiPlayActivityResultCallback turns activity results into re-renders, permission
 * follow-ups or consent outcomes.
 */
package com.evvelin.xcertplay

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView

import com.evvelin.xcertplay.network.SystemHotspotControl

import com.qipay.R
import com.evvelin.xcertplay.airplay.CarPlayAttention
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.qr.QrMatrix
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.media.MediaAudioBuffer
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.evvelin.xcertplay.usbbt.UsbBtHost

import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.evvelin.xcertplay.compat.bluetoothAdapterCompat
import com.evvelin.xcertplay.compat.checkSelfPermissionCompat
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

/**
 * Single-argument callback whose behaviour is fixed by classId at construction. The argument must
 * already have the type the chosen branch casts to, or the cast throws ClassCastException. Branch
 * 19 returns the report text, branch 21 returns a DiagnosticReportHttp.StartResult, and every
 * other branch returns Unit.
 */
class DiPlayActivityCallback(
    private val activity: DiPlayActivity,
    private val classId: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Builds the four top-level connection cards. Each section body is filled by a fresh
            // callback with id 26, 27, 28 or 29, and 29 lands in the else branch. Reordering these
            // lines reorders the cards on screen.
            0 -> return activity.run {
                val c = p1 as LinearLayout
        section(c, getString(R.string.tile_wireless_title), null) { DiPlayActivityCallback(this, 26)(it) }
        section(c, getString(R.string.tile_wired_title), null) { DiPlayActivityCallback(this, 27)(it) }
        section(c, getString(R.string.wireless_link_row), null) { DiPlayActivityCallback(this, 28)(it) }
        section(c, getString(R.string.conn_trouble_title), null) { DiPlayActivityCallback(this, 29)(it) }
        Unit
            }
            1 -> return activity.run {
                val v = p1 as Boolean
        // Branches 1, 2, 9, 13 and 15 only persist the toggle value. None of them calls render, so
        // the screen is not rebuilt here.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("audio_focus_enabled", v).apply()
        Unit
            }
            2 -> return activity.run {
                val v = p1 as Boolean
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("advanced_audio_channel_mapping", v).apply()
        Unit
            }
            3 -> return activity.run {
                val v = p1 as Boolean
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("call_audio_on_media", v).apply()
        // Besides storing the flag, offers a reconnect labelled with the setting that changed.
        offerReconnect("call audio channel")
        Unit
            }
            4 -> return activity.run {
                val c = p1 as LinearLayout
        // The tagline gets 14dp of bottom padding to separate it from the first section.
        c.addView(label(getString(R.string.carplay_at_home_in_your_car), 17, Glass.current.muted, false).also {
            it.setPadding(0, 0, 0, dp(14))
        })
        section(c, getString(R.string.about_public_preview_prefix) + shownVersion(), null) {
            valueRow(it, "About", "") { showDiagnosticNotice("About", "Version ${shownVersion()}") }
        }
        section(c, getString(R.string.made_possible_by_open_source), null) {
            valueRow(it, getString(R.string.open_source_credits_title), "") {
                showDiagnosticNotice(getString(R.string.open_source_credits_title), openSourceCreditsText())
            }
        }
        Unit
            }
            5 -> return activity.run {
                val d = p1 as BluetoothDevice
        // The pending pairing is cleared before iphonePaired runs with false, so that call sees no
        // pairing in progress. Branch 25 reports a device with true and only when no unfinished
        // pairing exists.
        pairing = null; iphonePaired(d, false)
        Unit
            }
            6 -> return activity.run {
                val v = p1 as Int
        // v is an index into MediaAudioBuffer.presets, so it must lie within that list or the
        // lookup throws. The chosen milliseconds pass through sanitize before being stored.
        val ms = MediaAudioBuffer.presets[v]
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putInt("media_buffer_ms", MediaAudioBuffer.sanitize(ms)).apply()
        Unit
            }
            7 -> return activity.run {
                val position = p1 as Int
        // Any explicit frame-rate choice clears the automatic video lock first.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .remove("auto_video_locks_275").apply()
        // Position 0 stores the auto mode. Position 2 saves a manual 60. Position 1, or any other
        // index, saves a manual 30. For example, position 1 gives 30 and position 5 also gives 30.
        when (position) {
            0 -> getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putString("display_fps_mode", "auto").apply()
            2 -> AirPlayPersistence.saveManualFps(this, 60)
            else -> AirPlayPersistence.saveManualFps(this, 30)
        }
        render()
        Unit
            }
            8 -> return activity.run {
                val v = p1 as Boolean
        // All edits share one editor, so a single apply commits them together. Enabling HEVC also
        // removes the stored list of unsustainable decoders; disabling leaves that list untouched.
        val hevcPrefs = getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("hevc_enabled", v)
        if (v) hevcPrefs.remove("video_hevc_unsustainable_decoders")
        hevcPrefs.apply()
        render()
        Unit
            }
            9 -> return activity.run {
                val v = p1 as Boolean
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("right_hand_drive", v).apply()
        Unit
            }
            10 -> return activity.run {
                val v = p1 as Boolean
        // One switch drives both bars. The same value is written to hide_top_bar and
        // hide_bottom_bar through two separate editors.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("hide_top_bar", v).apply()
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("hide_bottom_bar", v).apply()
        Unit
            }
            11 -> return activity.run {
                val d = p1 as UsbDevice
        // The USB request is posted to the UI thread, so this branch can be invoked from any
        // thread.
        runOnUiThread { requestUsb(d) }
        Unit
            }
            12 -> return activity.run {
                val v = p1 as Boolean
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("keep_network_adb_ipv6", v).apply()
        // Turning the option off starts a daemon thread named clear-netadb that runs
        // DiPlayActivityLambda6 with id 1; because it is a daemon thread it does not keep the
        // process alive. Turning the option on only stores the flag.
        if (!v) Thread(DiPlayActivityLambda6(this, 1), "clear-netadb").apply { isDaemon = true }.start()
        Unit
            }
            13 -> return activity.run {
                val v = p1 as Boolean
        // Unlike the other toggles here, auto_connect is stored in the diplay preferences file
        // rather than in xcertplay_airplay.
        getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", v).apply()
        Unit
            }
            14 -> return activity.run {
                p1 as UsbBtHost.Status
        // The cards read the receiver's state themselves, so the new status only needs a redraw.
        runOnUiThread { refreshStatus() }
        Unit
            }
            15 -> return activity.run {
                val v = p1 as Boolean
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("auto_start_on_boot", v).apply()
        Unit
            }
            16 -> return activity.run {
                val r = p1 as CarPlayAttention.Reason
        // The reason is handed to onCarPlayAttention on the activity handler, not on the calling
        // thread.
        handler.post { onCarPlayAttention(r) }
        Unit
            }
            17 -> return activity.run {
                val v = p1 as String
        // The URL is trimmed before storing, then the screen is re-rendered to show it.
        getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putString("update_base_url", v.trim()).apply()
        render()
        Unit
            }
            18 -> return activity.run {
                p1 as Boolean
                // Posts the restart prompt through the activity handler.
                handler.post { showRestartAfterUpdate() }
                Unit
            }
            19 -> return activity.run {
                val ctx = p1 as Context
        // Acts as a producer: it returns the built report for the given context instead of Unit.
        buildDiagnosticReportText(ctx)
            }
            20 -> return activity.run {
                val report = p1 as String
        // The first two actions are phone download and share. Close is appended later because its
        // lambda must capture the dialog, which is created below.
        val actions = listOf(
            DiagnosticPanels.Action(getString(R.string.diag_phone_download), false) { DiPlayActivityLambda46(this, 7)() },
            DiagnosticPanels.Action(getString(R.string.share), false) { DiPlayAction(3, this, report)() },
        )
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val metrics = resources.displayMetrics
        // The report is split into lines: the adapter shows one row per line, and the count label
        // uses how many lines there are.
        val lines = report.lines()
        val widthPx = metrics.widthPixels
        val heightPx = metrics.heightPixels
        val panelActions = actions + DiagnosticPanels.Action(getString(R.string.close), true) { dialog.dismiss() }
        val density = resources.displayMetrics.density
        // A square screen counts as landscape, because the test is widthPx >= heightPx.
        val landscape = widthPx >= heightPx
        val list = ListView(this).apply {
            id = R.id.diag209_report_list
            adapter = DiagnosticPanels.LineAdapter(this@run, lines)
            divider = ColorDrawable(Glass.current.divider)
            dividerHeight = 1
            cacheColorHint = Color.TRANSPARENT
            // Fast scroll is turned on only for reports longer than 200 lines.
            isFastScrollEnabled = lines.size > 200
            setBackgroundColor(Color.TRANSPARENT)
        }
        val gap = (8 * density).toInt()
        val halfGap = (4 * density).toInt()
        list.setPadding(gap, halfGap, gap, halfGap)
        list.clipToPadding = false
        val title = DiagnosticPanels.text(this, getString(R.string.diag_view_on_screen), 18f, Glass.current.text)
        val count = DiagnosticPanels.text(this, getString(R.string.diag209_view_count, lines.size), 13f, Glass.current.muted)
        // Final button order is Top, Bottom, phone download, Share, Close. In portrait these five
        // buttons form a row of three and then a row of two.
        val allActions = listOf(
            DiagnosticPanels.Action(getString(R.string.diag209_view_top), false) { list.setSelection(0) },
            DiagnosticPanels.Action(getString(R.string.diag209_view_bottom), false) { list.setSelection(lines.lastIndex) },
        ) + panelActions
        val root = LinearLayout(this)
        root.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        root.setBackgroundColor(Glass.current.base)
        val pad = (12 * density).toInt()
        root.setPadding(pad, pad, pad, pad)
        root.layoutParams = ViewGroup.LayoutParams(-1, -1)
        // Landscape puts the actions in a side column; portrait stacks them under the report in rows of three.
        if (landscape) {
            root.addView(list, LinearLayout.LayoutParams(0, -1, 1f))
            // The side column takes 28% of the width, clamped to between 168dp and 280dp, then
            // capped at half the width. Example: width 800px at density 3 gives 224px, raised to
            // the 504px minimum, then capped to 400px.
            var sideWidth = (widthPx * 0.28f).toInt().coerceIn((168 * density).toInt(), (280 * density).toInt())
            val halfWidth = widthPx / 2
            if (sideWidth > halfWidth) sideWidth = halfWidth
            val side = LinearLayout(this)
            side.orientation = LinearLayout.VERTICAL
            side.layoutParams = ViewGroup.LayoutParams(-1, -2)
            side.addView(title, LinearLayout.LayoutParams(-1, -2))
            side.addView(count, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = gap })
            for (action in allActions) {
                val button = DiagnosticPanels.button(this, action)
                side.addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap })
            }
            val scroll = ScrollView(this)
            scroll.isFillViewport = true
            scroll.addView(side)
            // The side column sits in a ScrollView so every button stays reachable on short
            // screens.
            root.addView(scroll, LinearLayout.LayoutParams(sideWidth, -1).apply { setMarginStartCompat(pad) })
        } else {
            root.addView(title, LinearLayout.LayoutParams(-1, -2))
            root.addView(count, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = gap })
            // A zero height with weight 1 gives the list all leftover height, keeping the title
            // above it and the button rows below it visible.
            root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
            for (row in allActions.chunked(3)) {
                val rowLayout = LinearLayout(this)
                rowLayout.orientation = LinearLayout.HORIZONTAL
                row.forEachIndexed { index, action ->
                    val button = DiagnosticPanels.button(this, action)
                    val params = LinearLayout.LayoutParams(0, -2, 1f)
                    // Only buttons after the first get a start margin, so each row starts flush
                    // with the root padding.
                    if (index > 0) params.setMarginStartCompat(gap)
                    rowLayout.addView(button, params)
                }
                root.addView(rowLayout, LinearLayout.LayoutParams(-1, -2).apply { topMargin = gap })
            }
        }
        dialog.setContentView(root, ViewGroup.LayoutParams(-1, -1))
        // After the content is set, the window is forced to full size and painted with the theme
        // base colour.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Glass.current.base))
            it.setLayout(-1, -1)
        }
        dialog.show()
        // Text direction is applied to the decor view once the dialog has been shown.
        dialog.window?.decorView?.let { CarDisplay.textDirection(it) }
        Unit
            }
            21 -> return activity.run {
                val ctx = p1 as Context
        // The report is built before taking the lock, so only the server swap and bind run under
        // DiagnosticReportHttp.lock. The value of the synchronized block is the StartResult this
        // branch returns.
        val report = buildDiagnosticReportText(ctx)
        // Serve the report over HTTP on the chosen Wi-Fi address; a previous server is stopped first.
        synchronized(DiagnosticReportHttp.lock) {
            // Any previous server is stopped and the field cleared before a new one starts, so at
            // most one server is tracked at a time.
            DiagnosticReportHttp.server?.stop()
            DiagnosticReportHttp.server = null
            // A failure to list network interfaces is caught. It is returned as Failed with the
            // exception class and message instead of being thrown.
            val interfaces = runCatching { DiagnosticReportHttp.listInterfaces() }
            val error = interfaces.exceptionOrNull()
            if (error == null) {
                val list = interfaces.getOrThrow()
                val chosen = DiagnosticReportHttp.chooseAddress(list)
                if (chosen == null) {
                    // When no address is chosen, the result is NoWifiAddress carrying the
                    // described interfaces, which branch 22 joins into its notice.
                    DiagnosticReportHttp.StartResult.NoWifiAddress(DiagnosticReportHttp.describe(list))
                } else {
                    val iface = chosen.first
                    val address = chosen.second
                    // The token is the first 16 hex characters of a random UUID with its dashes
                    // removed. It becomes the last path segment of the URL.
                    val token = UUID.randomUUID().toString().replace("-", "").take(16)
                    val server = try {
                        DiagnosticReportHttp.Server(InetAddress.getByName(address), report.toByteArray(Charsets.UTF_8), token)
                            .also { it.start() }
                    } catch (e: IOException) {
                        // A bind IOException returns Failed straight out of invoke. Because
                        // synchronized is inline, the lock is still released, and the server field
                        // stays null.
                        return DiagnosticReportHttp.StartResult.Failed(
                            "bind $address (${iface.name}): ${e.javaClass.simpleName}: ${e.message}",
                        )
                    }
                    DiagnosticReportHttp.server = server
                    // The URL uses the port the started server socket actually bound, read after
                    // start.
                    val url = "http://$address:${server.socket.localPort}/r/$token"
                    // The session expires 300000 ms after the server start time. That is the same
                    // span after which branch 22 dismisses its dialog.
                    val session = DiagnosticReportHttp.Session(
                        server.socket.localPort,
                        server.startedAt + 300000L,
                        url,
                        token,
                        iface.name,
                        address,
                    )
                    DiagnosticReportHttp.StartResult.Started(session)
                }
            } else {
                DiagnosticReportHttp.StartResult.Failed("NetworkInterface: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
            }
            22 -> return activity.run {
                val outcome = p1 as DiagnosticReportHttp.StartResult
        // All three StartResult cases are handled; the two error cases only show a notice.
        when (outcome) {
            is DiagnosticReportHttp.StartResult.NoWifiAddress ->
                showDiagnosticNotice(
                    getString(R.string.diag_phone_download),
                    getString(R.string.diag209_http_no_wifi,
                        outcome.seen.joinToString(", ").ifEmpty { getString(R.string.diag209_http_none) },
                    ),
                )
            is DiagnosticReportHttp.StartResult.Failed -> showDiagnosticNotice(
                getString(R.string.diag_phone_download),
                getString(R.string.diag209_http_failed, outcome.reason),
            )
            is DiagnosticReportHttp.StartResult.Started -> {
                val session = outcome.session
                val metrics = resources.displayMetrics
                val url = session.url
                val widthPx = metrics.widthPixels
                val heightPx = metrics.heightPixels
                val density = resources.displayMetrics.density
                val landscape = widthPx >= heightPx
                // The QR is at most 240dp and shrinks with the screen, but never below 96dp.
                var qrSize = minOf(
                    (240 * density).toInt(),
                    minOf((heightPx * 0.42f).toInt(), (widthPx * (if (landscape) 0.32f else 0.62f)).toInt()),
                )
                val minQrSize = (96 * density).toInt()
                if (qrSize < minQrSize) qrSize = minQrSize
                val qr = ImageView(this).apply {
                    id = R.id.diag209_qr
                    // The bitmap is rendered at qrSize pixels and placed in a square layout of the
                    // same size, so FIT_CENTER does not distort it.
                    setImageBitmap(QrMatrix.renderText(qrSize, url))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // The URL doubles as the accessibility description of the code.
                    contentDescription = url
                }
                val column = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(DiagnosticPanels.text(this@run, getString(R.string.diag209_http_body, session.interfaceName), 15f, Glass.current.text),
                        LinearLayout.LayoutParams(-1, -2))
                    addView(
                        DiagnosticPanels.text(this@run, url, 17f, Glass.current.text).apply {
                            id = R.id.diag209_url
                            // The URL text is selectable so it can be copied when scanning is not
                            // possible.
                            setTextIsSelectable(true)
                        },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = (10 * density).toInt() },
                    )
                }
                // Landscape puts the QR beside the caption; portrait stacks them.
                val body = LinearLayout(this).apply {
                    orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    gravity = if (landscape) Gravity.CENTER_VERTICAL else Gravity.CENTER_HORIZONTAL
                    val sidePad = (20 * density).toInt()
                    val topPad = (12 * density).toInt()
                    setPadding(sidePad, topPad, sidePad, (8 * density).toInt())
                    addView(qr, LinearLayout.LayoutParams(qrSize, qrSize))
                    addView(column, if (landscape) {
                        LinearLayout.LayoutParams(0, -2, 1f).apply { setMarginStartCompat((16 * density).toInt()) }
                    } else {
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = topPad }
                    })
                }
                val content = ScrollView(this).apply {
                    layoutParams = ViewGroup.LayoutParams(-1, -2)
                    addView(body, ViewGroup.LayoutParams(-1, -2))
                }
                val dialog = Appearance.dialog(this)
                    .setTitle(getString(R.string.diag_phone_download))
                    .setView(content)
                    .setPositiveButton(getString(R.string.close), null)
                    .show()
                tallButtons(dialog)
                // Closing the dialog by any route calls DiagnosticReportHttp.stop, whether by the
                // button, by back, or by the timed dismiss below.
                dialog.setOnDismissListener { DiagnosticReportHttp.stop() }
                // The dialog closes itself after five minutes.
                Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, 300000L)
            }
        }
        Unit
            }
            23 -> return activity.run {
                val r = p1 as DiagnosticUsbExport.Result
        // Say WHERE it went.
        val storageHint = when (r.kind) {
            DiagnosticUsbExport.Kind.USB_OTG -> R.string.diag209_saved_removable
            DiagnosticUsbExport.Kind.USB_OTG_PRIVATE -> R.string.diag209_saved_private
            DiagnosticUsbExport.Kind.INTERNAL_SHARED -> R.string.diag209_saved_internal
        }
        showDiagnosticNotice(
            getString(R.string.diag_usb_export),
            getString(storageHint, r.path),
        )
        Unit
            }
            24 -> return activity.run {
                val stage = p1 as Int
        // The failing stage number is placed into the toast text.
        toast(getString(R.string.contrib_audio_home_channel_preview_unavailable, stage))
        Unit
            }
            25 -> return activity.run {
                val d = p1 as BluetoothDevice
        // The check passes when pairing is null or finished is not false. For example, a null
        // pairing reports the device, a finished one reports it, and an unfinished one is ignored.
        if (pairing?.finished != false) iphonePaired(d, true)
        Unit
            }
            26 -> return activity.run {
                val c = p1 as LinearLayout
        // The description gets 8dp of bottom padding above the phone row.
        c.addView(label(getString(R.string.conn_wireless_desc), 16, Glass.current.muted, false).also {
            it.setPadding(0, 0, 0, dp(8))
        })
        // The phone row opens choosePhone, and the action calls onCard(true); the wired card below
        // calls onCard(false).
        valueRow(c, getString(R.string.choose_iphone), chosenPhoneLabel()) { choosePhone() }
        c.addView(button(getString(R.string.tile_wireless_action), true) { onCard(true) }, matchButton(12))
        Unit
            }
            27 -> return activity.run {
                val c = p1 as LinearLayout
        c.addView(label(getString(R.string.conn_wired_desc), 16, Glass.current.muted, false))
        c.addView(button(getString(R.string.tile_wired_action), true) { onCard(false) }, matchButton(12))
        Unit
            }
            28 -> return activity.run {
        val c = p1 as LinearLayout
        // With automatic selection the card only offers the way back to a manual choice.
        if (AirPlayPersistence.loadWirelessHotspotAutoSelect(this)) {
            c.addView(label(getString(R.string.conn_link_auto_desc), 16, Glass.current.muted, false))
            renbeDorHotspotDetails(c)
            c.addView(
                button(getString(R.string.manual_link_choice), false, DiPlayActivityLambda12(this, 14)),
                matchButton(12),
            )
            return Unit
        }
        c.addView(
            button(getString(R.string.back_to_auto_link), false, DiPlayActivityLambda12(this, 15)),
            matchButton(0),
        )
        // While car hotspot setup is pending, MANUAL is shown as selected, whatever mode is
        // stored.
        val mode = if (pendingCarHotspotSetup) WirelessHotspotMode.MANUAL else AirPlayPersistence.loadWirelessHotspotMode(this)
        // modes, titles and summaries are matched by index, so they must keep the same order and
        // length. Below SDK 29, all three gain a fourth LOCAL_ONLY_HOTSPOT entry.
        val modes = listOf(WirelessHotspotMode.MANUAL, WirelessHotspotMode.WIFI_P2P, WirelessHotspotMode.EXTERNAL_WIFI) +
            if (RealApi.SDK_INT < 29) listOf(WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) else emptyList()
        val titles = listOf(getString(R.string.built_in_car_hotspot), getString(R.string.wifi_direct), getString(R.string.external_wifi)) +
            if (RealApi.SDK_INT < 29) listOf(getString(R.string.auto_hotspot)) else emptyList()
        val summaries = listOf(
            getString(R.string.hotspot_mode_manual_desc),
            getString(R.string.hotspot_mode_p2p_desc),
            getString(R.string.hotspot_mode_external_desc),
        ) + if (RealApi.SDK_INT < 29) listOf(getString(R.string.hotspot_mode_auto_desc)) else emptyList()
        val modeChoiceColumn = column()
        c.addView(modeChoiceColumn)
        modes.forEachIndexed { index, option ->
            val optionColumn = column()
            modeChoiceColumn.addView(optionColumn, LinearLayout.LayoutParams(-1, -2))
            val selected = mode == option
            // The selected option is prefixed with a check mark. Tapping any option saves that
            // mode and re-renders, which rebuilds this card.
            optionColumn.addView(button((if (selected) "\u2713  " else "") + titles[index], selected) {
                AirPlayPersistence.saveWirelessHotspotMode(this, option); render()
            }, matchButton(12))
            optionColumn.addView(label(summaries[index], 15, Glass.current.muted, false).also {
                it.setPadding(0, dp(6), 0, dp(12))
            })
        }
        // syncManualHotspotFromSystem runs only in MANUAL mode, because && short-circuits. A true
        // result ends any pending setup.
        val systemManaged = mode == WirelessHotspotMode.MANUAL && AirPlayPersistence.syncManualHotspotFromSystem(this)
        if (systemManaged) pendingCarHotspotSetup = false
        if (mode == WirelessHotspotMode.MANUAL) {
            c.addView(label(getString(R.string.hotspot_setup), 22, Glass.current.text, true))
            c.addView(label(getString(if (systemManaged) R.string.hotspot_setup_steps_system else R.string.s_1_open_car_hotspot_settings_turn_the_hotspot_on_and_sele), 16, Glass.current.muted, false).also {
                it.setPadding(0, dp(8), 0, dp(12))
            })
            c.addView(button(getString(R.string.open_car_hotspot_settings), false) { openCarHotspotSettings() }, matchButton(0))
            if (systemManaged) {
                val shown = renbeDorHotspotDetails(c)
                // When renbeDorHotspotDetails returns false, the stored SSID is shown instead.
                if (!shown) {
                    c.addView(label("${getString(R.string.hotspot_name)}: ${storedSsid()}", 16, Glass.current.text, false).also {
                        it.setPadding(0, dp(12), 0, 0)
                    })
                }
            } else {
                val editLabel = if (pendingCarHotspotSetup) {
                    getString(R.string.save_hotspot_details_and_use_this_mode)
                } else {
                    getString(R.string.edit_saved_hotspot_prefix) + storedSsid()
                }
                c.addView(button(editLabel, false, DiPlayActivityLambda46(this, 15)), matchButton(12))
            }
            val pausedBySystem = carHotspotOff() && RealApi.SDK_INT >= 26
            // The first matching case wins, and a pending setup beats everything. For example,
            // with no pending setup and the hotspot off, SDK 30 shows hotspot_details_off in the
            // warning colour, while SDK 25 shows hotspot_off_will_switch_on.
            val detailsStatus = when {
                pendingCarHotspotSetup -> getString(R.string.finish_setup_save_your_hotspot_details_to_use_this_mode)
                pausedBySystem -> getString(R.string.hotspot_details_off)
                carHotspotOff() -> getString(R.string.hotspot_off_will_switch_on)
                systemManaged -> getString(R.string.hotspot_details_read_from_system)
                else -> getString(R.string.hotspot_details_saved)
            }
            c.addView(label(detailsStatus, 15, if (pausedBySystem) Glass.current.warning else Glass.current.muted, false).also {
                it.setPadding(0, dp(12), 0, 0)
            })
        } else if (mode == WirelessHotspotMode.EXTERNAL_WIFI) {
            c.addView(label(getString(R.string.ext_wifi_prereq), 16, Glass.current.muted, false).also {
                it.setPadding(0, 0, 0, dp(12))
            })
            val setup = ExternalWifiManager.current(this)
            // isOnOrStarting can yield null; comparing it with true treats an unknown state as
            // off.
            val hotspotOn = SystemHotspotControl.isOnOrStarting(this) == true
            // A running hotspot is reported before the external network is checked, so it wins
            // even when a network is connected.
            when {
                hotspotOn -> {
                    c.addView(label(getString(R.string.ext_wifi_hotspot_on), 15, Glass.current.warning, false))
                    c.addView(button(getString(R.string.open_car_hotspot_settings), false) {
                        openCarHotspotSettings()
                    }, matchButton(12))
                }
                setup == null -> {
                    c.addView(label(getString(R.string.ext_wifi_not_connected), 15, Glass.current.warning, false))
                    c.addView(button(getString(R.string.open_car_wi_fi_settings), false) { openCarWifiSettings() }, matchButton(12))
                }
                else -> {
                    c.addView(label(getString(R.string.ext_wifi_current_network, setup.ssid), 16, Glass.current.text, false))
                    // A null security gets the enterprise note and no password button.
                    if (setup.security == null) {
                        c.addView(label(getString(R.string.ext_wifi_enterprise_note), 15, Glass.current.warning, false).also {
                            it.setPadding(0, dp(6), 0, 0)
                        })
                    } else {
                        // 2412-2484 MHz is the 2.4 GHz band.
                        val frequency = setup.frequencyMhz
                        if (frequency != null && frequency in 2412 until 2485) {
                            c.addView(label(getString(R.string.ext_wifi_2ghz_warning), 15, Glass.current.warning, false).also {
                                it.setPadding(0, dp(6), 0, 0)
                            })
                        }
                        c.addView(label(getString(R.string.ext_wifi_isolation_note), 15, Glass.current.muted, false).also {
                            it.setPadding(0, dp(6), 0, dp(10))
                        })
                        // Passwords are stored per SSID in xcertplay_external_wifi. A missing or
                        // empty value counts as no saved password.
                        val stored = getSharedPreferences("xcertplay_external_wifi", Context.MODE_PRIVATE)
                            .getString(setup.ssid, null)?.takeIf { it.isNotEmpty() }
                        val needsPassword = stored == null
                        if (!needsPassword) c.addView(label(getString(R.string.ext_wifi_password_saved), 15, Glass.current.muted, false))
                        c.addView(button(getString(if (needsPassword) R.string.ext_wifi_set_password else R.string.ext_wifi_change_password), false) {
                            DiPlayActivityLambda54(this, 6, setup)()
                        }, matchButton(12))
                    }
                }
            }
        } else if (mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT) {
            c.addView(label(getString(R.string.auto_hotspot_setup), 16, Glass.current.muted, false))
        } else {
            // This branch covers WIFI_P2P, the only remaining mode in the list.
            c.addView(label(getString(R.string.turn_the_car_s_wi_fi_switch_on_allow_location_nearby_devic), 16, Glass.current.muted, false))
            c.addView(button(getString(R.string.open_car_wi_fi_settings), false) { openCarWifiSettings() }, matchButton(12))
        }
        Unit
            }
            else -> return activity.run {
                // Besides 29, the troubleshooting card is built for any classId not matched above.
                val c = p1 as LinearLayout
        c.addView(label(getString(R.string.conn_trouble_desc), 16, Glass.current.muted, false))
        c.addView(button(getString(R.string.head_unit_check), false, DiPlayActivityLambda12(this, 28)), matchButton(12))
        Unit
            }
        }
    }
}

/**
 * Saves the SSID and password entered for the car hotspot, then switches the wireless link to
 * MANUAL.
 */
internal class CarHotspotDetailsSaveCallback(private val classId: Int, private val activity: DiPlayActivity) :
    Function2<String, String, Unit> {
    /**
     * An empty password is stored with OPEN security and any other with WPA2. The band is reset to
     * AUTO, and the channel is saved without an explicit value. The pending setup flag is cleared
     * before applyWirelessLink runs.
     */
    override fun invoke(ssid: String, password: String) {
        AirPlayPersistence.saveManualHotspotSsid(activity, ssid)
        AirPlayPersistence.saveManualHotspotPassphrase(activity, password)
        AirPlayPersistence.saveManualHotspotSecurity(
            activity,
            if (password.isEmpty()) ManualHotspotSecurity.OPEN else ManualHotspotSecurity.WPA2,
        )
        AirPlayPersistence.saveManualHotspotBand(activity, ManualHotspotBand.AUTO)
        AirPlayPersistence.saveManualHotspotChannel(activity)
        activity.pendingCarHotspotSetup = false
        activity.applyWirelessLink(WirelessHotspotMode.MANUAL)
    }
}

/**
 * Result handler whose branch is chosen by classId. The result must match the launcher's contract
 * type. There is no branch for 8, so id 8 and any other unlisted id fall to else, which expects an
 * ActivityResult.
 */
internal class DiPlayActivityResultCallback(private val classId: Int, private val activity: DiPlayActivity) :
    ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (classId) {
            0 -> {
                // Ignores the result and reconnects through notificationTransport, passing false
                // as the second argument.
                activity.connect(activity.notificationTransport, false)
            }

            1 -> {
                activity.render()
            }

            2 -> {
                val granted = result as Boolean
                // A grant goes straight on to choosePhone; a refusal opens help that returns to
                // the Bluetooth permission step.
                if (granted) activity.choosePhone() else {
                    val title = activity.getString(R.string.nearby_devices)
                    activity.permissionHelp(
                        title,
                        activity.getString(
                            R.string.allow_nearby_devices_so_diplay_can_connect_to_your_paired
                        ),
                        DiPlayActivity.ReturnStep.BLUETOOTH_PERMISSION,
                    )
                }
            }

            3 -> {
                // The current permission state is checked instead of the result value, so a grant
                // made by any route counts.
                if (activity.checkSelfPermissionCompat(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    activity.offerReconnect("location reporting")
                } else {
                    // On refusal, location reporting is switched off and the screen re-rendered
                    // before the help is shown.
                    activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                        .putBoolean("location_reporting_enabled", false).apply()
                    activity.render()
                    val title = activity.getString(R.string.location)
                    activity.permissionHelp(
                        title,
                        activity.getString(
                            R.string.allow_precise_location_for_diplay_in_the_head_unit_s_app_p
                        ),
                        DiPlayActivity.ReturnStep.LOCATION,
                    )
                }
            }

            4 -> {
                val uri = result as Uri?
                if (uri != null) {
                    activity.exportDiagnostics(uri)
                }
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                val permissions = result as Map<String, Boolean>
                // The pending consent callback is read and cleared before it is called. Each
                // request therefore completes it at most once, and a new callback set during the
                // call is not wiped.
                val hostConsentDone = activity.hostConsentDone
                activity.hostConsentDone = null
                if (hostConsentDone != null) {
                    // Consent counts only when at least one permission was asked and all were granted.
                    hostConsentDone.invoke(permissions.isNotEmpty() && permissions.values.all { it }, permissions)
                }
            }

            6 -> {
                val activityResult = result as ActivityResult
                val hostConsentDone = activity.hostConsentDone
                activity.hostConsentDone = null
                if (hostConsentDone != null) {
                    // Only RESULT_OK counts as consent, and no permission map is passed along.
                    hostConsentDone.invoke(activityResult.resultCode == Activity.RESULT_OK, emptyMap())
                }
            }

            7 -> {
                @Suppress("UNCHECKED_CAST")
                val permissions = result as Map<String, Boolean>
                // Each permission is logged as name=granted before moving to the next startup
                // permission.
                Log.i(
                    "xcertplay-boot",
                    "startup permission " + permissions.entries.joinToString { "${it.key}=${it.value}" },
                )
                activity.nextStartupPermission()
            }

            9 -> {
                // The adapter read is wrapped in runCatching, so a failure logs null. Pending auto
                // connect runs whatever the outcome.
                val enabled = runCatching { activity.bluetoothAdapterCompat()?.isEnabled }
                Log.i("xcertplay-boot", "Bluetooth on after request: ${enabled.getOrNull()}")
                activity.runPendingAutoConnect()
            }

            10 -> {
                val uri = result as Uri?
                if (uri != null) {
                    // The picked image goes to ImageCropActivity with read permission granted on
                    // the URI; a cancelled pick does nothing.
                    activity.iconImageCrop.launch(
                        Intent(activity, ImageCropActivity::class.java)
                            .setData(uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
            }

            else -> {
                val activityResult = result as ActivityResult
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK an empty OEM label is saved; render runs for every result code.
                    AirPlayPersistence.saveOemLabel(activity, "")
                }
                activity.render()
            }
        }
    }
}
