package com.evvelin.xcertplay.compat

import android.os.Build

/**
 * The API level the device really implements. Some head-unit ROMs report a newer
 * Build.VERSION.SDK_INT than their framework has; the first level whose marker class is missing
 * caps the real level.
 */
object RealApi {
    /** The level the build claims. */
    @JvmField
    val CLAIMED: Int = Build.VERSION.SDK_INT

    // A class each level added, lowest first.
    private val MARKERS = listOf(
        16 to "android.view.Choreographer",
        17 to "android.hardware.display.DisplayManager",
        18 to "android.os.Trace",
        19 to "android.transition.Transition",
        21 to "android.app.job.JobScheduler",
        22 to "android.telephony.SubscriptionManager",
        23 to "android.hardware.fingerprint.FingerprintManager",
        24 to "android.icu.util.ULocale",
        26 to "android.app.NotificationChannel",
        28 to "android.app.Person",
        29 to "android.graphics.BlendMode",
        30 to "android.os.ext.SdkExtensions",
        31 to "android.os.VibratorManager",
        33 to "android.window.OnBackInvokedCallback",
    )

    @JvmField
    val SDK_INT: Int = probe()

    private fun probe(): Int {
        for ((level, name) in MARKERS) {
            if (level > CLAIMED) break
            val present = runCatching { Class.forName(name, false, RealApi::class.java.classLoader) }.isSuccess
            if (!present) return level - 1
        }
        return CLAIMED
    }

    /** One line naming the real and claimed levels and the device, for the start-up log. */
    @JvmStatic
    fun describe(): String =
        "API $SDK_INT" + (if (SDK_INT < CLAIMED) " (claimed $CLAIMED)" else "") +
            ", Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}" +
            ", ${Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"}"
}
