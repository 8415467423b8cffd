package com.evvelin.xcertplay

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Runs once after the app was updated (its version code changed): the files staged for the
 * update and the shared copies in cacheDir/update belong to the old version and are removed.
 */
object UpdateDataWipe {
    private const val PREFS = "update_data_wipe"
    private const val KEY = "version_code"

    @JvmStatic
    fun runIfUpdated(context: Context) {
        try {
            val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val seen = prefs.getLong(KEY, -1L)
            if (seen == version) return
            // The first start of a new install has nothing stale to remove.
            if (seen != -1L) {
                File(context.cacheDir, "update").deleteRecursively()
                Log.i("UpdateDataWipe", "updated $seen -> $version: update cache removed")
            }
            prefs.edit().putLong(KEY, version).commit()
        } catch (t: Throwable) {
            Log.w("UpdateDataWipe", "skipped: $t")
        }
    }
}
