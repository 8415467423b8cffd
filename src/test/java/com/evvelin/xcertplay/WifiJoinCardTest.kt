/*
 * Binds WirelessLinkMemory.Link values to WifiJoinCard and reads back the QR bitmap, decoded with
 * ZXing, along with every TextView's text. The card gets a function that says whether to show the
 * password, and a callback for its show button. The test changes that function's value and binds
 * again to see the revealed text. The helpers expect the QR ImageView to be the card's first
 * child.
 */
package com.evvelin.xcertplay

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Wi-Fi join card: the QR code the iPhone camera reads, and the name and password beside it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WifiJoinCardTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun joinCodeCarriesTheNetworkAndThePasswordShowsOnlyWhenAsked() {
        var shown = false
        var toggles = 0
        val card = WifiJoinCard(activity, { shown }) { toggles++ }
        val link = WirelessLinkMemory.Link("Car;Net", "secret123", Iap2WirelessSecurity.WPA2, WirelessHotspotMode.WIFI_P2P)
        card.bind(link)
        // The semicolon in "Car;Net" is escaped as "\;" in the join code, and WPA2 becomes T:WPA.
        assertEquals("WIFI:T:WPA;S:Car\\;Net;P:secret123;;", qrText(card))
        assertTrue(texts(card).any { "••••••••" in it })
        assertFalse(texts(card).any { "secret123" in it })

        // The show button only calls the callback once. The password appears after the test sets
        // shown and binds again.
        card.findViewWithTag<View>("wifi-join-card-show").performClick()
        assertEquals(1, toggles)
        val bitmap = qr(card).drawable
        shown = true
        card.bind(link)
        assertTrue(texts(card).any { "secret123" in it })
        // The same network keeps its code; only the text changes.
        assertSame(bitmap, qr(card).drawable)
    }

    @Test
    fun openNetworksJoinWithoutPasswordAndAGoneNetworkHidesTheCode() {
        val card = WifiJoinCard(activity, { false }) {}
        // A blank password with null security joins as nopass. A LOCAL_ONLY_HOTSPOT link also
        // shows the temporary text.
        card.bind(WirelessLinkMemory.Link("Car", "", null, WirelessHotspotMode.LOCAL_ONLY_HOTSPOT))
        assertEquals("WIFI:T:nopass;S:Car;;", qrText(card))
        assertTrue(texts(card).contains(activity.getString(R.string.wifi_card_open)))
        assertTrue(texts(card).contains(activity.getString(R.string.wifi_card_temporary)))
        // NONE security gives nopass even though a password is set. In MANUAL mode the temporary
        // text is absent.
        card.bind(WirelessLinkMemory.Link("Car", "secret123", Iap2WirelessSecurity.NONE, WirelessHotspotMode.MANUAL))
        assertEquals("WIFI:T:nopass;S:Car;;", qrText(card))
        assertFalse(texts(card).contains(activity.getString(R.string.wifi_card_temporary)))

        card.bind(null)
        assertEquals(View.GONE, qr(card).visibility)
        // texts ignores visibility, so this list means the card holds exactly one TextView, with
        // the gone text, after binding null.
        assertEquals(listOf(activity.getString(R.string.wifi_card_gone)), texts(card))
    }

    private fun qr(card: WifiJoinCard) = card.getChildAt(0) as ImageView

    private fun qrText(card: WifiJoinCard): String {
        val bitmap = (qr(card).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The pixels are copied into an int array for ZXing's luminance source. PURE_BARCODE is
        // set because the bitmap is only the code.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /**
     * Unlike the activity test's helper, this one also collects text from hidden views.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
