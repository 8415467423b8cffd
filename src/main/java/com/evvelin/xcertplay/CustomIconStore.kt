package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

/**
 * Saves the custom icon the iPhone shows for the car (`files/airplay-icon.png`), from the brand
 * picker and the image picker. The pickers are opened from the home screen, whose application
 * context does the writing.
 */
object CustomIconStore {
    /** The longest side an icon image is decoded at; the cropper writes 1024 px squares. */
    private const val MAX_SIDE = 1024

    fun saveCustomIcon(uri: Uri): Boolean {
        val resolver = HostLaunch.home?.get()?.applicationContext?.contentResolver ?: return false
        val bitmap = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }.onFailure { Log.w("DiPlay-Icon", "cannot read $uri", it) }.getOrNull() ?: return false
        return saveCustomIcon(bitmap)
    }

    fun saveCustomIcon(bitmap: Bitmap): Boolean {
        val context = HostLaunch.home?.get()?.applicationContext ?: return false
        return runCatching { AirPlayPersistence.saveCustomAirPlayIcon(context, bitmap) }
            .onFailure { Log.w("DiPlay-Icon", "cannot save the icon", it) }
            .isSuccess
    }
}
