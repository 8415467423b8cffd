/*
 * Checks the display-size, frame-rate, stream-size and audio-buffer helpers, plus QR encoding and
 * rendering. It runs under Robolectric, so AirPlayDisplaySettings writes to real shared
 * preferences and QrMatrix draws an actual Android bitmap.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Color
import com.evvelin.xcertplay.airplay.AirPlayDisplaySettings
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.media.MediaAudioBuffer
import com.evvelin.xcertplay.qr.QrMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarPlayModelTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sizesStreamsAndBuffersStayInTheirRanges() {
        // A narrower physical width maps to a larger size class: 100 mm gives LARGE, 200 mm gives
        // MEDIUM and 400 mm gives SMALL.
        assertEquals(CarPlaySize.LARGE, CarPlaySize.fromWidthMillimeters(100))
        assertEquals(CarPlaySize.MEDIUM, CarPlaySize.fromWidthMillimeters(200))
        assertEquals(CarPlaySize.SMALL, CarPlaySize.fromWidthMillimeters(400))
        // Saving SMALL against the default basis stores 300 under display_width_physical_mm in the
        // "xcertplay_airplay" file; the next assertion reads it back with 0 standing for an absent
        // key.
        AirPlayDisplaySettings.saveAppliedSize(context, CarPlaySize.SMALL, AirPlayDisplaySettings.DEFAULT_PHYSICAL_SIZE_BASIS)
        assertEquals(300, context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getInt("display_width_physical_mm", 0))
        // 45 is not kept and becomes 30, while 60 passes through unchanged.
        assertEquals(30, AirPlayDisplaySettings.sanitizeFps(45))
        assertEquals(60, AirPlayDisplaySettings.sanitizeFps(60))
        // A larger map is a smaller stream, with even sides.
        assertEquals(1920 to 720, CarPlayClusterDisplay.genericStreamSize(1920, 720, 100))
        assertEquals(1280 to 480, CarPlayClusterDisplay.genericStreamSize(1920, 720, 150))
        // Odd sides still come out even: 1921 × 100 / 125 = 1536.8 gives 1536, and 721 × 0.8 =
        // 576.8 gives 576.
        assertEquals(1536 to 576, CarPlayClusterDisplay.genericStreamSize(1921, 721, 125))
        // Buffer lengths are held to 0..1000: -20 rises to 0, 5000 drops to 1000, and 300 is kept.
        assertEquals(0, MediaAudioBuffer.sanitize(-20))
        assertEquals(1000, MediaAudioBuffer.sanitize(5000))
        assertEquals(300, MediaAudioBuffer.sanitize(300))
    }

    @Test
    fun qrCodesHaveTheirModulesAndAQuietZone() {
        val modules = QrMatrix.encode("WIFI:S:QiPlay-1234;T:WPA;P:secret;;", QrMatrix.Ec.M)
        // A QR symbol's side is 17 plus 4 per version, so any valid matrix leaves no remainder
        // here.
        assertEquals(0, (modules.size - 17) % 4)
        // The finder pattern's corner module is dark.
        assertTrue(modules[0][0])
        val bitmap = QrMatrix.renderText(300, "http://192.168.1.1/r/abc")
        assertEquals(bitmap.width, bitmap.height)
        assertTrue(bitmap.width <= 300)
        // The bitmap holds the matrix plus a four-module quiet zone on each side, hence size + 8,
        // and integer division recovers the pixels per module.
        val scale = bitmap.width / (QrMatrix.encode("http://192.168.1.1/r/abc", QrMatrix.Ec.M).size + 8)
        // Pixel (0, 0) lies in the quiet zone, while (4·scale, 4·scale) is the first module after
        // it, the dark finder corner.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0))
        assertEquals(Color.BLACK, bitmap.getPixel(4 * scale, 4 * scale))
    }
}
