package com.evvelin.xcertplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.activity.ComponentActivity$$ExternalSyntheticLambda0;
import androidx.core.app.NotificationChannelCompat$Api26Impl;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat$Action;
import androidx.core.app.NotificationCompatBuilder;
import androidx.core.app.NotificationCompatBuilder$Api16Impl;
import androidx.core.app.NotificationCompatBuilder$Api17Impl;
import androidx.core.app.NotificationCompatBuilder$Api19Impl;
import androidx.core.app.NotificationCompatBuilder$Api20Impl;
import androidx.core.app.NotificationCompatBuilder$Api21Impl;
import androidx.core.app.NotificationCompatBuilder$Api23Impl;
import androidx.core.app.NotificationCompatBuilder$Api24Impl;
import androidx.core.app.NotificationCompatBuilder$Api26Impl;
import androidx.core.app.NotificationCompatBuilder$Api28Impl;
import androidx.core.app.NotificationCompatBuilder$Api29Impl;
import androidx.core.app.NotificationCompatBuilder$Api31Impl;
import androidx.core.app.NotificationCompatJellybean;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationManagerCompat$Api26Impl;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.graphics.drawable.IconCompat$Api23Impl;

import com.qipay.R;
import com.evvelin.xcertplay.compat.RealApi;
import com.evvelin.xcertplay.hud.BydNavigationOutputs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ExceptionsKt;
import kotlin.Result;
import kotlin.Unit;

/**
 * Foreground service that keeps the session notification up, with a Disconnect action that routes
 * back into this same service. It is started only, never bound, and is sticky, so it must cope
 * with a system restart that delivers a null intent.
 */
public final class DiPlaySessionService extends Service {
    @Override // android.content.ContextWrapper
    public final void attachBaseContext(Context context) {
        ExceptionsKt.checkNotNullParameter("newBase", context);
        // The context is wrapped before super so that every resource lookup in this service goes
        // through the wrapped context, including the notification strings built below.
        super.attachBaseContext(AppLocale.wrap(context));
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Override // android.app.Service
    public final void onTaskRemoved(Intent intent) {
        BydNavigationOutputs.standalone.clear();
        BydNavigationOutputs.hud.clear();
        BydNavigationOutputs.cluster.clear();
        Log.i("xcertplay-boot", "stopping the running CarPlay session: task removed from recents");
        CarPlayBackgroundSession.INSTANCE.stop(new ChoiceDialog$$ExternalSyntheticLambda1(1));
        stopSelf();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Object failure;
        LogcatRecorder.start(this);
        // A null intent means the system restarted the service after START_STICKY; no action is
        // delivered in that case.
        String action = intent != null ? intent.getAction() : null;
        boolean launched;
        // This action string must match the one set on disconnectIntent further down, or the
        // notification button will not stop the session.
        if (ExceptionsKt.areEqual(action, getPackageName() + ".DISCONNECT")) {
            Log.i("xcertplay-boot", "stopping the running CarPlay session: notification Disconnect");
            HostLaunch.userStopped = true;
            CarPlayBackgroundSession.INSTANCE.stop(new ComponentActivity$$ExternalSyntheticLambda0(6, this));
            stopSelf();
            // START_NOT_STICKY (2), so the system does not recreate the service after this stop.
            return 2;
        }
        // Restarted by the system without an intent: only keep running if the activity could be auto-started.
        if (intent == null && !CarPlayBackgroundSession.INSTANCE.hasSession() && !CarPlayBackgroundSession.active) {
            // Auto-start is refused when a session already exists, when "auto_start_on_boot" is
            // off (it defaults to true if never set), or when the first-run notice is enabled but
            // not yet acknowledged.
            if (CarPlayBackgroundSession.INSTANCE.hasSession() || CarPlayBackgroundSession.active || !getSharedPreferences("xcertplay_airplay", 0).getBoolean("auto_start_on_boot", true) || (getResources().getBoolean(R.bool.first_run_notice_enabled) && !getSharedPreferences("first_run_notice", 0).getBoolean("acknowledged", false))) {
                launched = false;
            } else {
                Intent intent2 = new Intent(this, (Class<?>) DiPlayActivity.class);
                // 0x34000000 = FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP |
                // FLAG_ACTIVITY_CLEAR_TOP. NEW_TASK is needed because a Service has no task of its
                // own to start into.
                intent2.addFlags(872415232);
                intent2.putExtra("com.evvelin.xcertplay.extra.AUTO_START", true);
                try {
                    startActivity(intent2);
                    failure = Unit.INSTANCE;
                } catch (Throwable th) {
                    failure = new Result.Failure(th);
                }
                launched = !(failure instanceof Result.Failure);
            }
            if (!launched) {
                // With nothing launched, there is no reason to hold a foreground notification, so
                // the service stops and asks not to be restarted.
                stopSelf();
                return 2;
            }
        }
        NotificationManagerCompat from = NotificationManagerCompat.from(this);
        Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        AudioAttributes audioAttributes = Build.VERSION.SDK_INT >= 21 ? Notification.AUDIO_ATTRIBUTES_DEFAULT : null;
        String channelName = getString(R.string.notification_channel_carplay);
        int sdkInt = Build.VERSION.SDK_INT;
        NotificationChannel channel;
        if (sdkInt < 26) {
            channel = null;
        } else {
            // Importance 2 is IMPORTANCE_LOW, which makes the channel silent even though a sound
            // URI is set below. Re-creating an existing channel id does not change its importance,
            // so changing it here has no effect on installs where the channel already exists.
            channel = NotificationChannelCompat$Api26Impl.createNotificationChannel("diplay_connection", channelName, 2);
            NotificationChannelCompat$Api26Impl.setDescription(channel, null);
            NotificationChannelCompat$Api26Impl.setGroup(channel, null);
            NotificationChannelCompat$Api26Impl.setShowBadge(channel, true);
            NotificationChannelCompat$Api26Impl.setSound(channel, uri, audioAttributes);
            NotificationChannelCompat$Api26Impl.enableLights(channel, false);
            NotificationChannelCompat$Api26Impl.setLightColor(channel, 0);
            NotificationChannelCompat$Api26Impl.setVibrationPattern(channel, null);
            NotificationChannelCompat$Api26Impl.enableVibration(channel, false);
        }
        if (sdkInt >= 26) {
            NotificationManagerCompat$Api26Impl.createNotificationChannel(from.mNotificationManager, channel);
        }
        // 0x0C000000 = FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Recent Android versions require one
        // of the mutability flags on a PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, (Class<?>) CarPlayHostActivity.class), 201326592);
        Intent disconnectIntent = new Intent(this, (Class<?>) DiPlaySessionService.class).setAction(getPackageName() + ".DISCONNECT");
        // Request code 1 with the DISCONNECT action; tapping the button delivers it to
        // onStartCommand, which is handled at the top of this method.
        PendingIntent service = PendingIntent.getService(this, 1, disconnectIntent, 201326592);
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        // -1 is the default stream. It is used only by the pre-21 setSound call.
        notification.audioStreamType = -1;
        ArrayList people = new ArrayList<>();
        List peopleToAdd = people;
        notification.icon = R.drawable.ic_diplay_notification;
        // Title and text are cut to the builder's length limit before being handed to the
        // platform.
        CharSequence contentTitle = NotificationCompatBuilder.limitCharSequenceLength(getString(R.string.cu_app_name));
        CharSequence contentText = NotificationCompatBuilder.limitCharSequenceLength(getString(R.string.notification_carplay_running));
        // ongoing
        notification.flags |= 2;
        String string = getString(R.string.disconnect);
        Bundle bundle = new Bundle();
        CharSequence disconnectTitle = NotificationCompatBuilder.limitCharSequenceLength(string);
        ArrayList dataOnlyInputList = new ArrayList<>();
        ArrayList remoteInputList = new ArrayList<>();
        RemoteInput[] dataOnlyRemoteInputs = !dataOnlyInputList.isEmpty() ? (RemoteInput[]) dataOnlyInputList.toArray(new RemoteInput[dataOnlyInputList.size()]) : null;
        RemoteInput[] remoteInputs = remoteInputList.isEmpty() ? null : (RemoteInput[]) remoteInputList.toArray(new RemoteInput[remoteInputList.size()]);
        // The Disconnect action has no icon and no remote inputs; both input arrays are null
        // because their lists are empty.
        actions.add(new NotificationCompat$Action(null, disconnectTitle, service, bundle, remoteInputs, dataOnlyRemoteInputs));
        ArrayList actionExtrasList = new ArrayList<>();
        Bundle extras = new Bundle();
        int builderSdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (builderSdk >= 26) {
            builder = NotificationCompatBuilder$Api26Impl.createBuilder(this, "diplay_connection");
        } else {
            builder = new Notification.Builder(this);
        }
        // The platform builder is filled from the template Notification fields. Flag bits: 2
        // ongoing, 8 only-alert-once, 0x10 auto-cancel, 0x80 full-screen high priority.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0)
                .setAutoCancel((notification.flags & 0x10) != 0).setDefaults(notification.defaults)
                .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(activity)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & 0x80) != 0)
                .setNumber(0).setProgress(0, 0, false);
        if (builderSdk < 23) {
            builder.setLargeIcon((Bitmap) null);
        } else {
            NotificationCompatBuilder$Api23Impl.setLargeIcon(builder, null);
        }
        // Before API 21, sound takes a stream type; from 21 on, it is set with audio attributes
        // below.
        if (builderSdk < 21) {
            builder.setSound(notification.sound, notification.audioStreamType);
        }
        if (builderSdk >= 16) {
            NotificationCompatBuilder$Api16Impl.setPriority(NotificationCompatBuilder$Api16Impl.setUsesChronometer(NotificationCompatBuilder$Api16Impl.setSubText(builder, null), false), 0);
            int size = actions.size();
            int index = 0;
            while (index < size) {
                Object objGet = actions.get(index);
                index++;
                NotificationCompat$Action action3 = (NotificationCompat$Action) objGet;
                int actionSdk = Build.VERSION.SDK_INT;
                if (actionSdk >= 20) {
                    IconCompat iconCompat = action3.getIconCompat();
                    boolean allowGeneratedReplies = action3.mAllowGeneratedReplies;
                    Bundle actionBundle = action3.mExtras;
                    PendingIntent pendingIntent = action3.actionIntent;
                    CharSequence title = action3.title;
                    Notification.Action.Builder actionBuilder;
                    if (actionSdk >= 23) {
                        Icon icon;
                        if (iconCompat != null) {
                            if (actionSdk < 23) {
                                throw new UnsupportedOperationException("This method is only supported on API level 23+");
                            }
                            icon = IconCompat$Api23Impl.toIcon(iconCompat, null);
                        } else {
                            icon = null;
                        }
                        actionBuilder = NotificationCompatBuilder$Api23Impl.createBuilder(icon, title, pendingIntent);
                    } else {
                        actionBuilder = NotificationCompatBuilder$Api20Impl.createBuilder(iconCompat != null ? iconCompat.getResId() : 0, title, pendingIntent);
                    }
                    RemoteInput[] actionRemoteInputs = action3.mRemoteInputs;
                    if (actionRemoteInputs != null) {
                        int length = actionRemoteInputs.length;
                        android.app.RemoteInput[] platformInputs = new android.app.RemoteInput[length];
                        if (actionRemoteInputs.length > 0) {
                            throw null;
                        }
                        for (int inputIndex = 0; inputIndex < length; inputIndex++) {
                            NotificationCompatBuilder$Api20Impl.addRemoteInput(actionBuilder, platformInputs[inputIndex]);
                        }
                    }
                    // The action's extras are copied so that the flags added below do not change
                    // the action's own bundle.
                    Bundle bundle3 = actionBundle != null ? new Bundle(actionBundle) : new Bundle();
                    bundle3.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
                    int featureSdk = Build.VERSION.SDK_INT;
                    if (featureSdk >= 24) {
                        NotificationCompatBuilder$Api24Impl.setAllowGeneratedReplies(actionBuilder, allowGeneratedReplies);
                    }
                    bundle3.putInt("android.support.action.semanticAction", 0);
                    if (featureSdk >= 28) {
                        NotificationCompatBuilder$Api28Impl.setSemanticAction(actionBuilder, 0);
                    }
                    if (featureSdk >= 29) {
                        NotificationCompatBuilder$Api29Impl.setContextual(actionBuilder, false);
                    }
                    if (featureSdk >= 31) {
                        NotificationCompatBuilder$Api31Impl.setAuthenticationRequired(actionBuilder, false);
                    }
                    bundle3.putBoolean("android.support.action.showsUserInterface", action3.mShowsUserInterface);
                    NotificationCompatBuilder$Api20Impl.addExtras(actionBuilder, bundle3);
                    NotificationCompatBuilder$Api20Impl.addAction(builder, NotificationCompatBuilder$Api20Impl.build(actionBuilder));
                } else if (actionSdk >= 16) {
                    IconCompat iconCompat = action3.getIconCompat();
                    builder.addAction(iconCompat != null ? iconCompat.getResId() : 0, action3.title, action3.actionIntent);
                    Bundle bundle3 = new Bundle(action3.mExtras);
                    RemoteInput[] actionRemoteInputs = action3.mRemoteInputs;
                    if (actionRemoteInputs != null) {
                        bundle3.putParcelableArray("android.support.remoteInputs", NotificationCompatJellybean.toBundleArray(actionRemoteInputs));
                    }
                    RemoteInput[] actionDataOnlyInputs = action3.mDataOnlyRemoteInputs;
                    if (actionDataOnlyInputs != null) {
                        bundle3.putParcelableArray("android.support.dataRemoteInputs", NotificationCompatJellybean.toBundleArray(actionDataOnlyInputs));
                    }
                    bundle3.putBoolean("android.support.allowGeneratedReplies", action3.mAllowGeneratedReplies);
                    actionExtrasList.add(bundle3);
                }
            }
        }
        int i4 = Build.VERSION.SDK_INT;
        if (i4 >= 17) {
            NotificationCompatBuilder$Api17Impl.setShowWhen(builder, true);
        }
        if (i4 >= 19 && i4 < 21) {
            ArrayList personUris = new ArrayList<>(persons.size());
            Iterator it = persons.iterator();
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
            List listCombineLists = NotificationCompatBuilder.combineLists(personUris, people);
            if (listCombineLists != null && !listCombineLists.isEmpty()) {
                extras.putStringArray("android.people", (String[]) listCombineLists.toArray(new String[listCombineLists.size()]));
            }
        }
        if (i4 >= 20) {
            NotificationCompatBuilder$Api20Impl.setLocalOnly(builder, false);
            NotificationCompatBuilder$Api20Impl.setGroup(builder, null);
            NotificationCompatBuilder$Api20Impl.setSortKey(builder, null);
            NotificationCompatBuilder$Api20Impl.setGroupSummary(builder, false);
        }
        Bundle builderExtras;
        if (i4 >= 21) {
            NotificationCompatBuilder$Api21Impl.setCategory(builder, null);
            NotificationCompatBuilder$Api21Impl.setColor(builder, 0);
            NotificationCompatBuilder$Api21Impl.setVisibility(builder, 0);
            NotificationCompatBuilder$Api21Impl.setPublicVersion(builder, null);
            NotificationCompatBuilder$Api21Impl.setSound(builder, notification.sound, notification.audioAttributes);
            // From API 28 on, people are carried by the Person API, so the URI list is merged only
            // below 28.
            if (i4 < 28) {
                ArrayList personUris = new ArrayList<>(persons.size());
                Iterator it = persons.iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
                peopleToAdd = NotificationCompatBuilder.combineLists(personUris, people);
            }
            if (peopleToAdd != null && !peopleToAdd.isEmpty()) {
                for (String person : (List<String>) peopleToAdd) {
                    NotificationCompatBuilder$Api21Impl.addPerson(builder, person);
                }
            }
            if (invisibleActions.size() > 0) {
                builderExtras = new Bundle();
                Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
                if (carExtensions == null) {
                    carExtensions = new Bundle();
                }
                Bundle carExtensionsCopy = new Bundle(carExtensions);
                Bundle invisibleActionsBundle = new Bundle();
                for (int actionIndex = 0; actionIndex < invisibleActions.size(); actionIndex++) {
                    String key = Integer.toString(actionIndex);
                    NotificationCompat$Action action4 = (NotificationCompat$Action) invisibleActions.get(actionIndex);
                    Bundle actionBundle = new Bundle();
                    IconCompat iconCompat2 = action4.getIconCompat();
                    Bundle bundle4 = action4.mExtras;
                    actionBundle.putInt("icon", iconCompat2 != null ? iconCompat2.getResId() : 0);
                    actionBundle.putCharSequence("title", action4.title);
                    actionBundle.putParcelable("actionIntent", action4.actionIntent);
                    Bundle actionExtras = bundle4 != null ? new Bundle(bundle4) : new Bundle();
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", action4.mAllowGeneratedReplies);
                    actionBundle.putBundle("extras", actionExtras);
                    actionBundle.putParcelableArray("remoteInputs", NotificationCompatJellybean.toBundleArray(action4.mRemoteInputs));
                    actionBundle.putBoolean("showsUserInterface", action4.mShowsUserInterface);
                    actionBundle.putInt("semanticAction", 0);
                    invisibleActionsBundle.putBundle(key, actionBundle);
                }
                carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
                carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
                builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
            } else {
                builderExtras = null;
            }
        } else {
            builderExtras = null;
        }
        int finalSdk = Build.VERSION.SDK_INT;
        if (finalSdk >= 24) {
            NotificationCompatBuilder$Api19Impl.setExtras(builder, builderExtras);
            NotificationCompatBuilder$Api24Impl.setRemoteInputHistory(builder, null);
        }
        if (finalSdk >= 26) {
            NotificationCompatBuilder$Api26Impl.setBadgeIconType(builder, 0);
            NotificationCompatBuilder$Api26Impl.setSettingsText(builder, null);
            NotificationCompatBuilder$Api26Impl.setShortcutId(builder, null);
            NotificationCompatBuilder$Api26Impl.setTimeoutAfter(builder, 0L);
            NotificationCompatBuilder$Api26Impl.setGroupAlertBehavior(builder, 0);
            // The channel id is a non-empty constant, so on API 26+ the per-notification sound,
            // defaults, lights and vibration are always cleared. The channel settings govern them
            // instead.
            if (!TextUtils.isEmpty("diplay_connection")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (finalSdk >= 28) {
            Iterator it = persons.iterator();
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
        }
        if (finalSdk >= 29) {
            NotificationCompatBuilder$Api29Impl.setAllowSystemGeneratedContextualActions(builder, true);
            NotificationCompatBuilder$Api29Impl.setBubbleMetadata(builder, null);
        }
        Notification notificationBuild;
        if (sdkInt >= 26) {
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
        } else if (sdkInt >= 24) {
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
        } else if (sdkInt >= 21) {
            // On API 20–23, extras must be attached to the builder before build, because the
            // platform builder owns the extras bundle from then on.
            NotificationCompatBuilder$Api19Impl.setExtras(builder, extras);
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
        } else if (sdkInt >= 20) {
            NotificationCompatBuilder$Api19Impl.setExtras(builder, extras);
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
        } else if (sdkInt >= 19) {
            // On API 19, the per-action extras map travels inside the notification extras.
            SparseArray sparseArrayBuildActionExtrasMap = NotificationCompatJellybean.buildActionExtrasMap(actionExtrasList);
            if (sparseArrayBuildActionExtrasMap != null) {
                extras.putSparseParcelableArray("android.support.actionExtras", sparseArrayBuildActionExtrasMap);
            }
            NotificationCompatBuilder$Api19Impl.setExtras(builder, extras);
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
        } else if (sdkInt >= 16) {
            notificationBuild = NotificationCompatBuilder$Api16Impl.build(builder);
            // On API 16–18, extras are merged after build. Only keys the platform did not already
            // set are copied, so platform values win.
            Bundle notificationExtras = NotificationCompat.getExtras(notificationBuild);
            Bundle missingExtras = new Bundle(extras);
            for (String key : extras.keySet()) {
                if (notificationExtras.containsKey(key)) {
                    missingExtras.remove(key);
                }
            }
            notificationExtras.putAll(missingExtras);
            SparseArray sparseArrayBuildActionExtrasMap = NotificationCompatJellybean.buildActionExtrasMap(actionExtrasList);
            if (sparseArrayBuildActionExtrasMap != null) {
                NotificationCompat.getExtras(notificationBuild).putSparseParcelableArray("android.support.actionExtras", sparseArrayBuildActionExtrasMap);
            }
        } else {
            // Below API 16 there is no build(); getNotification() is the only way to produce the
            // Notification.
            notificationBuild = builder.getNotification();
        }
        ExceptionsKt.checkNotNullExpressionValue("build(...)", notificationBuild);
        int apiLevel = RealApi.SDK_INT;
        // From API 29 on, startForeground takes a service type. The type must be declared in the
        // manifest, and each type needs its permission granted, or the call can throw.
        if (apiLevel >= 29) {
            // connected device, plus microphone when audio recording is granted
            int serviceType;
            // 16 is connected device, and 128 adds microphone, giving 144. The microphone type
            // exists only from API 30, so it is added there and only when RECORD_AUDIO is granted.
            if (apiLevel >= 30 && checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                serviceType = 144;
            } else {
                serviceType = 16;
            }
            // location is added only when reporting is enabled and permitted
            startForeground(1, notificationBuild,
                    getSharedPreferences("xcertplay_airplay", 0).getBoolean("location_reporting_enabled", false)
                    && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 ? serviceType | 8 : serviceType);
        } else {
            // Before API 29, startForeground has no type argument. Notification id 1 must stay the
            // same so later starts update this same notification.
            startForeground(1, notificationBuild);
        }
        // START_STICKY (1): the system may recreate the service with a null intent, which the
        // auto-start branch above handles.
        return 1;
    }
}
