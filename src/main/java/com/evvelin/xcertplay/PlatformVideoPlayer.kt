package com.evvelin.xcertplay

import android.media.MediaCodecList
import android.media.MediaFormat

/** What the head unit offers for playing a parked video; checked once per process. */
object PlatformVideoPlayer {
    /** The framework's VideoView (absent on some stripped head-unit builds). */
    val videoViewAvailable: Boolean by lazy {
        runCatching { Class.forName("android.widget.VideoView") }.isSuccess
    }

    /** A MediaCodec decoder for H.264, which the bundled extractor-and-codec player needs. */
    val codecPipelineAvailable: Boolean by lazy {
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) }
            }
        }.getOrDefault(false)
    }
}
