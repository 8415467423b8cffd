/*
 * Records connection diagnostics to app-private storage and packages each recording as a ZIP
 * archive that can be shared. initialize registers lifecycle callbacks once and schedules a
 * one-second tick on a single worker thread. start creates a session directory holding
 * summary.json and events.jsonl; tick appends state changes and rewrites the summary, and
 * finishInternal writes the final summary and calls pack, which adds crash logs and a README
 * before zipping the directory into exports. The volatile active session and the busy flag are
 * shared between the UI thread and the worker; start, finish, retryExports and update all return
 * early while busy is set. The class also adds a settings row that opens the diagnostics screen,
 * and it prunes old archives and sessions.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qipay.R;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.DiagnosticRedactor;
import com.evvelin.xcertplay.FitText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields and methods are static, so the recording state is shared across the whole process.
 */
public final class Diagnostics {
    /**
     * The application context is set in initialize; root(), secrets() and metadata() dereference
     * it, so they must not run before initialize.
     */
    static Context app;
    static boolean initialized;
    /**
     * Held weakly so this static holder does not keep the activity alive; it is used to build
     * report text and to navigate.
     */
    static WeakReference<DiPlayActivity> home = new WeakReference<>(null);
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tick, start, finish, retryExports, update, recover and prune one at a
     * time, so no two of these tasks write session files at once.
     */
    static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Report text is built on its own thread so captureReport can bound the wait with a timeout;
     * the thread is a daemon so it cannot keep the process alive.
     */
    static final ExecutorService reports =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "CarUp-diagnostic-report");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Non-null only while recording; tick reads it every second and returns at once when it is
     * null.
     */
    static volatile Session active;
    /**
     * The latest user-facing status message; whichever task writes last wins.
     */
    static volatile String notice = "";
    /**
     * Set by the calling thread before work is queued, and cleared in a finally block on the
     * worker.
     */
    static volatile boolean busy;
    /**
     * Once a report capture fails or times out, every later capture in the process is skipped.
     */
    static boolean reportUnavailable;
    /**
     * The most recently resumed activity, kept weakly; it is used to clear the indicator.
     */
    static WeakReference<Activity> visible = new WeakReference<>(null);
    /**
     * Both arrays have six entries, and the entry at each index names the same problem category.
     */
    static final String[] PROBLEM_NAMES = {"无法连接", "已连接但黑屏",
            "声音或麦克风异常", "卡顿、花屏或断连",
            "触摸、方向或右舵异常", "其他"};
    static final String[] PROBLEMS = {"connection", "black_screen", "audio", "unstable",
            "touch_display", "other"};

    /**
     * Mutable state of one recording; apart from last, it is touched only on the worker thread.
     */
    static final class Session {
        String id;
        File dir;
        JSONObject meta;
        volatile JSONObject last;
        /**
         * Wall-clock start, used in the id and in started_at; start holds elapsedRealtime so that
         * changes to the clock do not affect elapsed times.
         */
        long wall;
        long start;
        /**
         * Elapsed milliseconds at which the last event was written; used for the 15-second
         * heartbeat.
         */
        long heartbeat;
        /**
         * JSON text of the last recorded snapshot. It starts empty, so the first tick always
         * records.
         */
        String previous = "";
        /**
         * Distinct error codes in the order first seen; tick stops adding once there are 32.
         */
        LinkedHashSet<String> errors = new LinkedHashSet<String>();
        /**
         * Snapshots that mark the start of a connection attempt, capped at 100 by tick.
         */
        JSONArray attempts = new JSONArray();
        /**
         * Starts at -1 so the first observed step can never count as a drop.
         */
        int lastStep = -1;
        String lastPhase = "";
    }

    /**
     * Synchronized so the one-time setup below cannot run twice when two activities call in
     * together.
     */
    public static synchronized void initialize(Activity activity) {
        if (activity instanceof DiPlayActivity) {
            final DiPlayActivity target = (DiPlayActivity) activity;
            home = new WeakReference<>(target);
            // The category extra is removed once it is read, so a second initialize on the same
            // intent does not click the row again.
            final int category =
                    target.getIntent().getIntExtra("carup.diagnostic.category", 0);
            if (category != 0) {
                target.getIntent().removeExtra("carup.diagnostic.category");
            }
            if (isSettingsCategory(category)) {
                // The click is posted to the main looper so it runs after the current UI work, and
                // only if the activity is still showing the settings page.
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!target.isFinishing() && "settings".equals(target.page)) {
                            View row = settingsCategoryRow(target, category);
                            if (row != null) row.performClick();
                        }
                    }
                });
            }
        }
        // After the first call only a leftover indicator is removed. Lifecycle callbacks and scheduled
        // ticks are registered once per process.
        if (initialized) {
            removeIndicator(activity);
            return;
        }
        // The application context is stored rather than the activity, so no activity is retained.
        app = activity.getApplicationContext();
        initialized = true;
        ((Application) app).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity created, Bundle state) {}
                    @Override public void onActivityStarted(Activity created) {}
                    @Override public void onActivityResumed(Activity current) {
                        visible = new WeakReference<Activity>(current);
                        removeIndicator(current);
                    }
                    @Override public void onActivityPaused(Activity current) {}
                    @Override public void onActivityStopped(Activity stopped) {}
                    @Override public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
                    @Override public void onActivityDestroyed(Activity destroyed) {}
                });
        // Recovery and pruning are queued before the repeating tick, and the single worker thread
        // runs them in that order before the first tick fires one second later.
        worker.execute(new Runnable() { @Override public void run() {
            recover();
            prune();
        }});
        worker.scheduleWithFixedDelay(new Runnable() { @Override public void run() {
            // Any exception from tick ends the session. active is cleared first so later ticks
            // return at once; the summary is then marked interrupted on a best-effort basis, and a
            // second failure is ignored.
            try { tick(); } catch (Exception e) {
                Session s = active;
                active = null;
                notice = "记录因存储异常停止，已保留现有文件，请恢复导出。";
                if (s != null) {
                    try {
                        put(s.meta, "status", "interrupted");
                        put(s.meta, "stop_reason", "storage_error");
                        write(new File(s.dir, "summary.json"), s.meta.toString(2));
                    } catch (Exception ignored) {}
                }
            }
        }}, 1, 1, TimeUnit.SECONDS);
        // Clears a leftover indicator from the resumed activity, or from the home activity if none
        // has resumed yet.
        main.post(new Runnable() { @Override public void run() {
            Activity current = visible.get();
            if (current == null) current = home.get();
            if (current != null) removeIndicator(current);
        }});
    }

    /**
     * Creates the directory on demand; every session directory and the exports folder live under
     * it.
     */
    static File root() {
        File directory = new File(app.getFilesDir(), "carup-diagnostics");
        directory.mkdirs();
        return directory;
    }

    static File exports() {
        File directory = new File(root(), "exports");
        directory.mkdirs();
        return directory;
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present; a JSONException,
     * such as for a non-finite double, is dropped quietly.
     */
    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException ignored) {}
    }

    /**
     * Formats the time in the device's default time zone as 15 characters, yyyyMMdd_HHmmss.
     */
    static String stamp(long wall) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(wall));
    }

    /**
     * Reads at most limit bytes. The min() shortens the final request so the total never passes
     * limit; with a limit of 65536 and a 4096-byte buffer, the loop stops after 16 full reads. A
     * cut can fall inside a multi-byte UTF-8 character.
     */
    static String read(File file, int limit) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer, 0, Math.min(buffer.length,
                    limit - output.size()))) > 0) {
                output.write(buffer, 0, count);
                if (output.size() >= limit) break;
            }
            return output.toString("UTF-8");
        } finally { input.close(); }
    }

    /**
     * Writes to a sibling .tmp file, syncs it to disk, then renames it over the target, so readers
     * see either the previous file or the complete new one. A failure can leave the .tmp file
     * behind, and pack skips it.
     */
    static void write(File file, String value) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try { output.write(value.getBytes("UTF-8")); output.getFD().sync(); }
        finally { output.close(); }
        if (!temporary.renameTo(file)) throw new IOException("Cannot commit file");
    }

    /**
     * Recursive total of file sizes; tick compares it with the policy's size limit.
     */
    static long size(File path) {
        if (path.isFile()) return path.length();
        long total = 0;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory.
     */
    static void delete(File path) {
        File[] children = path.listFiles();
        if (children != null) for (File child : children) delete(child);
        path.delete();
    }

    /**
     * Collects string values from three preference files whose lowercased key contains a sensitive
     * word, so the redactor can remove those exact values. For example, a key "Wifi_Password"
     * lowercases to "wifi_password", which contains "pass", so its value is collected; keys such
     * as "device_name" match on "name".
     */
    static Collection<String> secrets() {
        ArrayList<String> values = new ArrayList<String>();
        String[] files = {"xcertplay_airplay", "diplay", "free_auto_last_iphone"};
        for (String name : files) {
            Map<String, ?> all = app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getValue() instanceof String && entry.getKey().toLowerCase(Locale.US)
                        .matches(".*(pass|ssid|token|secret|name|address|mac|device_id|serial|account).*")) {
                    values.add((String) entry.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Secrets are read again on every call. The text passes through two scrub stages, and any
     * Throwable, including linkage errors, replaces the whole content with a placeholder, so
     * unscrubbed text is never returned.
     */
    static String redact(String value) {
        ArrayList<String> extra = new ArrayList<String>(secrets());
        try {
            return DiagnosticPolicy.scrub(DiagnosticRedactor.INSTANCE.scrubReport(
                    value, extra, false), extra);
        } catch (Throwable e) {
            return "[内容未保存：脱敏组件不可用 / " + e.getClass().getSimpleName() + "]";
        }
    }

    /**
     * Only public fields are reachable through getField; any failure gives null, and the caller
     * then leaves that key out.
     */
    static Object field(Object target, String name) {
        try { return target.getClass().getField(name).get(target); }
        catch (Exception e) { return null; }
    }

    static Object staticField(String owner, String name) {
        try { return Class.forName(owner).getField(name).get(null); }
        catch (Exception e) { return null; }
    }

    /**
     * Reads connection state by reflection, so a missing class or field only removes keys from the
     * result. If the state object is absent, only state_available=false is returned.
     */
    static JSONObject snapshot() {
        JSONObject result = new JSONObject();
        Object progress = staticField("com.evvelin.xcertplay.ConnectionProgress", "state");
        if (progress == null) { put(result, "state_available", false); return result; }
        put(result, "state_available", true);
        // Numbers and booleans are copied as they are, and values of any other type are dropped.
        for (String name : new String[]{"step", "wireless", "automatic", "fps", "hevc",
                "connectedAt", "startedAt", "stepSince", "waited"}) {
            Object value = field(progress, name);
            if (value instanceof Number || value instanceof Boolean) put(result, name, value);
        }
        // Text-like values always go through DiagnosticPolicy.token, never raw.
        for (String name : new String[]{"phase", "route", "waitReason", "errorCode"}) {
            Object value = field(progress, name);
            put(result, name, DiagnosticPolicy.token(value));
        }
        Object picture = field(progress, "picture");
        if (picture != null) {
            put(result, "video_received", Boolean.TRUE.equals(field(picture, "dataSeen")));
            put(result, "picture_error", DiagnosticPolicy.token(field(picture, "failedCode")));
        }
        Object liveReference = staticField("com.evvelin.xcertplay.HostLaunch", "live");
        // Walks live → sink → mainPicture; a null at any link skips the frame fields.
        Object live = liveReference instanceof WeakReference
                ? ((WeakReference<?>) liveReference).get() : null;
        Object sink = live == null ? null : field(live, "sink");
        Object mainView = sink == null ? null : field(sink, "mainPicture");
        if (mainView != null) {
            put(result, "first_frame", Boolean.TRUE.equals(field(mainView, "rendered")));
            Object bytes = field(mainView, "bytes");
            // video_bytes is recorded only when the field is an AtomicLong.
            if (bytes instanceof AtomicLong) put(result, "video_bytes", ((AtomicLong) bytes).get());
        }
        return result;
    }

    /**
     * Builds the initial summary. The status "recording" is the marker recover looks for after a
     * crash, and problem_type starts as "other" until update sets it.
     */
    static JSONObject metadata(String id, long wall) {
        JSONObject result = new JSONObject();
        put(result, "schema_version", 1);
        put(result, "diagnostic_id", id);
        put(result, "started_at", wall);
        put(result, "status", "recording");
        put(result, "problem_type", "other");
        try {
            PackageInfo packageInfo =
                    app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            put(result, "app_version", packageInfo.versionName);
            // The legacy int versionCode is used; any package lookup failure just leaves both
            // version keys out.
            put(result, "app_code", packageInfo.versionCode);
        } catch (Exception ignored) {}
        put(result, "manufacturer", Build.MANUFACTURER);
        put(result, "model", Build.MODEL);
        put(result, "android_version", Build.VERSION.RELEASE);
        put(result, "android_api", Build.VERSION.SDK_INT);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        put(result, "screen_width", metrics.widthPixels);
        put(result, "screen_height", metrics.heightPixels);
        SharedPreferences settings = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
        JSONObject switches = new JSONObject();
        for (String key : new String[]{"wireless_enabled", "wireless_hotspot_mode",
                "wireless_hotspot_auto_select", "right_hand_drive", "hevc_enabled",
                "display_fps_mode", "display_scale_tenths", "media_buffer_ms",
                "carup_video_auto", "hide_top_bar", "hide_bottom_bar"}) {
            // Absent keys and values of other types, such as string sets, are left out; strings
            // are tokenized rather than copied.
            Object value = settings.getAll().get(key);
            if (value instanceof Boolean || value instanceof Number)
                put(switches, key, value);
            else if (value instanceof String)
                put(switches, key, DiagnosticPolicy.token(value));
        }
        put(result, "settings", switches);
        SharedPreferences phone = app.getSharedPreferences("free_auto_last_iphone", Context.MODE_PRIVATE);
        put(result, "iphone_model", DiagnosticPolicy.token(
                phone.getString("model", null)));
        put(result, "iphone_ios", DiagnosticPolicy.token(
                phone.getString("ios", null)));
        put(result, "privacy", "No screen, audio, phone serial, full network identifiers or credentials collected. Reports are redacted on device. User-entered description is included after redaction.");
        return result;
    }

    /**
     * Appends one JSON line per event. The file is opened in append mode and synced on each write
     * so that events already written survive if the process dies, and elapsed_ms is clamped at
     * zero.
     */
    static void event(Session session, String type, JSONObject state) throws IOException {
        JSONObject event = new JSONObject();
        put(event, "at_ms", System.currentTimeMillis());
        put(event, "elapsed_ms", Math.max(0,
                SystemClock.elapsedRealtime() - session.start));
        put(event, "type", type);
        put(event, "state", state);
        FileOutputStream output = new FileOutputStream(
                new File(session.dir, "events.jsonl"), true);
        try { output.write((event.toString() + "\n").getBytes("UTF-8")); output.getFD().sync(); }
        finally { output.close(); }
    }

    /**
     * Merges sticky flags into the summary: once true, a flag stays true, and max_step only grows.
     * With max_step 3 and a snapshot at step 2, it stays 3.
     */
    static void observe(Session session, JSONObject state) {
        put(session.meta, "max_step", Math.max(session.meta.optInt("max_step"),
                state.optInt("step")));
        put(session.meta, "ever_connected", session.meta.optBoolean("ever_connected")
                || "CONNECTED".equals(state.optString("phase")));
        put(session.meta, "video_received", session.meta.optBoolean("video_received")
                || state.optBoolean("video_received"));
        put(session.meta, "first_frame", session.meta.optBoolean("first_frame")
                || state.optBoolean("first_frame"));
    }

    /**
     * Runs on the worker once per second; an exception here ends the session through the handler
     * in initialize.
     */
    static void tick() throws Exception {
        Session session = active;
        if (session == null) return;
        JSONObject state = snapshot();
        String encoded = state.toString();
        long elapsed = SystemClock.elapsedRealtime() - session.start;
        // Record on every change, and at least every 15 seconds as a heartbeat.
        if (!encoded.equals(session.previous)
                || elapsed - session.heartbeat >= 15_000) {
            event(session, "connection_state", state);
            session.previous = encoded;
            session.heartbeat = elapsed;
            session.last = state;
            observe(session, state);
            // optString returns "unknown" for an absent key, and that value is never recorded; the
            // set drops repeats, so only distinct codes count toward 32.
            for (String key : new String[]{"errorCode", "picture_error"}) {
                String code = state.optString(key, "unknown");
                if (!"unknown".equals(code) && session.errors.size() < 32)
                    session.errors.add(code);
            }
            int step = state.optInt("step", 0);
            String phase = state.optString("phase");
            // A new attempt is recorded when the step falls, for example from 4 to 1, or when the
            // phase turns into CONNECTING from any other phase, including the empty phase before
            // the first tick.
            if ((step < session.lastStep || ("CONNECTING".equals(phase)
                    && !phase.equals(session.lastPhase)))
                    && session.attempts.length() < 100)
                session.attempts.put(state);
            session.lastStep = step;
            session.lastPhase = phase;
            // The summary is rewritten on every recorded change with status still "recording", so
            // after a crash recover can mark it interrupted and pack it.
            put(session.meta, "last_state", state);
            put(session.meta, "elapsed_ms", elapsed);
            put(session.meta, "errors", new JSONArray(session.errors));
            put(session.meta, "attempts", session.attempts);
            write(new File(session.dir, "summary.json"), session.meta.toString(2));
        }
        // DiagnosticPolicy decides when to stop. The reason is inferred afterwards: any stop at or
        // past MAX_ELAPSED_MS is reported as the time limit, and any earlier stop as the size limit.
        if (DiagnosticPolicy.shouldStop(elapsed, size(session.dir)))
            finishInternal(elapsed >= DiagnosticPolicy.MAX_ELAPSED_MS ? "time_limit" : "size_limit");
    }

    /**
     * Returns at once if a recording exists or another task is running; all file work is done on
     * the worker.
     */
    public static void start(final Activity activity) {
        if (active != null || busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                Session session = new Session();
                session.wall = System.currentTimeMillis();
                session.start = SystemClock.elapsedRealtime();
                // The id looks like CU-yyyyMMdd_HHmmss-XXXXXXXX, where the last part is the first
                // eight characters of a random UUID in upper case.
                String token = UUID.randomUUID().toString()
                        .substring(0, 8).toUpperCase(Locale.US);
                session.id = "CU-" + stamp(session.wall) + "-" + token;
                session.dir = new File(root(), session.id);
                // mkdirs returns false if the directory already exists, so a clashing id fails
                // instead of mixing two sessions.
                if (!session.dir.mkdirs()) throw new IOException("Cannot create recording");
                session.meta = metadata(session.id, session.wall);
                session.last = snapshot();
                put(session.meta, "last_state", session.last);
                write(new File(session.dir, "summary.json"),
                        session.meta.toString(2));
                event(session, "diagnostic_started", session.last);
                // active is published only after the summary and the first event are on disk, so
                // tick never sees a half-built session.
                active = session;
                notice = "";
                // This blocks the worker for up to 8 seconds, and ticks wait behind it on the same
                // thread.
                captureReport(session, "report-start.txt");
                prune();
            } catch (Exception e) {
                notice = "无法开始诊断：" + e.getClass().getSimpleName();
            } finally { busy = false; main.post(new Runnable() {
                @Override public void run() {
                    removeIndicator(activity);
                    if (active != null) {
                        activity.finish();
                        DiPlayActivity target = home.get();
                        if (target != null && !target.isFinishing()) target.go("home");
                        else QuietPages.open(activity, Detection.mainIntent(activity, "home"));
                    }
                }
            });}
        }});
    }

    /**
     * Blocks the calling thread for up to 8 seconds. Text longer than 600000 characters keeps only
     * its tail: 750000 characters lose their first 150000. A timeout or any other failure cancels
     * the task, disables reports for the process and notes the exception name in the summary.
     */
    static void captureReport(Session session, String name) {
        if (reportUnavailable) return;
        Future<String> future = reports.submit(
                new Callable<String>() { @Override public String call() {
                    DiPlayActivity target = home.get();
                    if (target == null)
                        return "主页面未就绪；结构化连接记录仍可使用。";
                    return target.buildDiagnosticReportText(app);
                }});
        try {
            String value = future.get(8, TimeUnit.SECONDS);
            if (value.length() > 600000)
                value = value.substring(value.length() - 600000);
            write(new File(session.dir, name), redact(value));
        } catch (Exception e) {
            future.cancel(true);
            reportUnavailable = true;
            put(session.meta, "report_warning", e.getClass().getSimpleName());
        }
    }

    /**
     * active is cleared first, so later ticks return even if saving fails. If the summary write
     * fails, the file on disk still says "recording" and recover packs it on the next start; if
     * only pack fails, retryExports finds a summary with no ZIP.
     */
    static void finishInternal(String reason) throws Exception {
        Session session = active;
        if (session == null) return;
        active = null;
        try {
            event(session, "diagnostic_stopped", snapshot());
            captureReport(session, "report-end.txt");
            // Each snapshot() call reads live state afresh, so the event, the flags and last_state
            // can differ slightly.
            observe(session, snapshot());
            put(session.meta, "status", "saved");
            put(session.meta, "stop_reason", reason);
            put(session.meta, "ended_at", System.currentTimeMillis());
            put(session.meta, "elapsed_ms", SystemClock.elapsedRealtime() - session.start);
            put(session.meta, "last_state", snapshot());
            put(session.meta, "errors", new JSONArray(session.errors));
            put(session.meta, "attempts", session.attempts);
            write(new File(session.dir, "summary.json"), session.meta.toString(2));
            pack(session.dir);
            notice = "诊断已结束并保存，打开问题诊断可分享。";
            main.post(new Runnable() { @Override public void run() {
                Activity current = visible.get(); if (current != null) removeIndicator(current);
            }});
        } catch (Exception e) {
            notice = "诊断记录已保留，导出失败，可再次尝试。";
            // The exception is rethrown so tick's handler marks the session interrupted; the
            // caller finish ignores it, leaving the notice set here.
            throw e;
        }
    }

    /**
     * Stops through the same path as the limits, with the reason user_finished.
     */
    public static void finish() {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try { finishInternal("user_finished"); }
            catch (Exception ignored) {
            } finally { busy = false; main.post(new Runnable() {
                @Override public void run() {
                    Activity current = visible.get(); if (current != null) removeIndicator(current);
                }});
            }
        }});
    }

    /**
     * Recovers interrupted sessions, then packs every finished directory that has a summary but no
     * ZIP, always skipping the active one.
     */
    public static void retryExports() {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                recover();
                File[] sessions = root().listFiles();
                if (sessions != null) for (File session : sessions) {
                    if (session.isDirectory() && !session.getName().equals("exports")
                            && (active == null || !active.dir.equals(session))
                            && new File(session, "summary.json").isFile()
                            && !new File(exports(), session.getName() + ".zip").exists())
                        pack(session);
                }
                notice = "可恢复的记录已导出。";
            } catch (Exception ignored) {
                notice = "导出未完成，原始记录仍保留，请检查存储空间后重试。";
            } finally { busy = false; }
        }});
    }

    /**
     * Only non-active session directories whose summary status is "recording" are changed; the
     * notice reflects the last directory handled.
     */
    static void recover() {
        File[] sessions = root().listFiles();
        if (sessions == null) return;
        for (File session : sessions) {
            if (session.isDirectory() && !session.getName().equals("exports")
                    && (active == null || !active.dir.equals(session))) {
                try {
                    File summary = new File(session, "summary.json");
                    if (!summary.isFile()) continue;
                    JSONObject meta = new JSONObject(read(summary, 200000));
                    if (!"recording".equals(meta.optString("status"))) continue;
                    put(meta, "status", "interrupted");
                    put(meta, "stop_reason", "process_interrupted");
                    put(meta, "recovered_at", System.currentTimeMillis());
                    write(summary, meta.toString(2));
                    pack(session);
                    notice = "发现上次未完成的诊断，已恢复，可导出反馈。";
                } catch (Exception e) {
                    notice = "上次诊断记录已保留，请重试导出。";
                }
            }
        }
    }

    /**
     * The README and crash copies are written into the session directory before zipping, so they
     * are part of the archive.
     */
    static void pack(File session) throws Exception {
        File meta = new File(session, "summary.json");
        JSONObject json = new JSONObject(read(meta, 200000));
        File logs = new File(app.getFilesDir(), "logs");
        File[] files = logs.listFiles();
        int copied = 0;
        // At most three crash logs are copied, each truncated to 65536 bytes, redacted and renamed
        // crash-0 to crash-2. listFiles order is unspecified, so which three are chosen is not
        // fixed; a missing started_at reads as 0 and lets every log qualify.
        if (files != null) for (File file : files) {
            if (copied < 3 && file.isFile() && file.getName().startsWith("crash-")
                    && file.lastModified() >= json.optLong("started_at")) {
                write(new File(session, "crash-" + copied + ".txt"),
                        redact(read(file, 65536)));
                copied++;
            }
        }
        write(new File(session, "README.txt"), "QiPlay 问题诊断\n"
                + "编号：" + json.optString("diagnostic_id") + "\n"
                + "版本：" + json.optString("app_version") + " / "
                + json.optInt("app_code") + "\n"
                + "设备：" + json.optString("manufacturer") + " "
                + json.optString("model") + "\n"
                + "问题：" + json.optString("problem_type") + "\n"
                + "描述：" + json.optString("description") + "\n"
                + "停止原因：" + json.optString("stop_reason") + "\n"
                + "最后状态：" + json.optJSONObject("last_state") + "\n"
                + "错误码：" + json.optJSONArray("errors") + "\n\n"
                + "请将本 ZIP 文件发给企业微信客服，附上问题发生时间；"
                + "画面或声音异常可另附照片、视频。\n");
        File output = new File(exports(), session.getName() + ".zip");
        File temporary = new File(exports(), session.getName() + ".zip.tmp");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporary));
        try {
            // Entries are flat file names; subdirectories and leftover .tmp files are skipped.
            for (File child : session.listFiles()) {
                if (!child.isFile() || child.getName().endsWith(".tmp")) continue;
                zip.putNextEntry(new ZipEntry(child.getName()));
                FileInputStream input = new FileInputStream(child);
                try { int count; byte[] buffer = new byte[8192];
                    while ((count = input.read(buffer)) != -1) zip.write(buffer, 0, count); }
                finally { input.close(); }
                zip.closeEntry();
            }
        } finally { zip.close(); }
        // The ZIP is built under a .tmp name and renamed at the end, so exports only ever lists
        // complete archives; on Android, rename replaces an existing archive.
        if (!temporary.renameTo(output)) throw new IOException("Cannot finish ZIP");
        prune();
    }

    /**
     * Maps an archive back to its session directory by stripping the .zip suffix, stores the
     * normalized category and the redacted description, and packs again so the archive carries
     * them.
     */
    public static void update(final File archive, final String type, final String text) {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                File session = new File(root(), archive.getName().replaceFirst("\\.zip$", ""));
                File summary = new File(session, "summary.json");
                JSONObject json = new JSONObject(read(summary, 200000));
                put(json, "problem_type", DiagnosticPolicy.category(type));
                put(json, "description", redact(text));
                write(summary, json.toString(2));
                pack(session);
                notice = "问题描述已保存。";
            } catch (Exception e) {
                notice = "保存失败，原诊断包仍保留。";
            } finally { busy = false; }
        }});
    }

    /**
     * Sorted newest first by modification time; an unreadable directory gives an empty array.
     */
    public static File[] archives() {
        File[] files = exports().listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String name) { return name.endsWith(".zip"); }
        });
        if (files == null) return new File[0];
        Arrays.sort(files, new Comparator<File>() { @Override
        public int compare(File first, File second) {
            return second.lastModified() > first.lastModified() ? 1
                    : second.lastModified() == first.lastModified() ? 0 : -1;
        }});
        return files;
    }

    /**
     * Archives past the newest five are deleted together with their session directories. Cached
     * copies not named like a kept archive are removed, and finally only the five newest session
     * directories are kept, never counting exports or the active session. With seven archives, the
     * sixth and seventh are deleted.
     */
    static void prune() {
        File[] exported = archives();
        for (int index = 5; index < exported.length; index++) {
            String name = exported[index].getName().replaceFirst("\\.zip$", "");
            exported[index].delete();
            delete(new File(root(), name));
        }
        HashSet<String> keep = new HashSet<String>();
        for (File file : archives()) keep.add(file.getName());
        File[] shared = new File(app.getCacheDir(), "update/diagnostics").listFiles();
        if (shared != null) for (File file : shared)
            if (file.isFile() && !keep.contains(file.getName())) file.delete();

        File[] children = root().listFiles();
        if (children == null) return;
        ArrayList<File> sessions = new ArrayList<File>();
        for (File child : children) if (child.isDirectory()
                && !"exports".equals(child.getName())
                && (active == null || !active.dir.equals(child))) sessions.add(child);
        Collections.sort(sessions, new Comparator<File>() { @Override
        public int compare(File first, File second) {
            return second.lastModified() > first.lastModified() ? 1
                    : second.lastModified() == first.lastModified() ? 0 : -1;
        }});
        for (int index = 5; index < sessions.size(); index++)
            delete(sessions.get(index));
    }

    /**
     * Looks up the tagged view anywhere in the window's decor and detaches it from its parent.
     */
    static void removeIndicator(Activity activity) {
        View surface = activity.getWindow().getDecorView();
        View existing = surface.findViewWithTag("carup-diagnostic-indicator");
        if (existing != null && existing.getParent() instanceof ViewGroup)
            ((ViewGroup) existing.getParent()).removeView(existing);
    }

    /**
     * Inserts the entry at most once: the tag check stops a second insert, and the method returns
     * after the first matching location row. If no row matches, nothing is added.
     */
    public static void addSettingsEntry(final DiPlayActivity activity, View root) {
        if (Home.findTag(root, "carup-diagnostic-entry") != null) return;
        ArrayList<TextView> labels = new ArrayList<TextView>();
        Home.collectExactText(root, activity.getString(R.string.location), labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout location = (LinearLayout) label.getParent();
            // A label counts only if its parent row is clickable and its content description
            // equals the location text, which tells the real row apart from other views showing
            // the same text.
            if (!location.isClickable()) continue;
            if (!activity.getString(R.string.location).contentEquals(
                    location.getContentDescription() == null ? ""
                            : location.getContentDescription())) continue;
            if (!(location.getParent() instanceof LinearLayout)) continue;
            LinearLayout parent = (LinearLayout) location.getParent();
            int color = UiAppearance.color(activity, 0xFF63666C);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Home.d(activity, 50));
            row.setPadding(location.getPaddingLeft(), location.getPaddingTop(),
                    location.getPaddingRight(), location.getPaddingBottom());
            // Borrow the background of a sibling row whose text uses the same color.
            for (int index = 0; index < parent.getChildCount(); index++) {
                View child = parent.getChildAt(index);
                if (!(child instanceof LinearLayout) || !child.isClickable()
                        || child.getVisibility() != View.VISIBLE) continue;
                LinearLayout candidate = (LinearLayout) child;
                boolean matchingContent = false;
                for (int item = 0; item < candidate.getChildCount(); item++)
                    if (candidate.getChildAt(item) instanceof TextView
                            && ((TextView) candidate.getChildAt(item)).getCurrentTextColor() == color)
                        matchingContent = true;
                if (matchingContent && child.getBackground() != null
                        && child.getBackground().getConstantState() != null) {
                    // The drawable is cloned from its constant state and mutated, so state changes
                    // on the new row do not affect the sibling's background.
                    row.setBackgroundDrawable(child.getBackground().getConstantState()
                            .newDrawable(activity.getResources()).mutate());
                    break;
                }
            }
            ImageView icon = new ImageView(activity);
            icon.setImageResource(R.drawable.ic_dp_diagnostics);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setFocusable(false);
            icon.setClickable(false);
            // setImportantForAccessibility is available only from API 16; the icon is decorative
            // because the row has its own description.
            if (Build.VERSION.SDK_INT >= 16)
                icon.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(Home.d(activity, 28),
                            Home.d(activity, 22));
            iconParams.rightMargin = Home.d(activity, 12);
            row.addView(icon, iconParams);
            FitText text = new FitText(activity, 2, 11);
            activity.styled(16, color, text, "问题诊断与反馈", false);
            text.setMaxLines(2);
            row.addView(text, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.setTag("carup-diagnostic-entry");
            row.setContentDescription("问题诊断与反馈");
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View clicked) {
                    show(activity);
                }
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = Home.d(activity, 4);
            // Placed directly below the location row.
            parent.addView(row, parent.indexOfChild(location) + 1, rowParams);
            return;
        }
    }

    static boolean isSettingsCategory(int title) {
        for (int value : Home.SETTINGS_TITLES) if (value == title) return true;
        return false;
    }

    /**
     * Uses the same rule as addSettingsEntry: a clickable LinearLayout parent whose content
     * description equals the label text. Returns null when nothing matches.
     */
    static LinearLayout settingsCategoryRow(DiPlayActivity activity, int title) {
        ArrayList<TextView> labels = new ArrayList<TextView>();
        String text = activity.getString(title);
        Home.collectExactText(activity.findViewById(android.R.id.content), text, labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            if (row.isClickable() && text.contentEquals(row.getContentDescription() == null
                    ? "" : row.getContentDescription())) return row;
        }
        return null;
    }

    /**
     * The category extra is read and removed by initialize on the settings page, which then clicks
     * the matching row.
     */
    static void openSettingsCategory(Activity activity, int title) {
        Intent intent = Detection.mainIntent(activity, "settings");
        intent.putExtra("carup.diagnostic.category", title);
        QuietPages.open(activity, intent);
        activity.finish();
    }

    /**
     * Does nothing when already inside the diagnostics screen. Otherwise it switches the home
     * activity to the settings page first, so settings sits beneath the diagnostics screen.
     */
    public static void show(Activity activity) {
        if (activity instanceof DiagnosticsActivity) return;
        DiPlayActivity target = home.get();
        if (target != null && !target.isFinishing() && !"settings".equals(target.page))
            target.go("settings");
        QuietPages.open(activity, new Intent(activity, DiagnosticsActivity.class));
    }

}
