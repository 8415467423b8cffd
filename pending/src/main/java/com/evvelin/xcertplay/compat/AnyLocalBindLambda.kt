package com.evvelin.xcertplay.compat

import android.graphics.Insets
import android.media.MediaCodec
import android.net.wifi.SoftApConfiguration
import android.os.Trace
import android.util.Range
import com.qipay.R
import com.evvelin.xcertplay.CarPlayVideo
import java.security.CryptoPrimitive
import java.security.cert.Extension
import java.security.cert.PKIXRevocationChecker

/**
 * classId selects the behaviour: 5 answers false, and every other value reports a player failure.
 */
class AnyLocalBindLambda(val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?): Any? {
        if (this.classId != 5) {
            // first must be a non-null Int; anything else throws ClassCastException.
            val code: Int = first as Int
            // A null second argument falls back to the generic cannot-play message.
            CarPlayVideo.onPlayerFailed(code, second as Int? ?: R.string.video_cannot_play)
            return Unit
        } else {
            // Wheel key events are never consumed here.
            return false
        }
    }

    companion object {
        fun asExtension(value: Any?): Extension {
            return value as Extension
        }

        fun asRange(value: Any?): Range<*> {
            return value as Range<*>
        }

        /**
         * These accessors throw NullPointerException on a null argument instead of returning a
         * default.
         */
        fun getBottom(insets: Insets?): Int {
            return insets!!.bottom
        }

        fun getFlags(info: MediaCodec.BufferInfo?): Int {
            return info!!.flags
        }

        fun getOffset(info: MediaCodec.BufferInfo?): Int {
            return info!!.offset
        }

        fun getSize(info: MediaCodec.BufferInfo?): Int {
            return info!!.size
        }

        fun isRevocationChecker(value: Any?): Boolean {
            return value is PKIXRevocationChecker
        }

        fun keyAgreementPrimitive(): CryptoPrimitive {
            return CryptoPrimitive.KEY_AGREEMENT
        }

        fun messageDigestPrimitive(): CryptoPrimitive {
            return CryptoPrimitive.MESSAGE_DIGEST
        }

        fun noFallbackOption(): PKIXRevocationChecker.Option {
            return PKIXRevocationChecker.Option.NO_FALLBACK
        }

        fun softApConfigurationType(): Class<*> {
            return SoftApConfiguration::class.java
        }

        fun traceClass(): Class<*> {
            return Trace::class.java
        }
    }
}
