package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.io.IOException;
import java.net.InetSocketAddress;

import kpn.soft.dev.kpntunnel.util.Logger;

// The udpgw forward: 127.0.0.1:port to the same port on the SSH server's loopback
class ForwardThread extends Thread {
    private final Connection connection;
    private final int port;
    private volatile LocalPortForwarder forwarder;

    ForwardThread(Connection connection, String port) {
        this.connection = connection;
        // Parsed here, so an empty or non-numeric port throws during construction.
        this.port = Integer.parseInt(port);
    }

    public void run() {
        try {
            this.forwarder = this.connection.createLocalPortForwarder(new InetSocketAddress("127.0.0.1", this.port), "127.0.0.1", this.port);
            Logger.log("UDPGW", "Forwarding 127.0.0.1:" + this.port);
        } catch (IOException e) {
            Logger.log("UDPGW", e.getMessage());
        }
    }

    void shutdown() {
        interrupt();
        if (this.forwarder != null) {
            this.forwarder.close();
        }
    }
}
