package com.evvelin.xcertplay;

import com.evvelin.xcertplay.orchestration.SetupProblem;
import com.qipay.R;

/** The text the CarPlay screen shows for a {@link SetupProblem}, and the buttons offered with it. */
public final class SetupProblemText {
    private SetupProblemText() {}

    /** One button offered alongside a setup problem. */
    public enum Action {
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

        Action(int label) {
            this.label = label;
        }

        /** String resource ID of the button label. */
        public int getLabel() {
            return label;
        }
    }

    /**
     * String resource ID of the problem's title; problems without a title of their own use the
     * general one, next to the detail the failure gave.
     */
    public static int title(SetupProblem problem) {
        switch (problem) {
            case NO_IPHONE_ON_USB: return R.string.setup_no_iphone_title;
            case USB_PERMISSION_PENDING:
            case USB_PERMISSION_UNANSWERED: return R.string.requesting_iphone_usb_permission;
            case IPHONE_TRUST_PENDING: return R.string.setup_trust_pending_title;
            case IPHONE_LOCKED: return R.string.setup_iphone_locked_title;
            case IPHONE_NOT_ON_WIFI:
            case WIRELESS_NEVER_JOINED: return R.string.wait_iphone_wifi;
            case IPHONE_ON_WIFI_NO_CARPLAY:
            case WIRELESS_JOINED_NO_TCP:
            case WIRELESS_JOINED_NO_CARPLAY: return R.string.step_wl_joined_hint;
            default: return R.string.setup_needs_attention;
        }
    }

    /** The buttons for the problem: what clears it first, then the other connection. */
    public static Action[] actions(SetupProblem problem, boolean wireless) {
        Action other = wireless ? Action.USE_WIRED : Action.USE_WIRELESS;
        switch (problem) {
            case USB_PERMISSION_PENDING:
            case USB_PERMISSION_UNANSWERED:
            case VPN_GRANT_FAILED: return new Action[]{Action.ALLOW, other};
            case SYSTEM_HOTSPOT_LOCKED: return new Action[]{Action.OPEN_HOTSPOT_SETTINGS, Action.TRY_AGAIN, other};
            default: return new Action[]{Action.TRY_AGAIN, other};
        }
    }
}
