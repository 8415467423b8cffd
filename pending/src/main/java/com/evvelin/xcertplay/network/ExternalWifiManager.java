package com.evvelin.xcertplay.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.os.ConfigurationCompat;
import androidx.core.util.ObjectsCompat;

import com.evvelin.xcertplay.airplay.PairSetup;
import com.evvelin.xcertplay.compat.Api19Kt;
import com.evvelin.xcertplay.compat.MediaCodecCompat;
import com.evvelin.xcertplay.media.VideoDecoder$$ExternalSyntheticLambda2;
import com.evvelin.xcertplay.orchestration.CarPlayController$runStack$csm$1;
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kotlin.ExceptionsKt;
import kotlin.Pair;
import kotlin.Result$Failure;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__CollectionsKt;
import kotlin.io.FileSystemException;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.FilteringSequence$iterator$1;
import kotlin.sequences.SequencesKt;

/**
 * Uses the Wi-Fi network the head unit is already joined to instead of a hotspot. start() checks
 * the connection, then waits for a client interface with an IPv6 link-local address.
 */
public final class ExternalWifiManager implements WirelessHotspotManager {

    public static final List EXCLUDED = CollectionsKt__CollectionsKt.listOf(
        new String[]{"ap", "softap", "swlan", "p2p", "rmnet", "dummy", "sit", "tun", "rndis", "usb", "lo"}
    );
    public final CarPlayController$runStack$csm$1 onDiagnostic;
    public final Context appContext;
    public volatile boolean closed;
    public final Function1 passwordFor;

    public ExternalWifiManager(Context context, Function1 passwordFor, CarPlayController$runStack$csm$1 onDiagnostic) {
        ExceptionsKt.checkNotNullParameter("context", context);
        ExceptionsKt.checkNotNullParameter("passwordFor", passwordFor);
        this.passwordFor = passwordFor;
        this.onDiagnostic = onDiagnostic;
        // Keeps the application context rather than the caller's context.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Integer associatedClients() {
        return null;
    }

    @Override
    public void close() {
        // Only sets the flag. A running start() notices it at its next poll, within about 200 ms,
        // and throws IllegalStateException.
        this.closed = true;
    }

    @Override
    public void onCarPlayConfirmed() {
    }

    @Override
    public WirelessHotspotInfo start(long timeoutMillis) throws IOException {
        WirelessHotspotBackend backend = WirelessHotspotBackend.EXTERNAL_WIFI;
        // start() blocks, polling and sleeping until it finds an interface or times out, so it is
        // refused on the main thread.
        if (ExceptionsKt.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("ExternalWifiManager.start must not run on the main thread");
        }
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeoutMillis must be positive");
        }

        Context applicationContext = this.appContext;
        ExceptionsKt.checkNotNullExpressionValue("appContext", applicationContext);
        WifiManager wifiManager = (WifiManager) Api19Kt.systemService(applicationContext, WifiManager.class);
        if (wifiManager == null) {
            throw new IllegalStateException("WifiManager is unavailable");
        }

        Context context2 = this.appContext;
        ExceptionsKt.checkNotNullExpressionValue("appContext", context2);
        // Only a definite TRUE stops here; a null, unknown answer lets the setup continue.
        if (ExceptionsKt.areEqual(ConfigurationCompat.isOnOrStarting(context2), Boolean.TRUE)) {
            throw new FileSystemException(ExternalWifiException$Reason.HOTSPOT_ON, "External Wi-Fi needs the hotspot off: switch off the head unit's hotspot (it cannot be a Wi-Fi client at the same time), then connect again");
        }

        Object result;
        // If isWifiEnabled throws, the state is treated as unknown and does not block; only a
        // definite false throws WIFI_OFF.
        try {
            result = wifiManager.isWifiEnabled();
        } catch (Throwable th) {
            result = new Result$Failure(th);
        }
        if (ExceptionsKt.areEqual(result instanceof Result$Failure ? null : result, Boolean.FALSE)) {
            throw new FileSystemException(ExternalWifiException$Reason.WIFI_OFF, "Turn on Wi-Fi and join the network you want to use, then connect again");
        }

        Context context3 = this.appContext;
        ExceptionsKt.checkNotNullExpressionValue("appContext", context3);
        PairSetup aaSetupOrNull = MediaCodecCompat.current(context3);
        if (aaSetupOrNull == null) {
            throw new FileSystemException(ExternalWifiException$Reason.NOT_CONNECTED, "Join a Wi-Fi network on the head unit first (external Wi-Fi uses the network it is connected to)");
        }

        Iap2WirelessSecurity iap2WirelessSecurity = (Iap2WirelessSecurity) aaSetupOrNull.sessionKey;
        // A network with no iAP2 security mapping is reported as enterprise.
        if (iap2WirelessSecurity == null) {
            throw new FileSystemException(ExternalWifiException$Reason.ENTERPRISE, "This Wi-Fi uses enterprise (802.1X) security, which the iPhone cannot join from CarPlay. Use a normal WPA2/WPA3 network");
        }

        // The password is looked up by the network's identity string; null means none is saved.
        String str = (String) this.passwordFor.invoke((String) aaSetupOrNull.identity);
        if (str == null) {
            throw new FileSystemException(ExternalWifiException$Reason.PASSWORD_NEEDED, "Enter the Wi-Fi password for this network in Free Auto so the iPhone can join it");
        }
        // Open networks accept any saved string, even an empty one. Secured ones need 8..63
        // characters, so a 64-character key is rejected.
        if (iap2WirelessSecurity != Iap2WirelessSecurity.NONE) {
            int length = str.length();
            if (8 > length || length >= 64) {
                throw new FileSystemException(ExternalWifiException$Reason.PASSWORD_NEEDED, "The saved Wi-Fi password is not 8–63 characters; enter it again in Free Auto");
            }
        }

        Integer num = (Integer) aaSetupOrNull.srp;
        // A missing frequency, or one that maps to no channel, gives CHANNEL_UNKNOWN.
        Integer wifiFrequencyMhzToChannel = num != null ? ObjectsCompat.wifiFrequencyMhzToChannel(num.intValue()) : null;
        if (wifiFrequencyMhzToChannel == null) {
            throw new FileSystemException(ExternalWifiException$Reason.CHANNEL_UNKNOWN, "Could not read the Wi-Fi channel of the connected network; reconnect to Wi-Fi and try again");
        }

        int iIntValue2 = wifiFrequencyMhzToChannel;
        Object srp = aaSetupOrNull.srp;
        int iIntValue = ((Number) srp).intValue();
        // Each upper bound is exclusive. 2437 gives "2.4 GHz", 5180 gives "5 GHz", 5975 gives "6
        // GHz", and anything else gives "Auto".
        String str2 = 5160 <= iIntValue && iIntValue < 5896 ? "5 GHz" :
                (2412 <= iIntValue && iIntValue < 2485 ? "2.4 GHz" :
                (5955 <= iIntValue && iIntValue < 7116 ? "6 GHz" : "Auto"));

        CarPlayController$runStack$csm$1 carPlayController$runStack$csm$1 = this.onDiagnostic;
        // Always true here, since the channel check above needed srp to be set.
        boolean z = aaSetupOrNull.srp != null;
        boolean z2 = aaSetupOrNull.pairings != null;
        StringBuilder sb = new StringBuilder("external Wi-Fi station security=");
        sb.append(iap2WirelessSecurity);
        sb.append(" channel=");
        sb.append(iIntValue2);
        sb.append(" band=");
        sb.append(str2);
        sb.append(" frequencyKnown=");
        sb.append(z);
        sb.append(" bssidKnown=");
        sb.append(z2);
        carPlayController$runStack$csm$1.invoke(sb.toString());

        // The deadline uses elapsedRealtime, so wall-clock changes do not shorten or stretch it.
        long jElapsedRealtime = SystemClock.elapsedRealtime() + timeoutMillis;
        while (!this.closed) {
            ExternalWifiManager$ClientInterface clientInterfaceFindClientInterface = null;
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    ArrayList list = Collections.list(networkInterfaces);
                    ExceptionsKt.checkNotNullExpressionValue("list(...)", list);
                    // Each candidate is a Pair of a client interface and an integer score, built
                    // by the two lambdas.
                    FilteringSequence candidates = SequencesKt.mapNotNull(new FilteringSequence(CollectionsKt.asSequence(list), true, new VideoDecoder$$ExternalSyntheticLambda2(this, 18)), new VideoDecoder$$ExternalSyntheticLambda2(this, 19));
                    // pick the candidate interface with the highest score
                    FilteringSequence$iterator$1 iterator = new FilteringSequence$iterator$1(candidates);
                    Pair best = null;
                    if (iterator.hasNext()) {
                        best = (Pair) iterator.next();
                        int bestScore = ((Number) best.second).intValue();
                        while (iterator.hasNext()) {
                            Pair candidate = (Pair) iterator.next();
                            int score = ((Number) candidate.second).intValue();
                            // The comparison is strict, so on equal scores the earliest candidate
                            // wins.
                            if (bestScore < score) {
                                bestScore = score;
                                best = candidate;
                            }
                        }
                    }
                    if (best != null) {
                        clientInterfaceFindClientInterface = (ExternalWifiManager$ClientInterface) best.first;
                    }
                }
            } catch (SocketException e) {
            }
            if (clientInterfaceFindClientInterface != null) {
                CarPlayController$runStack$csm$1 carPlayController$runStack$csm$12 = this.onDiagnostic;
                String str3 = clientInterfaceFindClientInterface.name;
                // The log always reports IPv6 link-local, matching the address type the wait
                // requires.
                String str4 = "IPv6";
                Inet6Address hostAddress = clientInterfaceFindClientInterface.hostAddress;
                StringBuilder sb2 = new StringBuilder("external Wi-Fi iface=");
                sb2.append(str3);
                sb2.append(" family=");
                sb2.append(str4);
                sb2.append(" linkLocal=true");
                carPlayController$runStack$csm$12.invoke(sb2.toString());
                String str5 = (String) aaSetupOrNull.identity;
                return new WirelessHotspotInfo(str5, str, iap2WirelessSecurity, iIntValue2, (Integer) aaSetupOrNull.srp, (String) aaSetupOrNull.pairings, str3, hostAddress, str2, backend);
            }
            // The deadline is checked after each scan, so at least one scan always runs. The
            // timeout can overshoot by up to one 200 ms sleep plus scan time.
            if (SystemClock.elapsedRealtime() >= jElapsedRealtime) {
                throw new IOException("Timed out after " + timeoutMillis + "ms waiting for the Wi-Fi interface's IPv6 link-local address");
            }
            SystemClock.sleep(200L);
        }
        // Reached only when close() is called before any interface is found.
        throw new IllegalStateException("ExternalWifiManager is closed");
    }
}
