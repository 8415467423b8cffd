/*
 * Lets the user pan and pinch-zoom the image named by the intent's data URI inside a square frame,
 * then saves that framed region as a 1024x1024 PNG in the app's files directory. Decoding runs on
 * a single background thread, downsampled so the longer side is at most 2048 px, and the bitmap is
 * handed to the crop view on the UI thread. The crop view keeps one Matrix from bitmap pixels to
 * view coordinates: gestures post-scale and post-translate it, constrain keeps the image inside
 * the square, and renderSquare inverts it to find the source pixels. The square viewport is only
 * computed in onDraw, so resetting the matrix and rendering both depend on a draw having happened.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.qipay.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class ImageCropActivity : Activity() {
    private lateinit var cropView: SquareCropView
    private lateinit var statusView: TextView
    /**
     * A single worker thread; onCreate submits exactly one decode to it, and onDestroy shuts it
     * down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(CarDisplay.wrap(newBase))

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CarDisplay.onConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val darkTheme = Appearance.isDark(this)
        // The theme has to be set before super.onCreate so the window is created with it.
        setTheme(Appearance.activityTheme(darkTheme))
        super.onCreate(savedInstanceState)
        ScreenRotation.apply(this)
        val source = intent.data
        // With no data URI there is nothing to crop, so the activity finishes without setting a
        // result and cropView stays uninitialised.
        if (source == null) {
            finish()
            return
        }
        val palette = Glass.use(darkTheme)
        window.setBackgroundDrawable(ColorDrawable(palette.base))

        cropView = SquareCropView(this, palette)
        statusView = TextView(this).apply {
            setTextColor(palette.text)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            text = getString(R.string.loading_image)
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(16))
            addView(Button(this@ImageCropActivity).apply {
                text = getString(R.string.cancel)
                isAllCaps = false
                glass(false)
                setOnClickListener {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(Button(this@ImageCropActivity).apply {
                text = getString(R.string.save_1_1)
                isAllCaps = false
                glass(true)
                setOnClickListener {
                    // Null until a bitmap has been delivered and the viewport has been laid out by
                    // at least one draw.
                    val cropped = cropView.renderSquare()
                    if (cropped == null) {
                        statusView.text = getString(R.string.image_is_not_ready)
                        return@setOnClickListener
                    }
                    val output = ByteArrayOutputStream()
                    val compressed = cropped.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        output
                    )
                    // Only the encoded bytes are needed from here on, so the cropped bitmap is
                    // recycled before the compress result is even checked.
                    cropped.recycle()
                    val bytes = output.toByteArray()
                    output.close()
                    if (!compressed) {
                        statusView.text = getString(R.string.could_not_encode_image)
                        return@setOnClickListener
                    }
                    try {
                        // require throws IllegalArgumentException, which the catch below handles,
                        // so empty output shows the same message as a failed write.
                        require(bytes.isNotEmpty()) { "AirPlay icon data must not be empty" }
                        // Overwrites any earlier file of this name; the caller gets only the
                        // boolean extra, not the path.
                        FileOutputStream(File(applicationContext.filesDir, "airplay-icon.png")).use { it.write(bytes) }
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra("crop_complete", true)
                        )
                        finish()
                    } catch (error: Exception) {
                        statusView.text = getString(R.string.could_not_save_image)
                    }
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMarginStartCompat(dp(12))
            })
        }

        val root = FrameLayout(this).apply {
            setBackgroundCompat(Glass.Backdrop(palette))
            addView(
                cropView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    // The margins keep the crop area clear of the status text at the top and the
                    // button row at the bottom.
                    topMargin = dp(44)
                    bottomMargin = dp(84)
                }
            )
            addView(
                statusView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL or Gravity.TOP
                ).apply { topMargin = dp(12) }
            )
            addView(
                buttons,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            )
        }
        setContentView(root)
        CarDisplay.textDirection(window.decorView)

        // Decode off the main thread, then hand the bitmap to the crop view.
        executor.execute {
            val image = try {
                decodeBitmap(source)
            } catch (error: Exception) {
                null
            }
            runOnUiThread {
                // If the activity was destroyed while decoding, the bitmap would never be shown,
                // so it is recycled here instead of leaking.
                if (isDestroyed) {
                    image?.recycle()
                } else if (image == null) {
                    statusView.text = getString(R.string.image_is_not_ready)
                } else {
                    cropView.bitmap = image
                }
            }
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running decode; a decode that still finishes posts to the UI
        // thread, where the isDestroyed check recycles its bitmap.
        executor.shutdownNow()
        // cropView is lateinit and is never set when onCreate returned early for a missing URI.
        if (::cropView.isInitialized) {
            cropView.bitmap?.recycle()
        }
        super.onDestroy()
    }

    /**
     * Truncates toward zero, e.g. at density 2.75, dp(12) = 33.0 and dp(5) = 13 from 13.75.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The primary button uses the fixed on-primary text colour, the other follows the palette;
     * both get a ripple over a glass panel.
     */
    fun Button.glass(primary: Boolean) {
        val foreground = if (primary) Glass.ON_PRIMARY else Glass.current.text
        setTextColor(foreground)
        textSize = 17f
        setBackgroundCompat(
            rippleCompat(
                ColorStateList.valueOf(Glass.current.ripple),
                Glass.panel(this@ImageCropActivity, if (primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL),
                null
            )
        )
        minHeight = dp(54)
        // minHeight is the TextView limit and minimumHeight the View one; setting both holds the
        // 54 dp floor.
        minimumHeight = dp(54)
        clearStateListAnimatorCompat()
    }

    @Throws(IOException::class)
    fun decodeBitmap(uri: Uri): Bitmap? {
        // The first pass reads only the dimensions without allocating pixels; the stream is opened
        // again below because this one has been consumed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Content that is not a decodable image leaves the dimensions non-positive, which returns
        // null rather than throwing.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Halve the resolution until the longer side fits within 2048 px.
        var sampleSize = 1
        // Integer division, e.g. 5000x3000: 5000 > 2048, 2500 > 2048, 1250 fits, so sampleSize is
        // 4 and the decode is about 1250x750.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    private inner class SquareCropView(
        context: Context,
        private val palette: Glass.Palette
    ) : View(context) {
        /**
         * Any assignment rebuilds the fit: minimumScale is reset, the matrix is refitted to the
         * viewport and the status text switches to help, or back to loading for null.
         */
        var bitmap: Bitmap? = null
            set(value) {
                field = value
                minimumScale = 1f
                resetMatrix()
                invalidate()
                statusView.text = if (value == null) getString(R.string.loading_image)
                else getString(R.string.pan_zoom_help)
            }

        /**
         * Maps bitmap pixels to view coordinates; only scale and translate are ever applied, so it
         * never rotates.
         */
        private val matrix = Matrix()
        private val detector =
            ScaleGestureDetector(
                context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    // scaleBy clamps the zoom, so a reported factor may be only partly applied.
                    override fun onScale(source: ScaleGestureDetector): Boolean {
                        scaleBy(
                            source.scaleFactor,
                            source.focusX,
                            source.focusY
                        )
                        return true
                    }
                }
            )
        private val gestureDetector =
            GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onScroll(
                        first: MotionEvent?,
                        second: MotionEvent,
                        distanceX: Float,
                        distanceY: Float
                    ): Boolean {
                        // Panning is ignored during a pinch so two-finger movement does not also
                        // drag the image; distances run from the new position to the old, hence
                        // the negation.
                        if (!detector.isInProgress) {
                            matrix.postTranslate(-distanceX, -distanceY)
                            constrain()
                            invalidate()
                        }
                        return true
                    }
                }
            )
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val panelRect = RectF()
        private val viewport = RectF()
        private val clipPath = Path()
        private val squareFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.glassTint
            style = Paint.Style.FILL
        }
        private val squareOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(2).toFloat()
        }
        /**
         * The scale at which the image just covers the square; zoom stays between this and eight
         * times it.
         */
        private var minimumScale = 1f
        /**
         * Set on a size change and consumed by the next onDraw, after the viewport exists for the
         * new size.
         */
        private var resetPending = false

        /**
         * Exposes the same Paint used for on-screen drawing and for the scaling in renderSquare,
         * so changing it affects both.
         */
        val imagePaint: Paint get() = paint

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val image = bitmap
            val inset = min(width, height) * 0.08f
            val panelTop = dp(18).toFloat()
            // The panel is inset 8 percent of the shorter side horizontally and 18 dp vertically.
            panelRect.set(inset, panelTop, width - inset, height - panelTop)
            Glass.drawPanel(canvas, panelRect, Glass.Kind.PRIMARY, 0f, 10, palette)
            viewport.apply {
                left = panelRect.left + dp(24)
                top = panelRect.top + dp(32)
                right = panelRect.right - dp(24)
                bottom = panelRect.bottom - dp(32)
            }
            // The viewport shrinks to the largest centred square, e.g. 600x900 becomes 600x600
            // with 150 px above and below.
            val square = min(viewport.width(), viewport.height())
            viewport.set(
                viewport.centerX() - square / 2f,
                viewport.centerY() - square / 2f,
                viewport.centerX() + square / 2f,
                viewport.centerY() + square / 2f
            )
            // A size change is applied here, once the viewport has been computed for the new size.
            if (resetPending) {
                resetPending = false
                resetMatrix()
            }
            canvas.drawRect(viewport, squareFill)
            squareOutline.color = palette.glassHighlight
            canvas.drawRect(viewport, squareOutline)
            if (image == null) return

            // Clipping to the square hides the parts of the image that lie outside the crop frame.
            clipPath.reset()
            clipPath.addRect(viewport, Path.Direction.CW)
            val save = canvas.save()
            canvas.clipPath(clipPath)
            canvas.drawBitmap(image, matrix, paint)
            canvas.restoreToCount(save)
        }

        /**
         * Both detectors see every event, and returning true keeps the rest of each gesture coming
         * to this view.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            detector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            return true
        }

        override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
            super.onSizeChanged(width, height, oldWidth, oldHeight)
            // The matrix is rebuilt for the new size at the next draw, which discards the current
            // pan and zoom.
            if (bitmap != null) resetPending = true
        }

        /**
         * Maps the on-screen square back into bitmap space with the inverse matrix, clamps it to
         * the bitmap, takes the largest centred square of that area and scales it to 1024x1024.
         */
        fun renderSquare(): Bitmap? {
            val source = bitmap ?: return null
            if (viewport.width() <= 0f || viewport.height() <= 0f) return null

            val inverse = Matrix()
            if (!matrix.invert(inverse)) return null
            val bounds = RectF()
            inverse.mapRect(bounds, viewport)

            // The clamps keep at least one pixel in each direction even if the viewport maps
            // partly or wholly outside the bitmap.
            val left = floor(bounds.left).toInt().coerceIn(0, source.width - 1)
            val top = floor(bounds.top).toInt().coerceIn(0, source.height - 1)
            val right = ceil(bounds.right).toInt().coerceIn(left + 1, source.width)
            val bottom = ceil(bounds.bottom).toInt().coerceIn(top + 1, source.height)
            // E.g. bounds 100..700 by 50..610: side = min(600, 560) = 560, centeredLeft = 400 -
            // 280 = 120, centeredTop = 330 - 280 = 50.
            val side = min(right - left, bottom - top)
            val centeredLeft = (left + right) / 2 - side / 2
            val centeredTop = (top + bottom) / 2 - side / 2
            // side never exceeds either bitmap dimension, so the coerceIn ranges are valid and the
            // square stays inside the source.
            val visible =
                Bitmap.createBitmap(
                    source,
                    centeredLeft.coerceIn(0, source.width - side),
                    centeredTop.coerceIn(0, source.height - side),
                    side,
                    side
                )
            val result =
                Bitmap.createBitmap(
                    1024,
                    1024,
                    Bitmap.Config.ARGB_8888
                )
            Canvas(result).drawBitmap(
                visible,
                null,
                RectF(0f, 0f, 1024f, 1024f),
                paint
            )
            // createBitmap can return the source itself when the region is the whole bitmap, and
            // that one is still on display, so it must not be recycled.
            if (visible != source) visible.recycle()
            return result
        }

        /**
         * Works on the absolute scale, e.g. minimumScale 1.5 caps zoom at 12; at current 11 with
         * factor 1.2, target 13.2 clamps to 12 and 12/11 is posted around the focus point.
         */
        private fun scaleBy(factor: Float, focusX: Float, focusY: Float) {
            val current = currentScale()
            val target = (current * factor).coerceIn(minimumScale, minimumScale * 8f)
            val adjusted = target / current
            matrix.postScale(adjusted, adjusted, focusX, focusY)
            constrain()
            invalidate()
        }

        private fun resetMatrix() {
            val image = bitmap
            if (image == null || viewport.width() <= 0f || viewport.height() <= 0f) {
                matrix.reset()
                return
            }
            // The larger ratio makes the image cover the square, e.g. 2000x1000 into 800: max(0.4,
            // 0.8) = 0.8 gives 1600x800, shifted left by 400 to centre it.
            val scale = max(viewport.width() / image.width, viewport.height() / image.height)
            minimumScale = scale
            matrix.setScale(scale, scale)
            matrix.postTranslate(
                (viewport.width() - image.width * scale) / 2f + viewport.left,
                (viewport.height() - image.height * scale) / 2f + viewport.top
            )
        }

        /**
         * On an axis where the mapped image is wider than the viewport, a gap at either edge is
         * closed by moving that edge back to the frame; otherwise the image is centred on that
         * axis.
         */
        private fun constrain() {
            val image = bitmap ?: return
            val destination = RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
            matrix.mapRect(destination)

            val extraX = (destination.width() - viewport.width()) / 2f
            val extraY = (destination.height() - viewport.height()) / 2f
            val horizontal = if (extraX > 0f) {
                when {
                    destination.left > viewport.left -> viewport.left - destination.left
                    destination.right < viewport.right -> viewport.right - destination.right
                    else -> 0f
                }
            } else viewport.centerX() - destination.centerX()
            val vertical = if (extraY > 0f) {
                when {
                    destination.top > viewport.top -> viewport.top - destination.top
                    destination.bottom < viewport.bottom -> viewport.bottom - destination.bottom
                    else -> 0f
                }
            } else viewport.centerY() - destination.centerY()
            if (horizontal != 0f || vertical != 0f) matrix.postTranslate(horizontal, vertical)
        }

        /**
         * The length of the first matrix column, which equals MSCALE_X here since nothing rotates
         * the matrix.
         */
        private fun currentScale(): Float {
            val values = FloatArray(9)
            matrix.getValues(values)
            return sqrt(
                values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] +
                    values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]
            )
        }
    }
}
