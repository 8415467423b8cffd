package com.evvelin.xcertplay;

/**
 * The origin of a wheel key.
 */
public enum WheelKeySource {
    /**
     * Labels appear in log lines; renaming one changes the log output.
     */
    WINDOW("window"),
    MEDIA_SESSION("media-session"),
    MEDIA_BUTTON_RECEIVER("media-button-receiver"),
    VOLUME("volume"),
    BROADCAST("broadcast"),
    CARLIFE("carlife-mcu");

    /** Fixed log string. */
    private final String label;

    WheelKeySource(String label) {
        this.label = label;
    }

    /** The log string. */
    public String getLabel() {
        return label;
    }
}
