package com.evvelin.xcertplay

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/** A car maker of the icon picker; its logo is the asset `car-logos/<slug>.png`. */
data class CarBrand(val slug: String, val name: String, val chineseName: String) {
    fun displayName(chinese: Boolean): String = if (chinese) chineseName else name

    /** The text of the brand's grid cell. */
    override fun toString(): String = name

    companion object {
        /** Side of the AirPlay icon in pixels, the size the image cropper writes too. */
        private const val ICON_PX = 1024

        /**
         * Reads the brand index `car-logos/index.tsv`: one brand a line, slug, name and optional
         * Chinese name separated by tabs. Throws when the index cannot be read.
         */
        fun load(assets: AssetManager): List<CarBrand> =
            assets.open("car-logos/index.tsv").bufferedReader().useLines { lines ->
                lines.map { line -> line.split('\t').map(String::trim) }
                    .filter { it.size >= 2 && it[0].isNotEmpty() }
                    .map { CarBrand(it[0], it[1], it.getOrNull(2)?.takeIf(String::isNotEmpty) ?: it[1]) }
                    .toList()
            }

        /** The brands whose names or slug contain [query], ignoring case; all of them for a blank query. */
        fun filter(query: String, brands: List<CarBrand>): List<CarBrand> {
            val q = query.trim()
            if (q.isEmpty()) return brands
            return brands.filter { b -> listOf(b.name, b.chineseName, b.slug).any { it.contains(q, ignoreCase = true) } }
        }

        /**
         * [logo] fitted with a margin in the middle of an icon-sized square filled with the logo's
         * own background (its top-left pixel; white where that is not opaque).
         */
        fun composite(logo: Bitmap): Bitmap {
            val out = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val corner = logo.getPixel(0, 0)
            canvas.drawColor(if (Color.alpha(corner) == 255) corner else Color.WHITE)
            val scale = ICON_PX * 0.8f / maxOf(logo.width, logo.height)
            val w = logo.width * scale
            val h = logo.height * scale
            val left = (ICON_PX - w) / 2
            val top = (ICON_PX - h) / 2
            canvas.drawBitmap(logo, null, RectF(left, top, left + w, top + h), Paint(Paint.FILTER_BITMAP_FLAG))
            return out
        }
    }
}
