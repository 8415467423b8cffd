/*
 * Exercises the car-brand picker and the image cropper through their views and checks what each
 * one writes: the icon file in the app's files directory, the saved label, the toast, and the
 * activity result. The all and collect helpers flatten the visible view tree, so tests find fields
 * and buttons by their text rather than by id. The cropper decodes its picture away from the main
 * thread, so cropperWith polls the main looper until the help text appears. The grid and crop
 * lookups depend on the pages' child order, so a layout change can break these tests even when
 * behaviour is unchanged.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The pages that set the icon the iPhone shows for the car: the car-brand picker and the square cropper. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class IconPagesTest {
    /**
     * JUnit creates a new instance for each test, so these fields are re-read every time.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    private val icon = File(app.filesDir, "airplay-icon.png")

    @Test
    fun searchingAndTappingABrandSavesItsLogoAsTheIcon() {
        // The picker is opened from the home screen, which stays alive under it.
        Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        val controller = Robolectric.buildActivity(CarBrandPickerActivity::class.java).setup()
        // "zzz" should match no brand, so the adapter empties and the no-matches text must become
        // visible.
        type(controller.get(), "zzz")
        assertEquals(0, grid(controller.get()).adapter.count)
        assertTrue(texts(controller.get()).contains(app.getString(R.string.car_brand_no_matches)))
        // type writes straight into the single visible EditText, so the filter has to react to
        // text changes without any key events.
        type(controller.get(), "bm")
        // The query survives recreation.
        controller.recreate()
        val picker = controller.get()
        assertEquals("bm", field(picker).text.toString())
        val grid = grid(picker)
        // Collects every adapter item's toString to check that the query narrows the list to
        // exactly one brand.
        assertEquals(listOf("BMW"), (0 until grid.adapter.count).map { grid.adapter.getItem(it).toString() })
        // A null view at position 0 is enough to fire the grid's item-click listener for the only
        // match; the picker must then write the logo, show the toast, set RESULT_OK and finish.
        grid.performItemClick(null, 0, 0)
        assertTrue(icon.length() > 0)
        assertEquals(app.getString(R.string.icon_updated), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun resetGoesBackToTheDefaultIconAndName() {
        // Seeds a one-byte icon and a custom label so the reset has something to remove.
        icon.writeBytes(byteArrayOf(1))
        AirPlayPersistence.saveOemLabel(app, "My car")
        val again = Robolectric.buildActivity(CarBrandPickerActivity::class.java).setup().get()
        click(again, app.getString(R.string.car_brand_reset_default))
        assertFalse(icon.exists())
        // Reset stores an empty label rather than removing the key, so this read returns "" and
        // not the null default.
        assertEquals("", app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getString("oem_label", null))
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertTrue(again.isFinishing)
    }

    @Test
    fun theCropperSavesASquareIconFromThePickedImage() {
        val source = File(app.cacheDir, "picked.png")
        // Writes a 300 x 200 all-black image with ImageIO on the JVM, and the cropper loads it
        // through a file URI.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", source)
        icon.delete()
        val cropper = cropperWith(source)
        // The crop view is taken as the first child of the FrameLayout that is the content's root.
        val crop = (cropper.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0)
        // Drawing once into a bitmap the size of the view lets the cropper fit the picture before
        // Save is pressed.
        crop.draw(Canvas(Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)))
        click(cropper, app.getString(R.string.save_1_1))
        assertTrue(icon.length() > 0)
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // The extra is read with a false default, so a result that lacks crop_complete fails this
        // check.
        assertTrue(shadowOf(cropper).resultIntent.getBooleanExtra("crop_complete", false))

        // Without an image there is nothing to crop; Cancel gives no icon.
        val empty = Robolectric.buildActivity(ImageCropActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
        assertNull(shadowOf(empty).resultIntent)
        val cancelled = Robolectric.buildActivity(ImageCropActivity::class.java,
            Intent(app, ImageCropActivity::class.java).setData(Uri.fromFile(source))).setup().get()
        click(cancelled, app.getString(R.string.cancel))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCropperFitsThePictureAgainWhenItsViewIsResized() {
        // A 300 x 200 picture whose centre square is green, with red strips either side.
        val source = File(app.cacheDir, "wide.png")
        // Columns 50 through 249 are green, which makes a 200-wide square centred in the 300
        // width, with 50-pixel red strips on each side.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 300) for (y in 0 until 200) setRGB(x, y, if (x in 50 until 250) 0x00FF00 else 0xFF0000)
        }, "png", source)
        val cropper = cropperWith(source)
        val crop = (cropper.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0)
        // Lays out and draws first at 400 x 300 and then at 800 x 600, so the fit must be
        // recomputed for the new size rather than kept from the first one.
        for ((width, height) in listOf(400 to 300, 800 to 600)) {
            crop.layout(0, 0, width, height)
            crop.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        }
        click(cropper, app.getString(R.string.save_1_1))
        // The saved square is the green centre, right to its edge.
        val edge = ImageIO.read(icon).getRGB(1000, 512)
        // In the packed ARGB int, bits 8 to 15 are green and bits 16 to 23 are red; requiring
        // green above 200 and red below 50 allows for slight blending from scaling.
        assertTrue(Integer.toHexString(edge), (edge shr 8 and 0xFF) > 200 && (edge shr 16 and 0xFF) < 50)
    }

    /** The cropper opened on [source], once the picture has been decoded off the main thread and handed back. */
    private fun cropperWith(source: File): ImageCropActivity {
        val cropper = Robolectric.buildActivity(ImageCropActivity::class.java,
            Intent(app, ImageCropActivity::class.java).setData(Uri.fromFile(source))).setup().get()
        // Polls for up to ten seconds, sleeping 5 ms so the background decode can progress and
        // then running the queued main-looper tasks; it returns even if the text never appears and
        // leaves the later asserts to fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (!texts(cropper).contains(app.getString(R.string.pan_zoom_help)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return cropper
    }

    private fun all(page: Activity): List<View> = mutableListOf<View>().also { collect(page.window.decorView, it) }

    private fun collect(view: View, out: MutableList<View>) {
        // Views that are not visible are dropped together with their whole subtree, so hidden
        // elements can be neither found nor clicked.
        if (view.visibility != View.VISIBLE) return
        out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun texts(page: Activity) = all(page).filterIsInstance<TextView>().map { it.text.toString() }

    private fun field(page: Activity) = all(page).filterIsInstance<EditText>().single()

    /** The grid hides itself while nothing matches. */
    private fun grid(page: Activity) = (page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .let { root -> (root.getChildAt(root.childCount - 1) as ViewGroup).getChildAt(0) as GridView }

    private fun type(page: Activity, text: String) = field(page).setText(text)

    private fun click(page: Activity, label: String) {
        // Matches the first visible TextView that is not an EditText and whose text equals the
        // label, so Buttons match too; it asserts that a click listener ran, then idles so any
        // posted work finishes.
        assertTrue(all(page).first { it !is EditText && (it as? TextView)?.text?.toString() == label }.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
