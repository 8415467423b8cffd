package com.evvelin.xcertplay

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.evvelin.xcertplay.compat.systemService
import java.io.IOException

/**
 * What stands in front of the CarPlay screen after its display was covered (a camera, a call or
 * another car app) and where a report goes without a picked location.
 */
object CarPlayCover {
    enum class Top { OWN, HOME, COVER, UNKNOWN }

    /** The top of the task stack: this app, the launcher, another app, or unreadable. */
    fun topOfStack(context: Context): Top {
        @Suppress("DEPRECATION")
        val top = runCatching {
            context.systemService(ActivityManager::class.java)?.getRunningTasks(1)?.firstOrNull()?.topActivity?.packageName
        }.getOrNull() ?: return Top.UNKNOWN
        val launcher = runCatching {
            context.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                ?.activityInfo?.packageName
        }.getOrNull()
        return when (top) {
            context.packageName -> Top.OWN
            launcher -> Top.HOME
            else -> Top.COVER
        }
    }

    /** Writes [text] as Download/RenbeDor/[name] through MediaStore (Android 10 and later). */
    @RequiresApi(29)
    fun saveToDownloads(resolver: ContentResolver, name: String, text: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/RenbeDor")
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Downloads refused the report")
        resolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(text) }
            ?: throw IOException("Report destination is unavailable")
        return uri
    }
}
