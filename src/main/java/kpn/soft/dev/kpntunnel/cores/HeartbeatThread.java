/*
 * Once a minute, opens a connection to the SSH server through the local SOCKS forwarder and closes
 * it at once. A failure is only logged, and interrupting the thread ends the loop.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// Keeps the tunnel alive: every minute a connection through the SOCKS forwarder to the SSH server
class HeartbeatThread extends Thread {
    public void run() {
        while (!isInterrupted()) {
            Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", App.socksPort()));
            try (Socket socket = new Socket(socks)) {
                // The address is left unresolved, so the host name itself goes to the SOCKS
                // forwarder. The timeout setting is in seconds, so 10 gives 10000 ms.
                socket.connect(InetSocketAddress.createUnresolved(App.sshHost(), App.sshPort()), App.timeout() * 1000);
            } catch (IOException e) {
                Logger.log("Heartbeat", "Heartbeat failed: " + e.getMessage());
            }
            try {
                sleep(60000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void shutdown() {
        interrupt();
    }
}
