package com.evvelin.xcertplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.evvelin.xcertplay.airplay.AirPlaySession;
import com.evvelin.xcertplay.airplay.AirPlaySessionListener;
import com.evvelin.xcertplay.hud.BydNavigationOutputs;
import com.evvelin.xcertplay.orchestration.CarPlayController;
import com.qipay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import kotlin.Unit;

/** The session's foreground service, started the way a running CarPlay session starts it. */
@RunWith(RobolectricTestRunner.class)
public class DiPlaySessionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int shutdowns;

    @After
    public void noSession() {
        HostLaunch.userStopped = false;
        CarPlayBackgroundSession.INSTANCE.stop(() -> Unit.INSTANCE);
    }

    /** Attaches a session as the CarPlay screen does and starts the service it asks for. */
    private DiPlaySessionService sessionService() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AirPlaySessionListener quiet = new AirPlaySessionListener() {
            @Override public void onStage(AirPlaySession.Stage stage) {}
            @Override public void onConnected(int width, int height) {}
            @Override public void onLog(String line) {}
            @Override public void onPlayItem(String url, String itemUuid, long streamId) {}
            @Override public void onTransportError(Throwable error) {}
            @Override public void onClosed(String reason) {}
        };
        CarPlayController session = new CarPlayController(app, true, 0, 800, 480, s -> Unit.INSTANCE, s -> Unit.INSTANCE, quiet, (m, log) -> null);
        CarPlayBackgroundSession.INSTANCE.attach(host, session, done -> {
            shutdowns++;
            done.invoke();
            return Unit.INSTANCE;
        });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DiPlaySessionService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DiPlaySessionService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void runningSessionShowsItsNotificationAndDisconnectEndsIt() {
        DiPlaySessionService service = sessionService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel("diplay_connection").getImportance());
        assertEquals(app.getString(R.string.cu_app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(CarPlayHostActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.disconnect), n.actions[0].title.toString());
        // Connected device; microphone and location join only when granted (and location enabled).
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.getForegroundServiceType());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("location_reporting_enabled", true).commit();
        service.onStartCommand(new Intent(app, DiPlaySessionService.class), 0, 2);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());

        HostLaunch.userStopped = false;
        ShadowLog.clear();
        Intent disconnect = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(disconnect, 0, 3));
        assertTrue(HostLaunch.userStopped);
        assertEquals(1, shutdowns);
        assertFalse(CarPlayBackgroundSession.INSTANCE.hasSession());
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("xcertplay-boot").stream()
                .anyMatch(l -> l.msg.equals("CarPlay stopped by the person: notification Disconnect")));
    }

    @Test
    public void systemRestartReopensTheHomeOnlyWhenAutoStartIsAllowed() {
        DiPlaySessionService service = Robolectric.buildService(DiPlaySessionService.class).create().get();
        // The first-run notice is not acknowledged yet.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        app.getSharedPreferences("first_run_notice", Context.MODE_PRIVATE).edit().putBoolean("acknowledged", true).commit();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(DiPlayActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.evvelin.xcertplay.extra.AUTO_START", false));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("auto_start_on_boot", false).commit();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void removingTheTaskClearsTheCarOutputsAndEndsTheSession() {
        DiPlaySessionService service = sessionService();
        boolean[] cleared = {false};
        BydNavigationOutputs.cluster.setOnClear(() -> {
            cleared[0] = true;
            return Unit.INSTANCE;
        });
        service.onTaskRemoved(null);
        BydNavigationOutputs.cluster.setOnClear(null);
        assertTrue(cleared[0]);
        assertEquals(1, shutdowns);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
