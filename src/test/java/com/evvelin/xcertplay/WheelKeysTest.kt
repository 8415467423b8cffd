/*
 * Tests the non-UI side of wheel keys. SteeringWheelKeys saves, loads and clears learned codes and
 * verdicts in "xcertplay_airplay". WheelAction and WheelVerdict storage keys must round-trip and
 * stay distinct, and the built-in code table maps to actions. The gates in
 * CarPlayMediaKeys.onWheelKey decide whether a key is taken. CarPlayMediaKeys is a shared object,
 * so the tests set its fields directly, and the last test reads its learning state inside a
 * synchronized block on it.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.KeyEvent
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WheelKeysTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    @Test
    fun learnedKeysAreSavedAsAWholeMapAndClearedWithTheirVerdicts() {
        SteeringWheelKeys.save(context, mapOf(WheelAction.NEXT to 300, WheelAction.MODE to 301))
        assertEquals(mapOf(WheelAction.NEXT to 300, WheelAction.MODE to 301), SteeringWheelKeys.load(context))
        // A later save replaces the map instead of merging into it.
        SteeringWheelKeys.save(context, mapOf(WheelAction.SIRI to 302))
        assertEquals(mapOf(WheelAction.SIRI to 302), SteeringWheelKeys.load(context))

        // Verdicts and the done flag live in the same preferences as the learned map, and clearAll
        // removes all three kinds of entry.
        prefs.edit().putString("wheel_verdict_back", "reserved:4:").putBoolean("wheel_keys_wizard_done", true).apply()
        SteeringWheelKeys.clearAll(context)
        assertTrue(SteeringWheelKeys.load(context).isEmpty())
        assertFalse(prefs.contains("wheel_verdict_back"))
        assertFalse(prefs.contains("wheel_keys_wizard_done"))
    }

    @Test
    fun storageKeysAndBuiltInCodesMapBothWays() {
        // Every action's storage key maps back to that action, and an unknown key or null gives
        // null.
        WheelAction.entries.forEach { assertEquals(it, WheelAction.forStorageKey(it.storageKey)) }
        assertNull(WheelAction.forStorageKey("no_such_action"))
        assertNull(WheelAction.forStorageKey(null))
        // If two verdicts shared a storage key, the set would be smaller than the number of
        // entries.
        assertEquals(WheelVerdict.entries.size, WheelVerdict.entries.map { it.storageKey }.toSet().size)
        assertEquals(WheelAction.NEXT, SteeringWheelKeys.builtInAction(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals(WheelAction.HANG_UP, SteeringWheelKeys.builtInAction(KeyEvent.KEYCODE_ENDCALL))
        assertNull(SteeringWheelKeys.builtInAction(KeyEvent.KEYCODE_F12))
    }

    @Test
    fun keysReachCarPlayOnlyWhileASessionTakesThem() {
        // With the context set and no controller, there is no session to receive the key.
        CarPlayMediaKeys.appContext = context
        CarPlayMediaKeys.controller = null
        SteeringWheelKeys.save(context, mapOf(WheelAction.NEXT to 300))
        // No controller: the caller keeps the key.
        assertFalse(CarPlayMediaKeys.onWheelKey(300, true, false))
        // Volume keys stay with the car, and codes with no meaning are not taken.
        assertFalse(CarPlayMediaKeys.onWheelKey(KeyEvent.KEYCODE_VOLUME_UP, true, false))
        assertFalse(CarPlayMediaKeys.onWheelKey(KeyEvent.KEYCODE_F12, true, false))
        // MODE is only taken while the CarPlay screen can open the app's home.
        CarPlayMediaKeys.openRenbeDor = null
        assertFalse(CarPlayMediaKeys.onWheelKey(KeyEvent.KEYCODE_BUTTON_MODE, false, true))
        // Clears code 300 so it does not carry into later tests.
        SteeringWheelKeys.clearAll(context)
    }

    @Test
    fun learningStateFollowsStartAndStop() {
        val seen = mutableListOf<WheelKeyInput>()
        CarPlayMediaKeys.startLearning(context) { seen += it }
        CarPlayMediaKeys.learningFocus(true)
        // After startLearning and learningFocus(true) the state text contains learner=on, and
        // after stopLearning it contains learner=off.
        assertTrue(synchronized(CarPlayMediaKeys) { CarPlayMediaKeys.learningStateLocked() }.contains("learner=on"))
        CarPlayMediaKeys.stopLearning()
        assertTrue(synchronized(CarPlayMediaKeys) { CarPlayMediaKeys.learningStateLocked() }.contains("learner=off"))
    }
}
