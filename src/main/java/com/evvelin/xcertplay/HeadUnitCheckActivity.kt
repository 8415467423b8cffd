/*
 * Runs the head unit check once the screen opens and again on request, then shows the findings or
 * the saved report text. check starts one worker thread that switches the radios on, collects the
 * report and hands it back to the main thread. Progress messages reach the screen through show,
 * which also runs on the main thread. render rebuilds the whole view tree from page, progress,
 * report, savedTo and opened each time, so any state change needs a render call afterwards to
 * appear.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.evvelin.xcertplay.compat.systemService
import com.qipay.R
import com.renbedor.v11.Detection
import com.renbedor.v11.QuietPages
import java.io.File
import java.lang.ref.WeakReference

/**
 * The head unit check: switches Bluetooth and Wi-Fi on where they are off, runs [HeadUnitCheck]
 * off the main thread, shows each finding in the check's language ([HeadUnitCheckText]), keeps
 * the summary ([HeadUnitCapabilities]) and saves a report file. The overview lists the findings;
 * the report page shows the saved text.
 */
class HeadUnitCheckActivity : ComponentActivity() {
    enum class Page { OVERVIEW, REPORT }

    @JvmField var page = Page.OVERVIEW
    @JvmField var destroyed = false

    /** What the check switched on, for the "Switched on for the check" line. */
    val opened = ArrayList<String>()

    /**
     * An English key, translated only when rendered, so a language change also reaches a message
     * that is already showing.
     */
    private var progress = "Getting ready…"
    private var report: HeadUnitCheck.Report? = null
    private var savedTo: File? = null
    private var running = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and Glass.current must be set before super.onCreate and render, because every
        // view and panel reads the current palette while it is built.
        val dark = Appearance.isDark(this)
        setTheme(Appearance.activityTheme(dark))
        Glass.use(dark)
        super.onCreate(savedInstanceState)
        QuietPages.enter(this)
        openScreen = WeakReference(this)
        render()
        check()
    }

    override fun finish() {
        super.finish()
        QuietPages.leave(this)
    }

    override fun onDestroy() {
        destroyed = true
        // Clears the shared reference only if it still points here, so a newer check screen that
        // registered itself is kept.
        if (openScreen?.get() === this) openScreen = null
        super.onDestroy()
    }

    /** Runs the check on a worker thread; a check already running is not started twice. */
    private fun check() {
        // A tap on recheck while a check runs is ignored; report is cleared so render shows the
        // progress text until the result arrives.
        if (running) return
        running = true
        report = null
        progress = "Getting ready…"
        Thread({
            prepareRadios()
            show("Checking…")
            // Any exception from the check becomes a null result, which leaves the screen on its
            // last progress message without saving a file or a summary.
            val result = runCatching { HeadUnitCheck.collect(applicationContext) }.getOrNull()
            runOnUiThread {
                running = false
                // Saved here, after what switchedOn posted, so the file lists what the screen shows.
                val file = result?.let { save(it) }
                // The report file is still written when the screen is gone; only the screen state
                // and the summary are skipped.
                if (destroyed) return@runOnUiThread
                report = result
                savedTo = file
                if (result != null) HeadUnitCapabilities.save(this, result)
                render()
            }
        }, "head-unit-check").start()
    }

    /** Bluetooth and Wi-Fi are needed on for a true answer; what had to be switched on is listed. */
    private fun prepareRadios() {
        @Suppress("DEPRECATION")
        val adapter = runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
        // If isEnabled throws, it counts as already on, so no enable attempt is made.
        if (adapter != null && !runCatching { adapter.isEnabled }.getOrDefault(true)) {
            show("Turning Bluetooth on…")
            @Suppress("DEPRECATION", "MissingPermission")
            runCatching { adapter.enable() }
            if (await { adapter.isEnabled }) switchedOn("Bluetooth") else show("Bluetooth did not turn on")
        }
        val wifi = systemService(WifiManager::class.java)
        // No Wi-Fi service, or no Wi-Fi feature reported, only posts a notice; Bluetooth handling
        // above still ran.
        if (wifi == null || !packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            show("This head unit has no Wi-Fi, so Wi-Fi and the hotspot are not switched on (wireless CarPlay needs Wi-Fi)")
        } else if (!wifi.isWifiEnabled) {
            show("Turning Wi-Fi on…")
            @Suppress("DEPRECATION")
            runCatching { wifi.setWifiEnabled(true) }
            if (await { wifi.isWifiEnabled }) switchedOn("Wi-Fi") else show("Wi-Fi did not turn on")
        }
    }

    /** Waits up to 5 s for [on]. */
    private fun await(on: () -> Boolean): Boolean {
        // Polls every 250 ms until the deadline, about 20 tries, and an exception from on counts
        // as not yet.
        val deadline = SystemClock.elapsedRealtime() + 5_000L
        while (SystemClock.elapsedRealtime() < deadline) {
            if (runCatching(on).getOrDefault(false)) return true
            SystemClock.sleep(250L)
        }
        return false
    }

    private fun switchedOn(what: String) {
        // Posted to the main thread like show, so it is handled in order with the progress
        // messages, and skipped once the screen is destroyed.
        runOnUiThread { if (!destroyed) DiPlayActivityLambda54(this, 9, HeadUnitCheckText.tr(this, what)).invoke() }
    }

    private fun show(text: String) {
        runOnUiThread {
            // progress is updated even after destroy; only the redraw is skipped.
            progress = text
            if (!destroyed) render()
        }
    }

    /** Writes the report next to the app's other exports; null when storage refuses. */
    private fun save(result: HeadUnitCheck.Report): File? = runCatching {
        // Falls back to internal storage when external storage is unavailable; each run overwrites
        // the same file name.
        val file = File(getExternalFilesDir(null) ?: filesDir, "head-unit-check.txt")
        // With nothing switched on, no extra line is added; otherwise it reads, for example,
        // "Switched on for the check: Bluetooth, Wi-Fi".
        val switched = if (opened.isEmpty()) "" else "\nSwitched on for the check: ${opened.joinToString(", ")}"
        file.writeText(result.toText() + switched + "\n")
        file
    }.getOrNull()

    private fun tr(english: String) = HeadUnitCheckText.tr(this, english)

    fun render() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Glass.backdrop()
            setPadding(dp(24), dp(20), dp(24), dp(12))
        }
        root.addView(text(tr("Head unit check"), 24f, Glass.current.text))
        val actions = LinearLayout(this).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        val chinese = resources.configuration.locale.language == "zh"
        // The chip shows the other language; saving it and recreating the activity rebuilds
        // everything through attachBaseContext and onCreate, which also starts a new check.
        actions.addView(chip(if (chinese) "English" else "中文") {
            AppLocale.save(this, if (chinese) "en" else "zh")
            recreate()
        }.apply { contentDescription = getString(R.string.language_app_language) })
        // check clears the report first, so this render shows the progress text; while a check
        // runs, it only redraws.
        actions.addView(chip(getString(R.string.chk_recheck)) { check(); render() })
        actions.addView(chip(getString(R.string.back)) {
            // Back leaves the report page for the overview first, and only closes the screen from
            // the overview.
            if (page == Page.REPORT) {
                page = Page.OVERVIEW
                render()
            } else {
                finish()
            }
        })
        root.addView(actions)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val result = report
        when {
            // Before any result exists, the progress text is all the body shows, whichever page is
            // selected.
            result == null -> body.addView(text(tr(progress), 18f, Glass.current.muted))
            // Shows the file as written, with the switched-on line; if there is no file or it
            // cannot be read, the report's own text is shown instead.
            page == Page.REPORT -> body.addView(text(savedTo?.let { runCatching { it.readText() }.getOrNull() } ?: result.toText(), 14f, Glass.current.text))
            else -> {
                var area: String? = null
                for (line in result.lines) {
                    // A heading is added whenever a line's area differs from the line before it,
                    // so lines of one area appear under a single heading only if they are
                    // consecutive.
                    if (line.area != area) {
                        area = line.area
                        body.addView(text(tr(line.area), 17f, Glass.current.text).apply { setPadding(0, dp(14), 0, 0) })
                    }
                    // Each part is translated on its own before joining, so a line may mix fixed
                    // text with values.
                    body.addView(text(line.parts.joinToString("") { tr(it) }, 15f, colour(line.status)))
                }
                if (opened.isNotEmpty()) {
                    body.addView(text(tr("Switched on for the check: ") + opened.joinToString(", "), 14f, Glass.current.muted))
                }
                savedTo?.let { file ->
                    body.addView(text(tr("Report saved: ") + file.path, 14f, Glass.current.accent).apply {
                        setOnClickListener {
                            page = Page.REPORT
                            render()
                        }
                    })
                }
            }
        }
        // Width matches the parent and height 0 with weight 1, so the scrolling body fills what
        // the title and chips leave.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        Detection.apply(this)
    }

    private fun colour(status: HeadUnitCapabilities.Status) = when (status) {
        // CONNECT_PORT shares the pass colour.
        HeadUnitCapabilities.Status.PASS, HeadUnitCapabilities.Status.CONNECT_PORT -> Glass.current.good
        HeadUnitCapabilities.Status.INSPECT -> Glass.current.warning
        HeadUnitCapabilities.Status.UNSUPPORTED -> Glass.current.bad
    }

    private fun text(value: String, sp: Float, color: Int) = TextView(this).apply {
        text = value
        textSize = sp
        setTextColor(color)
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun chip(label: String, onClick: () -> Unit) = FitText(this, 2, 12f).apply {
        text = label
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(Glass.current.text)
        background = Glass.panel(this@HeadUnitCheckActivity, Glass.Kind.CONTROL, 22f)
        setPadding(dp(14), dp(4), dp(14), dp(4))
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = dpToPx(value)

    /**
     * Set in onCreate and cleared in onDestroy; the weak reference keeps the activity from being
     * held after it is gone.
     */
    companion object {
        /** The open check screen, so a receiver plugged in meanwhile opens no second home. */
        @JvmStatic
        var openScreen: WeakReference<HeadUnitCheckActivity>? = null
    }
}
