package com.evvelin.xcertplay

import com.evvelin.xcertplay.ConnectionSteps.Ev
import com.evvelin.xcertplay.ConnectionSteps.Mark
import com.evvelin.xcertplay.ConnectionSteps.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** How far the observed evidence reaches along the wired and wireless step lists. */
class ConnectionStepsTest {

    @Test
    fun currentRowFollowsTheLastEvidenceSkippingOptionalAndOffRouteRows() {
        // Nothing seen yet: the first row.
        assertEquals(1, ConnectionSteps.current(false, emptySet(), Route.ANY, 0, 0))
        // wd_prompt (4) is optional, so the iPhone found waits on wd_allowed.
        assertEquals(ConnectionSteps.number("wd_allowed", false),
            ConnectionSteps.current(false, setOf(Ev.IPHONE_FOUND), Route.ANY, 0, 0))
        // AUTH_OK proves two rows; the count goes on after the later one.
        assertEquals(20, ConnectionSteps.current(false, setOf(Ev.AUTH_OK), Route.ANY, 0, 0))
        // The row never goes back below furthest or floor, and never past the last row.
        assertEquals(22, ConnectionSteps.current(false, setOf(Ev.AUTH_OK), Route.ANY, 22, 0))
        assertEquals(21, ConnectionSteps.current(false, setOf(Ev.AUTH_OK), Route.ANY, 0, 21))
        assertEquals(23, ConnectionSteps.current(false, setOf(Ev.AUTH_OK), Route.ANY, 40, 0))
        assertEquals(23, ConnectionSteps.current(false, setOf(Ev.PICTURE), Route.ANY, 0, 0))
        // Wireless: after the hotspot the car's Bluetooth row, or the dongle's rows on USB_BT.
        assertEquals(ConnectionSteps.number("wl_car_bt", true),
            ConnectionSteps.current(true, setOf(Ev.HOTSPOT), Route.CAR_BT, 0, 0))
        assertEquals(ConnectionSteps.number("wl_usb_switch", true),
            ConnectionSteps.current(true, setOf(Ev.HOTSPOT), Route.USB_BT, 0, 0))
        // Evidence on a row of the other route does not move the car route on.
        assertEquals(ConnectionSteps.number("wl_car_bt", true),
            ConnectionSteps.current(true, setOf(Ev.HOTSPOT, Ev.DONGLE_UP), Route.CAR_BT, 0, 0))
    }

    @Test
    fun marksPutRouteThenEvidenceThenPositionFirst() {
        val route = Route.CAR_BT
        val fired = setOf(Ev.MFI, Ev.ROUTE_USB, Ev.PORT)
        val current = ConnectionSteps.current(true, fired, route, 0, 0)
        assertEquals(ConnectionSteps.number("wl_bonjour", true), current)
        val marks = ConnectionSteps.marks(true, fired, route, current, false, false)
        fun mark(id: String) = marks[ConnectionSteps.number(id, true) - 1]
        assertEquals(ConnectionSteps.WIRELESS.size, marks.size)
        assertEquals(Mark.DONE, mark("wl_mfi"))
        assertEquals(Mark.NO_EVIDENCE, mark("wl_wifi"))
        assertEquals(Mark.NOT_APPLICABLE, mark("wl_usb_switch"))
        assertEquals(Mark.DONE, mark("wl_port"))
        assertEquals(Mark.NOW, mark("wl_bonjour"))
        assertEquals(Mark.WAIT, mark("wl_paired"))
        // A stall turns only the current row into STUCK; when nothing can be told every
        // unproven row waits, while proven rows stay done.
        assertEquals(Mark.STUCK, ConnectionSteps.marks(true, fired, route, current, true, false)[current - 1])
        val unknown = ConnectionSteps.marks(true, fired, route, current, true, true)
        assertEquals(Mark.WAIT, unknown[current - 1])
        assertEquals(Mark.WAIT, unknown[ConnectionSteps.number("wl_wifi", true) - 1])
        assertEquals(Mark.DONE, unknown[0])
    }

    @Test
    fun stepNumbersAreOneBasedPerListAndUnknownIdsAreRefused() {
        assertEquals(1, ConnectionSteps.number("wd_usb", false))
        assertEquals(1, ConnectionSteps.number("wl_mfi", true))
        assertEquals(ConnectionSteps.WIRELESS.size, ConnectionSteps.number("wl_picture", true))
        assertThrows(IllegalArgumentException::class.java) { ConnectionSteps.number("wl_mfi", false) }
    }
}
