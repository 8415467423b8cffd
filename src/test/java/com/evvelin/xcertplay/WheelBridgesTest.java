/*
 * Sends wheel keys in through each bridge and reads back what the session recorded through
 * AirPlaySession.getCommands. Broadcasts go to the receiver that CarLifeMcuKeys.install registers.
 * Log key codes go to WheelLogObserver, LogKeyBridge and LogcatLearnBridge. Setup links a
 * CarPlayController to a session by reflection and attaches it to CarPlayMediaKeys. Teardown
 * detaches it and uninstalls the receiver. The tests read decoded codes from the
 * "DiPlayCarLifeKeys" log tag and what the learning page got from "DiPlayWheel". Commands reach
 * the session from another thread, so sent polls until enough have arrived.
 */
package com.evvelin.xcertplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvelin.xcertplay.airplay.AirPlaySession;
import com.evvelin.xcertplay.airplay.AirPlaySessionListener;
import com.evvelin.xcertplay.orchestration.CarPlayController;
import com.evvelin.xcertplay.transport.Iap2LinkChannel;
import com.renbedor.v11.WheelToggle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Wheel keys that reach CarPlay without a key event: the MCU broadcasts (CarLifeMcuKeys), the
 * keys seen in the system log (WheelLogObserver, LogKeyBridge) and the learning page they feed
 * instead while it is in front. A CarPlay session (the iPhone stand-in) records what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelBridgesTest {
    /**
     * The broadcast action that most tests use, with its state and value carried as strings.
     */
    private static final String OKL = "com.okl.android.MCU_KEY_IND_ACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    private AirPlaySession session;
    private CarPlayController controller;

    @Before
    public void carPlayRuns() throws Exception {
        // commit writes the address synchronously, so it is already stored when the controller
        // below is built.
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("phone_address", "AA:BB:CC:DD:EE:FF").commit();
        // A listener that ignores every callback, shared by the controller and the session, so the
        // tests check only the recorded commands.
        AirPlaySessionListener quiet = new AirPlaySessionListener() {
            @Override public void onStage(AirPlaySession.Stage stage) {}
            @Override public void onConnected(int width, int height) {}
            @Override public void onLog(String line) {}
            @Override public void onPlayItem(String url, String itemUuid, long streamId) {}
            @Override public void onTransportError(Throwable error) {}
            @Override public void onClosed(String reason) {}
        };
        controller = new CarPlayController(app, true, 0, 800, 480, s -> Unit.INSTANCE, s -> Unit.INSTANCE, quiet, (m, log) -> null);
        // The session is sized 800 x 480, the same as the controller above.
        session = new AirPlaySession(app, Iap2LinkChannel.Companion.open(app, true), 800, 480, quiet);
        // The controller's session is set by its connection run, which needs the iPhone.
        Field field = CarPlayController.class.getDeclaredField("session");
        field.setAccessible(true);
        field.set(controller, session);
        // With the controller attached, LogKeyBridge can send keys. The last test shows that after
        // the controller is cleared, byCode returns false.
        CarPlayMediaKeys.INSTANCE.attach(app, controller);
        // The bridge's state is per process and outlives Robolectric's application of an earlier
        // test, so the application's start step is done again for this one.
        CarLifeMcuKeys.uninstall(app);
        CarLifeMcuKeys.install(app);
        // A wheel-key page an earlier test left in front would take the keys instead of CarPlay.
        WheelKeysActivity.inFront = null;
    }

    @After
    public void carPlayEnds() {
        // Detach first, then uninstall, so the next test starts with no attached controller and no
        // registered receiver.
        CarPlayMediaKeys.INSTANCE.detach(controller);
        CarLifeMcuKeys.uninstall(app);
    }

    @Test
    public void mcuWheelKeyReachesCarPlayAsPressThenRelease() throws Exception {
        // Vendor apps send these broadcasts, so the receiver is exported.
        ShadowApplication.Wrapper bridge = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(OKL)).findFirst().get();
        // Checks the exported bit on the flags of the receiver registered for this action.
        assertTrue((bridge.flags & Context.RECEIVER_EXPORTED) != 0);
        app.sendBroadcast(new Intent(OKL).putExtra("key_state", "PRESS_DOWN").putExtra("key_value", "next_song"));
        // Runs the receiver on the main looper. The press report is sent at once, and the release
        // is scheduled on the same looper.
        shadowOf(Looper.getMainLooper()).idle();
        // NEXT is HID button bit 1: pressed, then released 110 ms later.
        assertEquals(List.of("hid 2,0"), sent(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        // Moving the looper clock forward 110 ms lets the scheduled release through, which reports
        // all buttons up as 0,0.
        assertEquals(List.of("hid 2,0", "hid 0,0"), sent(2));
    }

    @Test
    public void eachMcuSourceIsDecodedByItsOwnExtrasAndState() {
        // Free-text names: separators and case do not matter, toggles win over PLAY/PAUSE prefixes.
        assertEquals(Integer.valueOf(85), decoded(new Intent(OKL).putExtra("key_state", "DOWN").putExtra("key_value", "Pause-Play")));
        assertEquals(Integer.valueOf(126), decoded(new Intent(OKL).putExtra("key_value", "play")));
        assertEquals(Integer.valueOf(88), decoded(new Intent("com.adayo.android.MCU_KEY_IND_ACTION").putExtra("key_value", " prev.track ")));
        // An UP state is dropped for this source, and a name with no mapping such as MENU gives no
        // code.
        assertNull(decoded(new Intent(OKL).putExtra("key_state", "UP").putExtra("key_value", "NEXT")));
        assertNull(decoded(new Intent(OKL).putExtra("key_value", "MENU")));
        // CoAgent acts on the release.
        assertNull(decoded(new Intent("com.coagent.intent.action.KEY_CHANGED").putExtra("Key_state", "DOWN").putExtra("Key_code", "FF")));
        assertEquals(Integer.valueOf(90), decoded(new Intent("com.coagent.intent.action.KEY_CHANGED").putExtra("Key_state", "up").putExtra("Key_code", "FF")));
        assertEquals(Integer.valueOf(86), decoded(new Intent("com.nwd.action.ACTION_KEY_VALUE").putExtra("extra_key_value", "STOP")));
        // Numeric sources: press only, each with its own code table.
        Intent c3 = new Intent("android.intent.action.C3_HARDKEY").putExtra("android.intent.extra.c3_hardkey_keycode", 246);
        assertNull(decoded(c3));
        assertEquals(Integer.valueOf(88), decoded(c3.putExtra("android.intent.extra.c3_hardkey_action", 0)));
        // For this source a state of 0 is dropped and a state of 1 is decoded. Here 51 gives 87.
        Intent spd = new Intent("com.spd.system.key").putExtra("value", 51).putExtra("state", 0);
        assertNull(decoded(spd));
        assertEquals(Integer.valueOf(87), decoded(spd.putExtra("state", 1)));
        // Two click codes on the same source: 6 is in its table as 88, and 7 is not, so it is
        // dropped.
        Intent xfl = new Intent("IKeyClick.KEY_CLICK").putExtra("STATUS_KEY", 0).putExtra("CLICK_KEY", 6);
        assertEquals(Integer.valueOf(88), decoded(xfl));
        assertNull(decoded(xfl.putExtra("CLICK_KEY", 7)));
    }

    @Test
    public void bridgeSwitchStopsAndRestartsTheMcuKeys() {
        // After switching off, even a plain NEXT gives no decoded code. Switching back on decodes
        // it as 87 again.
        CarLifeMcuKeys.setEnabled(app, false);
        assertFalse(CarLifeMcuKeys.isEnabled(app));
        assertNull(decoded(new Intent(OKL).putExtra("key_value", "NEXT")));
        CarLifeMcuKeys.setEnabled(app, true);
        assertEquals(Integer.valueOf(87), decoded(new Intent(OKL).putExtra("key_value", "NEXT")));
        // With a null context the switch reads as enabled.
        assertTrue(CarLifeMcuKeys.isEnabled(null));
    }

    @Test
    public void learningPageInFrontTakesTheKeysInsteadOfCarPlay() {
        // The WHEEL_ACTION extra opens the page on a single step, and while that page is in front
        // it takes the keys.
        ActivityController<WheelKeysActivity> page = Robolectric.buildActivity(WheelKeysActivity.class,
                new Intent(app, WheelKeysActivity.class).putExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION", "next")).setup();
        // Clears earlier log lines, so only this test's entries under "DiPlayWheel" are read.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(OKL).putExtra("key_value", "NEXT"));
        assertTrue(LogcatLearnBridge.feed(300));
        WheelLogObserver.dispatch(37);
        shadowOf(Looper.getMainLooper()).idle();
        String log = logOf("DiPlayWheel");
        // The broadcast, the fed log code and the dispatched log code all reach the page tagged
        // carlife-mcu, and the session records nothing.
        assertTrue(log, log.contains("source=carlife-mcu down keyCode=87"));
        assertTrue(log, log.contains("source=carlife-mcu down keyCode=300"));
        assertTrue(log, log.contains("source=carlife-mcu down keyCode=37"));
        assertTrue(session.getCommands().isEmpty());
        // Once the page is behind, the log bridge leaves the key to the caller.
        page.pause();
        assertFalse(LogcatLearnBridge.feed(300));
        page.stop().destroy();
    }

    @Test
    public void logKeysAreSentOnlyWhileTheSwitchAndASessionAllowIt() throws Exception {
        // Log code 33 sends two requestSiri commands, with siriAction 2 and then 3.
        assertTrue(LogKeyBridge.byCode(33));
        assertEquals(List.of("requestSiri 2", "requestSiri 3"), sent(2));
        assertFalse(LogKeyBridge.byCode(99));
        WheelToggle.setEnabled(app, false);
        // While WheelToggle is off, a log key is refused even with a session. When it is back on
        // but the controller is cleared, the key is refused again, and the count stays at 2.
        assertFalse(LogKeyBridge.byCode(6));
        WheelToggle.setEnabled(app, true);
        CarPlayMediaKeys.controller = null;
        assertFalse(LogKeyBridge.byCode(6));
        assertEquals(2, session.getCommands().size());
    }

    @Test
    public void logWheelKeysMapToNextAndPreviousAndRepeatsWithin300msAreDropped() throws Exception {
        WheelLogObserver.dispatch(35);
        // The second 35 comes within 300 ms and is dropped, so only one press and release pair
        // goes out.
        WheelLogObserver.dispatch(35);
        assertEquals(List.of("hid 2,0", "hid 0,0"), sent(2));
        // 36 is PREVIOUS, HID bit 2, which gives 4. It is not dropped right after 35, so the
        // repeat window applies only to the same code.
        WheelLogObserver.dispatch(36);
        assertEquals(List.of("hid 2,0", "hid 0,0", "hid 4,0", "hid 0,0"), sent(4));
        // Moving the main looper clock forward 300 ms lets the same 36 through again, which makes
        // six commands in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        WheelLogObserver.dispatch(36);
        assertEquals(6, sent(6).size());
    }

    /** The key code the MCU bridge made of [intent], or null when it dropped it. */
    private Integer decoded(Intent intent) {
        // Each call clears the log, then delivers the broadcast on the main looper and parses the
        // first "keyCode=" line. For example, "keyCode=87 ..." gives 87, read from after the
        // 8-character prefix up to the first space.
        ShadowLog.clear();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DiPlayCarLifeKeys")) {
            if (item.msg.startsWith("keyCode=")) return Integer.valueOf(item.msg.substring(8, item.msg.indexOf(' ')));
        }
        // No "keyCode=" line means the bridge dropped the intent.
        return null;
    }

    private static String logOf(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    /** The commands CarPlay got, once at least [count] arrived from the sender thread. */
    private List<String> sent(int count) throws InterruptedException {
        // Waits up to 400 x 5 ms, about 2 s. It then returns whatever has arrived, so a shortfall
        // shows up in the caller's assertion with the actual list.
        for (int i = 0; i < 400 && session.getCommands().size() < count; i++) Thread.sleep(5);
        List<String> out = new ArrayList<>();
        for (Map<String, Object> command : session.getCommands()) {
            Map<?, ?> params = (Map<?, ?>) command.get("params");
            Object report = params.get("hidReport");
            // A HID command becomes "hid b0,b1" from the first two report bytes. Any other command
            // becomes its type and siriAction.
            out.add(report instanceof byte[]
                    ? "hid " + ((byte[]) report)[0] + "," + ((byte[]) report)[1]
                    : command.get("type") + " " + params.get("siriAction"));
        }
        return out;
    }
}
