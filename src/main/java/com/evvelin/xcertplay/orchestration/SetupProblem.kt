package com.evvelin.xcertplay.orchestration

/** A setup condition the person has to act on; the CarPlay screen shows it instead of the stage text. */
enum class SetupProblem {
    NO_IPHONE_ON_USB,
    USB_PERMISSION_PENDING,
    USB_PERMISSION_UNANSWERED,
    USB_HELD_BY_APP,
    IPHONE_TRUST_PENDING,
    IPHONE_LOCKED,
    VPN_GRANT_FAILED,
    IPHONE_NOT_ON_WIFI,
    IPHONE_ON_WIFI_NO_CARPLAY,
    WIRELESS_JOINED_NO_TCP,
    WIRELESS_JOINED_NO_CARPLAY,
    WIRELESS_NEVER_JOINED,
    WIRELESS_RETRIES_STOPPED,
    SYSTEM_HOTSPOT_LOCKED,
    CAR_BT_NO_RFCOMM,
}
