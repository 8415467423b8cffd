/*
 * Checks three parts of the view kit: the density boost from CarDisplay, FitText's text shrinking
 * and WrapRow's line wrapping. Each layout test measures a view through measureAt. It then reads
 * the measured height, the text size or the child positions. The density test changes qualifiers
 * partway through, so its second assertion reads the configuration set by
 * RuntimeEnvironment.setQualifiers.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The measuring rules of the view kit the pages are built from. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewKitTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Width is always EXACTLY. A positive height becomes an AT_MOST cap. The default 0 leaves the
     * height UNSPECIFIED, so the view reports its natural height, which the WrapRow test relies
     * on.
     */
    private fun View.measureAt(width: Int, height: Int = 0) = measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        if (height > 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
    )

    @Test
    @Config(qualifiers = "w1920dp-h720dp-mdpi")
    fun carDensityRaisesALargeLowDensityDisplayAndLeavesADenserOneAlone() {
        // At w1920dp-h720dp mdpi the starting density is 1 and the returned context has 1.3. The
        // xxhdpi phone configuration below keeps its density of 3.
        assertEquals(1.3f, CarDisplay.applyCarDensity(context).resources.displayMetrics.density, 0.001f)
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi")
        assertEquals(3f, CarDisplay.applyCarDensity(context).resources.displayMetrics.density, 0.001f)
    }

    @Test
    fun fitTextShrinksToItsLinesButNeverBelowItsMinimumOrAboveTheSetSize() {
        val text = FitText(context, 1, 10f).apply { textSize = 30f; text = "Plug your iPhone into the car" }
        text.measureAt(2000)
        assertEquals(30f, text.textSize, 0.01f)
        // 200 px is too narrow for the 30 px text, so it must settle on a size from 10 up to under
        // 30 that still fits in one line.
        text.measureAt(200)
        assertTrue(text.textSize < 30f && text.textSize >= 10f)
        assertEquals(1, text.layout.lineCount)
        // Too narrow even at the minimum: the minimum stays.
        text.measureAt(20)
        assertEquals(10f, text.textSize, 0.01f)
    }

    @Test
    fun wrapRowWrapsChildrenThatDoNotFitOntoNewLines() {
        val row = WrapRow(context, 10)
        repeat(3) { row.addView(View(context).apply { minimumWidth = 100; minimumHeight = 40 }, ViewGroup.LayoutParams(100, 40)) }
        row.measureAt(400)
        // At 400 px the three children need 100 + 10 + 100 + 10 + 100 = 320, so they stay on one
        // 40 px line.
        assertEquals(40, row.measuredHeight)
        // 100 + 10 + 100 fits 250, the third child goes to a second line after a 10 px gap.
        row.measureAt(250)
        // Two lines of 40 px with the 10 px gap between them give 40 + 10 + 40 = 90.
        assertEquals(90, row.measuredHeight)
        row.layout(0, 0, 250, 90)
        assertEquals(row.getChildAt(0).top, row.getChildAt(1).top)
        // The second line starts below the first line and the gap, at 40 + 10 = 50.
        assertEquals(50, row.getChildAt(2).top)
    }
}
