package com.evvelin.xcertplay

/** What the pages show of a hotspot the iPhone joins. */
object HotspotDetailsShown {
    /**
     * Its name, its password and whether the name is hidden from scans. [P] is `String` where
     * the password is known and `String?` where a page may withhold it.
     */
    data class Words<P : String?>(val name: String, val password: P, val hidden: Boolean)
}
