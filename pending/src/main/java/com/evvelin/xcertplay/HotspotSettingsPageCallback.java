package com.evvelin.xcertplay;

import android.content.Context;
import android.util.Log;

import com.qipay.R;
import com.evvelin.xcertplay.update.MiniJson$Parser;
import com.evvelin.xcertplay.usbbt.UsbBtSession;
import com.evvelin.xcertplay.usbbt.UsbBtSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Switch callbacks of the settings page: branch 0 is the hotspot switch,
 * branch 1 the external Bluetooth switch, any other the external Bluetooth
 * connection switch.
 */
public final class HotspotSettingsPageCallback implements Function1 {
    public final int branch;
    public final DiPlayActivity$settingsKit$1 page;

    public HotspotSettingsPageCallback(DiPlayActivity$settingsKit$1 page, int branch) {
        this.branch = branch;
        this.page = page;
    }

    @Override
    public final Object invoke(Object value) {
        // value must be a Boolean; any other type throws ClassCastException in every branch.
        switch (branch) {
            case 0: {
                final DiPlayActivity$settingsKit$1 o1 = page;
                final boolean wants = ((Boolean) value).booleanValue();
                final Object h = QrBitmap.running;
                // While QrBitmap.running is set, a toggle only re-renders and starts nothing.
                if (h != null) {
                    o1.render();
                } else if (!wants && QrBitmap.carPlayUsesHotspot()) {
                    QrBitmap.confirmCarPlay(
                            o1,
                            new WifiModeDetails$$ExternalSyntheticLambda0(o1, 9),
                            new WifiModeDetails$$ExternalSyntheticLambda0(o1, 10));
                } else {
                    QrBitmap.start(
                            o1,
                            wants ? HotspotSettingsPage$Kind.ON : HotspotSettingsPage$Kind.OFF,
                            false);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                final DiPlayActivity$settingsKit$1 o1 = page;
                final boolean turnOn = ((Boolean) value).booleanValue();
                if (turnOn) {
                    ExternalBluetoothSettingsPage.switchOn(o1);
                } else {
                    final DiPlayActivity o0 = o1.this$0;
                    final Context app = o0.getApplicationContext();
                    UsbBtSettings.setEnabled(app, false);
                    // commit is synchronous, so both flags are stored before the background work
                    // and the re-render below.
                    UsbBtSettings.prefs(app).edit()
                            .putBoolean("enabled", false)
                            .putBoolean("force_claim_disarmed", true)
                            .commit();
                    // Clears earlier failure state so a later switch-on starts without it.
                    ExternalBluetoothSettingsPage.failure = null;
                    ExternalBluetoothSettingsPage.receiverFailure = null;
                    ExternalBluetoothSettingsPage.restartTried = false;
                    Log.i("xcertplay-boot",
                            "external Bluetooth switched off by hand: receiver released, automatic force-claim disarmed (#283)");
                    ExternalBluetoothSettingsPage.background(
                            "settings-usb-bt-off", new ChoiceDialog$$ExternalSyntheticLambda1(24));
                    final String string = o0.getString(R.string.hs273_done_off);
                    o0.toast(string);
                    o1.render();
                }
                return Unit.INSTANCE;
            }
            default: {
                final DiPlayActivity$settingsKit$1 o1 = page;
                final boolean edit = ((Boolean) value).booleanValue();
                final Context app = o1.this$0.getApplicationContext();
                // Switching off only queues background work and does not re-render here.
                if (!edit) {
                    ExternalBluetoothSettingsPage.background(
                            "settings-usb-bt-disc", new ChoiceDialog$$ExternalSyntheticLambda1(22));
                } else {
                    // A null reason means the gate passed; otherwise the reason is shown as an
                    // open failure.
                    final String reason = ExternalBluetoothSettingsPage.gate$common_release(app);
                    if (reason != null) {
                        ExternalBluetoothSettingsPage.failure =
                                new MiniJson$Parser(R.string.bt273_fail_open, reason);
                        o1.render();
                    } else {
                        ExternalBluetoothSettingsPage.failure = null;
                        if (UsbBtSession.isRunning()) {
                            ExternalBluetoothSettingsPage.background(
                                    "settings-usb-bt-disc", new ChoiceDialog$$ExternalSyntheticLambda1(23));
                        } else {
                            o1.render();
                            // starting is set before queuing, so repeated taps queue at most one
                            // start while it stays set.
                            if (!ExternalBluetoothSettingsPage.starting
                                    && !UsbBtSession.isRunning()) {
                                ExternalBluetoothSettingsPage.starting = true;
                                ExternalBluetoothSettingsPage.background(
                                        "settings-usb-bt-on",
                                        new DiagnosticEnvironment$$ExternalSyntheticLambda2(
                                                app, 12));
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
