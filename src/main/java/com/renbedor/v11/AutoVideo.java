/*
 * Fits the main display configuration to what the device's video decoder can handle before a
 * connection starts, then watches the result and steps down when it fails. adapt finds a decoder
 * through probe and Api21, asks VideoPolicy for a profile under the per-activity State's ceiling,
 * may swap in a remembered profile, and schedules a once-a-second watcher on the activity's main
 * handler. That watcher and onLog both feed recover, which lowers the ceiling and restarts the
 * session; the next adapt call reads the changed State. The states map holds the shared state and
 * is the lock for it, and settingsPage exposes the on/off flag stored under auto.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qipay.R;
import com.evvelin.xcertplay.CarPlayBackgroundSession;
import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.media.FirstPictureCounters;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Before each CarPlay connection, probes the available MediaCodec decoders, picks a
 * profile with {@link VideoPolicy}, and remembers it once the first picture has kept
 * rendering for a few seconds. A change of the base resolution resets the retry state.
 */
public final class AutoVideo {
    /**
     * Preference key for the on/off flag in the settings file; when the key is absent, enabled
     * reports true.
     */
    static final String auto = "carup_video_auto";
    /**
     * Name of a separate preferences file that holds remembered profiles, keyed by the hash that
     * adapt builds.
     */
    private static final String memory = "carup_video_profiles";
    /**
     * Milliseconds the decoder may have a surface and received bytes without a rendered picture
     * before the watcher calls recover.
     */
    private static final long firstLimit = 8_000;
    /**
     * Milliseconds a picture must keep reporting rendered before its profile is saved and the
     * state is marked stable.
     */
    private static final long stableLimit = 3_000;
    /**
     * Once retries are used up, how many milliseconds after readySince the watcher keeps polling
     * before it stops for good.
     */
    private static final long failureGrace = 15_000;
    /**
     * Recoveries allowed per base resolution; the count goes back to zero after a stable
     * connection or a change of requested size.
     */
    private static final int maxRetries = 2;
    /**
     * One State per host activity; weak keys let destroyed activities drop out, and every lookup
     * or insert synchronizes on this map.
     */
    static final WeakHashMap<CarPlayHostActivity, State> states = new WeakHashMap<>();

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
    }

    static SharedPreferences memory(Context context) {
        return context.getSharedPreferences(memory, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        return settings(context).getBoolean(auto, true);
    }

    /**
     * Per-activity bookkeeping across restarts: ticket invalidates older watchers, generation ties
     * the state to the activity's restartGeneration, readySince and renderedSince are
     * elapsedRealtime stamps where 0 means unset, pending blocks overlapping recoveries and stable
     * stops the watcher.
     */
    static final class State {
        /**
         * Limit passed to VideoPolicy.choose; starts at 100, returns to 100 after success or a
         * size change, and recover replaces it with VideoPolicy.nextCeiling.
         */
        int ceiling = 100;
        int ticket;
        int retries;
        int generation;
        long readySince;
        long renderedSince;
        int baseWidth;
        int baseHeight;
        String key;
        VideoPolicy.Profile profile;
        boolean pending;
        boolean stable;
    }

    /**
     * Result of the decoder search: name goes into the memory key and the log, and limits stays
     * null when nothing matched, below API 21, or when the query threw.
     */
    static final class Probe {
        String name = "legacy";
        VideoPolicy.Limits limits;
    }

    static final class DecoderLimits implements VideoPolicy.Limits {
        final MediaCodecInfo.VideoCapabilities limits;

        DecoderLimits(MediaCodecInfo.VideoCapabilities limits) {
            this.limits = limits;
        }

        @Override
        public boolean supports(int width, int height, int fps) {
            // A size must pass both checks; a runtime exception from the capability object counts
            // as unsupported instead of aborting the selection.
            try {
                return limits.isSizeSupported(width, height)
                        && limits.areSizeAndRateSupported(width, height, fps);
            } catch (RuntimeException error) {
                return false;
            }
        }
    }

    static Probe probe(String mime) {
        // getCodecInfos and REGULAR_CODECS need API 21, so older devices get the default probe
        // with no limits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return new Probe();
        return Api21.probe(mime);
    }

    /**
     * probe calls this only on API 21 or later; the repeated version check covers direct calls.
     */
    static final class Api21 {
        static Probe probe(String mime) {
            Probe result = new Probe();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return result;
            try {
                MediaCodecInfo vendor = null;
                // Decoders are visited in list order: the first one outside the fallback group
                // that handles the type wins at once, while fallback ones are skipped except that
                // the first is kept.
                for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                    if (codec.isEncoder()) continue;
                    boolean supports = false;
                    for (String type : codec.getSupportedTypes()) {
                        if (mime.equalsIgnoreCase(type)) supports = true;
                    }
                    if (!supports) continue;
                    String name = codec.getName().toLowerCase(Locale.US);
                    // Names are lowercased with Locale.US before matching, so case and the default
                    // locale do not affect which decoders land in the fallback group.
                    if (name.startsWith("omx.google.")
                            || name.startsWith("c2.android.")
                            || name.contains("ffmpeg")) {
                        if (vendor == null) vendor = codec;
                        continue;
                    }
                    result.name = codec.getName();
                    result.limits = new DecoderLimits(
                            codec.getCapabilitiesForType(mime).getVideoCapabilities());
                    return result;
                }
                // Reached only when no decoder outside the fallback group matched; with no
                // fallback either, result keeps its default name and null limits.
                if (vendor != null) {
                    result.name = vendor.getName();
                    result.limits = new DecoderLimits(
                            vendor.getCapabilitiesForType(mime).getVideoCapabilities());
                }
            } catch (RuntimeException error) {
                // A query that throws part-way can leave a name set with null limits, and adapt
                // then never reuses a remembered profile because it requires non-null limits.
                Log.w("CarUp-AutoVideo", "Capability query unavailable", error);
            }
            return result;
        }
    }

    /**
     * Scales each inset edge from the old to the new pixel size, vertical edges by height and
     * horizontal by width, in long arithmetic so the product cannot overflow int before dividing;
     * e.g. top 40 at height 720 scaled to 540 gives 40*540/720 = 30. A null source stays null.
     */
    static com.evvelin.xcertplay.airplay.AirPlayInsets insets(
            com.evvelin.xcertplay.airplay.AirPlayInsets source,
            int oldWidth,
            int oldHeight,
            int newWidth,
            int newHeight) {
        if (source == null) return null;
        return new com.evvelin.xcertplay.airplay.AirPlayInsets(
                (int) ((long) source.top * newHeight / oldHeight),
                (int) ((long) source.bottom * newHeight / oldHeight),
                (int) ((long) source.left * newWidth / oldWidth),
                (int) ((long) source.right * newWidth / oldWidth));
    }

    /**
     * Returns the config unchanged when automatic mode is off or there is no main display,
     * otherwise a copy whose main display uses the selected profile with every other field carried
     * over.
     */
    public static com.evvelin.xcertplay.airplay.AirPlayConfig adapt(
            final CarPlayHostActivity activity,
            com.evvelin.xcertplay.airplay.AirPlayConfig config) {
        // Placed before the enabled check, so presentation watching runs in manual mode too.
        VideoPresentation.watch(activity);
        if (!enabled(activity) || config == null || config.main == null) return config;
        com.evvelin.xcertplay.airplay.AirPlayDisplayConfig main = config.main;
        String mime = config.hevc ? "video/hevc" : "video/avc";
        Probe probe = probe(mime);
        // The key differs whenever the build fingerprint, chosen decoder, codec type, requested
        // size or fps differ, so a remembered profile is looked up only for the same combination.
        String key = Integer.toHexString((
                Build.FINGERPRINT + "|" + probe.name + "|" + mime + "|"
                        + main.widthPixels + "x" + main.heightPixels + "|" + main.fps).hashCode());
        final State state;
        final int ticket;
        final WeakReference<CarPlayHostActivity> hostRef = new WeakReference<>(activity);
        synchronized (states) {
            State existing = states.get(activity);
            if (existing == null) {
                existing = new State();
                states.put(activity, existing);
            }
            state = existing;
            // A previous connection that became stable earns a fresh ceiling and retry count.
            if (state.stable) {
                state.ceiling = 100;
                state.retries = 0;
            }
            // baseWidth 0 marks first use; otherwise a different requested size also restarts from
            // the full ceiling.
            if (state.baseWidth != 0
                    && (state.baseWidth != main.widthPixels || state.baseHeight != main.heightPixels)) {
                state.ceiling = 100;
                state.retries = 0;
            }
            state.generation = activity.restartGeneration;
            state.baseWidth = main.widthPixels;
            state.baseHeight = main.heightPixels;
            state.key = key;
            // Clears timestamps and flags for this connection, and the incremented ticket makes
            // any watcher from an earlier adapt call stop on its next run.
            state.readySince = 0;
            state.renderedSince = 0;
            state.pending = false;
            state.stable = false;
            ticket = ++state.ticket;
        }

        VideoPolicy.Profile selected = VideoPolicy.choose(
                main.widthPixels, main.heightPixels, main.fps, state.ceiling, probe.limits);
        // Remembered profiles are tried only while no recovery has happened at this base size, so
        // after a failure the choice under the lowered ceiling stands.
        if (state.retries == 0) {
            String saved = memory(activity).getString(key, null);
            if (saved != null) {
                try {
                    // Expected format is width,height,fps as the watcher writes it; a malformed
                    // entry throws into the empty catch and the chosen profile stays.
                    String[] parts = saved.split(",");
                    int w = Integer.parseInt(parts[0]);
                    int h = Integer.parseInt(parts[1]);
                    int f = Integer.parseInt(parts[2]);
                    // Aspect ratios must differ by less than 0.02; e.g. for a 1280x720 request
                    // (1.778) a saved 960x540 (1.778) passes while 1024x768 (1.333) does not.
                    boolean sameShape = Math.abs(
                            (double) w / (double) h - (double) main.widthPixels / main.heightPixels) < 0.02;
                    // Never reuse an entry larger than the profile allowed by the current ceiling.
                    if (w > 0 && h > 0 && w <= main.widthPixels && h <= main.heightPixels
                            && w <= selected.width && h <= selected.height
                            && (f == 30 || f == 60) && f <= main.fps
                            && sameShape
                            && probe.limits != null && probe.limits.supports(w, h, f)) {
                        selected = new VideoPolicy.Profile(w, h, f);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        state.profile = selected;
        // The settings page reads this value to show the last automatic choice.
        settings(activity).edit().putString("carup_video_auto_last", selected.toString()).apply();
        Log.i("CarUp-AutoVideo", "Preflight codec=" + probe.name
                + " requested=" + main.widthPixels + "x" + main.heightPixels + "@" + main.fps
                + " selected=" + selected + " retries=" + state.retries);

        // Physical size, input device, URL and features are copied; only pixel size, fps and the
        // two inset areas follow the selected profile.
        com.evvelin.xcertplay.airplay.AirPlayDisplayConfig adjusted =
                new com.evvelin.xcertplay.airplay.AirPlayDisplayConfig(
                        selected.width, selected.height, main.widthPhysicalMm,
                        main.heightPhysicalMm, selected.fps, main.primaryInputDevice,
                        insets(main.viewArea, main.widthPixels, main.heightPixels,
                                selected.width, selected.height),
                        insets(main.safeArea, main.widthPixels, main.heightPixels,
                                selected.width, selected.height),
                        main.safeAreaDrawOutside, main.initialUrl, main.features);
        // Watcher that runs every second on the main handler until the profile is stable or the
        // stop rules below apply.
        activity.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CarPlayHostActivity current = hostRef.get();
                // Stops for a gone or finishing activity, when automatic mode was switched off, or
                // when a newer adapt call or restart has taken over.
                if (current == null || current.hostDestroyed || current.isFinishing()
                        || !AutoVideo.enabled(current)
                        || state.ticket != ticket
                        || state.generation != current.restartGeneration) return;
                FirstPictureCounters pictures = current.sink == null
                        ? null : current.sink.mainPicture;
                long now = SystemClock.elapsedRealtime();
                // renderedSince is set on the first rendered poll and not cleared afterwards, so
                // stability is measured from that first poll.
                if (pictures != null && pictures.rendered) {
                    if (state.renderedSince == 0) state.renderedSince = now;
                    if (now - state.renderedSince >= stableLimit) {
                        state.stable = true;
                        // Stored as width,height,fps, the form adapt parses back.
                        AutoVideo.memory(current).edit().putString(
                                state.key, state.profile.width + ","
                                        + state.profile.height + ","
                                        + state.profile.fps).apply();
                        Log.i("CarUp-AutoVideo", "Remembered successful profile "
                                + state.profile);
                        // Returning without reposting ends the watcher.
                        return;
                    }
                } else if (pictures != null && pictures.hasSurface && pictures.bytes.get() > 0) {
                    if (state.readySince == 0) state.readySince = now;
                    if (now - state.readySince >= firstLimit) {
                        recover(current, state, "No first video frame after receiving data");
                    }
                } else {
                    // Without a surface or received bytes the no-frame timer starts over.
                    state.readySince = 0;
                }
                // With retries used up, polling ends failureGrace ms after readySince, since
                // recover would refuse anyway.
                if (state.retries >= maxRetries && state.readySince > 0
                        && now - state.readySince > failureGrace) {
                    return;
                }
                // It keeps polling while a recovery is pending: the restart ends it through the
                // ticket and generation checks, and a cancelled recovery leaves it watching.
                if (!state.stable) current.mainHandler.postDelayed(this, 1_000);
            }
        }, 1_000);

        return new com.evvelin.xcertplay.airplay.AirPlayConfig(
                config.deviceName, config.deviceId, config.btMac, config.sourceVersion,
                adjusted, config.cluster, config.rightHandDrive, config.port,
                config.entertainmentSampleRate, config.hevc, config.microphone,
                config.manufacturer, config.model, config.oemLabel, config.icons,
                config.videoInCar);
    }

    /**
     * Only the decoder-configuration failure line triggers recovery, and only for an activity that
     * already has a State.
     */
    public static void onLog(CarPlayHostActivity activity, String line) {
        if (!enabled(activity) || line == null
                || !line.startsWith("Video: decoder configuration failed")) return;
        State state;
        synchronized (states) {
            state = states.get(activity);
        }
        if (state != null) recover(activity, state, "Decoder rejected video configuration");
    }

    /** Lowers the resolution ceiling and restarts CarPlay, at most {@code maxRetries} times. */
    static void recover(
            final CarPlayHostActivity host, final State state, final String reason) {
        // The refusal checks and setting pending happen under the map lock, so two triggers cannot
        // both schedule a restart.
        synchronized (states) {
            if (state.pending || state.stable || state.retries >= maxRetries
                    || state.profile == null || state.generation != host.restartGeneration) {
                return;
            }
            state.pending = true;
        }
        // Captured so that a restart happening during the delay cancels this one.
        final int generation = state.generation;
        // Every early exit below clears pending, so a later failure can still trigger recovery.
        host.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (host.hostDestroyed || host.isFinishing() || host.shuttingDown.get()
                        || host.handshakeResetInProgress
                        || host.restartGeneration != generation
                        || !enabled(host)
                        || !CarPlayBackgroundSession.INSTANCE.isOwner(host)) {
                    state.pending = false;
                    return;
                }
                FirstPictureCounters pictures = host.sink == null
                        ? null : host.sink.mainPicture;
                // A picture that rendered during the 500 ms delay cancels recovery.
                if (pictures != null && pictures.rendered) {
                    state.pending = false;
                    return;
                }
                // The new ceiling comes from the failed profile's width relative to the base width
                // via VideoPolicy.nextCeiling.
                state.ceiling = VideoPolicy.nextCeiling(state.profile.width, state.baseWidth);
                state.retries++;
                // Drops the remembered profile for this key so it cannot be reused after the
                // failure.
                memory(host).edit().remove(state.key).apply();
                Log.w("CarUp-AutoVideo", reason + "; recovery "
                        + state.retries + "/" + maxRetries + " ceiling=" + state.ceiling);
                Toast.makeText(host, Home.lang(host,
                        "正在自动调整画面兼容性…", "Adjusting display compatibility…"),
                        Toast.LENGTH_SHORT).show();
                // With retries now above zero, the next adapt call for this activity skips
                // remembered profiles.
                host.restartCarPlay("QiPlay automatic video compatibility recovery "
                        + state.retries + "/" + maxRetries);
            }
        }, 500);
    }

    /**
     * Adds the automatic-mode switch and a status line to the display card and hides the manual
     * rows while the mode is on.
     */
    public static void settingsPage(final DiPlayActivity activity, View page) {
        // While automatic mode is on, hide the manual resolution and frame-rate rows.
        LinearLayout body = Home.sectionCardView(page,
                activity.getString(R.string.display_and_performance));
        if (body == null) return;
        boolean on = enabled(activity);
        if (on) {
            // Rows are found by their label text; everything from the resolution label through its
            // hint is hidden, and only when both exist in that order.
            int resolution = Home.directChildWithText(body, activity.getString(R.string.resolution));
            int hint = Home.directChildWithText(body,
                    activity.getString(R.string.resolution_slider_hint));
            if (resolution >= 0 && hint >= resolution) {
                for (int i = resolution; i <= hint; i++) {
                    body.getChildAt(i).setVisibility(View.GONE);
                }
            }
            int frameRate = Home.directChildWithText(body, activity.getString(R.string.frame_rate));
            if (frameRate >= 0) {
                body.getChildAt(frameRate).setVisibility(View.GONE);
                // A text view directly after the frame-rate row is hidden with it.
                if (frameRate + 1 < body.getChildCount()
                        && body.getChildAt(frameRate + 1) instanceof TextView) {
                    body.getChildAt(frameRate + 1).setVisibility(View.GONE);
                }
            }
        }

        // Switch row, inserted as the card's second child.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Home.d(activity, 10), 0, Home.d(activity, 10));
        LinearLayout copy = Home.col(activity);
        copy.addView(Home.text(activity, Home.lang(
                activity, "自动适配画面（推荐）", "Automatic display compatibility"),
                16, Home.TEXT, true));
        TextView explanation = Home.text(activity, Home.lang(activity,
                "根据车机能力自动选择画面清晰度与流畅度，关闭后可手动调整。",
                "Select supported resolution and frame rate before connecting. Turn off for manual controls."),
                12, Home.MUTED, false);
        explanation.setPadding(0, Home.d(activity, 5), Home.d(activity, 10), 0);
        copy.addView(explanation);
        row.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch control = new Switch(activity);
        control.setChecked(on);
        control.setContentDescription(Home.lang(activity,
                "自动适配画面", "Automatic display compatibility"));
        row.addView(control, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the flag and re-renders the page; the chosen profile changes only on the
                // next adapt call.
                settings(activity).edit().putBoolean(auto, isChecked).apply();
                activity.render();
            }
        });
        // Index 1 puts the switch right after the card's first child, and the help text at index 2
        // sits just below it.
        body.addView(row, 1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Holds the last profile string written by adapt, or null before any automatic choice.
        String last = settings(activity).getString("carup_video_auto_last", null);
        String summary = on
                ? (last == null
                    ? "首次连接将自动检测；更改后在下次连接生效。"
                    : "最近自动选择：" + last + "。下次连接会重新检查设备能力。")
                : "手动模式：下面的分辨率与帧率设置在下次连接生效。";
        TextView help = Home.text(activity, Home.lang(
                activity, summary,
                on ? (last == null
                    ? "Capabilities will be checked on connection."
                    : "Last automatic profile: " + last)
                    : "Manual settings apply on the next connection."), 12, Home.MUTED, false);
        help.setPadding(0, 0, 0, Home.d(activity, 12));
        body.addView(help, 2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
