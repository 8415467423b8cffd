/*
 * Drives the diagnostics page and the static Diagnostics recorder through Robolectric. A recording
 * starts from DiagnosticsActivity and writes its session files on Diagnostics.worker. It is packed
 * into a zip in the exports directory when it is finished, recovered after a cut-off, or stopped
 * by tick at the time limit, and prune then keeps the newest archives. The page lists those zips
 * and can share a copy through a content provider or copy one into a chosen document. Tests seed
 * sessions with packed, tap views by their labels, and call settle after each action so that
 * worker and main-thread work have run.
 */
package com.renbedor.v11;

import static com.renbedor.v11.MainPagesTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.ConnectionProgress;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.orchestration.SetupProblem;
import com.qipay.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/** The diagnostics page: recording, packing, sharing and saving, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class DiagnosticsTest {

    @Before
    public void freshState() {
        // Diagnostics keeps its state in statics; each test gets its own application and files.
        Diagnostics.app = RuntimeEnvironment.getApplication();
        Diagnostics.home = new WeakReference<>(null);
        Diagnostics.active = null;
        Diagnostics.busy = false;
        Diagnostics.notice = "";
        Diagnostics.reportUnavailable = false;
    }

    /**
     * A no-op is queued on the worker and awaited for up to 30 s, then the main looper runs
     * whatever that work posted back.
     */
    static void settle() throws Exception {
        Diagnostics.worker.submit(() -> null).get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup runs create, start and resume; idling then runs the refresh the page posted.
     */
    static DiagnosticsActivity open() {
        DiagnosticsActivity page = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    static void tap(Activity page, String label) {
        // The view is found by its visible text through MainPagesTest.find.
        find(page.getWindow().getDecorView(), label).performClick();
    }

    @Test
    public void startRecordsAndReturnsHomeThenFinishPacksAZipThePageLists() throws Exception {
        DiagnosticsActivity page = open();
        // With nothing recorded, stopping and sharing are disabled.
        assertFalse(page.stop.isEnabled());
        assertFalse(page.share.isEnabled());
        tap(page, "开始诊断并返回首页");
        settle();
        Diagnostics.Session session = Diagnostics.active;
        assertNotNull(session);
        // Session ids are CU-, a date and a time, and eight upper-case hex digits; the same id
        // names the zip.
        assertTrue(session.id.matches("CU-\\d{8}_\\d{6}-[0-9A-F]{8}"));
        assertTrue(new File(session.dir, "summary.json").isFile());
        assertTrue(new File(session.dir, "events.jsonl").isFile());
        assertTrue(new File(session.dir, "report-start.txt").isFile());
        // Starting closes the page and opens the home activity with page set to home.
        assertTrue(page.isFinishing());
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(DiPlayActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra("page"));

        page = open();
        // A reopened page reflects the running session, with start off and stop on.
        assertFalse(page.start.isEnabled());
        assertTrue(page.stop.isEnabled());
        tap(page, "结束并导出");
        settle();
        // Finishing clears the active session and packs its folder.
        assertNull(Diagnostics.active);
        File zip = new File(Diagnostics.exports(), session.id + ".zip");
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) { file.stream().forEach(e -> entries.add(e.getName())); }
        Collections.sort(entries);
        // The zip holds the session's files plus the end report and a README.
        assertEquals("[README.txt, events.jsonl, report-end.txt, report-start.txt, summary.json]", entries.toString());
        // read takes a size cap, here 200000, which is large enough for the summary.
        JSONObject summary = new JSONObject(Diagnostics.read(new File(session.dir, "summary.json"), 200000));
        assertEquals("saved", summary.getString("status"));
        assertEquals("user_finished", summary.getString("stop_reason"));

        // The page refreshes every 750 ms; the second refresh enables sharing of the listed zip.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(zip, page.selected);
        assertTrue(page.start.isEnabled());
        assertTrue(page.share.isEnabled());
        assertEquals(1, page.history.getAdapter().getCount());
    }

    /**
     * Seeds a session folder with a summary of the given status; every status except recording is
     * packed at once, so recording leaves a folder without a zip, as a cut-off session does.
     */
    private File packed(String id, String status) throws Exception {
        File dir = new File(Diagnostics.root(), id);
        dir.mkdirs();
        JSONObject meta = Diagnostics.metadata(id, System.currentTimeMillis());
        meta.put("status", status);
        Diagnostics.write(new File(dir, "summary.json"), meta.toString());
        if (!"recording".equals(status)) Diagnostics.pack(dir);
        return dir;
    }

    @Test
    public void shareRepacksWithTheProblemTypeAndSendsTheCopyThroughTheUpdateProvider() throws Exception {
        File dir = packed("CU-20261216_100000-AAAAAAAA", "saved");
        DiagnosticsActivity page = open();
        // Position 1 of the problem list is black_screen, which is written into the summary before
        // the zip is shared.
        page.problem.setSelection(1);
        tap(page, "分享诊断包");
        settle();
        JSONObject summary = new JSONObject(Diagnostics.read(new File(dir, "summary.json"), 200000));
        assertEquals("black_screen", summary.getString("problem_type"));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(Uri.parse("content://com.qipay.updateprovider/update/diagnostics/CU-20261216_100000-AAAAAAAA.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("CU-20261216_100000-AAAAAAAA"));
        // The shared URI points at a copy in the cache directory's update/diagnostics folder, with
        // the same bytes as the export.
        File copy = new File(page.getCacheDir(), "update/diagnostics/CU-20261216_100000-AAAAAAAA.zip");
        assertArrayEquals(Files.readAllBytes(new File(Diagnostics.exports(), copy.getName()).toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void saveAsksForADocumentAndCopiesTheZipIntoIt() throws Exception {
        packed("CU-20261216_100000-BBBBBBBB", "saved");
        DiagnosticsActivity page = open();
        tap(page, "另存到下载目录或 U 盘");
        settle();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // 7901 is the request code that the result must come back with.
        assertEquals(7901, request.requestCode);
        assertEquals("CU-20261216_100000-BBBBBBBB.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri destination = Uri.parse("content://documents/saved.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(page.getContentResolver()).registerOutputStream(destination, written);
        // The result carries the destination URI, and the shadow resolver captures what is written
        // to it.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(destination));
        settle();
        assertArrayEquals(Files.readAllBytes(page.selected.toPath()), written.toByteArray());
        // pending is cleared once the copy is done.
        assertNull(page.pending);
    }

    @Test
    public void categoryRowsOpenSettingsOnThatCategoryAndOnlyAnExportNameSurvivesRecreation() {
        DiagnosticsActivity page = open();
        tap(page, page.getString(R.string.location));
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals("settings", settings.getStringExtra("page"));
        // The category is passed as the string resource id of the tapped row.
        assertEquals(R.string.location, settings.getIntExtra("carup.diagnostic.category", 0));
        assertTrue(page.isFinishing());

        Bundle saved = new Bundle();
        saved.putString("pending_export", "CU-20261216_100000-CCCCCCCC.zip");
        ActivityController<DiagnosticsActivity> restored = Robolectric.buildActivity(DiagnosticsActivity.class).create(saved);
        assertEquals(new File(Diagnostics.exports(), "CU-20261216_100000-CCCCCCCC.zip"), restored.get().pending);
        // A name that climbs out of the exports directory is refused, leaving pending null.
        saved.putString("pending_export", "../../shared_prefs/x.zip");
        assertNull(Robolectric.buildActivity(DiagnosticsActivity.class).create(saved).get().pending);
    }

    @Test
    public void recoveryExportsCutOffRecordingsAndPruningKeepsTheFiveNewest() throws Exception {
        File cut = packed("CU-20261216_090000-DDDDDDDD", "recording");
        // A folder still marked recording is closed as interrupted and packed.
        Diagnostics.recover();
        JSONObject summary = new JSONObject(Diagnostics.read(new File(cut, "summary.json"), 200000));
        assertEquals("interrupted", summary.getString("status"));
        assertEquals("process_interrupted", summary.getString("stop_reason"));
        assertTrue(new File(Diagnostics.exports(), cut.getName() + ".zip").isFile());

        // Times in the past, oldest first; each new zip is the newest while it is packed.
        long base = System.currentTimeMillis() - 60_000L;
        new File(Diagnostics.exports(), cut.getName() + ".zip").setLastModified(base - 10_000L);
        cut.setLastModified(base - 10_000L);
        List<File> dirs = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            File dir = packed("CU-20261216_10000" + i + "-EEEEEEEE", "saved");
            long time = base + i * 1000L;
            new File(Diagnostics.exports(), dir.getName() + ".zip").setLastModified(time);
            dir.setLastModified(time);
            dirs.add(dir);
        }
        File stale = new File(Diagnostics.app.getCacheDir(), "update/diagnostics/CU-gone.zip");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // Seven archives exist, the recovered one and six new ones; prune keeps the five newest,
        // removes the folders of the two oldest, and deletes a cached share copy with no export
        // behind it.
        Diagnostics.prune();
        assertEquals(5, Diagnostics.archives().length);
        // archives lists the newest first.
        assertEquals(dirs.get(5).getName() + ".zip", Diagnostics.archives()[0].getName());
        assertFalse(dirs.get(0).exists());
        assertFalse(cut.exists());
        assertTrue(dirs.get(1).exists());
        assertFalse(stale.exists());
    }

    @Test
    public void aRecordingStopsItselfAtTheTimeLimit() throws Exception {
        Diagnostics.start(Robolectric.buildActivity(DiagnosticsActivity.class).setup().get());
        settle();
        Diagnostics.Session session = Diagnostics.active;
        // Backdating the start by 600000 ms puts the session at the ten-minute limit, so the next
        // tick stops it.
        session.start = SystemClock.elapsedRealtime() - 600_000;
        Diagnostics.worker.submit(() -> { Diagnostics.tick(); return null; }).get(30, TimeUnit.SECONDS);
        assertNull(Diagnostics.active);
        JSONObject summary = new JSONObject(Diagnostics.read(new File(session.dir, "summary.json"), 200000));
        assertEquals("time_limit", summary.getString("stop_reason"));
        assertTrue(new File(Diagnostics.exports(), session.id + ".zip").isFile());
        // A second start while busy or recording is dropped.
        Diagnostics.busy = true;
        Diagnostics.start(Robolectric.buildActivity(DiagnosticsActivity.class).setup().get());
        settle();
        assertNull(Diagnostics.active);
        Diagnostics.busy = false;
    }

    @Test
    public void whileRecordingTheHomeSidebarShowsTheTimeAndOpensDiagnosticsOverSettings() throws Exception {
        Diagnostics.start(Robolectric.buildActivity(DiagnosticsActivity.class).setup().get());
        settle();
        DiPlayActivity home = Robolectric.buildActivity(DiPlayActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.TextView chip = (android.widget.TextView) Home.findTag(home.getWindow().getDecorView(), "carup-diagnostic-sidebar-status");
        assertTrue(chip.isShown());
        // Elapsed time is shown as minutes and seconds, under ten seconds here.
        assertTrue(chip.getText().toString(), chip.getText().toString().matches("Recording\\n00:0\\d"));
        chip.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the chip switches home to its settings page and opens the diagnostics page over
        // it.
        assertEquals("settings", home.page);
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Diagnostics.finish();
        settle();
    }

    @Test
    public void aRecordingNamesTheProblemTheCarPlayScreenShows() throws Exception {
        ConnectionProgress.INSTANCE.stopped();
        tap(open(), "开始诊断并返回首页");
        settle();
        Diagnostics.Session session = Diagnostics.active;
        // A wired connect with no iPhone on USB; the VPN the wired path needs is already allowed.
        RuntimeEnvironment.getApplication().getSharedPreferences("xcertplay_airplay", 0).edit()
                .putBoolean("wireless_enabled", false).commit();
        ShadowVpnService.setPrepareResult(null);
        ActivityController<CarPlayHostActivity> screen = Robolectric.buildActivity(CarPlayHostActivity.class).setup();
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to ten real seconds for the screen to start waiting for the phone, advancing
        // the main looper by 100 ms each round.
        while (screen.get().getWaitingForIphoneSince() == 0L) {
            assertTrue("no wait for the iPhone", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Fifteen more looper seconds let the screen name the missing USB phone as its setup
        // problem.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertEquals(SetupProblem.NO_IPHONE_ON_USB, screen.get().getSetupProblem());
        // A tick on the worker records the problem into the session before it ends.
        Diagnostics.worker.submit(() -> { Diagnostics.tick(); return null; }).get(30, TimeUnit.SECONDS);
        screen.pause().stop().destroy();
        Diagnostics.finish();
        settle();
        JSONObject summary = new JSONObject(Diagnostics.read(new File(session.dir, "summary.json"), 200000));
        // The problem appears once in the summary's errors and as errorCode in the events.
        assertEquals("[\"NO_IPHONE_ON_USB\"]", summary.getJSONArray("errors").toString());
        assertTrue(Diagnostics.read(new File(session.dir, "events.jsonl"), 200000)
                .contains("\"errorCode\":\"NO_IPHONE_ON_USB\""));
    }
}
