package com.evvelin.xcertplay

import android.graphics.Bitmap

/** Brand logos the picker decoded, by slug, kept for the life of the activity. */
class LogoCache : HashMap<String, Bitmap>()
