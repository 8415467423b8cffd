/*
 * A Runnable whose run does one of many unrelated deferred jobs, chosen by the classId given at
 * construction. The jobs stop or open the parking video player, regain media focus, redraw
 * settings pages, pause or resume the cluster map stream, push navigation frames to the standalone
 * HUD, poll gear and wheel speed through shell commands, drop wireless radio locks, and stop the
 * USB Bluetooth session or driver. Each job works only on static state owned by other classes, and
 * some take those classes' locks: the navigation bridge lock, the keep-alive lock, the wheel-speed
 * source instance and the media-key instance. The object holds no state of its own besides
 * classId, so one instance can run its job any number of times.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.qipay.R;
import com.evvelin.xcertplay.airplay.VideoInCar;
import com.evvelin.xcertplay.hud.BydAppleManeuver;
import com.evvelin.xcertplay.hud.BydClusterFrame;
import com.evvelin.xcertplay.hud.BydClusterMapPause;
import com.evvelin.xcertplay.hud.BydClusterNaviMode;
import com.evvelin.xcertplay.hud.BydOutputSettings;
import com.evvelin.xcertplay.hud.BydParcel;
import com.evvelin.xcertplay.hud.BydStandaloneHudOutput;
import com.evvelin.xcertplay.hud.BydStandaloneNavigationBridge;
import com.evvelin.xcertplay.hud.BydWheelSpeedSource;
import com.evvelin.xcertplay.network.WirelessRadioKeepAlive;
import com.evvelin.xcertplay.transport.VehicleGear;
import com.evvelin.xcertplay.transport.VehicleSpeedSample;
import com.evvelin.xcertplay.usbbt.UsbBtDriver;
import com.evvelin.xcertplay.usbbt.UsbBtHost;
import com.evvelin.xcertplay.usbbt.UsbBtSession;

import java.lang.ref.Reference;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CarPlayDeferredTask implements Runnable {
    /** Selects which task {@link #run()} performs. */
    public final int classId;

    /**
     * Only the task number is stored; any extra constructor argument does not affect run.
     */
    public CarPlayDeferredTask(int classId) {
        this.classId = classId;
    }

    public CarPlayDeferredTask(int classId, Object unused) {
        this.classId = classId;
    }

    public CarPlayDeferredTask(int classId, boolean unused) {
        this.classId = classId;
    }

    public CarPlayDeferredTask(DiPlayActivity activity, UsbBtHost.Status status) {
        this.classId = 7;
    }

    /** Pushes the current Apple maneuver to the standalone HUD, or clears it. */
    private void updateStandaloneHud() {
        // The whole update runs under the navigation bridge's lock, so the context, route and
        // output it reads are not changed by other code holding that lock during the update. A
        // frame is built only when a context exists, HUD output is enabled and the route has a
        // current maneuver; otherwise an existing output session is cleared, which blanks the HUD
        // when guidance ends or the setting is turned off.
        synchronized (BydStandaloneNavigationBridge.lock) {
            ComponentName target = BydStandaloneHudOutput.TARGET;
            try {
                Context context = BydStandaloneNavigationBridge.context;
                BydClusterFrame frame = null;
                if (context != null && BydOutputSettings.enabled(context)) {
                    BydAppleManeuver maneuver = BydStandaloneNavigationBridge.route.currentApple();
                    if (maneuver != null) {
                        frame = BydParcel.from(maneuver);
                    }
                }
                BydStandaloneHudOutput output = BydStandaloneNavigationBridge.output;
                if (frame == null) {
                    if (output != null) {
                        output.session.clear();
                    }
                } else if (output != null) {
                    output.update(frame.road, frame.icon, frame.roundaboutExit, frame.distanceMeters);
                }
            } catch (Exception e) {
                // An exception leaves the HUD as it was last set and is only logged.
                Log.w("DiPlay-Standalone", "HUD update/cleanup will retry", e);
            }
        }
    }

    /** Reads the gear every fourth call and the wheel speed on each call. */
    private void sampleWheelSpeed() {
        // The gear and the sample list are written while synchronized on this instance, the same
        // object other readers of the source can lock.
        BydWheelSpeedSource source = BydWheelSpeedSource.INSTANCE;
        Context context = BydWheelSpeedSource.context;
        if (context == null) {
            return;
        }
        // reads is post-incremented, so the gear is read on calls 0, 4, 8 and so on; a missing
        // context returns before the counter moves.
        if (BydWheelSpeedSource.reads++ % 4 == 0) {
            // A null result means no usable reply, and the stored gear then stays as it was.
            Integer raw = BydParcel.value(BydWheelSpeedSource.shell.run(context,
                    "service call autoservice 5 i32 1011 i32 555745336"));
            VehicleGear gear = null;
            if (raw != null) {
                // Any value outside 1 to 4 leaves gear null, so the stored gear is kept.
                switch (raw) {
                    case 1:
                        gear = VehicleGear.PARK;
                        break;
                    case 2:
                        gear = VehicleGear.REVERSE;
                        break;
                    case 3:
                        gear = VehicleGear.NEUTRAL;
                        break;
                    case 4:
                        gear = VehicleGear.DRIVE;
                        break;
                    default:
                        break;
                }
            }
            if (gear != null) {
                boolean changed;
                synchronized (source) {
                    // The comparison and the write share one lock, so the log line appears once
                    // for each real change of gear.
                    changed = BydWheelSpeedSource.gear != gear;
                    BydWheelSpeedSource.gear = gear;
                }
                if (changed) {
                    Log.i("DiPlay-BYD-Speed", "gear " + gear);
                }
            }
        }
        // Times are taken on both sides of the shell call, and the sample is stamped with their
        // midpoint; for example 1000 ms and 1040 ms give 1020 ms.
        long before = SystemClock.elapsedRealtime();
        Integer raw = BydParcel.value(BydWheelSpeedSource.shell.run(context,
                "service call autoservice 7 i32 1013 i32 -1807745016"));
        Double metersPerSecond = null;
        if (raw != null) {
            // The value carries float bits in km/h.
            double kmh = Float.intBitsToFloat(raw);
            // Readings outside 0 to 300 km/h are dropped, and so is NaN, which fails both
            // comparisons. For example 72 km/h becomes 72 / 3.6 = 20 m/s.
            if (0.0 <= kmh && kmh <= 300.0) {
                metersPerSecond = kmh / 3.6;
            }
        }
        if (metersPerSecond == null) {
            return;
        }
        double speed = metersPerSecond;
        VehicleSpeedSample sample = new VehicleSpeedSample(
                (SystemClock.elapsedRealtime() + before) / 2, speed);
        synchronized (source) {
            ArrayList<VehicleSpeedSample> samples = BydWheelSpeedSource.samples;
            // A sliding window: once it holds 40 samples, the oldest is removed before the new one
            // is added, so this method keeps only the newest 40.
            if (samples.size() == 40) {
                samples.remove(0);
            }
            samples.add(sample);
        }
        // The first accepted sample after the flag is cleared is logged, converted back to km/h
        // with one decimal.
        if (!BydWheelSpeedSource.firstSampleLogged) {
            BydWheelSpeedSource.firstSampleLogged = true;
            Log.i("DiPlay-BYD-Speed",
                    "first wheel speed " + String.format("%.1f", speed * 3.6) + " km/h");
        }
    }

    private void dropRadioLocksWhenParked() {
        // The check for holds and the drop happen under one lock, so no hold can be added between
        // the test and the drop.
        synchronized (WirelessRadioKeepAlive.lock) {
            if (!WirelessRadioKeepAlive.holds.isEmpty()) {
                WirelessRadioKeepAlive.dropLocks("screen off for 10 min (parked)", true);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                // The stream id is cleared as well, so case 4 has no stream to send an error reply
                // to until a new one is set.
                CarPlayVideo.stop();
                CarPlayVideo.streamId = null;
                return;
            case 1:
                // Focus is regained while holding the monitor of the media-key instance.
                synchronized (CarPlayMediaKeys.INSTANCE) {
                    CarPlayMediaKeys.regainFocusLocked(false);
                }
                return;
            case 2:
            case 3: {
                // Cases 2 and 3 do the same thing: invoke the callback stored in the media-key
                // class, if one is set.
                Function0<Unit> openRenbeDor = CarPlayMediaKeys.openRenbeDor;
                if (openRenbeDor != null) {
                    openRenbeDor.invoke();
                }
                return;
            }
            case 4: {
                // Opening the player needs an app context, a URL, the parked flag and no player
                // already open, and each failed check except the last is logged. If neither
                // playback path is available, the user sees a toast and the stream, if known, gets
                // an error notification with the code and item id shown.
                Context appContext = CarPlayVideo.appContext;
                if (appContext == null) {
                    return;
                }
                if (CarPlayVideo.url == null) {
                    Log.w("DiPlay-Video", "video player requested without a playable item");
                } else if (!VideoInCar.allowed) {
                    Log.w("DiPlay-Video", "video player requested while not parked");
                } else if (CarPlayVideo.activity == null) {
                    if (!PlatformVideoPlayer.INSTANCE.getVideoViewAvailable()
                            && !PlatformVideoPlayer.INSTANCE.getCodecPipelineAvailable()) {
                        Log.w("DiPlay-Video",
                                "parking video unavailable: no VideoView and no MediaCodec pipeline");
                        Toast.makeText(appContext, R.string.video_no_system_player, Toast.LENGTH_LONG).show();
                        Long streamId = CarPlayVideo.streamId;
                        if (streamId != null) {
                            CarPlayVideo.reply(streamId,
                                    VideoInCar.errorNotification(-12911, CarPlayVideo.itemUuid));
                        }
                    } else {
                        // NEW_TASK is needed because the activity is started from an application
                        // context, not from an Activity.
                        appContext.startActivity(new Intent(appContext, CarPlayVideoActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                return;
            }
            case 5: {
                Activity activity = CarPlayVideo.activity;
                // Finishes the open player activity, if there is one.
                if (activity != null) {
                    Log.i("DiPlay-Video", "closing the video player: the car left P");
                    activity.finish();
                }
                return;
            }
            case 6: {
                try {
                    // Any failure making the session discoverable is ignored.
                    UsbBtSession.setDiscoverable(true);
                } catch (Throwable unused) {
                }
                return;
            }
            case 7:
                return;
            case 8: {
                HostLaunch.personStopped("notification Disconnect");
                return;
            }
            case 9:
                // Both page fields are cleared before the redraw; case 10 redraws without clearing
                // them.
                ExternalBluetoothSettingsPage.lastKey = null;
                ExternalBluetoothSettingsPage.failure = null;
                ExternalBluetoothSettingsPage.redraw();
                return;
            case 10:
                ExternalBluetoothSettingsPage.redraw();
                return;
            case 11: {
                // The page is held through a Reference. A cleared reference, a kit that is no
                // longer alive, a focused name field or a non-null busy each skip the render.
                Reference<SettingsKit> shown = ExternalBluetoothSettingsPage.shown;
                SettingsKit kit = shown == null ? null : shown.get();
                if (kit == null || !kit.alive()) {
                    return;
                }
                // Leave the page alone while the name is being edited.
                Reference nameField = ExternalBluetoothSettingsPage.nameField;
                if (nameField != null) {
                    View field = (EditText) nameField.get();
                    if (field != null && field.hasFocus()) {
                        return;
                    }
                }
                if (ExternalBluetoothSettingsPage.busy == null) {
                    kit.render();
                }
                return;
            }
            case 12: {
                // Same pattern for the hotspot page, except that any focused EditText in the
                // activity blocks the render.
                Reference<SettingsKit> shown = HotspotSettingsPage.shown;
                SettingsKit kit = shown == null ? null : shown.get();
                if (kit == null || !kit.alive()) {
                    return;
                }
                // Leave the page alone while a text field has focus.
                View currentFocus = kit.getActivity().getCurrentFocus();
                if (!(currentFocus instanceof EditText)) {
                    kit.render();
                }
                return;
            }
            case 13: {
                Context context = BydClusterMapPause.context;
                if (context == null) {
                    return;
                }
                Function1<Boolean, Unit> streamControl = BydClusterMapPause.streamControl;
                // The mode is read and the stream adjusted only when a stream control exists, the
                // cluster map is shown and the pause setting is on. In every other case the stream
                // is resumed with true, the shell closed and lastMode reset, so the next
                // activation logs its mode again.
                if (streamControl != null && BydClusterMapPause.clusterMapShown
                        && BydOutputSettings.clusterStreamPause(context)) {
                    BydClusterNaviMode mode = BydClusterMapPause.readMode.invoke(context);
                    // lastMode keeps the log to changes only; for example, readings SMALL, SMALL,
                    // FULL produce two log lines.
                    if (mode != BydClusterMapPause.lastMode) {
                        BydClusterMapPause.lastMode = mode;
                        String label = mode == null ? null : mode.getLabel();
                        if (label == null) {
                            label = "unknown";
                        }
                        Log.i("DiPlay-BYD-ClusterMap", "cluster mode " + label);
                    }
                    // The stream keeps running unless the cluster shows another known mode.
                    streamControl.invoke(mode == null || mode == BydClusterNaviMode.SMALL
                            || mode == BydClusterNaviMode.FULL);
                } else {
                    if (streamControl != null) {
                        streamControl.invoke(Boolean.TRUE);
                    }
                    BydClusterMapPause.shell.close();
                    BydClusterMapPause.lastMode = null;
                }
                return;
            }
            case 14:
                updateStandaloneHud();
                return;
            case 15:
                // Closes the shell that case 16 uses for its gear and speed reads.
                BydWheelSpeedSource.shell.close();
                return;
            case 16:
                sampleWheelSpeed();
                return;
            case 17:
                dropRadioLocksWhenParked();
                return;
            case 18:
            case 19:
                // Cases 18 and 19 both stop the USB Bluetooth session.
                UsbBtSession.INSTANCE.stop();
                return;
            default:
                // Every classId not listed above stops the driver if one exists, and any failure
                // is ignored.
                try {
                    UsbBtDriver driver = UsbBtSession.driver;
                    if (driver != null) {
                        driver.stop();
                    }
                } catch (Throwable unused) {
                }
                return;
        }
    }
}
