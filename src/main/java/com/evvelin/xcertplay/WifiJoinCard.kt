/*
 * Builds a card showing a Wi-Fi join QR code next to the network name, the password or an
 * open-network note, and hints. Each bind call clears and rebuilds the text column from a
 * WirelessLinkMemory.Link, but the QR bitmap is re-rendered only when its payload text changes.
 * Password visibility belongs to the caller: bind reads passwordShown, and the toggle only calls
 * onTogglePassword, so the caller must call bind again to update the card. onMeasure switches
 * between a side-by-side and a stacked arrangement according to the available width.
 */
package com.evvelin.xcertplay

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.WifiCredentialQr
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.orchestration.WirelessLinkMemory
import com.evvelin.xcertplay.qr.QrMatrix
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity

/**
 * The caller must call bind before the card shows any content, because init only sets up the empty
 * QR view and text column.
 */
internal class WifiJoinCard(
    activity: ComponentActivity,
    private val passwordShown: () -> Boolean,
    private val onTogglePassword: () -> Unit,
) : LinearLayout(activity) {

    private val density: Float = resources.displayMetrics.density
    private fun dp(value: Int): Int = (value * density).toInt()

    private val qrView = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = activity.getString(R.string.wifi_card_title)
    }
    private val texts = LinearLayout(activity).apply {
        orientation = VERTICAL
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundCompat(Glass.panel(activity, Glass.Kind.CARD, 20f))
        setPadding(dp(16), dp(12), dp(16), dp(12))

        // These sizes are provisional; onMeasure sets the real QR size on every measure pass.
        addView(qrView, LayoutParams(dp(168), dp(168)))
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            setMarginStartCompat(dp(16))
        })
        // The tag lets the card be found with findViewWithTag.
        tag = "wifi-join-card"
    }

    /**
     * Shows the join QR code and the network details; null shows that the network is gone.
     */
    fun bind(link: WirelessLinkMemory.Link?) {
        // The column is rebuilt from scratch on every call, so repeated binds do not stack rows.
        texts.removeAllViews()
        if (link == null) {
            // qrPayload is not reset here. If the same network comes back, its bitmap is reused
            // and simply made visible again.
            qrView.visibility = GONE
            texts.addView(
                line(context.getString(R.string.wifi_card_gone), 15, Glass.current.text),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            return
        }
        val ssid = link.ssid
        val password = link.passphrase
        // No password, or an open security mode, means the network is joined without one.
        val open = password.isEmpty() ||
            link.security == Iap2WirelessSecurity.values()
                .firstOrNull { it.name.contains("NONE", true) || it.name.contains("OPEN", true) }

        // The open check compares against the first enum constant whose name contains NONE or
        // OPEN, ignoring case. If no constant matches, only an empty password counts as open. Open
        // networks get a NOPASS payload and all others get WPA.
        val payload = WifiCredentialQr.payload(
            ssid,
            password,
            if (open) WifiCredentialQr.Security.NOPASS else WifiCredentialQr.Security.WPA,
        )
        // Rendering is skipped when the payload text matches the last one rendered.
        if (payload != qrPayload) {
            qrPayload = payload
            // The code is rendered at 168dp, with a floor of 64px. If rendering throws, the image
            // is set to null and the stale code disappears.
            qrView.setImageBitmap(
                runCatching { QrMatrix.renderText(dp(168).coerceAtLeast(64), payload) }.getOrNull(),
            )
        }
        qrView.visibility = VISIBLE

        texts.addView(
            line(context.getString(R.string.wifi_card_title), 17, Glass.current.text, semibold = true),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        texts.addView(
            line(
                context.getString(R.string.wifi_card_name, "\u2068$ssid\u2069"),
                15,
                Glass.current.text,
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            },
        )
        if (open) {
            texts.addView(
                line(context.getString(R.string.wifi_card_open), 15, Glass.current.text),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        } else {
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // A fixed eight-dot mask is used, so the password length is not revealed.
            val shown = if (passwordShown()) password else "••••••••"
            row.addView(
                line(
                    context.getString(R.string.wifi_card_password, "\u2068$shown\u2069"),
                    15,
                    Glass.current.text,
                ),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            val toggle = FitText(context, 1, 12f).apply {
                text = if (passwordShown()) {
                    context.getString(R.string.car_wifi_hide)
                } else {
                    context.getString(R.string.car_wifi_show)
                }
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(Glass.current.text)
                setBackgroundCompat(
                    rippleCompat(
                        ColorStateList.valueOf(Glass.current.ripple),
                        Glass.panel(context, Glass.Kind.CONTROL, 14f),
                        null,
                    ),
                )
                setPadding(dp(16), 0, dp(16), 0)
                minHeight = dp(42)
                isClickable = true
                isFocusable = true
                // The description is set once from the label at build time. It changes only when
                // bind rebuilds the row.
                contentDescription = text
                tag = "wifi-join-card-show"
                // Only the caller is notified here; the label and the password text change on the
                // next bind.
                setOnClickListener { onTogglePassword() }
            }
            row.addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, dp(42)).apply {
                setMarginStartCompat(dp(10))
            })
            texts.addView(
                row,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(2)
                },
            )
        }
        texts.addView(
            line(context.getString(R.string.wifi_card_hint), 13, Glass.current.muted),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            },
        )
        // The temporary-network hint appears only for local-only hotspots on API 26 and above.
        if (link.mode == WirelessHotspotMode.LOCAL_ONLY_HOTSPOT && RealApi.SDK_INT >= 26) {
            texts.addView(
                line(context.getString(R.string.wifi_card_temporary), 13, Glass.current.muted),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        }
    }

    /**
     * The payload of the last QR render, or null before any render.
     */
    private var qrPayload: String? = null

    /**
     * Stacks the QR code above the texts when the card is narrower than 440dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The content width, which is the measured width minus the horizontal padding.
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val stacked = available < dp(440)
        orientation = if (stacked) VERTICAL else HORIZONTAL
        gravity = if (stacked) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
        // Example at density 2, where dp(440) = 880 and dp(168) = 336. With 1000px available, the
        // card stays side by side and the QR is min(336, max(240, 333)) = 333px. With 500px
        // available, it stacks and the QR is min(336, 500) = 336px.
        val qrWidth = minOf(dp(168), if (stacked) available else maxOf(dp(120), available / 3))
        (qrView.layoutParams as LayoutParams).apply {
            width = qrWidth; height = qrWidth
        }
        (texts.layoutParams as LayoutParams).apply {
            if (stacked) {
                width = LayoutParams.MATCH_PARENT
                weight = 0f
                setMarginStartCompat(0)
                topMargin = dp(10)
            } else {
                width = 0
                weight = 1f
                setMarginStartCompat(dp(16))
                topMargin = 0
            }
        }
        // The layout params are changed before super.onMeasure, so this same pass uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun line(text: String, sp: Int, color: Int, semibold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sp.toFloat()
            setTextColor(color)
            typeface = Typeface.create(
                if (semibold) "sans-serif-medium" else "sans-serif",
                Typeface.NORMAL,
            )
            // Adds 2dp of extra spacing between wrapped lines.
            setLineSpacing(dp(2).toFloat(), 1f)
        }
}
