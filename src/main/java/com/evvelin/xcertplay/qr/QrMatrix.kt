package com.evvelin.xcertplay.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** QR codes for the join and report links: the module matrix, and a bitmap of it. */
object QrMatrix {
    enum class Ec(val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H)
    }

    /** The modules of [text], row by row; true is dark. Throws when the text does not fit. */
    fun encode(text: String, ec: Ec): Array<BooleanArray> {
        val matrix = Encoder.encode(text, ec.level, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        return Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y).toInt() == 1 } }
    }

    /**
     * A black-on-white bitmap of [text] about [sizePx] square, with a four-module quiet zone and
     * whole pixels per module, so the code stays sharp.
     */
    fun renderText(sizePx: Int, text: String): Bitmap {
        val modules = encode(text, Ec.M)
        val count = modules.size + 8
        val scale = (sizePx / count).coerceAtLeast(1)
        val side = count * scale
        val pixels = IntArray(side * side) { i ->
            val x = i % side / scale - 4
            val y = i / side / scale - 4
            if (modules.getOrNull(y)?.getOrNull(x) == true) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }
}
