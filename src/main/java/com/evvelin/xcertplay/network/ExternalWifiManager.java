/*
 * Offers the head unit's current Wi-Fi network in place of a hotspot, reporting its name,
 * password, security and channel. start checks, in order, the calling thread, the timeout, the
 * hotspot and Wi-Fi state, the joined network, its security, the saved password and the channel,
 * throwing ExternalWifiException with a user-facing message at the first one that fails. It then
 * polls the network interfaces every 200 ms until one has an IPv6 link-local address and returns a
 * WirelessHotspotInfo built from the station and that interface. current, securityOf and channelOf
 * read the joined network; close only sets the flag that ends the polling.
 */
package com.evvelin.xcertplay.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evvelin.xcertplay.compat.Api19Kt;
import com.evvelin.xcertplay.compat.RealApi;
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ExternalWifiManager implements WirelessHotspotManager {

    /**
     * Matched as name prefixes, so "ap" drops every interface whose name starts with those
     * letters; a name matching none stays a candidate.
     */
    public static final List<String> EXCLUDED = Arrays.asList(
        "ap", "softap", "swlan", "p2p", "rmnet", "dummy", "sit", "tun", "rndis", "usb", "lo"
    );
    /**
     * Receives one-line progress notes from start.
     */
    public final Function1<String, Unit> onDiagnostic;
    public final Context appContext;
    /**
     * Set by close from another thread and read before each poll round, hence volatile.
     */
    public volatile boolean closed;
    /**
     * Maps an SSID to its saved password, or to null when none is saved; start casts the result to
     * String.
     */
    public final Function1 passwordFor;

    public ExternalWifiManager(Context context, Function1 passwordFor, Function1<String, Unit> onDiagnostic) {
        this.passwordFor = passwordFor;
        this.onDiagnostic = onDiagnostic;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Integer associatedClients() {
        return null;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public void onCarPlayConfirmed() {
    }

    @Override
    public WirelessHotspotInfo start(long timeoutMillis) throws IOException {
        // start sleeps and polls for up to timeoutMillis, so it refuses to block the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ExternalWifiManager.start must not run on the main thread");
        }
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeoutMillis must be positive");
        }

        WifiManager wifiManager = Api19Kt.systemService(this.appContext, WifiManager.class);
        if (wifiManager == null) {
            throw new IllegalStateException("WifiManager is unavailable");
        }

        // Boolean.TRUE.equals treats a null answer as the hotspot being off.
        if (Boolean.TRUE.equals(SystemHotspotControl.isOnOrStarting(this.appContext))) {
            throw new ExternalWifiException(ExternalWifiException.Reason.HOTSPOT_ON, "External Wi-Fi needs the hotspot off: switch off the head unit's hotspot (it cannot be a Wi-Fi client at the same time), then connect again");
        }

        Boolean wifiEnabled;
        try {
            wifiEnabled = wifiManager.isWifiEnabled();
        } catch (Throwable ignored) {
            // An unknown Wi-Fi state does not stop start; the station check below then decides.
            wifiEnabled = null;
        }
        if (Boolean.FALSE.equals(wifiEnabled)) {
            throw new ExternalWifiException(ExternalWifiException.Reason.WIFI_OFF, "Turn on Wi-Fi and join the network you want to use, then connect again");
        }

        // Null when no network is joined or its name is unreadable; see current.
        Station station = current(this.appContext);
        if (station == null) {
            throw new ExternalWifiException(ExternalWifiException.Reason.NOT_CONNECTED, "Join a Wi-Fi network on the head unit first (external Wi-Fi uses the network it is connected to)");
        }

        Iap2WirelessSecurity security = station.security;
        if (security == null) {
            throw new ExternalWifiException(ExternalWifiException.Reason.ENTERPRISE, "This Wi-Fi uses enterprise (802.1X) security, which the iPhone cannot join from CarPlay. Use a normal WPA2/WPA3 network");
        }

        // The password is looked up by the network's SSID; null means none is saved.
        String password = (String) this.passwordFor.invoke(station.ssid);
        if (password == null) {
            throw new ExternalWifiException(ExternalWifiException.Reason.PASSWORD_NEEDED, "Enter the Wi-Fi password for this network in Free Auto so the iPhone can join it");
        }
        // Open networks skip the length check, so any saved password, even an empty one, is
        // accepted; otherwise 7 characters fail, 63 pass and 64 fail.
        if (security != Iap2WirelessSecurity.NONE) {
            int length = password.length();
            if (8 > length || length >= 64) {
                throw new ExternalWifiException(ExternalWifiException.Reason.PASSWORD_NEEDED, "The saved Wi-Fi password is not 8–63 characters; enter it again in Free Auto");
            }
        }

        Integer frequencyMhz = station.frequencyMhz;
        // Null when the frequency is unknown or outside every band channelOf knows.
        Integer channel = frequencyMhz != null ? channelOf(frequencyMhz) : null;
        if (channel == null) {
            throw new ExternalWifiException(ExternalWifiException.Reason.CHANNEL_UNKNOWN, "Could not read the Wi-Fi channel of the connected network; reconnect to Wi-Fi and try again");
        }

        int mhz = frequencyMhz;
        // Example: 2437 MHz gives "2.4 GHz" and channel 6; a frequency that has a channel but
        // falls outside these ranges is labelled "Auto".
        String band = 5160 <= mhz && mhz < 5896 ? "5 GHz" :
                (2412 <= mhz && mhz < 2485 ? "2.4 GHz" :
                (5955 <= mhz && mhz < 7116 ? "6 GHz" : "Auto"));

        // frequencyKnown is always true here, since the channel check above needed the frequency.
        this.onDiagnostic.invoke("external Wi-Fi station security=" + security + " channel=" + channel
                + " band=" + band + " frequencyKnown=" + (station.frequencyMhz != null)
                + " bssidKnown=" + (station.bssid != null));

        // elapsedRealtime is not moved by wall-clock changes, so the deadline holds across them.
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        while (!this.closed) {
            ClientInterface client = null;
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    // A candidate is an up interface outside EXCLUDED with an IPv6 link-local
                    // address; pick the candidate interface with the highest score.
                    int bestScore = Integer.MIN_VALUE;
                    for (NetworkInterface ni : Collections.list(networkInterfaces)) {
                        String name = ni.getName();
                        boolean excluded = false;
                        for (String prefix : EXCLUDED) excluded |= name.startsWith(prefix);
                        if (excluded || !ni.isUp()) continue;
                        Inet6Address linkLocal = null;
                        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                            // Only the first link-local address of each interface is kept.
                            if (linkLocal == null && address instanceof Inet6Address && address.isLinkLocalAddress()) {
                                linkLocal = (Inet6Address) address;
                            }
                        }
                        if (linkLocal == null) continue;
                        // A Wi-Fi client interface (wlan*) ranks above any other one left.
                        int score = name.startsWith("wlan") ? 1 : 0;
                        // The strict comparison keeps the earliest interface on a tie: the first
                        // wlan one found wins, and a non-wlan one is used only when no wlan
                        // candidate exists.
                        if (bestScore < score) {
                            bestScore = score;
                            client = new ClientInterface(name, linkLocal);
                        }
                    }
                }
            } catch (SocketException e) {
            }
            if (client != null) {
                this.onDiagnostic.invoke("external Wi-Fi iface=" + client.name + " family=IPv6 linkLocal=true");
                // station.frequencyMhz is non-null here, because the channel was found from it.
                return new WirelessHotspotInfo(station.ssid, password, security, channel, station.frequencyMhz, station.bssid, client.name, client.hostAddress, band, WirelessHotspotBackend.EXTERNAL_WIFI);
            }
            // The deadline is checked only after a round finds nothing, so a round that finds an
            // interface returns even past the deadline.
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("Timed out after " + timeoutMillis + "ms waiting for the Wi-Fi interface's IPv6 link-local address");
            }
            SystemClock.sleep(200L);
        }
        // Reached only once close has been called, including before the first round.
        throw new IllegalStateException("ExternalWifiManager is closed");
    }

    /** The joined Wi-Fi network, or null when the head unit is joined to none. */
    public static Station current(Context context) {
        WifiManager wm = Api19Kt.systemService(context, WifiManager.class);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // A network id of -1 means no network is joined.
        if (info == null || info.getNetworkId() == -1) return null;
        String ssid = RenbeDorHotspotName.INSTANCE.unquoted(info.getSSID());
        // "<unknown ssid>" is what the system reports when the name is hidden from the app.
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) return null;
        String bssid = info.getBSSID();
        // The placeholder the system gives apps that may not see the real one.
        if ("02:00:00:00:00:00".equals(bssid)) bssid = null;
        // A frequency of zero or less is reported as unknown (null).
        int frequency = info.getFrequency();
        return new Station(ssid, securityOf(wm, info, ssid, bssid), frequency > 0 ? frequency : null, bssid);
    }

    /** Null for enterprise (802.1X) and other securities the iPhone cannot be told about. */
    private static Iap2WirelessSecurity securityOf(WifiManager wm, WifiInfo info, String ssid, String bssid) {
        if (RealApi.SDK_INT >= 31) {
            // OPEN and OWE both need no password; UNKNOWN falls through to the scan results, and
            // any other type gives null.
            switch (info.getCurrentSecurityType()) {
                case WifiInfo.SECURITY_TYPE_OPEN:
                case WifiInfo.SECURITY_TYPE_OWE:
                    return Iap2WirelessSecurity.NONE;
                case WifiInfo.SECURITY_TYPE_PSK:
                    return Iap2WirelessSecurity.WPA2;
                case WifiInfo.SECURITY_TYPE_SAE:
                    return Iap2WirelessSecurity.WPA3;
                case WifiInfo.SECURITY_TYPE_UNKNOWN:
                    break;
                default:
                    return null;
            }
        }
        // Older systems tell the security only in the scan results.
        List<ScanResult> results;
        try {
            // A SecurityException here is handled as having no scan results.
            results = wm.getScanResults();
        } catch (SecurityException e) {
            results = null;
        }
        if (results != null) {
            for (ScanResult r : results) {
                // A known BSSID is matched case-insensitively; without one, the SSID is matched
                // exactly, and the first matching result decides.
                if (bssid != null ? !bssid.equalsIgnoreCase(r.BSSID) : !ssid.equals(r.SSID)) continue;
                String caps = r.capabilities == null ? "" : r.capabilities;
                // Order matters: EAP and WEP win over everything, and PSK is tested before SAE, so
                // a result advertising both reads as WPA2.
                if (caps.contains("EAP") || caps.contains("WEP")) return null;
                if (caps.contains("PSK")) return Iap2WirelessSecurity.WPA2;
                if (caps.contains("SAE")) return Iap2WirelessSecurity.WPA3;
                return Iap2WirelessSecurity.NONE;
            }
        }
        // Not in the scan results: taken for WPA2, the usual security of a car's Wi-Fi.
        return Iap2WirelessSecurity.WPA2;
    }

    /** The interface the iPhone is reached on, with its IPv6 link-local address. */
    public static final class ClientInterface {
        public final String name;
        public final Inet6Address hostAddress;

        ClientInterface(String name, Inet6Address hostAddress) {
            this.name = name;
            this.hostAddress = hostAddress;
        }
    }

    /** The Wi-Fi network the head unit is joined to; a null security means enterprise (802.1X). */
    public static final class Station {
        public final String ssid;
        public final Iap2WirelessSecurity security;
        public final Integer frequencyMhz;
        public final String bssid;

        Station(String ssid, Iap2WirelessSecurity security, Integer frequencyMhz, String bssid) {
            this.ssid = ssid;
            this.security = security;
            this.frequencyMhz = frequencyMhz;
            this.bssid = bssid;
        }
    }

    /** Wi-Fi channel of a frequency: 2412..2484 MHz gives 1..14, 5 and 6 GHz count in 5 MHz steps. */
    static Integer channelOf(int mhz) {
        // Special-cased because the formula below would give (2484 - 2407) / 5 = 15.
        if (mhz == 2484) return 14;
        // Example: 2412 gives 1, 2437 gives 6.
        if (mhz >= 2412 && mhz < 2484) return (mhz - 2407) / 5;
        // Example: 5180 gives 36.
        if (mhz >= 5160 && mhz < 5900) return (mhz - 5000) / 5;
        // Channels restart at 1 here: 5955 gives 1.
        if (mhz >= 5955 && mhz < 7116) return (mhz - 5950) / 5;
        return null;
    }
}
