package com.evvelin.xcertplay

import com.qipay.R

object HeadUnitCheck {
    /** 车机端 Wi-Fi 配合方式 */
    enum class WifiMode(val label: Int) {
        /** Wi-Fi Direct 组网 */
        WIFI_DIRECT(
                R.string
                        .chk_mode_p2p
        ),

        /** 开热点 */
        HOTSPOT(
                R.string
                        .chk_mode_hotspot
        ),

        /** 系统自选 */
        AUTOMATIC(
                R.string
                        .chk_mode_auto
        ),

        /** 车走外部热点 */
        EXTERNAL(R.string.chk_mode_external)
    }
}
