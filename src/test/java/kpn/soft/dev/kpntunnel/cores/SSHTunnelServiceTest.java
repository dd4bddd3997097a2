/*
 * Runs the app's services under Robolectric against a loopback sshd that accepts the password
 * "secret" and any forwarding, plus a local echo server. Each test writes settings through
 * TunnelHost and waits for a notification state or a log line. It then checks the result from
 * outside: an echo through the SOCKS port, the routes and DNS servers recorded by
 * ShadowVpnBuilder, or the su commands in the record file.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class SSHTunnelServiceTest {
    /**
     * The file named by the SU_RECORD environment variable, read as the record of commands sent to
     * su. It is deleted before each test, so each test sees only its own commands.
     */
    private final Path suRecord = Path.of(System.getenv("SU_RECORD"));
    private final SshServer sshd = SshServer.setUpDefaultServer();
    private ServerSocket echo;
    private TunnelHost host;

    @Before
    public void startServers() throws Exception {
        Files.deleteIfExists(suRecord);
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the password "secret" authenticates, which the wrong-password test relies on.
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        echo = new ServerSocket(0);
        // Serves one client at a time, sending back what it reads until the client closes. Once
        // stopServers closes the socket, accept throws and the thread ends.
        new Thread(() -> {
            while (true) {
                try (Socket client = echo.accept()) {
                    client.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                    if (echo.isClosed()) {
                        return;
                    }
                }
            }
        }).start();
    }

    @After
    public void stopServers() throws Exception {
        if (host != null) {
            host.stop();
        }
        sshd.stop(true);
        echo.close();
    }

    // Settings for the loopback sshd, with free local ports
    private Map<String, String> settings(String password, String tunnelType) throws IOException {
        Map<String, String> settings = new HashMap<>();
        settings.put("ssh_host", "127.0.0.1");
        settings.put("ssh_port", String.valueOf(sshd.getPort()));
        settings.put("ssh_user", "user");
        settings.put("ssh_password", password);
        settings.put("tunnel_type", tunnelType);
        for (String port : List.of("proxy_port", "socks_port")) {
            // Binding port 0 gets a port the system has free, and closing it at once leaves it for
            // the app to bind.
            try (ServerSocket free = new ServerSocket(0)) {
                settings.put(port, String.valueOf(free.getLocalPort()));
            }
        }
        return settings;
    }

    private void start(Map<String, String> settings, String state) throws Exception {
        host = new TunnelHost(settings);
        // The failure message shows the last state reached, which is null if no notification
        // appeared.
        assertTrue("last state " + host.tunnelState(), host.runUntil(() -> state.equals(host.tunnelState()), 30000));
    }

    private void echoThroughSocks(Map<String, String> settings) throws IOException {
        int socksPort = Integer.parseInt(settings.get("socks_port"));
        try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
            socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 5000);
            socket.getOutputStream().write("ping".getBytes());
            // readNBytes blocks until 4 bytes arrive or the stream ends, so a short echo fails the
            // comparison.
            assertEquals("ping", new String(socket.getInputStream().readNBytes(4)));
        }
    }

    private void assertNoSocksListener(Map<String, String> settings) {
        try {
            // A refused connection throws IOException and passes; an echo that completes fails the
            // test.
            echoThroughSocks(settings);
            fail("a SOCKS listener is open");
        } catch (IOException expected) {
        }
    }

    private static long logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    @Test
    public void socksReachesTheEchoServerThroughTheTunnelBeforeAndAfterReconnect() throws Exception {
        Map<String, String> settings = settings("secret", "socks");
        start(settings, "Connected (Socks5)");
        echoThroughSocks(settings);

        host.app.sendBroadcast(new Intent("RECONNECT_SSHTUNNEL"));
        // A second listening message means the SOCKS forwarder was started again after the
        // reconnect broadcast.
        assertTrue(host.runUntil(() -> logged("INFORNET", "Socks forwarder listening") == 2, 30000));
        assertEquals(1, logged("INFORNET", "Reconnecting"));
        assertTrue(host.runUntil(() -> "Connected (Socks5)".equals(host.tunnelState()), 5000));
        echoThroughSocks(settings);
    }

    @Test
    public void wrongPasswordLosesTheConnectionAndOpensNoSocksPort() throws Exception {
        Map<String, String> settings = settings("wrong", "socks");
        // Turned off so that MonitorThread leaves shouldReconnect false and the state can settle
        // at Connection Lost.
        settings.put("auto_reconnect", "false");
        start(settings, "Connection Lost");
        assertNoSocksListener(settings);
    }

    @Test
    public void aServerHostKeyOtherThanTheOneKeptIsRefused() throws Exception {
        Map<String, String> settings = settings("secret", "socks");
        settings.put("auto_reconnect", "false");
        // A kept key for this host and port that differs from the one the sshd generated, so the
        // test expects the connection to be refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("known_hosts", 0).edit()
                .putString("127.0.0.1:" + sshd.getPort(), "ssh-ed25519 AAAA").commit();
        host = new TunnelHost(settings);
        assertTrue(host.runUntil(() -> logged("INFORNET", "Server host key has changed") == 1, 30000));
        assertNoSocksListener(settings);
    }

    @Test
    public void vpnRoutesAllButTheServerPrivateRangesAndMulticast() throws Exception {
        Map<String, String> settings = settings("secret", "vpn");
        settings.put("dns_forward", "true");
        settings.put("custom_dns", "true");
        settings.put("dns1", "10.0.0.53");
        settings.put("dns2", "9.9.9.9");
        start(settings, "Connected (VPN Service)");

        assertEquals(List.of("10.0.0.53", "9.9.9.9"), ShadowVpnBuilder.dnsServers);
        assertTrue(Files.readString(suRecord).contains("pdnsd.sh start 0.0.0.0 10.0.0.53 9.9.9.9"));
        // Disjoint routes, none into the excluded ranges but the DNS server's, as many addresses as the rest
        long covered = 0;
        for (String recorded : ShadowVpnBuilder.routes) {
            Route route = route(recorded);
            // A /p block holds 2^(32-p) addresses, for example 256 for a /24. Because the routes
            // are disjoint, the sum counts each address once.
            covered += 1L << (32 - route.prefix);
            for (String other : ShadowVpnBuilder.routes) {
                assertTrue(recorded + " overlaps " + other, other.equals(recorded) || !route.overlaps(route(other)));
            }
            for (String excluded : List.of("127.0.0.1/32", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/3")) {
                assertTrue(recorded + " enters " + excluded, recorded.equals("10.0.0.53/32") || !route.overlaps(route(excluded)));
            }
        }
        assertTrue(ShadowVpnBuilder.routes.contains("10.0.0.53/32"));
        assertEquals((1L << 32) - 1 - (1L << 24) - (1L << 20) - (1L << 16) - (1L << 29) + 1, covered);

        host.app.startService(new Intent(host.app, Tun2SocksService.class).setAction("STOP_VPN_SERVICE"));
        assertTrue(host.runUntil(() -> logged("Vpn Service", "Tun2Socks stoped") == 1, 5000));
    }

    private static Route route(String cidr) {
        String[] parts = cidr.split("/");
        // Parses "a.b.c.d/n"; the included flag plays no part in overlaps.
        return new Route(new CidrAddress(parts[0], Integer.parseInt(parts[1])), true);
    }

    @Test
    public void vpnWithoutConsentBuildsNoInterface() throws Exception {
        host = new TunnelHost(settings("secret", "vpn"));
        // Set after the constructor reset it to null, which is still in time because the services
        // only run inside runUntil. A non-null prepare result means consent is not yet given.
        ShadowVpnService.setPrepareResult(new Intent());
        assertTrue(host.runUntil(Tun2SocksService::isRunning, 30000));
        // The condition never holds, so this runs the host for a full second and lets the services
        // finish any pending work.
        host.runUntil(() -> false, 1000);

        assertTrue(ShadowVpnBuilder.addresses.isEmpty());
        assertEquals("Connecting", host.tunnelState());
    }

    @Test
    public void globalProxyRunsItsRulesThroughSuAndFlushesThemOnStop() throws Exception {
        Map<String, String> settings = settings("secret", "proxy");
        start(settings, "Connected (Global Proxy)");

        String started = Files.readString(suRecord);
        assertTrue(started.contains("redsocks.sh start " + settings.get("socks_port")));
        assertTrue(started.contains("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394"));
        host.stop();
        // Cleared so that stopServers does not stop the host a second time.
        host = null;
        // Only the text written after the start is searched, and the flush must come directly
        // before the redsocks stop.
        assertTrue(Files.readString(suRecord).substring(started.length())
                .contains("iptables -t nat -F OUTPUT\n/data/data/sshplus.vpn.br/files/redsocks.sh stop"));
    }
}
