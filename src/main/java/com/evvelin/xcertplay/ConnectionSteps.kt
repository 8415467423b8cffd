/*
 * Holds two ordered lists of connection rows, wired and wireless, each tied to a label, a group
 * heading and the observed facts that prove it, and turns a set of observed facts into screen
 * state. A caller picks a list with the wireless flag and passes the facts seen so far plus a
 * route. current then gives the 1-based row being waited on, and that number goes into marks to
 * paint every row. Because current never returns less than the furthest or floor values it is
 * given (within the list size), the caller keeps that progress between calls. onRoute hides rows
 * that belong to the other transport.
 */
package com.evvelin.xcertplay

import com.qipay.R

import java.util.LinkedHashSet

/**
 * The ordered connection steps for the wired and the wireless path, and how far the observed
 * evidence reaches along them.
 */
object ConnectionSteps {

    /** One on-screen row. Labels live in strings; this is what each one stands for. */
    data class Step(
        val id: String,
        val label: Int,
        val hint: Int,
        val group: Group,
        /** Observations that prove this step has happened. Any one is enough; empty = unprovable. */
        val evidence: Set<Ev>,
        /** The transport that leads here, for steps that exist only on one of them. */
        val route: Route = Route.ANY,
        /** Has a happy path on which this step never fires, so it never becomes the current row. */
        val optional: Boolean = false,
    )

    /** Which evidence family a step answers to. */
    enum class Group(val title: Int) {
        /**
         * Each group carries the string id of its heading. The wired list uses PREP_WD, USB_ROLE,
         * TRUST, TRANSPORT and PICTURE, and the wireless list uses PREP, BLUETOOTH, AUTH, WIFI and
         * PICTURE. In both lists the rows of one group sit next to each other.
         */
        PREP_WD(R.string.steps_group_prep_wd),
        USB_ROLE(R.string.steps_group_usb_role),
        TRUST(R.string.steps_group_trust),
        TRANSPORT(R.string.steps_group_transport),
        PREP(R.string.steps_group_prep),
        BLUETOOTH(R.string.steps_group_bt),
        AUTH(R.string.steps_group_auth),
        WIFI(R.string.steps_group_wifi),
        PICTURE(R.string.steps_group_picture),
    }

    /** Which transport a step belongs to; ANY matches every route. */
    enum class Route { ANY, CAR_BT, USB_BT }

    /** A fact the app can observe during a connection. */
    enum class Ev {
        /**
         * The facts on these first three lines back the wired rows; MFI, IDENTIFIED,
         * CERT_RECEIVED, AUTH_OK and PICTURE also back wireless rows. Several facts prove more
         * than one row: PAIR_RECORD proves three wired rows at once, and AUTH_OK proves two rows
         * on each path.
         */
        USB_HOST, MFI, IPHONE_FOUND, USB_PROMPT_SHOWN, USB_ALLOWED, USB_IN_EFFECT,
        SWITCH_ACCEPTED, CARPLAY_CONFIG, USBMUX, PAIR_RECORD, CONTROL_OPEN, TRANSPORT, IDENTIFIED,
        CERT_RECEIVED, AUTH_OK, START_SENT, SESSION, DATA, PICTURE,
        /**
         * The facts from HOTSPOT onward appear only in the wireless list. BT_CONTROL lights three
         * rows together, while HOTSPOT, DONGLE_FOUND, WIFI_REQUEST and JOINED each light two.
         */
        HOTSPOT, ROUTE_CAR, ROUTE_USB, DONGLE_FOUND, DONGLE_PROMPT_SHOWN, DONGLE_ALLOWED,
        DONGLE_OPEN, DONGLE_UP, PORT, BONJOUR, PAIR_PROMPT, PAIR_CONFIRMED, PAIRED, TARGET,
        ANSWERED, BT_CONTROL, ID_REQUEST, CERT_REQUEST, SUBSCRIBED,
        WIFI_REQUEST, WIFI_SENT, JOINED, DTI, FOUND_CAR,
    }

    // ── The wired path ──

    val WIRED = listOf(
        newStep("wd_usb", R.string.step_wd_usb, R.string.step_wd_usb_hint, Group.PREP_WD, Ev.USB_HOST),
        newStep("wd_mfi", R.string.step_wd_mfi, R.string.step_wd_mfi_hint, Group.PREP_WD, Ev.MFI),
        newStep("wd_found", R.string.step_wd_found, R.string.step_wd_found_hint, Group.PREP_WD, Ev.IPHONE_FOUND),

        newStep("wd_prompt", R.string.step_wd_prompt, R.string.step_wd_prompt_hint, Group.USB_ROLE,
            Ev.USB_PROMPT_SHOWN, optional = true),
        newStep("wd_allowed", R.string.step_wd_allowed, R.string.step_wd_allowed_hint, Group.USB_ROLE,
            Ev.USB_ALLOWED),
        newStep("wd_permission", R.string.step_wd_permission, R.string.step_wd_permission_hint, Group.USB_ROLE, Ev.USB_IN_EFFECT),
        newStep("wd_switch", R.string.step_wd_switch, R.string.step_wd_switch_hint, Group.USB_ROLE,
            Ev.SWITCH_ACCEPTED, optional = true),
        newStep("wd_carplay", R.string.step_wd_carplay, R.string.step_wd_carplay_hint, Group.USB_ROLE, Ev.CARPLAY_CONFIG),
        newStep("wd_config", R.string.step_wd_config, R.string.step_wd_config_hint, Group.USB_ROLE, Ev.USBMUX),

        newStep("wd_unlocked", R.string.step_wd_unlocked, R.string.step_wd_unlocked_hint, Group.TRUST, Ev.PAIR_RECORD),
        newStep("wd_trusted", R.string.step_wd_trusted, R.string.step_wd_trusted_hint, Group.TRUST, Ev.PAIR_RECORD),
        newStep("wd_trust_saved", R.string.step_wd_trust_saved, R.string.step_wd_trust_saved_hint, Group.TRUST, Ev.PAIR_RECORD),
        newStep("wd_control", R.string.step_wd_control, R.string.step_wd_control_hint, Group.TRUST, Ev.CONTROL_OPEN),
        newStep("wd_transport", R.string.step_wd_transport, R.string.step_wd_transport_hint, Group.TRANSPORT, Ev.TRANSPORT),
        newStep("wd_address", R.string.step_wd_address, R.string.step_wd_address_hint, Group.TRANSPORT, Ev.TRANSPORT),
        newStep("wd_identified", R.string.step_wd_identified, R.string.step_wd_identified_hint, Group.TRANSPORT, Ev.IDENTIFIED),
        newStep("wd_cert", R.string.step_wd_cert, R.string.step_wd_cert_hint, Group.TRANSPORT, Ev.CERT_RECEIVED),
        newStep("wd_identity", R.string.step_wd_identity, R.string.step_wd_identity_hint, Group.TRANSPORT, Ev.AUTH_OK),
        newStep("wd_auth", R.string.step_wd_auth, R.string.step_wd_auth_hint, Group.TRANSPORT, Ev.AUTH_OK),

        newStep("wd_discoverable", R.string.step_wd_discoverable,
            R.string.step_wd_discoverable_hint, Group.PICTURE, Ev.START_SENT),
        newStep("wd_session", R.string.step_wd_session, R.string.step_wd_session_hint, Group.PICTURE, Ev.SESSION),
        newStep("wd_data", R.string.step_wd_data, R.string.step_wd_data_hint, Group.PICTURE, Ev.DATA),
        newStep("wd_picture", R.string.step_wd_picture, R.string.step_wd_picture_hint, Group.PICTURE, Ev.PICTURE),
    )

    // ── The wireless path ──

    val WIRELESS = listOf(
        newStep("wl_mfi", R.string.step_wl_mfi, R.string.step_wl_mfi_hint, Group.PREP, Ev.MFI),
        newStep("wl_wifi", R.string.step_wl_wifi, R.string.step_wl_wifi_hint, Group.PREP, Ev.HOTSPOT),
        newStep(
            "wl_hotspot", R.string.step_wl_hotspot, R.string.step_wl_hotspot_hint, Group.PREP,
            Ev.HOTSPOT,
        ),

        // Route-specific rows: the car's own Bluetooth, or a USB dongle
        newStep(
            "wl_car_bt", R.string.step_wl_car_bt, R.string.step_wl_car_bt_hint, Group.BLUETOOTH, Ev.ROUTE_CAR,
            route = Route.CAR_BT,
        ),
        newStep("wl_usb_switch", R.string.step_wl_usb_switch, R.string.step_wl_usb_switch_hint, Group.BLUETOOTH, Ev.ROUTE_USB, route = Route.USB_BT),
        newStep("wl_usb_port", R.string.step_wl_usb_port, R.string.step_wl_usb_port_hint, Group.BLUETOOTH, Ev.DONGLE_FOUND, route = Route.USB_BT),
        newStep("wl_dongle", R.string.step_wl_dongle, R.string.step_wl_dongle_hint, Group.BLUETOOTH, Ev.DONGLE_FOUND, route = Route.USB_BT),
        newStep("wl_dongle_prompt", R.string.step_wl_dongle_prompt, R.string.step_wl_dongle_prompt_hint, Group.BLUETOOTH, Ev.DONGLE_PROMPT_SHOWN, route = Route.USB_BT, optional = true),
        newStep("wl_dongle_allowed", R.string.step_wl_dongle_allowed, R.string.step_wl_dongle_allowed_hint, Group.BLUETOOTH, Ev.DONGLE_ALLOWED, route = Route.USB_BT),
        newStep("wl_dongle_permission", R.string.step_wl_dongle_permission, R.string.step_wl_dongle_permission_hint, Group.BLUETOOTH, Ev.DONGLE_OPEN, route = Route.USB_BT),
        newStep("wl_dongle_io", R.string.step_wl_dongle_io, R.string.step_wl_dongle_io_hint, Group.BLUETOOTH, Ev.DONGLE_UP, route = Route.USB_BT),
        newStep("wl_port", R.string.step_wl_port, R.string.step_wl_port_hint, Group.BLUETOOTH, Ev.PORT),
        newStep("wl_bonjour", R.string.step_wl_bonjour, R.string.step_wl_bonjour_hint, Group.BLUETOOTH, Ev.BONJOUR),
        newStep(
            "wl_pair_prompt", R.string.step_wl_pair_prompt, R.string.step_wl_pair_prompt_hint,
            Group.BLUETOOTH, Ev.PAIR_PROMPT, optional = true,
        ),
        newStep(
            "wl_pair_confirmed", R.string.step_wl_pair_confirmed, R.string.step_wl_pair_confirmed_hint,
            Group.BLUETOOTH, Ev.PAIR_CONFIRMED, optional = true,
        ),
        newStep("wl_paired", R.string.step_wl_paired, R.string.step_wl_paired_hint, Group.BLUETOOTH, Ev.PAIRED),
        newStep("wl_target", R.string.step_wl_target, R.string.step_wl_target_hint, Group.BLUETOOTH, Ev.TARGET),
        newStep("wl_answered", R.string.step_wl_answered, R.string.step_wl_answered_hint, Group.BLUETOOTH, Ev.ANSWERED),
        newStep("wl_recognised", R.string.step_wl_recognised, R.string.step_wl_recognised_hint, Group.BLUETOOTH, Ev.BT_CONTROL),
        newStep("wl_bt_channel", R.string.step_wl_bt_channel, R.string.step_wl_bt_channel_hint, Group.BLUETOOTH, Ev.BT_CONTROL),
        newStep("wl_link", R.string.step_wl_link, R.string.step_wl_link_hint, Group.BLUETOOTH, Ev.BT_CONTROL),

        newStep("wl_id_request", R.string.step_wl_id_request, R.string.step_wl_id_request_hint, Group.AUTH, Ev.ID_REQUEST),
        newStep("wl_identified", R.string.step_wl_identified, R.string.step_wl_identified_hint, Group.AUTH, Ev.IDENTIFIED),
        newStep("wl_cert_request", R.string.step_wl_cert_request, R.string.step_wl_cert_request_hint, Group.AUTH, Ev.CERT_REQUEST),
        newStep("wl_cert_received", R.string.step_wl_cert_received, R.string.step_wl_cert_received_hint, Group.AUTH, Ev.CERT_RECEIVED),
        newStep("wl_identity", R.string.step_wl_identity, R.string.step_wl_identity_hint, Group.AUTH, Ev.AUTH_OK),
        newStep("wl_auth", R.string.step_wl_auth, R.string.step_wl_auth_hint, Group.AUTH, Ev.AUTH_OK),
        newStep("wl_car_confirmed", R.string.step_wl_car_confirmed, R.string.step_wl_car_confirmed_hint, Group.AUTH, Ev.SUBSCRIBED),
        // No evidence can prove this one, so it is never marked done
        newStep("wl_asked", R.string.step_wl_asked, R.string.step_wl_asked_hint, Group.AUTH, optional = true),
        newStep("wl_allowed", R.string.step_wl_allowed, R.string.step_wl_allowed_hint, Group.AUTH, Ev.WIFI_REQUEST),

        newStep("wl_wifi_request", R.string.step_wl_wifi_request, R.string.step_wl_wifi_request_hint, Group.WIFI, Ev.WIFI_REQUEST),
        newStep("wl_join_ready", R.string.step_wl_join_ready, R.string.step_wl_join_ready_hint, Group.WIFI, Ev.WIFI_SENT),
        newStep("wl_wifi_received", R.string.step_wl_wifi_received, R.string.step_wl_wifi_received_hint, Group.WIFI, Ev.JOINED),
        newStep("wl_joined", R.string.step_wl_joined, R.string.step_wl_joined_hint, Group.WIFI, Ev.JOINED),
        newStep("wl_dti", R.string.step_wl_dti, R.string.step_wl_dti_hint, Group.WIFI, Ev.DTI, optional = true),
        newStep("wl_found_car", R.string.step_wl_found_car, R.string.step_wl_found_car_hint, Group.PICTURE, Ev.FOUND_CAR),
        newStep("wl_picture", R.string.step_wl_picture, R.string.step_wl_picture_hint, Group.PICTURE, Ev.PICTURE),
    )

    /**
     * The vararg collapses duplicate facts into a set, and passing none gives an empty set, which
     * is how wl_asked becomes unprovable. Because route and optional follow the vararg, callers
     * must pass them by name.
     */
    private fun newStep(
        id: String,
        label: Int,
        hint: Int,
        group: Group,
        vararg evidence: Ev,
        route: Route = Route.ANY,
        optional: Boolean = false,
    ): Step = Step(id, label, hint, group, evidence.toSet(), route, optional)

    // ── Computed, never stored ───────────────────────────────────────────────

    /**
     * The 1-based number of the row the connection is waiting on: the first required step on
     * this route after the last one with evidence, never below [furthest] or [floor].
     */
    fun current(
        wireless: Boolean,
        fired: Set<Ev>,
        route: Route,
        furthest: Int,
        floor: Int,
    ): Int {
        // steps is indexed from 0, while the returned number and the furthest and floor arguments
        // count from 1.
        val steps = of(wireless)
        // anchor is the last on-route row whose evidence shares any fact with fired, or -1 if none
        // does. A row with empty evidence never matches. Where several rows share a fact, the last
        // one wins: PAIR_RECORD alone on the wired path gives anchor 11 (wd_trust_saved).
        val anchor = steps.indexOfLast { onRoute(it, route) && it.evidence.any(fired::contains) }
        // If no suitable row follows the anchor, the last row is used.
        var lit = steps.size
        for (i in anchor + 1 until steps.size) {
            // Optional and off-route rows are skipped. With fired = {USB_HOST, MFI, IPHONE_FOUND},
            // anchor is 2, optional wd_prompt at index 3 is passed over, and wd_allowed at index 4
            // gives lit = 5.
            if (onRoute(steps[i], route) && !steps[i].optional) {
                lit = i + 1
                break
            }
        }
        // Taking the maximum keeps the row from moving back. With lit 3, furthest 7 and floor 0,
        // the result is 7. Values above the list size are clamped to the last row.
        val placed = maxOf(lit, maxOf(furthest, floor)).coerceIn(1, steps.size)
        return placed
    }

    /** Every step's mark, for painting the whole column at once. */
    fun marks(
        wireless: Boolean,
        evidence: Set<Ev>,
        route: Route,
        current: Int,
        stalled: Boolean,
        cannotTell: Boolean,
    ): List<Mark> {
        // The order of the when branches sets precedence. Route comes first, so an off-route row
        // with evidence still shows NOT_APPLICABLE. Evidence comes next, so DONE survives
        // cannotTell.
        val steps = of(wireless)
        return steps.mapIndexed { index, step ->
            when {
                !onRoute(step, route) -> Mark.NOT_APPLICABLE
                step.evidence.any(evidence::contains) -> Mark.DONE
                // When nothing can be told, every on-route row without evidence shows WAIT,
                // whatever current is.
                cannotTell -> Mark.WAIT
                // index is 0-based and current 1-based, hence the +1. Earlier rows without proof
                // show NO_EVIDENCE, including skipped optional rows and wl_asked. With current 5,
                // indexes 0 to 3 fall here and index 4 is the current row.
                index + 1 < current -> Mark.NO_EVIDENCE
                index + 1 == current -> if (stalled) Mark.STUCK else Mark.NOW
                else -> Mark.WAIT
            }
        }
    }

    /** The 1-based position of the step with this id. */
    fun number(id: String, wireless: Boolean): Int =
        of(wireless).indexOfFirst { it.id == id }.also {
            // indexOfFirst gives -1 for an unknown id. require then throws
            // IllegalArgumentException instead of returning 0. With duplicate ids, the first match
            // is used.
            require(it >= 0) { "no step $id" }
        } + 1

    /**
     * The lists are shared, fixed objects, so row numbers computed from either list stay valid
     * between calls.
     */
    fun of(wireless: Boolean): List<Step> = if (wireless) WIRELESS else WIRED

    /** Whether [step] applies on [route]; ANY on either side matches. */
    fun onRoute(step: Step, route: Route): Boolean =
        step.route == Route.ANY || route == Route.ANY || step.route == route

    /**
     * A row gets exactly one mark. The branch order in marks decides between them when several
     * could apply.
     */
    enum class Mark {
        /** Evidence present. */
        DONE,
        /** Passed, but nothing says it got done. */
        NO_EVIDENCE,
        /** The row the connection stopped on. */
        STUCK,
        /** The row the connection is on now. */
        NOW,
        /** Not reached yet, or nothing can be told. */
        WAIT,
        /** Not on this route. */
        NOT_APPLICABLE,
    }

}
