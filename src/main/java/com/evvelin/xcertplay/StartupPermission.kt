package com.evvelin.xcertplay

/** One group of permissions the home page asks for at start, with the string resource that says why. */
data class StartupPermission(val permissions: List<String>, val reason: Int)
