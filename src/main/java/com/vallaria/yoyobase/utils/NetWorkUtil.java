/*
 * Reads the device's network interfaces through java.net for their hardware and IPv4 addresses.
 * Both methods enumerate through interfaces(), which turns a failed enumeration into an empty
 * list. So neither throws on that failure, and both then return empty results.
 */
package com.vallaria.yoyobase.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetWorkUtil {

    private NetWorkUtil() {
    }

    /**
     * The hardware addresses (AA:BB:CC:DD:EE:FF) of the device's network interfaces that have one.
     */
    public static List<String> getAllNetInterface() {
        List<String> macs = new ArrayList<>();
        for (NetworkInterface ni : interfaces()) {
            try {
                byte[] mac = ni.getHardwareAddress();
                // A null result means the interface has no address or it can't be read; either way
                // the interface is skipped.
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // A byte of 10 prints as "0A", and a negative byte prints unsigned, so -1
                    // gives "FF".
                    sb.append(String.format("%02X", b));
                }
                macs.add(sb.toString());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return macs;
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, else "".
     */
    public static String getIPAddress() {
        for (NetworkInterface ni : interfaces()) {
            try {
                // An interface whose state can't be read is passed over like one that is down.
                if (!ni.isUp() || ni.isLoopback()) continue;
            } catch (SocketException e) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        }
        return "";
    }

    private static List<NetworkInterface> interfaces() {
        try {
            // A null enumeration makes Collections.list throw NullPointerException, which is
            // caught with SocketException and read as no interfaces.
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException | NullPointerException e) {
            return new ArrayList<>();
        }
    }
}
