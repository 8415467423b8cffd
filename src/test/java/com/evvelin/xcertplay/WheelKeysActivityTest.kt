/*
 * Drives WheelKeysActivity the way a user would, in a 1024x600 landscape configuration. Tests
 * click views found by label or tag and dispatch key events through press or pass codes straight
 * to onKey. They also move the main looper's clock forward. Results come from the visible texts,
 * the page phase, SteeringWheelKeys.load, SteeringWheelKeys.pendingFlash and the "wheel_verdict_"
 * entries in "xcertplay_airplay". Each test starts with the learned keys and verdicts cleared and
 * pendingFlash null. Without the WHEEL_ACTION extra the page opens on PICK. With it, the page runs
 * that single action.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.qipay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** The steering-wheel key wizard as DiPlayActivity opens it: picking actions, learning keys and the verdicts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class WheelKeysActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Learned verdicts and the wizard-done flag are read from these preferences, which clearAll
     * empties before each test.
     */
    private val prefs = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    @Before
    fun clean() {
        SteeringWheelKeys.clearAll(app)
        SteeringWheelKeys.pendingFlash = null
    }

    @Test
    fun fullRunLearnsAKeyKeepsASystemVerdictAndLeavesASummary() {
        val wizard = Robolectric.buildActivity(WheelKeysActivity::class.java).setup().get()
        assertEquals(WheelKeysActivity.Phase.PICK, wizard.phase)
        // Keep NEXT of the common selection and add OPEN_MAPS; the queue follows the declaration order.
        listOf("open_maps", "play_pause", "previous", "call", "hang_up", "siri").forEach { tag ->
            all(wizard).first { it.tag == tag }.performClick()
        }
        click(wizard, "Start learning (2)")
        // After the clicks, the button label counts two actions, and the first step shows 1 of 2
        // in the media group.
        assertTrue(texts(wizard).contains(wizard.getString(R.string.wheel5_step, 1, 2, wizard.getString(R.string.wheel5_group_media))))

        // press returns true because the page consumed the F5 key down.
        assertTrue(press(wizard, KeyEvent.KEYCODE_F5))
        settle()
        click(wizard, wizard.getString(R.string.wheel5_confirm))
        // Confirming stores NEXT mapped to F5, and the run moves on to the second action.
        assertEquals(mapOf(WheelAction.NEXT to KeyEvent.KEYCODE_F5), SteeringWheelKeys.load(app))

        // A media key reaches CarPlay through the media session, so it is only noted.
        press(wizard, KeyEvent.KEYCODE_MEDIA_NEXT)
        settle()
        assertTrue(texts(wizard).contains(wizard.getString(R.string.wheel5_v_system)))
        click(wizard, wizard.getString(R.string.wheel5_next))
        // The verdict is stored under the action's storage key as three colon-separated parts: the
        // verdict, the key code and an empty last part.
        assertEquals("system:${KeyEvent.KEYCODE_MEDIA_NEXT}:", prefs.getString("wheel_verdict_open_maps", null))
        assertTrue(prefs.getBoolean("wheel_keys_wizard_done", false))
        // The pending flash lists both actions the run went through, has no skipped ones and holds
        // the value 2. The full run also sets the done flag and finishes the page.
        assertEquals(WheelFlash(listOf(WheelAction.NEXT, WheelAction.OPEN_MAPS), emptySet(), 2), SteeringWheelKeys.pendingFlash)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun keyVerdictsFollowTheOrderedRules() {
        // Learning BACK takes the back key itself, and BACK/HOME codes are reserved.
        single(WheelAction.BACK).let { assertTrue(press(it, KeyEvent.KEYCODE_BACK)); settle(); assertVerdict(it, R.string.wheel5_v_reserved) }
        // A volume key on any step belongs to the system.
        single(WheelAction.SIRI).let { press(it, KeyEvent.KEYCODE_VOLUME_UP); settle(); assertVerdict(it, R.string.wheel5_v_system) }
        // A knob key from the window is passed on outside knob steps; from the MCU it is reserved there.
        single(WheelAction.CALL).let {
            press(it, KeyEvent.KEYCODE_DPAD_LEFT); settle()
            // On a step that is not a knob step, a DPAD_LEFT from the window shows no verdict. The
            // same code through onKey is shown as reserved.
            assertVerdict(it, null)
            it.onKey(KeyEvent.KEYCODE_DPAD_LEFT); settle()
            assertVerdict(it, R.string.wheel5_v_reserved)
        }
        // On the KNOB_LEFT step the window's DPAD_LEFT is consumed and judged as a system key.
        single(WheelAction.KNOB_LEFT).let { assertTrue(press(it, KeyEvent.KEYCODE_DPAD_LEFT)); settle(); assertVerdict(it, R.string.wheel5_v_system) }
        single(WheelAction.MODE).let { it.onKey(KeyEvent.KEYCODE_POWER); settle(); assertVerdict(it, R.string.wheel5_v_reserved) }
        // A code already learned for another action can be seen but not confirmed.
        SteeringWheelKeys.save(app, mapOf(WheelAction.PLAY_PAUSE to 300))
        single(WheelAction.NEXT).let {
            it.onKey(300); settle()
            assertTrue(texts(it).contains(it.getString(R.string.wheel_keys_conflict, SteeringWheelKeys.name(it, WheelAction.PLAY_PAUSE))))
            assertFalse(find(it, it.getString(R.string.wheel5_confirm)).isEnabled)
        }
    }

    @Test
    fun volumeStepsTellCarHandledFromHardwareAndTryTheKey() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The volume is set to 5 before the page opens, so the change to 6 afterwards is one the
        // page's polling can see.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val up = single(WheelAction.VOLUME_UP)
        // The car changes the music volume itself; the poll sees it and no key arrives.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        settle()
        assertVerdict(up, R.string.wheel5_v_car)
        click(up, up.getString(R.string.wheel5_try))
        // A volume broadcast for the music stream, going from 6 to 7, makes the try step show its
        // music text.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
            .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 6)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 7))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(up).contains(up.getString(R.string.wheel5_try_music)))
        click(up, up.getString(R.string.wheel5_next))
        // Here the middle part is empty and the last part is the music stream type.
        assertEquals("car_handled::${AudioManager.STREAM_MUSIC}", prefs.getString("wheel_verdict_volume_up", null))
        // A single-action run does not mark the wizard as done.
        assertFalse(prefs.contains("wheel_keys_wizard_done"))
        assertTrue(up.isFinishing)

        val down = single(WheelAction.VOLUME_DOWN)
        click(down, down.getString(R.string.wheel5_pressed_nothing))
        // Saying nothing happened on the volume-down step gives the hardware verdict.
        assertVerdict(down, R.string.wheel5_v_hw)
    }

    @Test
    fun leavingThePageOnAHomeStepMeansTheSystemTookTheKey() {
        val controller = singleController(WheelAction.HOME)
        // Pausing and stopping while the HOME step is showing, then coming back, counts as the
        // system taking the key, and the verdict is stored as "reserved::".
        controller.pause().stop()
        controller.restart().resume()
        val page = controller.get()
        assertVerdict(page, R.string.wheel5_v_reserved)
        click(page, page.getString(R.string.wheel5_next))
        assertEquals("reserved::", prefs.getString("wheel_verdict_home", null))
    }

    @Test
    fun silenceShowsAHintAndNoSuchKeySkips() {
        val page = single(WheelAction.CALL)
        // Fifteen silent seconds on the looper clock bring up the nothing-received hint, and retry
        // clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(texts(page).contains(page.getString(R.string.wheel5_nothing_received)))
        click(page, page.getString(R.string.wheel5_retry))
        assertFalse(texts(page).contains(page.getString(R.string.wheel5_nothing_received)))
        click(page, page.getString(R.string.wheel5_no_such_key))
        // Skipping with no-such-key puts CALL in both the action list and the skipped set, with
        // the value 0.
        assertEquals(WheelFlash(listOf(WheelAction.CALL), setOf(WheelAction.CALL), 0), SteeringWheelKeys.pendingFlash)
        assertTrue(page.isFinishing)
    }

    @Test
    fun aRecreatedRunResumesItsStepAndBackReturnsToThePickPage() {
        val controller = Robolectric.buildActivity(WheelKeysActivity::class.java).setup()
        // These labels use the English resources. Six is the size of the default selection.
        click(controller.get(), "Start learning (6)")
        controller.get().onKey(KeyEvent.KEYCODE_F5)
        settle()
        click(controller.get(), controller.get().getString(R.string.wheel5_confirm))
        // Recreating keeps the RUN phase and moves to step 2 of 6, because the first step was
        // confirmed before recreating.
        controller.recreate()
        val page = controller.get()
        assertEquals(WheelKeysActivity.Phase.RUN, page.phase)
        assertTrue(texts(page).contains(page.getString(R.string.wheel5_step, 2, 6, page.getString(R.string.wheel5_group_media))))
        click(page, page.getString(R.string.back))
        assertEquals(WheelKeysActivity.Phase.PICK, page.phase)
        // The on-screen back button only returns to PICK. page.back() then finishes the page and
        // leaves a flash for the one confirmed action.
        assertFalse(page.isFinishing)
        page.back()
        assertEquals(WheelFlash(listOf(WheelAction.PLAY_PAUSE), emptySet(), 1), SteeringWheelKeys.pendingFlash)
        assertTrue(page.isFinishing)
    }

    private fun singleController(action: WheelAction): ActivityController<WheelKeysActivity> =
        Robolectric.buildActivity(WheelKeysActivity::class.java,
            Intent(app, WheelKeysActivity::class.java).putExtra("com.evvelin.xcertplay.extra.WHEEL_ACTION", action.storageKey)).setup()

    private fun single(action: WheelAction) = singleController(action).get()

    private fun press(page: Activity, code: Int): Boolean {
        // Sends both key down and key up but returns whether the page consumed the down, which is
        // what the tests assert.
        val consumed = page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        return consumed
    }

    /** Lets the 1.5 s wait after the first signal pass. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))

    private fun assertVerdict(page: Activity, expected: Int?) {
        val all = listOf(R.string.wheel5_v_system, R.string.wheel5_v_reserved, R.string.wheel5_v_hw, R.string.wheel5_v_car)
        // Only the text before the first "%" of each verdict string is compared, so formatted
        // verdicts still match. The list must hold exactly the expected verdict, or be empty for
        // null.
        val shown = texts(page).let { t -> all.filter { id -> t.any { it.startsWith(page.getString(id).substringBefore("%")) } } }
        assertEquals(listOfNotNull(expected), shown)
    }

    private fun all(page: Activity): List<View> = mutableListOf<View>().also { collect(page.window.decorView, it) }

    private fun collect(view: View, out: MutableList<View>) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts and find
        // see only what is on screen.
        if (view.visibility != View.VISIBLE) return
        out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun texts(page: Activity) = all(page).filterIsInstance<TextView>().map { it.text.toString() }

    private fun find(page: Activity, label: String): View =
        all(page).firstOrNull { (it as? TextView)?.text?.toString() == label } ?: throw AssertionError("no $label in ${texts(page)}")

    private fun click(page: Activity, label: String) {
        // performClick returns true only when a click listener ran. Idling afterwards lets the
        // posted UI updates happen before the next check.
        assertTrue(find(page, label).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
