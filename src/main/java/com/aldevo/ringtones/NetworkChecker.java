package com.aldevo.ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network, without a Context.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Returns true when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // any interface that is up counts, whether or not it reaches the internet
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // an error listing the interfaces counts as no network
            return false;
        }
        return false;
    }
}
