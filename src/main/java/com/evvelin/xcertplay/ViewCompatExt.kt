package com.evvelin.xcertplay

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import com.evvelin.xcertplay.compat.RealApi
import java.util.concurrent.atomic.AtomicInteger

/** dp to px on this context's display. */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

/** dp to px on the system display, for code without a context at hand. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

@Suppress("DEPRECATION")
fun View.setBackgroundCompat(drawable: Drawable?) {
    if (RealApi.SDK_INT >= 16) background = drawable else setBackgroundDrawable(drawable)
}

@JvmName("setBackgroundCompatOf")
fun setBackgroundCompat(view: View, drawable: Drawable?) = view.setBackgroundCompat(drawable)

var View.backgroundCompat: Drawable?
    get() = background
    @JvmName("setBackgroundCompatProperty") set(value) = setBackgroundCompat(value)

fun ViewGroup.MarginLayoutParams.setMarginStartCompat(px: Int) {
    if (RealApi.SDK_INT >= 17) marginStart = px else leftMargin = px
}

@JvmName("setMarginStartCompatOf")
fun setMarginStartCompat(params: ViewGroup.MarginLayoutParams, px: Int) = params.setMarginStartCompat(px)

fun ViewGroup.MarginLayoutParams.setMarginEndCompat(px: Int) {
    if (RealApi.SDK_INT >= 17) marginEnd = px else rightMargin = px
}

/**
 * [content] with a touch ripple in [ripple]; before API 21 the pressed state draws the ripple colour
 * over the content instead.
 */
fun rippleCompat(ripple: ColorStateList, content: Drawable, mask: Drawable?): Drawable {
    if (RealApi.SDK_INT >= 21) return RippleDrawable(ripple, content, mask)
    return StateListDrawable().apply {
        addState(
            intArrayOf(android.R.attr.state_pressed),
            LayerDrawable(arrayOf(content, ColorDrawable(ripple.defaultColor))),
        )
        addState(intArrayOf(), content)
    }
}

/** Drops the raise-on-press animation that buttons get from API 21. */
fun View.clearStateListAnimatorCompat() {
    if (RealApi.SDK_INT >= 21) stateListAnimator = null
}

@JvmName("clearStateListAnimatorCompatOf")
fun clearStateListAnimatorCompat(view: View) = view.clearStateListAnimatorCompat()

/** System bars take a colour from API 21; earlier bars keep the system's. */
fun Window.setStatusBarColorCompat(color: Int) {
    if (RealApi.SDK_INT >= 21) statusBarColor = color
}

@JvmName("setStatusBarColorCompatOf")
fun setStatusBarColorCompat(window: Window, color: Int) = window.setStatusBarColorCompat(color)

fun Window.setNavigationBarColorCompat(color: Int) {
    if (RealApi.SDK_INT >= 21) navigationBarColor = color
}

@JvmName("setNavigationBarColorCompatOf")
fun setNavigationBarColorCompat(window: Window, color: Int) = window.setNavigationBarColorCompat(color)

private val nextViewId = AtomicInteger(1)

/** A view id that clashes with no aapt id (those have a non-zero top byte). */
fun generateViewIdCompat(): Int {
    if (RealApi.SDK_INT >= 17) return View.generateViewId()
    while (true) {
        val id = nextViewId.get()
        val next = if (id + 1 > 0x00FFFFFF) 1 else id + 1
        if (nextViewId.compareAndSet(id, next)) return id
    }
}

@Suppress("DEPRECATION")
fun ImageView.setImageTintCompat(tint: ColorStateList?) {
    if (RealApi.SDK_INT >= 21) imageTintList = tint
    else if (tint == null) clearColorFilter() else setColorFilter(tint.defaultColor, PorterDuff.Mode.SRC_IN)
}

var ImageView.imageTintCompat: ColorStateList?
    get() = if (RealApi.SDK_INT >= 21) imageTintList else null
    @JvmName("setImageTintCompatProperty") set(value) = setImageTintCompat(value)

/** Lets the track run under the thumb instead of leaving a gap around it (API 21+). */
fun SeekBar.setSplitTrackCompat() {
    if (RealApi.SDK_INT >= 21) splitTrack = false
}

fun SeekBar.setProgressTintCompat(tint: ColorStateList) {
    if (RealApi.SDK_INT >= 21) progressTintList = tint
    else progressDrawable?.setColorFilter(tint.defaultColor, PorterDuff.Mode.SRC_IN)
}

fun SeekBar.setThumbTintCompat(tint: ColorStateList) {
    if (RealApi.SDK_INT >= 21) thumbTintList = tint
    else thumb?.setColorFilter(tint.defaultColor, PorterDuff.Mode.SRC_IN)
}
