/*
 * Reads the device's network state: whether an active network is connected, what kind it is, and
 * the first usable IPv4 address. The first two both go through the active network from
 * ConnectivityManager, so they agree on when the device counts as offline.
 */
package rs.tp.msharpchat.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device.
 */
public class NetworkInfoUtil {

    public static NetworkType getConnectivityStatus(Context inContext) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(inContext);
        // A missing connectivity service, no active network, or a network that is not yet
        // connected all give NOT_CONNECTED.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkType.NOT_CONNECTED;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_VPN:
                return NetworkType.VPN;
            case ConnectivityManager.TYPE_WIMAX:
                return NetworkType.WIMAX;
            // Every type not listed above lands here, so ethernet or bluetooth tethering also
            // reports MOBILE_DATA.
            default:
                return NetworkType.MOBILE_DATA;
        }
    }

    public static boolean isNetworkAvailable(Context inContext) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(inContext);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null if there is none.
     */
    public static String getCurrentIPAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, and the rest are taken in the
                // order the system lists them.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are passed over, so an interface with only IPv6 addresses
                    // contributes nothing.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, such as a SocketException, is logged and leads
            // to the null below.
            Log.e("NIU.getCurrentIPAddress", e.toString());
        }
        return null;
    }

    private static NetworkInfo getActiveNetworkInfo(Context inContext) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
