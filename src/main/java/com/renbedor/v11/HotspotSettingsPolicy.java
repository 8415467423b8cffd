/*
 * Which panel the settings page shows for the car's own (manual) hotspot.
 */
package com.renbedor.v11;

public final class HotspotSettingsPolicy {
    private HotspotSettingsPolicy() {}

    public enum Panel {
        /** QiPlay sets the system hotspot up itself. */
        SOFTWARE,
        /** QiPlay could, once "Modify system settings" is allowed. */
        PERMISSION,
        /** The person prepares the hotspot in the car's settings and saves its details. */
        MANUAL,
    }
}
