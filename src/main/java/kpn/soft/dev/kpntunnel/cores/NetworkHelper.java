package kpn.soft.dev.kpntunnel.cores;

import android.content.Context;
import android.net.VpnService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kpn.soft.dev.kpntunnel.App;

class NetworkHelper {
    // The user has consented to the VPN
    static boolean isAllowed(Context context) {
        return VpnService.prepare(context) == null;
    }

    // The SSH server's IPv4 address, null when it doesn't resolve
    static String getServerAddress() {
        try {
            for (InetAddress address : InetAddress.getAllByName(App.sshHost())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException ignored) {
        }
        return null;
    }
}
