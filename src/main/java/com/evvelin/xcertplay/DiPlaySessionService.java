package com.evvelin.xcertplay;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.qipay.R;
import com.evvelin.xcertplay.compat.RealApi;
import com.evvelin.xcertplay.hud.BydNavigationOutputs;

import kotlin.Unit;

/**
 * Foreground service that keeps the session notification up, with a Disconnect action that routes
 * back into this same service. It is started only, never bound, and is sticky, so it must cope
 * with a system restart that delivers a null intent.
 */
public final class DiPlaySessionService extends Service {
    @Override
    public final void attachBaseContext(Context context) {
        // The context is wrapped before super so that every resource lookup in this service goes
        // through the wrapped context, including the notification strings built below.
        super.attachBaseContext(AppLocale.wrap(context));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        BydNavigationOutputs.standalone.clear();
        BydNavigationOutputs.hud.clear();
        BydNavigationOutputs.cluster.clear();
        Log.i("xcertplay-boot", "stopping the running CarPlay session: task removed from recents");
        CarPlayBackgroundSession.INSTANCE.stop(() -> Unit.INSTANCE);
        stopSelf();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogcatRecorder.start(this);
        // A null intent means the system restarted the service after START_STICKY; no action is
        // delivered in that case.
        String action = intent != null ? intent.getAction() : null;
        boolean launched;
        // This action string must match the one set on disconnectIntent further down, or the
        // notification button will not stop the session.
        if (TextUtils.equals(action, getPackageName() + ".DISCONNECT")) {
            Log.i("xcertplay-boot", "stopping the running CarPlay session: notification Disconnect");
            HostLaunch.userStopped = true;
            CarPlayBackgroundSession.INSTANCE.stop(() -> {
                new TargetAction(6, this).invoke();
                return Unit.INSTANCE;
            });
            stopSelf();
            // Not sticky, so the system does not recreate the service after this stop.
            return START_NOT_STICKY;
        }
        // Restarted by the system without an intent: only keep running if the activity could be auto-started.
        if (intent == null && !CarPlayBackgroundSession.INSTANCE.hasSession() && !CarPlayBackgroundSession.active) {
            // Auto-start is refused when a session already exists, when "auto_start_on_boot" is
            // off (it defaults to true if never set), or when the first-run notice is enabled but
            // not yet acknowledged.
            if (CarPlayBackgroundSession.INSTANCE.hasSession() || CarPlayBackgroundSession.active || !getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("auto_start_on_boot", true) || (getResources().getBoolean(R.bool.first_run_notice_enabled) && !getSharedPreferences("first_run_notice", Context.MODE_PRIVATE).getBoolean("acknowledged", false))) {
                launched = false;
            } else {
                Intent launch = new Intent(this, DiPlayActivity.class);
                // NEW_TASK is needed because a Service has no task of its own to start into.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launch.putExtra("com.evvelin.xcertplay.extra.AUTO_START", true);
                try {
                    startActivity(launch);
                    launched = true;
                } catch (Throwable th) {
                    launched = false;
                }
            }
            if (!launched) {
                // With nothing launched, there is no reason to hold a foreground notification, so
                // the service stops and asks not to be restarted.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Importance LOW makes the channel silent even though it keeps the default sound URI.
        // Re-creating an existing channel id does not change its importance, so changing it here
        // has no effect on installs where the channel already exists.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("diplay_connection", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.notification_channel_carplay))
                        .setShowBadge(true).setLightsEnabled(false).setVibrationEnabled(false).build());
        // Recent Android versions require one of the mutability flags on a PendingIntent.
        PendingIntent openCarPlay = PendingIntent.getActivity(this, 0, new Intent(this, CarPlayHostActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent disconnectIntent = new Intent(this, DiPlaySessionService.class).setAction(getPackageName() + ".DISCONNECT");
        // Request code 1 with the DISCONNECT action; tapping the button delivers it to
        // onStartCommand, which is handled at the top of this method.
        PendingIntent disconnectAction = PendingIntent.getService(this, 1, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "diplay_connection")
                .setSmallIcon(R.drawable.ic_diplay_notification)
                .setContentTitle(getString(R.string.cu_app_name))
                .setContentText(getString(R.string.notification_carplay_running))
                .setOngoing(true).setShowWhen(true).setContentIntent(openCarPlay)
                .addAction(0, getString(R.string.disconnect), disconnectAction)
                .build();
        int apiLevel = RealApi.SDK_INT;
        // From API 29 on, startForeground takes a service type. The type must be declared in the
        // manifest, and each type needs its permission granted, or the call can throw.
        if (apiLevel >= 29) {
            // connected device, plus microphone when audio recording is granted
            int serviceType;
            // The microphone type exists only from API 30, so it is added there and only when
            // RECORD_AUDIO is granted.
            if (apiLevel >= 30 && checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            } else {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            }
            // location is added only when reporting is enabled and permitted
            startForeground(1, notification,
                    getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("location_reporting_enabled", false)
                    && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    ? serviceType | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : serviceType);
        } else {
            // Before API 29, startForeground has no type argument. Notification id 1 must stay the
            // same so later starts update this same notification.
            startForeground(1, notification);
        }
        // Sticky: the system may recreate the service with a null intent, which the auto-start
        // branch above handles.
        return START_STICKY;
    }
}
