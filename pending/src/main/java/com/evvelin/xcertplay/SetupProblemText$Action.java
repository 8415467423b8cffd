package com.evvelin.xcertplay;

import com.qipay.R;

/** One button offered alongside a setup problem. */
public enum SetupProblemText$Action {
    /**
     * Each label is a string resource ID and needs a Context to turn into text.
     */
    TRY_AGAIN(R.string.setup_try_again),
    ALLOW(R.string.setup_allow),
    OPEN_HOTSPOT_SETTINGS(R.string.open_car_hotspot_settings),
    USE_WIRELESS(R.string.row_use_wireless),
    USE_WIRED(R.string.row_use_wired);

    /** String resource ID of the button label. */
    private final int label;

    SetupProblemText$Action(int label) {
        this.label = label;
    }

    /** String resource ID of the button label. */
    public int getLabel() {
        return label;
    }
}
