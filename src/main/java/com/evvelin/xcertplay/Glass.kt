package com.evvelin.xcertplay

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** The app's colours and its glass panels: translucent fills with a light top edge. */
object Glass {

    class Palette(
        @JvmField val dark: Boolean,
        @JvmField val base: Int,
        @JvmField val text: Int,
        @JvmField val muted: Int,
        @JvmField val accent: Int,
        @JvmField val good: Int,
        @JvmField val bad: Int,
        @JvmField val warning: Int,
        @JvmField val ripple: Int,
        @JvmField val divider: Int,
        @JvmField val badgeIcon: Int,
        /** Fill of a plain glass surface. */
        @JvmField val glassTint: Int,
        /** Edge line of a glass surface. */
        @JvmField val glassHighlight: Int,
        /** Soft light at the top of the page backdrop. */
        @JvmField val glow: Int,
    )

    @JvmField val DARK = Palette(
        true, 0xFF0D1117.toInt(), 0xFFF1F4F9.toInt(), 0xFF98A2B3.toInt(), 0xFF4F8CFF.toInt(),
        0xFF37C77F.toInt(), 0xFFFF5D5D.toInt(), 0xFFFFB23F.toInt(), 0x33FFFFFF, 0x1FFFFFFF,
        0xFFFFFFFF.toInt(), 0x17FFFFFF, 0x2EFFFFFF, 0x332F6BFF,
    )

    @JvmField val LIGHT = Palette(
        false, 0xFFF2F4F8.toInt(), 0xFF14181F.toInt(), 0xFF5C6575.toInt(), 0xFF1F6FEB.toInt(),
        0xFF178A4E.toInt(), 0xFFD33A3F.toInt(), 0xFFA86200.toInt(), 0x22000000, 0x1F000000,
        0xFFFFFFFF.toInt(), 0xC8FFFFFF.toInt(), 0x1A000000, 0x2A1F6FEB,
    )

    /** Text and icons on a PRIMARY or TILE_PRIMARY panel. */
    const val ON_PRIMARY: Int = Color.WHITE

    enum class Kind { CARD, CONTROL, PRIMARY, SELECTED, TILE, TILE_PRIMARY, BADGE }

    /** The palette views read while they are built; set by [use] before each render. */
    @Volatile @JvmStatic var current: Palette = DARK

    @JvmStatic
    fun use(dark: Boolean): Palette = (if (dark) DARK else LIGHT).also { current = it }

    /** A panel of [kind] in the current palette, with corners of [radiusDp]. */
    @JvmStatic
    @JvmOverloads
    fun panel(context: Context, kind: Kind, radiusDp: Float = 16f): Drawable =
        Panel(kind, radiusDp * context.resources.displayMetrics.density, current)

    /** The page background in the current palette. */
    @JvmStatic
    fun backdrop(): Drawable = Backdrop(current)

    /**
     * Paints a panel of [kind] into [rect]: [borderPx] widens the edge line (0 for a hairline) and
     * [radiusDp] rounds the corners.
     */
    @JvmStatic
    fun drawPanel(canvas: Canvas, rect: RectF, kind: Kind, borderPx: Float, radiusDp: Int, palette: Palette) =
        paint(canvas, rect, kind, borderPx, radiusDp * Resources.getSystem().displayMetrics.density, palette)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    private fun paint(canvas: Canvas, rect: RectF, kind: Kind, borderPx: Float, radius: Float, p: Palette) {
        val (top, bottom) = when (kind) {
            Kind.PRIMARY, Kind.TILE_PRIMARY -> p.accent to withAlpha(p.accent, 0xD8)
            Kind.SELECTED -> withAlpha(p.accent, 0x52) to withAlpha(p.accent, 0x38)
            Kind.BADGE -> withAlpha(p.accent, 0xF0) to withAlpha(p.accent, 0xB0)
            Kind.CONTROL -> p.glassTint to p.glassTint
            Kind.CARD, Kind.TILE -> p.glassTint to withAlpha(p.glassTint, (p.glassTint ushr 24) * 2 / 3)
        }
        synchronized(this) {
            fill.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, top, bottom, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(rect, radius, radius, fill)
            edge.strokeWidth = maxOf(1f, borderPx)
            edge.color = if (kind == Kind.PRIMARY || kind == Kind.TILE_PRIMARY) 0x40FFFFFF else p.glassHighlight
            val half = edge.strokeWidth / 2f
            val inner = RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half)
            canvas.drawRoundRect(inner, radius, radius, edge)
        }
    }

    private class Panel(val kind: Kind, val radius: Float, val palette: Palette) : Drawable() {
        private val rect = RectF()
        override fun draw(canvas: Canvas) {
            rect.set(bounds)
            paint(canvas, rect, kind, 0f, radius, palette)
        }
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /** The page background: the base colour with a soft glow from the top. */
    class Backdrop(private val palette: Palette) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) {
            val b = bounds
            canvas.drawColor(palette.base)
            if (b.width() <= 0 || b.height() <= 0) return
            paint.shader = RadialGradient(
                b.exactCenterX(), b.top.toFloat(), maxOf(b.width(), b.height()) * 0.75f,
                palette.glow, palette.glow and 0x00FFFFFF, Shader.TileMode.CLAMP,
            )
            canvas.drawRect(b, paint)
        }
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
