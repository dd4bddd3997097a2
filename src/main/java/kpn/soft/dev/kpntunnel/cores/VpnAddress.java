package kpn.soft.dev.kpntunnel.cores;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// The VPN interface's /24: the first of these private subnets that no network interface uses
class VpnAddress {
    private static final String[] SUBNETS = {"10.0.0.", "172.16.0.", "192.168.0.", "169.254.1."};
    /**
     * Kept when every candidate is in use.
     */
    private String subnet = SUBNETS[0];

    VpnAddress() throws SocketException {
        for (String candidate : SUBNETS) {
            if (!inUse(candidate)) {
                this.subnet = candidate;
                break;
            }
        }
    }

    private static boolean inUse(String subnet) throws SocketException {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                // A plain text prefix test, so an IPv6 address never matches.
                if (address.getHostAddress().startsWith(subnet)) {
                    return true;
                }
            }
        }
        return false;
    }

    String getAddress() {
        return this.subnet + "1";
    }

    String getGateway() {
        return this.subnet + "2";
    }

    int getPrefix() {
        return 24;
    }
}
