// Stand-in for the obfuscated name of sshlib's Connection: hands each call on to com.trilead.ssh2.Connection.
package com.trilead.ssh2;

import java.io.IOException;
import java.net.InetSocketAddress;

public class a_2 {
    private final Connection connection;

    public a_2(String hostname, int port) {
        connection = new Connection(hostname, port);
    }

    public void a(j proxyData) {
        connection.setProxyData(proxyData);
    }

    public void a(e_2 monitor) {
        connection.addConnectionMonitor(monitor::a);
    }

    public void a(boolean compression) throws IOException {
        connection.setCompression(compression);
    }

    public void a(l verifier, int connectTimeout, int kexTimeout) throws IOException {
        connection.connect(verifier::a, connectTimeout, kexTimeout);
    }

    public boolean a(String user) throws IOException {
        return connection.authenticateWithNone(user);
    }

    public boolean a(String user, String password) throws IOException {
        return connection.authenticateWithPassword(user, password);
    }

    public boolean a(String user, p callback) throws IOException {
        return connection.authenticateWithKeyboardInteractive(user, callback::a);
    }

    public boolean b(String user, String method) throws IOException {
        return connection.isAuthMethodAvailable(user, method);
    }

    public boolean b() {
        return connection.isAuthenticationComplete();
    }

    public h a(int port) throws IOException {
        return new h(connection.createDynamicPortForwarder(port));
    }

    public LocalPortForwarder a(InetSocketAddress local, String host, int port) throws IOException {
        return connection.createLocalPortForwarder(local, host, port);
    }

    public void a() {
        connection.close();
    }
}
