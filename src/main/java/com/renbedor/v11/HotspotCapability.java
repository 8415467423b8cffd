/*
 * Whether QiPlay can run the car's system hotspot itself, which decides the hotspot panel of the
 * connection settings.
 */
package com.renbedor.v11;

import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.HotspotSettingsPage;
import com.evvelin.xcertplay.network.LegacySoftApManager;
import com.evvelin.xcertplay.network.SystemHotspotControl;

public final class HotspotCapability {
    private HotspotCapability() {}

    /**
     * MANUAL when the system does not report its hotspot state (the hidden soft-AP calls are
     * missing), when the last software attempt failed, or when the person chose to prepare it
     * by hand; otherwise PERMISSION while "Modify system settings" is not granted, else SOFTWARE.
     */
    static HotspotSettingsPolicy.Panel panel(DiPlayActivity activity, boolean manualChosen) {
        boolean failed = HotspotSettingsPage.result != null && !HotspotSettingsPage.result.getOk();
        if (manualChosen || failed || SystemHotspotControl.isOnOrStarting(activity) == null) {
            return HotspotSettingsPolicy.Panel.MANUAL;
        }
        return LegacySoftApManager.INSTANCE.canWriteSettings(activity)
            ? HotspotSettingsPolicy.Panel.SOFTWARE : HotspotSettingsPolicy.Panel.PERMISSION;
    }
}
