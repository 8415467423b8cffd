/*
 * Handles a settings switch change selected by branch, taking the new Boolean state as its
 * argument; every path returns Unit.INSTANCE. Branch 0 either re-renders, asks for confirmation,
 * or starts a hotspot change. Branch 1 turns the external Bluetooth receiver on through
 * ExternalBluetoothSettingsPage or, when switched off, stores the disabled state and stops the
 * session. Any other branch sets discoverability, starting the session first when it is not
 * running. Session work goes through ExternalBluetoothSettingsPage.background, and the page is
 * refreshed with page.render.
 */
package com.evvelin.xcertplay;

import android.content.Context;
import android.util.Log;

import com.qipay.R;
import com.evvelin.xcertplay.usbbt.UsbBtSession;
import com.evvelin.xcertplay.usbbt.UsbBtSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Switch callbacks of the settings page: branch 0 is the hotspot switch,
 * branch 1 the external Bluetooth switch, any other the external Bluetooth
 * discoverable switch.
 */
public final class SettingsSwitchHandler implements Function1 {
    public final int branch;
    public final SettingsKit page;

    public SettingsSwitchHandler(SettingsKit page, int branch) {
        this.branch = branch;
        this.page = page;
    }

    /**
     * value must be a non-null Boolean, because each branch unboxes it with a cast that throws
     * otherwise.
     */
    @Override
    public final Object invoke(Object value) {
        switch (branch) {
            case 0: {
                final boolean wants = (Boolean) value;
                // While HotspotSettingsPage.running is set, a toggle only re-renders and starts nothing.
                if (HotspotSettingsPage.running != null) {
                    page.render();
                } else if (!wants && HotspotSettingsPage.carPlayUsesHotspot()) {
                    HotspotSettingsPage.confirmCarPlay(
                            page,
                            new SettingsKitAction(page, 9),
                            new SettingsKitAction(page, 10));
                } else {
                    HotspotSettingsPage.start(
                            page,
                            wants ? HotspotSettingsPage.Kind.ON : HotspotSettingsPage.Kind.OFF,
                            false);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                final boolean turnOn = (Boolean) value;
                if (turnOn) {
                    ExternalBluetoothSettingsPage.switchOn(page);
                } else {
                    final DiPlayActivity activity = page.getActivity();
                    final Context app = activity.getApplicationContext();
                    UsbBtSettings.setEnabled(app, false);
                    // commit() writes synchronously, so enabled=false and
                    // force_claim_disarmed=true are stored before the session stop is queued on
                    // the background path.
                    UsbBtSettings.prefs(app).edit()
                            .putBoolean("enabled", false)
                            .putBoolean("force_claim_disarmed", true)
                            .commit();
                    // The earlier failure messages and the restart flag are cleared so the
                    // re-render shows no stale failure.
                    ExternalBluetoothSettingsPage.failure = null;
                    ExternalBluetoothSettingsPage.receiverFailure = null;
                    ExternalBluetoothSettingsPage.restartTried = false;
                    Log.i("xcertplay-boot",
                            "external Bluetooth switched off by hand: receiver released, automatic force-claim disarmed (#283)");
                    ExternalBluetoothSettingsPage.background(
                            "settings-usb-bt-off", () -> {
                                UsbBtSession.INSTANCE.stop();
                                return Unit.INSTANCE;
                            });
                    // The toast and render run immediately and do not wait for the background stop
                    // to finish.
                    activity.toast(activity.getString(R.string.hs273_done_off));
                    page.render();
                }
                return Unit.INSTANCE;
            }
            default: {
                final boolean discoverable = (Boolean) value;
                final Context app = page.getActivity().getApplicationContext();
                // Turning discoverability off goes through no gate and does not re-render.
                if (!discoverable) {
                    ExternalBluetoothSettingsPage.background(
                            "settings-usb-bt-disc", () -> {
                                UsbBtSession.setDiscoverable(false);
                                return Unit.INSTANCE;
                            });
                } else {
                    // A non-null reason is stored as a failure with bt273_fail_open and shown by
                    // the re-render; null lets the request go ahead.
                    final String reason = ExternalBluetoothSettingsPage.gate(app);
                    if (reason != null) {
                        ExternalBluetoothSettingsPage.failure =
                                new ExternalBluetoothSettingsPage.Failure(R.string.bt273_fail_open, reason);
                        page.render();
                    } else {
                        ExternalBluetoothSettingsPage.failure = null;
                        if (UsbBtSession.isRunning()) {
                            ExternalBluetoothSettingsPage.background(
                                    "settings-usb-bt-disc", () -> {
                                        UsbBtSession.setDiscoverable(true);
                                        return Unit.INSTANCE;
                                    });
                        } else {
                            page.render();
                            // starting is set here, before the background task, so a second toggle
                            // made before start returns does not start the session again.
                            if (!ExternalBluetoothSettingsPage.starting
                                    && !UsbBtSession.isRunning()) {
                                ExternalBluetoothSettingsPage.starting = true;
                                ExternalBluetoothSettingsPage.background("settings-usb-bt-on", () -> {
                                    String result = UsbBtSession.INSTANCE.start(app);
                                    // The start result is handed back on the main thread to
                                    // BluetoothPageTask; when the session was not running, this
                                    // path starts it instead of setting discoverable directly.
                                    ExternalBluetoothSettingsPage.onMain(() -> {
                                        new BluetoothPageTask(result, 1).invoke();
                                        return Unit.INSTANCE;
                                    });
                                    return Unit.INSTANCE;
                                });
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
