/*
 * Shows a searchable grid of the car brands from CarBrand.load and records the chosen logo, a
 * picked image or a reset, then finishes with RESULT_OK. render builds the whole view tree from
 * the current Glass palette and queryText. It runs on create and on every configuration change, so
 * grid, adapter and all views are replaced each time. queryText survives recreation in the
 * saved-instance bundle under "query". Logos are decoded from assets on demand and kept in
 * logoCache for the life of the activity.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.os.ConfigurationCompat
import androidx.core.widget.doAfterTextChanged
import com.qipay.R
import java.io.File

/** Choose a replacement icon from the bundled car-logo library. */
class CarBrandPickerActivity : ComponentActivity() {
    /**
     * Keyed by brand slug and filled only by decodeLogo, so each logo is decoded at most once per
     * activity.
     */
    private val logoCache = LogoCache()
    /**
     * Full brand list, or empty when loading throws; render passes a filtered view of it to the
     * adapter.
     */
    private var brands: List<CarBrand> = emptyList()
    private var dark: Boolean = true
    internal var chineseUi: Boolean = false
    /**
     * Restored in onCreate, saved in onSaveInstanceState and used by render for filtering.
     */
    private var queryText: String = ""
    /**
     * grid and adapter are assigned only inside render, so nothing may read them before onCreate
     * has called it.
     */
    private lateinit var grid: android.widget.GridView
    internal lateinit var adapter: DiagnosticPanels.LineAdapter
    /**
     * Registered as property initializers because the activity result API requires registration
     * before the activity starts. A cancelled pick delivers a null uri and does nothing, and only
     * a successful save closes the screen.
     */
    private val imagePicker =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                val saved = CustomIconStore.saveCustomIcon(uri)
                Toast.makeText(
                    this,
                    if (saved) R.string.icon_updated else R.string.icon_save_failed,
                    android.widget.Toast.LENGTH_LONG,
                ).show()
                if (saved) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    private val imageCrop =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                val saved = CustomIconStore.saveCustomIcon(uri)
                Toast.makeText(
                    this,
                    if (saved) R.string.icon_updated else R.string.icon_save_failed,
                    android.widget.Toast.LENGTH_LONG,
                ).show()
                if (saved) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }

    /**
     * The base context is swapped for CarDisplay.wrap before any resources are read, so the locale
     * check, theme and dp sizes all use the wrapped configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CarDisplay.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        dark = Appearance.isDark(this)
        // setTheme must come before super.onCreate so the theme is in place before the window and
        // views are created.
        setTheme(Appearance.activityTheme(dark))
        super.onCreate(savedInstanceState)
        ScreenRotation.apply(this)
        // Only the first locale counts; an empty locale list yields null and chineseUi stays
        // false.
        chineseUi =
            ConfigurationCompat.getLocales(resources.configuration)
                .get(0)
                ?.language == "zh"
        brands =
            try {
                // Any exception while reading the list leaves the grid with no items, so it shows
                // the no-match label.
                CarBrand.load(assets)
            } catch (_: Exception) {
                emptyList()
            }
        // A first start has no bundle, so the search begins empty.
        queryText = savedInstanceState?.getString("query").orEmpty()
        render()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapply the display setup and the theme, then rebuild the screen.
        CarDisplay.onConfigurationChanged(this)
        dark = Appearance.isDark(this)
        // A theme set on a live activity affects only views created afterwards, which is why
        // render rebuilds everything next.
        setTheme(Appearance.activityTheme(dark))
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", queryText)
        super.onSaveInstanceState(outState)
    }

    /** Build (or rebuild) the whole screen. */
    fun render() {
        // p supplies the base colour shared by the window background and both system bars; later
        // views read Glass.current.
        val p = Glass.use(dark)
        window.setBackgroundDrawable(ColorDrawable(p.base))
        setStatusBarColorCompat(window, p.base)
        setNavigationBarColorCompat(window, p.base)
        // The list is filtered once per render; a new adapter is built over it each time.
        val shown: List<CarBrand> = CarBrand.filter(queryText, brands)
        adapter = DiagnosticPanels.LineAdapter(this, shown)
        val root =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundCompat(Glass.Backdrop(p))
                setPadding(dp(20), dp(10), dp(20), dp(10))
            }
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Width 0 with weight 1 gives the title the space the back button leaves, and the
                // single-line ellipsis cuts long titles.
                addView(
                    label(getString(R.string.car_brand_pick_title), 22, Glass.current.text, true).apply {
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, dp(52), 1f),
                )
                addView(
                    Button(this@CarBrandPickerActivity).apply {
                        text = getString(R.string.back)
                        isAllCaps = false
                        textSize = 16f
                        setTextColor(Glass.current.text)
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setBackgroundCompat(
                            rippleCompat(
                                ColorStateList.valueOf(Glass.current.ripple),
                                Glass.panel(this@CarBrandPickerActivity, Glass.Kind.CONTROL),
                                null,
                            ),
                        )
                        setPadding(dp(20), 0, dp(20), 0)
                        minHeight = 0
                        minimumHeight = 0
                        clearStateListAnimatorCompat()
                        setOnClickListener { finish() }
                        // -2 is WRAP_CONTENT; the start margin separates the button from the title
                        // on either side in right-to-left layouts.
                        layoutParams = LinearLayout.LayoutParams(-2, dp(46)).apply { setMarginStartCompat(dp(10)) }
                    },
                )
            },
        )
        root.addView(
            EditText(this).apply {
                isSingleLine = true
                setHint(R.string.car_brand_search_hint)
                contentDescription = getString(R.string.car_brand_search_hint)
                setText(queryText)
                // Puts the cursor after the restored text so typing continues at its end.
                setSelection(text.length)
                setTextColor(Glass.current.text)
                setHintTextColor(Glass.current.muted)
                inputType = InputType.TYPE_CLASS_TEXT
                setBackgroundCompat(Glass.panel(this@CarBrandPickerActivity, Glass.Kind.CONTROL, 18f))
                setPadding(dp(16), dp(12), dp(16), dp(12))
                // Only the grid is refiltered, so the field keeps its focus while typing.
                doAfterTextChanged {
                    queryText = it?.toString().orEmpty()
                    adapter = DiagnosticPanels.LineAdapter(this@CarBrandPickerActivity, CarBrand.filter(queryText, brands))
                    grid.adapter = adapter
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
        )
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    button(getString(R.string.choose_image)) {
                        try {
                            imagePicker.launch("image/*")
                        } catch (_: Throwable) {
                            Toast.makeText(this@CarBrandPickerActivity, R.string.no_image_picker, Toast.LENGTH_LONG).show()
                        }
                    },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                addView(
                    button(getString(R.string.car_brand_reset_default)) {
                        // delete() on a missing file just returns false, so the reset also
                        // succeeds when no custom icon was saved.
                        File(filesDir, "airplay-icon.png").delete()
                        AirPlayPersistence.saveOemLabel(this@CarBrandPickerActivity, "")
                        Toast.makeText(this@CarBrandPickerActivity, getString(R.string.car_brand_reset_done), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { setMarginStartCompat(dp(12)) },
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
        )
        root.addView(
            label(getString(R.string.car_brand_note), 13, Glass.current.muted, false).apply {
                setPadding(0, dp(8), 0, dp(10))
            },
        )
        grid =
            GridView(this).apply {
                contentDescription = getString(R.string.car_brand_pick_title)
                // AUTO_FIT fits as many 112 dp columns as the width allows and stretches them to
                // fill it. At 800 dp, (800 + 10) / (112 + 10) gives 6 columns.
                numColumns = GridView.AUTO_FIT
                columnWidth = dp(112)
                stretchMode = GridView.STRETCH_COLUMN_WIDTH
                horizontalSpacing = dp(10)
                verticalSpacing = dp(10)
                isVerticalScrollBarEnabled = true
                clipToPadding = false
                setPadding(0, 0, 0, dp(10))
                // Qualified with the activity because GridView has its own adapter property, which
                // would otherwise shadow the field.
                adapter = this@CarBrandPickerActivity.adapter
                onItemClickListener =
                    android.widget.AdapterView.OnItemClickListener { _, _, pos, _ ->
                        val brand = adapter.getItem(pos) as CarBrand
                        val bitmap = decodeLogo(brand)
                        if (bitmap == null) {
                            Toast.makeText(this@CarBrandPickerActivity, R.string.icon_save_failed, Toast.LENGTH_LONG).show()
                        } else {
                            val saved = CustomIconStore.saveCustomIcon(bitmap)
                            Toast.makeText(
                                this@CarBrandPickerActivity,
                                if (saved) R.string.icon_updated else R.string.icon_save_failed,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        // RESULT_OK is set and the screen closes even when decoding or saving
                        // failed, unlike the image-picker callbacks.
                        setResult(RESULT_OK)
                        finish()
                    }
            }
        // Shown by the grid in place of the cells when no brand matches the query.
        val emptyView = label(getString(R.string.car_brand_no_matches), 16, Glass.current.muted, false).apply {
            // The label starts GONE; setEmptyView below takes over its visibility from then on.
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        val frame = android.widget.FrameLayout(this).apply {
            addView(grid, android.widget.FrameLayout.LayoutParams(-1, -1))
            addView(emptyView, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        // The grid swaps visibility with emptyView whenever the adapter reports no items, e.g.
        // after a query with no matches.
        grid.setEmptyView(emptyView)
        // Height 0 with weight 1 gives the grid frame all the vertical space left below the header
        // rows.
        root.addView(
            frame,
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        setContentView(root)
        // Runs after setContentView so the decor view already holds the new tree.
        CarDisplay.textDirection(window.decorView)
    }

    /** Converts dp to pixels. */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * sp becomes the text size in scaled pixels, and bold picks sans-serif-medium over plain
     * sans-serif.
     */
    fun label(text: String, sp: Int, color: Int, bold: Boolean): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sp.toFloat()
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }

    /** A glass control button that runs [onClick] when tapped. */
    fun button(text: String, onClick: () -> Unit): Button =
        Button(this).apply {
            this.text = text
            isAllCaps = false
            textSize = 16f
            setTextColor(Glass.current.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setBackgroundCompat(
                rippleCompat(
                    ColorStateList.valueOf(Glass.current.ripple),
                    Glass.panel(this@CarBrandPickerActivity, Glass.Kind.CONTROL, 20f),
                    null,
                ),
            )
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // TextView and View each keep their own minimum height, so both are set to 52 dp to
            // fix the floor.
            minHeight = dp(52)
            minimumHeight = dp(52)
            clearStateListAnimatorCompat()
            setOnClickListener { onClick() }
        }

    /** Decode a brand's logo from the bundled assets (cached); null when it cannot be read. */
    fun decodeLogo(brand: CarBrand): Bitmap? {
        // A cache hit returns without touching assets; a miss opens car-logos/<slug>.png.
        logoCache.get(brand.slug)?.let { return it }
        val decoded =
            try {
                // A missing asset throws and unreadable data makes decodeStream return null.
                // Neither result is cached, so a later tap retries the read.
                assets.open("car-logos/${brand.slug}.png").use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) {
                null
            }
        if (decoded != null) {
            logoCache.put(brand.slug, decoded)
            return decoded
        }
        return null
    }

    companion object {
        /**
         * Each id is generated once when the companion initialises and is shared by every instance
         * in the process.
         */
        @JvmField val LOGO_ID: Int = generateViewIdCompat()
        @JvmField val NAME_ID: Int = generateViewIdCompat()
    }
}
