// Stand-in for the native tun2socks library, which this repository lacks:
// Start blocks until Stop is called and moves no packets.
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

public class Tun2Socks {
    private static final Object lock = new Object();
    private static boolean running = false;

    public static void Start(ParcelFileDescriptor vpnInterface, int mtu, String router, String netmask,
                             String socksServer, String udpgwServer, String dnsgwServer, boolean transparentDns) {
        synchronized (lock) {
            running = true;
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static void Stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
