package com.evvelin.xcertplay

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renbedor.v11.CarUpBackButton
import com.renbedor.v11.ConnectionSettings
import com.renbedor.v11.Home
import com.qipay.R
import java.lang.ref.WeakReference
import org.bouncycastle.math.ec.`WNafUtil$3`

class DiPlayActivity : ComponentActivity() {

    @JvmField var autoReturnLabel: TextView? = null
    @JvmField var connectButton: FitText? = null
    @JvmField var homeRow: ConnectionStatusRow? = null
    @JvmField var homeStepsScroll: ScrollView? = null
    @JvmField var lastUi: `WNafUtil$3`? = null
    @JvmField var railWidthPx = 0
    @JvmField var renderedDark: Boolean? = null
    @JvmField var scrollY = 0
    @JvmField var scrolled: ScrollView? = null
    @JvmField var sectionSink: ArrayList<SectionSpec>? = null

    // selected settings category in the car layout
    @JvmField var settingsTab = 0
    @JvmField var status: FitText? = null
    @JvmField var stepsList: LinearLayout? = null
    @JvmField var usbBtAtRender = false
    @JvmField var usbSelfTestButton: WrapRow? = null
    @JvmField var vendorAtRender = false
    @JvmField var wifiCard: WifiJoinCard? = null
    @JvmField var wiredButton: FitText? = null
    @JvmField var wiredStatus: FitText? = null
    @JvmField var page = "home"
    @JvmField val backStack = ArrayList<String>()
    @JvmField var autoReturnState: AutoReturnToCarPlay.State.Off? = null

    // Lays out the main screen: the action rail, the title bar, and the body for the current page.
    fun render() {
        ConnectionSettings.normalizeRoute(this)
        vendorAtRender = vendorBluetoothOnly()
        // The USB Bluetooth path needs an adapter present, plus either the vendor-only mode or the
        // external Bluetooth setting.
        usbBtAtRender = (vendorAtRender || externalBtOn()) && usbBluetoothAdapterPresent()
        usbSelfTestButton = null
        // The scroll position is captured before the old views are replaced, so keepScroll can
        // restore it.
        scrolled?.let { scrollY = it.scrollY }
        // Views from the previous render are dropped here, so status refreshes never write into
        // detached views.
        status = null
        connectButton = null
        wiredStatus = null
        wiredButton = null
        homeRow = null
        stepsList = null
        lastUi = null
        homeStepsScroll = null
        wifiCard = null
        val dark = Appearance.isDark(this)
        // The theme is reapplied only when dark mode flips between renders. The first render keeps
        // the theme the activity already has.
        if (renderedDark != null && renderedDark != dark) setTheme(Appearance.activityTheme(dark))
        renderedDark = dark
        // rebind glass tokens for this render and paint the window bars with its base colour
        val palette = Glass.use(dark)
        val base = palette.base
        window.setBackgroundDrawable(ColorDrawable(base))
        window.setStatusBarColorCompat(base)
        window.setNavigationBarColorCompat(base)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !dark
        val car = carLayout()
        // actions sit either in a bottom row or in a side rail
        val bottomRail = bottomActions()
        val rail: ViewGroup = if (bottomRail) {
            LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        } else {
            SplitColumn(this, 12.dpToPx(), 46.dpToPx(), 0)
        }
        rail.tag = "action-rail"
        // the steps pages lead with the action that fits the session's phase
        val zh = ConfigurationCompat.getLocales(resources.configuration).get(0)?.language == "zh"
        val actions = mutableListOf<FitText>()
        if (page == "steps-wd" || page == "steps-wl") {
            val isWl = page == "steps-wl"
            val ui = stepsUi(isWl)
            // A session that is running but not active is mid-connection. If progress still says
            // CONNECTED, the link was lost, which maps to RECONNECTING; IDLE maps to CONNECTING.
            // The title band repeats this mapping, so both copies must stay in step.
            val phase = when {
                !ui.sessionRunning -> ConnectionProgress.Phase.IDLE
                ui.sessionActive -> ConnectionProgress.Phase.CONNECTED
                else -> when (ui.progress.phase) {
                    ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                    ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                    else -> ui.progress.phase
                }
            }
            val primary = when (phase) {
                ConnectionProgress.Phase.IDLE -> getString(
                    if (isWl) R.string.steps_connect_wl else R.string.steps_connect_wd
                ) to { startConnecting(isWl) }
                ConnectionProgress.Phase.CONNECTING -> getString(R.string.cancel) to { stopConnecting() }
                ConnectionProgress.Phase.RECONNECTING -> getString(R.string.row_stop_reconnect) to { stopReconnecting() }
                // A connected or stuck session gets no primary chip, leaving only the language and
                // back chips.
                ConnectionProgress.Phase.CONNECTED, ConnectionProgress.Phase.STUCK -> null
            }
            if (primary != null) actions += railChip(primary.first, null, primary.second)
        }
        if (page == "settings" && carLayout() && settingsTab == wheelTabIndex()) {
            actions += railChip(getString(R.string.wheel_keys_start), null) { startWheelKeys() }
        }
        val langChip = railChip(
            if (zh) "English" else "\u4e2d\u6587",
            getString(R.string.language_app_language)
        ) { setAppLanguage(if (zh) "en" else "zh") }
        // A long press calls setAppLanguage with null instead of a language tag.
        langChip.setOnLongClickListener {
            setAppLanguage(null)
            true
        }
        actions += langChip
        if (page == "home") {
            actions += railChip(getString(R.string.settings), null) {
                // The current page is pushed before switching, so Back returns to it.
                backStack.add(page)
                page = "settings"
                render()
            }
        }
        // off the home page with nothing to go back to, an armed auto-return with a
        // live session turns Back into a return to CarPlay
        val resumeCast = page != "home" && backStack.isEmpty() &&
                AutoReturnToCarPlay.shared.armed && CarPlayBackgroundSession.hasSession()
        actions += railChip(
            if (page == "home") getString(R.string.car_home)
            else if (resumeCast) getString(R.string.video_back_to_carplay)
            else getString(R.string.back),
            null
        ) {
            // Order of checks: return to CarPlay, then pop the back stack, then fall back to home,
            // and only on home finish.
            if (resumeCast) {
                finish()
            } else if (backStack.isNotEmpty()) {
                page = backStack.removeAt(backStack.lastIndex)
                render()
            } else if (page != "home") {
                page = "home"
                render()
            } else {
                finish()
            }
        }
        if (bottomRail) {
            railWidthPx = 0
            for (action in actions) {
                action.setOneLineMinSp(13f)
                action.textSize = 22f
                if (action.layoutParams == null) {
                    action.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
            val railContentWidth = resources.displayMetrics.widthPixels - 40.dpToPx()
            val gap = 14.dpToPx()
            // Give every action a stable equal slice, then let the final paint
            // use one shared text size.
            val cellW = (railContentWidth - gap * (actions.size - 1)) / actions.size
            for (action in actions) {
                action.measure(
                    View.MeasureSpec.makeMeasureSpec(cellW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
            }
            // Each chip is measured at the same exact cell width first. The smallest resulting
            // text size is then applied to every chip, so no chip's text ends up larger than any
            // other's.
            val uniformText = actions.minOf { it.textSize }
            actions.forEachIndexed { index, action ->
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, uniformText)
                rail.addView(
                    action,
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                    ).also { if (index > 0) it.setMarginStartCompat(14.dpToPx()) }
                )
            }
        } else {
            val railExact = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            for (a in actions) if (a.layoutParams == null) a.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            for (a in actions) a.measure(railExact, railExact)
            // The rail's upper bound is 17% of the screen width, clamped to 100..180dp. For
            // example, 800dp gives 136dp, 400dp gives 100dp and 1200dp gives 180dp.
            val railMax = (resources.configuration.screenWidthDp * 0.17f).toInt().coerceIn(100, 180).dpToPx()
            val railMin = 100.dpToPx()
            // The natural width comes from the unspecified measure above. It is clamped so the
            // rail never drops below 100dp or exceeds railMax.
            railWidthPx = actions.maxOf { it.measuredWidth }.coerceIn(railMin, railMax)
            val railW = View.MeasureSpec.makeMeasureSpec(railWidthPx, View.MeasureSpec.EXACTLY)
            // The chips are measured again at the final rail width, so the shared text size below
            // reflects the width they will actually get.
            for (a in actions) a.measure(railW, railExact)
            val railText = actions.minOf { it.textSize }
            actions.forEach { action ->
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, railText)
                rail.addView(action)
            }
        }

        val col = column()
        col.setBackgroundCompat(Glass.backdrop())
        col.setPadding(20.dpToPx(), 10.dpToPx(), 20.dpToPx(), 0)

        // title band: app icon on home, the page title and the auto-return label
        col.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            if (page == "home") addView(ImageView(this@DiPlayActivity).apply {
                setImageResource(R.drawable.ic_carplay)
                contentDescription = getString(R.string.carplay)
            }, LinearLayout.LayoutParams(30.dpToPx(), 30.dpToPx()).apply { setMarginEndCompat(12.dpToPx()) })
            addView(label(
                when (page) {
                    "steps-wl", "steps-wd" -> {
                        val isWl = page == "steps-wl"
                        val ui = stepsUi(isWl)
                        // This must match the phase mapping used for the rail chips, or the title
                        // and the primary action disagree.
                        val phase = when {
                            !ui.sessionRunning -> ConnectionProgress.Phase.IDLE
                            ui.sessionActive -> ConnectionProgress.Phase.CONNECTED
                            else -> when (ui.progress.phase) {
                                ConnectionProgress.Phase.CONNECTED -> ConnectionProgress.Phase.RECONNECTING
                                ConnectionProgress.Phase.IDLE -> ConnectionProgress.Phase.CONNECTING
                                else -> ui.progress.phase
                            }
                        }
                        getString(
                            if (phase == ConnectionProgress.Phase.STUCK) {
                                if (isWl) R.string.steps_title_wl_stuck else R.string.steps_title_wd_stuck
                            } else if (isWl && phase == ConnectionProgress.Phase.RECONNECTING) {
                                R.string.steps_title_wl_reconnect
                            } else if (isWl) {
                                R.string.steps_title_wl
                            } else {
                                R.string.steps_title_wd
                            }
                        )
                    }
                    "settings" -> getString(R.string.settings)
                    "connection" -> getString(R.string.connection_setup)
                    "about" -> getString(R.string.about)
                    else -> getString(R.string.diplay)
                },
                22, Glass.current.text, true
            ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, 52.dpToPx(), 1f))
            // auto-return label — muted, single line, hidden until showAutoReturn fills it
            addView(label("", 15, Glass.current.muted, false).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                visibility = View.GONE
                // The label is capped at half the screen width, so the page title keeps room
                // beside it.
                maxWidth = (resources.displayMetrics.widthPixels * 0.5f).toInt()
                autoReturnLabel = this
            }, LinearLayout.LayoutParams(-2, 52.dpToPx()).apply { setMarginStartCompat(14.dpToPx()) })
            // This runs after autoReturnLabel is assigned, so the current state fills the new
            // label.
            showAutoReturn(autoReturnState)
        })

        // car layout: home and settings share the remaining height with the rail
        if (car && (page == "home" || page == "settings")) {
            val carra = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            col.addView(carra, LinearLayout.LayoutParams(-1, 0, 1f).apply {
                topMargin = 12.dpToPx()
                bottomMargin = 14.dpToPx()
            })

            if (page == "settings") {
                val tabBar = column()
                val sections = ArrayList<SectionSpec>()
                sectionSink = sections
                // sections is filled only while sectionSink points at it. The finally clears the
                // sink even if settings throws, so later calls never append to this list.
                try { settings(tabBar) } finally { sectionSink = null }
                if (sections.isNotEmpty()) {
                    // The saved tab is clamped when there are now fewer sections. For example, tab
                    // 5 with 3 sections becomes 2.
                    settingsTab = settingsTab.coerceIn(0, sections.lastIndex)
                    val tabs = column().apply { orientation = LinearLayout.HORIZONTAL }
                    val tabScroll = ScrollView(this@DiPlayActivity).apply {
                        isVerticalScrollBarEnabled = false
                        addView(HorizontalScrollView(this@DiPlayActivity).apply {
                            isHorizontalScrollBarEnabled = false
                            addView(tabs)
                        })
                    }
                    sections.forEachIndexed { index, spec ->
                        val selected = index == settingsTab
                        val select: () -> Unit = {
                            settingsTab = index
                            render()
                        }
                        tabs.addView(row().apply {
                            gravity = Gravity.CENTER_VERTICAL
                            minimumHeight = 44.dpToPx()
                            setPadding(6.dpToPx(), 4.dpToPx(), 6.dpToPx(), 4.dpToPx())
                            // the selected tab is a filled chip; the others stay transparent
                            val chipFill: Drawable =
                                if (selected) Glass.panel(this@DiPlayActivity, Glass.Kind.SELECTED, 18f)
                                else ColorDrawable(Color.TRANSPARENT)
                            setBackgroundCompat(rippleCompat(
                                ColorStateList.valueOf(Glass.current.ripple),
                                chipFill,
                                GradientDrawable().apply {
                                    setColor(Color.WHITE)
                                    cornerRadius = 18.dpToPx().toFloat()
                                }
                            ))
                            isClickable = true
                            isFocusable = true
                            contentDescription = spec.title
                            setOnClickListener { select() }
                            val inkColor = if (selected) Glass.current.text else Glass.current.muted
                            addView(ImageView(this@DiPlayActivity).apply {
                                setImageResource(spec.icon ?: R.drawable.ic_dp_permissions)
                                setImageTintCompat(ColorStateList.valueOf(inkColor))
                                ViewCompat.setImportantForAccessibility(this, View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                                // A missing icon still gets a placeholder image, made invisible,
                                // so all tab titles line up.
                                alpha = if (spec.icon == null) 0f else 1f
                            }, LinearLayout.LayoutParams(20.dpToPx(), 20.dpToPx()).apply { setMarginEndCompat(12.dpToPx()) })
                            val titleView = FitText(this@DiPlayActivity, 2, 11f)
                            styled(16, inkColor, titleView, spec.title, selected)
                            titleView.maxLines = 2
                            addView(titleView, LinearLayout.LayoutParams(-2, -2, 0f))
                        }, LinearLayout.LayoutParams(-2, -2, 0f).apply {
                            if (index > 0) topMargin = 4.dpToPx()
                        })
                    }
                    // Index 1 puts the tab strip directly below the title band, ahead of the car
                    // row.
                    col.addView(tabScroll, 1, LinearLayout.LayoutParams(-1, -2, 0f))
                    // bring the selected tab into view once laid out
                    tabScroll.post {
                        // The view path is ScrollView, then HorizontalScrollView, then the tabs
                        // column, whose child at settingsTab is the selected row.
                        val strip = (tabScroll.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ViewGroup
                        val selectedTab = strip?.getChildAt(settingsTab) ?: return@post
                        tabScroll.scrollTo(0, selectedTab.top)
                    }
                    View(this)
                    LinearLayout.LayoutParams(18.dpToPx(), 1)

                    val detail = column()
                    val selectedSpec = sections[settingsTab]
                    detail.addView(
                        sectionCard(selectedSpec.title, selectedSpec.icon, selectedSpec.build),
                        LinearLayout.LayoutParams(-1, 0, 1f)
                    )
                    val detailScroll = ScrollView(this@DiPlayActivity).apply {
                        isFillViewport = true
                        addView(detail, ViewGroup.LayoutParams(-1, -1))
                    }
                    // The key includes the tab, so each settings tab keeps its own scroll
                    // position.
                    keepScroll(detailScroll, "settings/$settingsTab")
                    carra.addView(detailScroll, LinearLayout.LayoutParams(0, -1, 0.62f))
                    View(this)
                    LinearLayout.LayoutParams(16.dpToPx(), 1)
                    carra.addView(rail, LinearLayout.LayoutParams(railWidthPx, -1))
                }
            } else {
                home(carra, true, rail)
            }
        } else {
        // main surface scrolls beside the rail
        val mid = column()
        mid.setPadding(0, 12.dpToPx(), 0, 20.dpToPx())
        val midrow = row()
        val midscroll = ScrollView(this).apply { isFillViewport = true; addView(mid) }
        // keep the scroll position across re-renders
        keepScroll(midscroll, page)
        midrow.addView(midscroll, LinearLayout.LayoutParams(0, -1, 1f))
        col.addView(midrow, LinearLayout.LayoutParams(-1, 0, 1f))
        when (page) {
            "settings" -> { settings(mid) }
            "connection" -> inColumns(mid, car) { connection() }
            "about" -> inColumns(mid, car) { about() }
            "steps-wd", "steps-wl" -> {
                val wl = page == "steps-wl"
                val card = card().also { stepsList = it }
                mid.addView(card)
                fillSteps(wl, false)
                // A second refresh runs after the card is laid out, in addition to the one at the
                // end of render.
                card.post { refreshStatus() }
            }
            else -> home(mid, false, rail)
        }

        if (bottomActions()) {
            mid.setPadding(0, 12.dpToPx(), 0, 12.dpToPx())
            val params = LinearLayout.LayoutParams(-1, 96.dpToPx())
            params.bottomMargin = 8.dpToPx()
            col.addView(rail, params)
        } else if (rail.parent == null) {
            midrow.addView(View(this), LinearLayout.LayoutParams(16.dpToPx(), 1))
            midrow.addView(rail, LinearLayout.LayoutParams(railWidthPx, -1).apply {
                topMargin = 12.dpToPx()
                bottomMargin = 20.dpToPx()
            })
        }
        }

        setContentView(col)
        CarUpBackButton.install(this)
        // top padding clears the status bar, at least 28dp
        val sidePad = 20.dpToPx()
        val topPad = run {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            // A failed dimension lookup yields 0, leaving the 28dp floor.
            val sys = if (id > 0) runCatching { resources.getDimensionPixelSize(id) }.getOrDefault(0) else 0
            maxOf(sys, 28.dpToPx())
        }
        val bottomPad = 12.dpToPx()
        col.setPadding(sidePad, topPad, sidePad, bottomPad)
        ViewCompat.setOnApplyWindowInsetsListener(col) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // A zero inset falls back to the padding computed above, so the content never sits
            // flush against the edge.
            v.setPadding(sidePad, bars.top.takeIf { it > 0 } ?: topPad, sidePad,
                bars.bottom.takeIf { it > 0 } ?: bottomPad)
            // The insets are consumed here, so child views don't apply system bar padding a second
            // time.
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(col)

        if (resumedScreen?.get() === this && page != "home" &&
            page != "steps-wl" && page != "steps-wd") {
        }

        // apply the app's text direction to the whole window
        CarDisplay.textDirection(window.decorView)

        refreshStatus()
        Home.apply(this)
    }

    companion object {
        @JvmField
        @Volatile
        var resumedScreen: WeakReference<DiPlayActivity?>? = null
    }
}
