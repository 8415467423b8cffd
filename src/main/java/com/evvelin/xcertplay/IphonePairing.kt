package com.evvelin.xcertplay

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.qipay.R
import com.evvelin.xcertplay.compat.RealApi
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Bluetooth discovery and bonding for an iPhone: lists candidate phones, bonds
 * the one the user picks and hands it to [onPaired].
 */
class IphonePairing(
    val activity: DiPlayActivity,
    val adapter: android.bluetooth.BluetoothAdapter,
    val onPaired: (android.bluetooth.BluetoothDevice) -> Unit,
) {
    /**
     * Shared by stop(), which drops every pending callback posted here.
     */
    val handler = Handler(Looper.getMainLooper())
    var progressDialog: AlertDialog? = null
    var listDialog: AlertDialog? = null
    /**
     * Set once by stop(); after that, complete(), showList() and the discovery-finished hint do
     * nothing, so this object can't be reused.
     */
    var finished = false

    // Candidate phones, in discovery order, and what's on screen right now.
    // Bonded devices are shown too so the user can pick one they already paired —
    // a paired phone gets connected directly with no new pairing dance.
    val found = LinkedHashMap<String, android.bluetooth.BluetoothDevice>()
    var shown: List<android.bluetooth.BluetoothDevice> = emptyList()
    var items: ArrayAdapter<String>? = null
    var hint: TextView? = null

    // Address of the device handed to createBond(), so the bond receiver reacts
    // only to THIS one. Null = no bond in flight.
    var pairingAddress: String? = null

    var receiverRegistered = false

    /** How sure we are that a device is an iPhone; declared in sort order, IPHONE first. */
    enum class Kind { IPHONE, UNKNOWN, NOT_IPHONE }

    companion object {
        // The CarPlay iAP2 service UUID.
        @JvmField
        val IAP2_UUID: UUID =
            UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
        // IAP2_UUID with its 16 bytes in reverse order.
        @JvmField
        val IAP2_UUID_REVERSED: UUID = run {
            // Default ByteBuffer order is big-endian, so the most significant byte goes first;
            // reversing the array swaps the first and last of all 16 bytes.
            val b = ByteBuffer.allocate(16)
            b.putLong(IAP2_UUID.mostSignificantBits); b.putLong(IAP2_UUID.leastSignificantBits)
            val r = ByteBuffer.wrap(b.array().reversedArray())
            // Kotlin evaluates arguments left to right, so the first read gives the most
            // significant half.
            UUID(r.long, r.long)
        }

        /** An iAP2 service UUID or an "iPhone" name makes an iPhone; a known non-phone
         *  Bluetooth class rules one out. Unreadable details (no permission) leave UNKNOWN. */
        fun kind(d: BluetoothDevice): Kind {
            val uuids = runCatching { d.uuids }.getOrNull().orEmpty().map { it.uuid }
            if (IAP2_UUID in uuids || IAP2_UUID_REVERSED in uuids) return Kind.IPHONE
            val major = runCatching { d.bluetoothClass?.majorDeviceClass }.getOrNull()
            if (major != null && major != BluetoothClass.Device.Major.PHONE) return Kind.NOT_IPHONE
            val name = runCatching { d.name }.getOrNull()
            return if (name != null && name.contains("iPhone", ignoreCase = true)) Kind.IPHONE else Kind.UNKNOWN
        }

        /** Whether a device may be offered in the pairing list. */
        fun isCandidate(d: BluetoothDevice): Boolean = kind(d) != Kind.NOT_IPHONE

        /** Registers a receiver that calls [onChange] on every bond-state change; the caller unregisters it. */
        fun watchBonding(ctx: Context, onChange: () -> Unit): BroadcastReceiver {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = onChange()
            }
            ctx.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            return receiver
        }
    }

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val dev: BluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    if (!isCandidate(dev)) return
                    // put() returns null only for a new address: repeat sightings replace the
                    // stored device without redrawing the list.
                    if (found.put(dev.address, dev) == null) refreshList()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Leave the hint alone once the session has ended or a bond is pending; an
                    // empty list turns it into "none found".
                    if (finished || pairingAddress != null) return
                    hint?.setText(activity.getString(
                        if (shown.isEmpty()) R.string.pair_none_found
                        else R.string.pair_searching_hint))
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val dev: BluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    // Only OUR bond — ambient bonds of other phones must not
                    // close this session.
                    if (dev.address != pairingAddress) return
                    // A missing extra yields ERROR, which matches no branch and is ignored like
                    // BOND_BONDING.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR)) {
                        BluetoothDevice.BOND_BONDED -> complete(dev)
                        BluetoothDevice.BOND_NONE -> {
                            pairingAddress = null
                            progressDialog?.dismiss()
                            toast(R.string.pair_failed)
                            showList()
                        }
                        // BOND_BONDING: keep waiting
                    }
                }
            }
        }
    }

    /** Hands a bonded iPhone to [onPaired]; a device that turns out not to be
     *  an iPhone sends the user back to the list. */
    fun complete(dev: android.bluetooth.BluetoothDevice) {
        if (finished) return
        // Any result other than NOT_IPHONE is accepted.
        if (kind(dev) != Kind.NOT_IPHONE) {
            // stop() runs first so discovery, the receiver and the dialogs are gone before the
            // callback takes over.
            stop()
            onPaired.invoke(dev)
            return
        }
        pairingAddress = null
        progressDialog?.dismiss()
        toast(R.string.pair_not_iphone)
        // Don't stack a second list on top of one still showing.
        if (listDialog?.isShowing != true) showList()
    }

    fun discover() {
        try {
            // A running scan is cancelled and restarted; any failure is swallowed, and the hint
            // still says "searching".
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (_: Throwable) {}
        hint?.setText(activity.getString(R.string.pair_searching_hint))
    }

    fun refreshList() {
        // If the bonded set can't be read, only discovered phones are listed.
        val bonded = runCatching { adapter.bondedDevices.filter { isCandidate(it) } }
            .getOrDefault(emptyList())
        // A bonded device wins over its discovered copy, so each address appears once.
        val discovered = found.values.filter { d -> bonded.none { it.address == d.address } }
        // Already-paired phones first — pick one you've paired and it connects
        // with no pairing dance; unpaired discoveries follow.
        shown = (bonded + discovered)
            .sortedBy { it.bondState != android.bluetooth.BluetoothDevice.BOND_BONDED }
        val pairedSuffix = activity.getString(R.string.pair_paired_suffix)
        items?.run {
            clear()
            for (d in shown) {
                // A name that throws or is blank falls back to the address.
                val name = runCatching { d.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: d.address
                add(if (d.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED)
                    "$name \u00b7 $pairedSuffix" else name)
            }
            notifyDataSetChanged()
        }
    }

    fun showList() {
        if (finished) return
        if (activity.isFinishing) return
        val density = activity.resources.displayMetrics.density
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // 20 dp side padding and 10 dp top; at density 2.0 that's 40 px and 20 px.
        val pad = (20 * density).toInt()
        layout.setPadding(pad, pad / 2, pad, 0)
        val hintView = TextView(activity)
        hintView.text = activity.getString(R.string.pair_searching_hint)
        hintView.textSize = 15.0f
        hint = hintView
        layout.addView(hintView)
        // Each showList() replaces items and hint, so refreshList() and discover() update only the
        // newest dialog.
        items = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = ListView(activity)
        list.adapter = items
        list.setOnItemClickListener { _, _, position, _ ->
            val dev = shown.getOrNull(position) ?: return@setOnItemClickListener
            if (kind(dev) == Kind.NOT_IPHONE) {
                toast(R.string.pair_not_iphone)
                return@setOnItemClickListener
            }
            try { adapter.cancelDiscovery() } catch (_: Throwable) {}
            if (dev.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                complete(dev)
                return@setOnItemClickListener
            }
            // Set before createBond() so a bond broadcast that arrives at once already matches
            // this address.
            pairingAddress = dev.address
            val started = runCatching {
                // createBond() is public from API 19; older releases reach it by reflection. A
                // false return or any exception counts as not started.
                if (RealApi.SDK_INT >= 19) dev.createBond()
                else android.bluetooth.BluetoothDevice::class.java
                    .getMethod("createBond").invoke(dev) as Boolean
            }.getOrDefault(false)
            if (!started) {
                pairingAddress = null
                toast(R.string.pair_failed)
            } else {
                // The list's cancel listener is cleared so it can't call stop() while the bond is
                // pending; the bond broadcast drives the session from here.
                listDialog?.setOnCancelListener(null)
                listDialog?.dismiss()
                // Not cancelable: only its Cancel button ends the session, through stop().
                progressDialog = Appearance.dialog(activity)
                    .setTitle(R.string.pair_in_progress_title)
                    .setMessage(R.string.pair_in_progress_message)
                    .setNegativeButton(android.R.string.cancel) { _, _ -> stop() }
                    .setCancelable(false)
                    .show()
            }
        }
        layout.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (280 * density).toInt()))
        // Cancel, back and tapping outside all end the session through stop().
        listDialog = Appearance.dialog(activity)
            .setTitle(R.string.pair_choose_iphone_title)
            .setView(layout)
            .setNeutralButton(R.string.pair_search_again, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> stop() }
            .setOnCancelListener { stop() }
            .create()
        listDialog?.show()
        listDialog?.let { Appearance.followAppDirection(it) }
        // Set after show() so "Search again" doesn't dismiss the dialog.
        listDialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { discover() }
        // Bonded phones fill the list at once; discovered ones are added as broadcasts arrive.
        refreshList()
        discover()
    }

    fun stop() {
        if (finished) return
        finished = true
        handler.removeCallbacksAndMessages(null)
        try { adapter.cancelDiscovery() } catch (_: Throwable) {}
        // Unregister only what was registered, since unregistering an unknown receiver throws.
        if (receiverRegistered) {
            try { activity.unregisterReceiver(receiver) } catch (_: Throwable) {}
        }
        receiverRegistered = false
        listDialog?.setOnCancelListener(null)
        listDialog?.dismiss()
        progressDialog?.dismiss()
    }

    private fun toast(res: Int) {
        Toast.makeText(activity, res, Toast.LENGTH_LONG).show()
    }
}
