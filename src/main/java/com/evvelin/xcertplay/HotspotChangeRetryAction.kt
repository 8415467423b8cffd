package com.evvelin.xcertplay

/**
 * The fix offered beside a failed hotspot change: runs [result]'s change again, through root
 * for 0 (the system refused) and 1 (root failed before), and as before for 2 (it timed out).
 */
class HotspotChangeRetryAction(
    private val kit: SettingsKit,
    private val result: HotspotSettingsPage.Result,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        HotspotSettingsPage.start(kit, result.kind, false, classId != 2 || result.root)
    }
}
