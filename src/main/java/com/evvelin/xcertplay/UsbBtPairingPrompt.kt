/*
 * Shows a pending Bluetooth pairing number in a non-cancelable dialog on a resumed DiPlayActivity
 * or CarPlayHostActivity, and passes the Deny or Accept answer to the request through close. raise
 * refuses any earlier request, registers this object for lifecycle callbacks the first time a
 * screen is found, and starts a timeout that only fires for the request it was started for. The
 * lifecycle callbacks track the resumed car screen. They let a request that arrived while no
 * usable screen was up appear on the next resume. They also forget the dialog when its activity is
 * destroyed.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.qipay.R
import com.evvelin.xcertplay.usbbt.UsbBtHost.PairingRequest

import java.lang.ref.WeakReference

/**
 * Shows a pending Bluetooth pairing number on the resumed car-facing activity and hands the
 * driver's answer back to the request.
 */
internal object UsbBtPairingPrompt : Application.ActivityLifecycleCallbacks {

    /**
     * Runs the timeout posted by raise on the main looper.
     */
    val main = Handler(Looper.getMainLooper())

    var app: Application? = null
    var pending: PairingRequest? = null
    /**
     * Every close increments this value. A timeout keeps the value it saw at raise time, for
     * example 4; a Deny in between moves it to 5, so the timer sees 5 != 4 and does nothing.
     */
    var generation = 0

    private var dialog: AlertDialog? = null
    /**
     * The activity the current dialog is attached to; it is held weakly so the dialog state does
     * not keep it alive.
     */
    private var shownOn: WeakReference<Activity>? = null
    /**
     * The last resumed car-facing activity, cleared when that same activity pauses.
     */
    private var resumed: WeakReference<Activity>? = null

    /** Drops the pending request and its dialog; a non-null [accepted] is passed on as the answer. */
    fun close(accepted: Boolean?) {
        // The request is taken and generation is bumped before the dialog goes, so any outstanding
        // timeout for it becomes a no-op.
        val request = pending
        pending = null
        generation++
        dialog?.let { d ->
            runCatching {
                if (d.isShowing) d.dismiss()
            }
        }
        dialog = null
        shownOn = null
        // Passing null drops the request without answering it.
        if (request != null && accepted != null) request.answer(accepted)
    }

    /**
     * Takes a new request from the receiver (main thread): an earlier one is refused, and the
     * number shows on the car screen now or on the next usable resume; unanswered, it is refused
     * after [TIMEOUT_MS]. The first request registers this object with the application.
     */
    fun raise(request: PairingRequest) {
        // Refuses the previous request, if any, and invalidates its timer before the new one is
        // stored.
        close(false)
        // Prefers HostLaunch.live and falls back to HostLaunch.home.
        val screen: Activity? = HostLaunch.live?.get() ?: HostLaunch.home?.get()
        // If no screen is found, app stays null and registration is tried again on the next raise.
        if (app == null) screen?.application?.let { app = it; it.registerActivityLifecycleCallbacks(this) }
        pending = request
        val raised = generation
        main.postDelayed({ if (generation == raised) close(false) }, TIMEOUT_MS)
        (resumed?.get() ?: screen)?.takeIf(::usable)?.let(::show)
    }

    /** How long a number waits for the person before the request is refused. */
    const val TIMEOUT_MS = 30_000L

    private fun show(activity: Activity) {
        // Nothing is shown once the request has been answered or dropped.
        val request = pending ?: return
        // A dialog already up on this same activity is kept. One on another activity is dismissed,
        // with its dismiss listener removed first.
        if (dialog?.isShowing == true && shownOn?.get() === activity) return
        dialog?.let { old -> runCatching { old.setOnDismissListener(null); old.dismiss() } }

        val density = activity.resources.displayMetrics.density
        fun dp(v: Int): Int = (v * density).toInt()

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val padH = dp(24);
            setPadding(padH, dp(8), padH, dp(4))
        }
        layout.addView(
            TextView(activity).apply {
                // Isolate the number so it keeps its digit order in right-to-left layouts.
                text = "\u2066${request.numberText}\u2069"
                textSize = 40f
                setTypeface(Typeface.create("monospace", Typeface.BOLD))
                setTextColor(Glass.current.text)
                gravity = android.view.Gravity.CENTER
                // Without the isolate marks, so accessibility services read only the digits.
                contentDescription = request.numberText
            },
        )

        layout.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.bt273_pair_body)
                textSize = 17f
                setTextColor(Glass.current.muted)
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(6), 0, 0)
            },
        )

        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(18), 0, 0)
        }
        fun carButton(text: String, primary: Boolean, action: () -> Unit): Button {
            val b = Button(activity).apply {
                this.text = text
                isAllCaps = false
                textSize = 18f
                setTextColor(if (primary) Glass.ON_PRIMARY else Glass.current.text)
                setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                setBackgroundCompat(
                    rippleCompat(
                        ColorStateList.valueOf(Glass.current.ripple),
                        Glass.panel(
                            activity,
                            if (primary) Glass.Kind.PRIMARY else Glass.Kind.CONTROL,
                            22f,
                        ),
                        null,
                    ),
                )
                setPadding(dp(24), dp(10), dp(24), dp(10))
                minHeight = dp(56)
                // Both the TextView minHeight and the View minimumHeight are set. Zero minimum
                // widths let the layout weights split the row evenly.
                minimumHeight = dp(56)
                minWidth = 0
                minimumWidth = 0
                clearStateListAnimatorCompat()
                setOnClickListener { action() }
            }
            return b
        }
        // Both buttons go through close, so either answer also dismisses the dialog and cancels
        // the timeout.
        buttons.addView(
            carButton(activity.getString(R.string.bt273_deny), false) { close(false) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        buttons.addView(
            carButton(activity.getString(R.string.bt273_pair_accept), true) { close(true) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMarginStartCompat(dp(12))
            },
        )
        layout.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val built = Appearance.dialog(activity)
            .setTitle(activity.getString(R.string.bt273_pair_title))
            .setView(ScrollView(activity).also { it.addView(layout) })
            .setCancelable(false)
            .create()
        // Together with setCancelable(false), this means only a button, the timeout or a new raise
        // can end the request.
        built.setCanceledOnTouchOutside(false)
        dialog = built
        shownOn = WeakReference(activity)
        built.show()

        val screenW = activity.resources.displayMetrics.widthPixels
        // The width is 92% of the screen, capped at 560dp. Example: a 1280px screen at density 2
        // gives min(1177, 1120) = 1120px.
        built.window?.setLayout(minOf((screenW * 0.92f).toInt(), dp(560)), ViewGroup.LayoutParams.WRAP_CONTENT)
        Appearance.followAppDirection(built)
    }

    /**
     * The activity must not be finishing, must be one of the two car screens, and must not be a
     * DiPlayActivity that CarPlay currently covers.
     */
    private fun usable(activity: Activity): Boolean =
        !activity.isFinishing &&
            (activity is DiPlayActivity || activity is CarPlayHostActivity) &&
            !(activity is DiPlayActivity && activity.carPlayCoversHome())

    override fun onActivityResumed(activity: Activity) {
        // Other activities are ignored. A car screen is remembered even when unusable, since raise
        // may show on it later.
        if (activity !is DiPlayActivity && activity !is CarPlayHostActivity) return
        resumed = WeakReference(activity)
        // The dialog is reshown only if none is showing or its host activity is finishing.
        if (pending != null && usable(activity) &&
            (dialog?.isShowing != true || shownOn?.get()?.isFinishing == true)
        ) {
            show(activity)
        }
    }
    override fun onActivityPaused(activity: Activity) {
        // The reference is only cleared if it still points at the pausing activity.
        if (resumed?.get() === activity) resumed = null
    }
    override fun onActivityDestroyed(activity: Activity) {
        // The dialog is forgotten without being dismissed and pending is kept, so the next usable
        // resume shows the number again.
        if (shownOn?.get() === activity) {
            dialog = null
            shownOn = null
        }
    }
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
}
