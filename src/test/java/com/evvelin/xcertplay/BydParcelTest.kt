package com.evvelin.xcertplay

import com.evvelin.xcertplay.hud.BydAppleManeuver
import com.evvelin.xcertplay.hud.BydClusterFrame
import com.evvelin.xcertplay.hud.BydParcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BydParcelTest {
    @Test
    fun readsTheValueOfAServiceCallReply() {
        assertEquals(4, BydParcel.value("Result: Parcel(00000000 00000004   '........')"))
        // Float bits come back as the raw int: 72 km/h.
        assertEquals(72f, java.lang.Float.intBitsToFloat(BydParcel.value("Result: Parcel(00000000 42900000   '.......B')")!!))
        // An exception code, a short reply or no reply give no value.
        assertNull(BydParcel.value("Result: Parcel(ffffffff 00000004   '........')"))
        assertNull(BydParcel.value("Result: Parcel(00000000    '....')"))
        assertNull(BydParcel.value("service: not found"))
        assertNull(BydParcel.value(null))
    }

    @Test
    fun turnsAppleManeuversIntoHudFrames() {
        assertEquals(BydClusterFrame("Main St", 2, 0, 120), BydParcel.from(BydAppleManeuver(1, "Main St", 120)))
        // "Take exit 3" of a roundabout keeps its exit number.
        assertEquals(BydClusterFrame("", 11, 3, 0), BydParcel.from(BydAppleManeuver(30, null, -5)))
        assertEquals(7, BydParcel.from(BydAppleManeuver(48, "x", 1))!!.icon)
        assertNull(BydParcel.from(BydAppleManeuver(99, "x", 1)))
    }
}
