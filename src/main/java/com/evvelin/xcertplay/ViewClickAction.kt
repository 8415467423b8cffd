/*
 * Handles five click actions picked by classId, casting the two untyped constructor values to
 * whatever that action expects, so a mismatched pair throws ClassCastException only when clicked.
 * Action 0 builds a dialog showing a large QR code for a URL, sized from the display metrics, and
 * keeps a weak reference to it in WifiCredentialQr.bigQr. The other actions forward the click to controls,
 * a status row, a leave callback, or a wheel-action selection.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.qipay.R
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.qr.QrMatrix
import java.lang.ref.WeakReference

/**
 * Click actions: 0 shows the large QR code, 1 the video controls, 2 a status row's button.
 *
 * @param classId Selects which of the bundled click actions [onClick] runs.
 */
class ViewClickAction(
  private val first: Any,
  private val classId: Int,
  private val second: Any,
) : View.OnClickListener {
  override fun onClick(view: View) {
    when (classId) {
    0 -> run {
      val activity = first as Activity
      val url = second as String
      val dm = activity.resources.displayMetrics
      val density = dm.density
      // Module count of the code, or 33 when it cannot be encoded
      val moduleSide =
        runCatching { QrMatrix.encode(url, QrMatrix.Ec.M).size }.getOrDefault(33)
      // Three pixels per dp for every module plus the quiet zone
      val needed = (moduleSide + 8) * 3 * density
      // At least 200dp and large enough for the modules; otherwise three
      // quarters of the smaller screen side, capped at 360dp
      val minDim = minOf(dm.widthPixels, dm.heightPixels)
      // Example at density 2 on a 1080x1920 screen: max(400, 198, min(810, 720)) = 720px.
      val sizePx = maxOf(
        (200 * density).toInt(),
        needed.toInt(),
        minOf((minDim * 0.75f).toInt(), (360 * dm.density).toInt()),
      )
      // The bitmap is never rendered smaller than 64px
      val side = maxOf(sizePx, 64)
      val qrImage =
        ImageView(activity).apply {
          setImageBitmap(
            runCatching { QrMatrix.renderText(side, url) }.getOrNull(),
          )
          scaleType = ImageView.ScaleType.FIT_CENTER
          contentDescription = activity.getString(R.string.wifi_card_title)
        }
      // Centers the fixed-size code with a small gap above it
      val frame =
        LinearLayout(activity).apply {
          gravity = Gravity.CENTER
          val gap = (12 * activity.resources.displayMetrics.density).toInt()
          setPadding(0, gap, 0, 0)
          // The view is laid out at sizePx square, and FIT_CENTER scales the bitmap into that
          // square.
          addView(qrImage, LinearLayout.LayoutParams(sizePx, sizePx))
        }
      val dialog =
        Appearance.dialog(activity)
          .setView(frame)
          .setPositiveButton(activity.getString(R.string.got_it), null)
          .create()
      dialog.setOnDismissListener {
        // The identity check means dismissing an older dialog cannot clear the reference to a
        // newer one.
        if (WifiCredentialQr.bigQr?.get() === dialog) {
          WifiCredentialQr.bigQr?.clear()
        }
      }
      // Weak handle to the open card
      WifiCredentialQr.bigQr = WeakReference(dialog)
      dialog.show()
    }
    1 -> run {
      val cancelPendingHide = first as () -> Unit
      val activity = second as CarPlayVideoActivity
      // The pending auto-hide is cancelled, then the activity shows the controls.
      cancelPendingHide.invoke()
      activity.showControls()
    }

    2 -> run {
      val row = first as ConnectionStatusRow
      val button = second as ConnectionUi.Button
      row.onAction(button.action)
    }

    3 -> run {
      val button = first as FitText
      val leave = second as () -> Unit
      // A click on a disabled view does nothing.
      if (button.isEnabled) {
        leave()
      }
    }

    else -> run {
      val activity = first as WheelKeysActivity
      val action = second as WheelAction
      // Toggles the action: remove returns false when it was absent, and then it is added.
      if (!activity.selected.remove(action)) {
        activity.selected.add(action)
      }
      activity.render()
    }
    }
  }

}
