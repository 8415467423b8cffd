package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.evvelin.xcertplay.compat.RealApi

/**
 * Small device facts for the notice and settings cards: the notice title with its glyph, whether
 * the unit has Wi-Fi, and its video decoders.
 */
object NoticeTitleGlyph {

    /** The hardware HEVC decoder looked up once (one element, null when there is none). */
    @Volatile @JvmField var cached: Array<MediaCodecInfo?>? = null

    /** Shows [text] after an information glyph in [color]. */
    @JvmStatic
    fun setTitle(view: TextView, text: String, color: Int) {
        val title = SpannableString("\u24D8\u2002$text")
        title.setSpan(ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = title
        view.contentDescription = text
    }

    /** True when the unit has no Wi-Fi radio the app can use. */
    @JvmStatic
    fun noWifi(context: Context): Boolean =
        !context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) ||
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) == null

    /** The decoders that take [mime]. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun decoders(mime: String): List<MediaCodecInfo> {
        val all = if (RealApi.SDK_INT >= 21) MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList()
        else (0 until MediaCodecList.getCodecCount()).map(MediaCodecList::getCodecInfoAt)
        return all.filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
    }

    /** Whether [info] decodes in hardware; before API 29 the software codecs are told by name. */
    @JvmStatic
    fun isHardware(info: MediaCodecInfo): Boolean {
        if (RealApi.SDK_INT >= 29) return info.isHardwareAccelerated
        val name = info.name.lowercase()
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.contains(".sw.") &&
            !name.endsWith(".sw") && !name.contains("ffmpeg")
    }
}
