package com.evvelin.xcertplay.hud

/** What the BYD instrument cluster's navigation area shows; [label] is for logs. */
enum class BydClusterNaviMode(val label: String) {
    OFF("off"),
    TURN_ON_BY_NAVI("on while navigating"),
    SMALL("small map"),
    FULL("full map"),
}
