/*
 * Turns a network interface's hardware address into colon-separated hex text, choosing the
 * interface by name.
 */
package com.example.codot.Utils;

import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The hardware address, as AA:BB:CC:DD:EE:FF, of the named interface, or of the first one
     * that has one when interfaceName is null; "" where there is none.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                // Interfaces with no address are skipped, and the name match ignores case, so
                // WLAN0 finds wlan0.
                if ((interfaceName == null || networkInterface.getName().equalsIgnoreCase(interfaceName)) && mac != null && mac.length > 0) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints a negative byte as unsigned, so -1 becomes FF; the colon
                        // goes before every byte except the first.
                        text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return text.toString();
                }
            }
        } catch (SocketException e) {
            Log.e("NetworkUtils", "No network interfaces", e);
        }
        return "";
    }
}
