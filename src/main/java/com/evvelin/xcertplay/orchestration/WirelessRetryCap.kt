package com.evvelin.xcertplay.orchestration

/**
 * Wireless failures that cannot clear by retrying alone; after three in a row the CarPlay screen
 * stops retrying. Entries are lower case, matched against the lower-cased failure message.
 */
object WirelessRetryCap {
    @JvmField
    val CERTAIN: List<String> = listOf(
        "no longer paired",
        "no iphone chosen",
        "could not start the hotspot",
    )
}
