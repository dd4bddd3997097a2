/*
 * Runs an SSH tunnel as a foreground Android service and shows its progress through StateNotifier
 * states, which onStateChanged turns into the foreground notification. onStartCommand sets state 0
 * and starts a MonitorThread. The package-visible connect, authenticate, startSocksForwarder,
 * startUdpForwarder and startGlobalProxy steps each report success as a boolean. The flags
 * connectionOpen, socksForwarderActive, globalProxyActive and shouldReconnect are package-visible
 * and this class only ever clears them; disconnect and stopGlobalProxy undo only what those flags
 * mark as active. When the link drops, connectionLost tears down the network side and, if
 * shouldReconnect is set, closes everything and starts a fresh monitor thread.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.DeviceAbi;
import kpn.soft.dev.kpntunnel.util.GlobalProxy;
import kpn.soft.dev.kpntunnel.util.Logger;

import sshplus.vpn.br.R;

public class SSHTunnelService extends Service implements ConnectionMonitor, ServerHostKeyVerifier, InteractiveCallback, StateListener {
    private final String tag = "INFORNET";
    /**
     * Static weak reference to the live service, so other components can ask isRunning without
     * binding; onDestroy clears it, and isRunning also clears it once the referent has been
     * collected.
     */
    private static WeakReference instance = null;
    private NotificationCompat.Builder notificationBuilder;
    private Connection connection = null;
    boolean connectionOpen = false;
    boolean globalProxyActive = false;
    private DynamicPortForwarder socksForwarder = null;
    /**
     * reconnect consumes this flag by resetting it, so one lost connection starts at most one new
     * monitor thread.
     */
    boolean shouldReconnect = false;
    private BroadcastReceiver reconnectReceiver = null;
    private Thread monitorThread = null;
    boolean socksForwarderActive = false;
    private ForwardThread forwardThread;

    @SuppressLint({"HandlerLeak"})
    Handler handler = new TunnelHandler(this);

    /**
     * The one builder created in onCreate is reused, so its actions are cleared first; without
     * that each state change would add another Reconnect button. Sound is reset to null so that
     * only the connected states, which pass showReconnect, can play a sound.
     */
    private void startForegroundNotification(String msg, boolean showReconnect) {
        this.notificationBuilder.mActions.clear();
        this.notificationBuilder.setContentText(msg);
        this.notificationBuilder.setTicker(msg);
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setSound(null);
        this.notificationBuilder.setAutoCancel(false);

        // The Reconnect action broadcasts RECONNECT_SSHTUNNEL to a receiver registered here;
        // FLAG_ONE_SHOT lets that pending intent be sent only once.
        if (showReconnect) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("RECONNECT_SSHTUNNEL");
            this.reconnectReceiver = new ReconnectReceiver(this);
            registerReceiver(this.reconnectReceiver, filter);

            this.notificationBuilder.addAction(R.drawable.ic_reconnect_notification, "Reconnect",
                    PendingIntent.getBroadcast(this, 391997, new Intent("RECONNECT_SSHTUNNEL"),
                            PendingIntent.FLAG_ONE_SHOT));

            if (App.notifySound()) {
                this.notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        // The fixed id 391996 makes each call replace the same foreground notification instead of
        // posting a new one.
        startForeground(391996, this.notificationBuilder.build());
    }

    public static boolean isRunning() {
        if (instance != null) {
            if (instance.get() != null) {
                return true;
            }
            instance = null;
        }
        return false;
    }

    private void registerInstance() {
        instance = new WeakReference(this);
    }

    private void clearInstance() {
        instance = null;
    }

    /**
     * Does nothing unless shouldReconnect is set; otherwise it sets state 1, which shows
     * "Reconnecting", and starts a new monitor thread.
     */
    private void reconnect() {
        if (this.shouldReconnect) {
            this.shouldReconnect = false;
            StateNotifier.setState(1);
            Logger.log(this.tag, "Reconnecting INFORNET Core");
            startMonitorThread();
        }
    }

    final boolean connect() {
        boolean started = false;

        try {
            int timeout = App.timeout() * 1000;
            this.connection = new Connection(App.sshHost(), App.sshPort());
            HTTPProxyData proxyData = new HTTPProxyData("127.0.0.1", App.proxyPort());
            this.connection.setProxyData(proxyData);
            // Registering this service as the monitor is what makes the library call
            // connectionLost when the link drops.
            this.connection.addConnectionMonitor(this);

            if (App.compression()) {
                this.connection.setCompression(true);
                Logger.log(this.tag, "INFORNET compression enabled");
            }
            // Passing this service as the verifier routes the server's host key to
            // verifyServerHostKey before the connection completes.
            this.connection.connect(this, timeout, timeout);

            started = true;
        } catch (Exception e) {
            String log = e.getMessage();
            if (App.hideServer()) {
                log = "There was problem during connect to ssh server";
            }
            Logger.log(this.tag, log);
        }

        return started;
    }

    /**
     * Runs at most two rounds. Each round tries "none", then password if the server offers it,
     * then keyboard-interactive answered by replyToChallenge. It stops at the first success and
     * returns true only if the connection reports authentication complete.
     */
    final boolean authenticate() {
        try {
            int tryCount = 0;
            while ((!this.connection.isAuthenticationComplete()) && (tryCount < 2)) {
                tryCount++;
                if (this.connection.authenticateWithNone(App.sshUser())) {
                    Logger.log(this.tag, "Authenticate with none");
                    break;
                }
                if ((this.connection.isAuthMethodAvailable(App.sshUser(), "password")) && (this.connection.authenticateWithPassword(App.sshUser(), App.sshPassword()))) {
                    Logger.log(this.tag, "Authenticate with password");
                    break;
                }
                if ((this.connection.isAuthMethodAvailable(App.sshUser(), "keyboard-interactive")) && (this.connection.authenticateWithKeyboardInteractive(App.sshUser(), this))) {
                    Logger.log(this.tag, "Authenticate with keyboard-interactive");
                    break;
                }
            }

            if (!this.connection.isAuthenticationComplete()) {
                Logger.log(this.tag, "No authenticate method are supported, invalid username or invalid password");
            } else {
                return true;
            }
        } catch (Exception e) {
            String log = e.getMessage();
            if (App.hideServer()) {
                log = "There was problem during authenticate to ssh server";
            }
            Logger.log(this.tag, log);
        }
        return false;
    }

    /**
     * Opens a dynamic (SOCKS) forwarder on the configured socks port of the open connection; any
     * failure is logged and returns false.
     */
    final boolean startSocksForwarder() {
        boolean forwarderStarted = false;
        try {
            this.socksForwarder = this.connection.createDynamicPortForwarder(App.socksPort());
            Logger.log(this.tag, "Socks forwarder listening to 127.0.0.1:" + App.socksPort());
            forwarderStarted = true;
        } catch (Exception e) {
            Logger.log(this.tag, e.getMessage());
        }
        return forwarderStarted;
    }

    /**
     * Unregisters the Reconnect receiver, then sends message 0 to the handler only while
     * Tun2SocksService is running, and finally removes the global proxy if its flag is set.
     */
    private void teardownNetwork() {
        if (this.reconnectReceiver != null) {
            unregisterReceiver(this.reconnectReceiver);
            this.reconnectReceiver = null;
        }

        if (Tun2SocksService.isRunning()) {
            this.handler.sendEmptyMessage(0);
        }

        stopGlobalProxy();
    }

    /**
     * Shuts down in dependency order: the UDP forward thread, then the SOCKS forwarder, then the
     * SSH connection, then the monitor thread. Each reference is nulled and close errors are
     * ignored, so a second call does nothing.
     */
    final void disconnect() {

        if (this.forwardThread != null) {
            this.forwardThread.shutdown();
            this.forwardThread = null;
        }

        if (this.socksForwarderActive) {
            this.socksForwarderActive = false;
            try {
                this.socksForwarder.close();
            } catch (Exception ignored) {
            }
            this.socksForwarder = null;
        }

        if (this.connectionOpen) {
            this.connectionOpen = false;
            // Closing reports the connection lost, which may already open the next one in this.connection
            Connection closing = this.connection;
            this.connection = null;
            try {
                closing.close();
            } catch (Exception ignored) {
            }
        }

        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
            this.monitorThread = null;
        }
    }

    /**
     * An empty udpgw port setting means no UDP forwarding. A non-empty one needs an open
     * connection, because the thread is built on it.
     */
    final void startUdpForwarder() {
        String port = App.udpgwPort();
        if (!port.equals("")) {
            forwardThread = new ForwardThread(this.connection, port);
            forwardThread.start();
        }
    }

    private void startMonitorThread() {
        this.monitorThread = new MonitorThread(this);
        this.monitorThread.start();
    }

    /**
     * Needs root. It queues shell commands: pdnsd with the custom resolvers or the two defaults
     * when DNS forwarding is on, then redsocks on the socks port and NAT OUTPUT rules. If
     * startProxy fails, the applied rules are rolled back and false is returned.
     */
    final boolean startGlobalProxy() {
        GlobalProxy proxy = new GlobalProxy();
        List<String> rules = new ArrayList();
        boolean started = false;
        if (proxy.requestRoot(true)) {
            if (App.dnsForward()) {
                String pDNS = "8.8.8.8";
                String pDNS2 = "8.8.4.4";
                if (App.customDns()) {
                    pDNS = App.dns1();
                    pDNS2 = App.dns2();
                }

                rules.add("/data/data/sshplus.vpn.br/files/pdnsd.sh start 127.0.0.1 " + pDNS + " " + pDNS2);
            }

            // Redirect all outgoing TCP (and DNS when pdnsd is used) through the local redsocks port
            rules.add("/data/data/sshplus.vpn.br/files/redsocks.sh start " + App.socksPort());
            // iptables checks rules in order, so the RETURN rules for loopback and TCP port 53 are
            // appended before the catch-all TCP REDIRECT to 8394, which keeps that traffic from
            // being redirected.
            rules.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
            rules.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
            rules.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");
            if (App.dnsForward()) {
                rules.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");
            }
            proxy.applyRules(rules);

            if (proxy.startProxy()) {
                Logger.log("Global Proxy", "Global proxy started");
                started = true;
            } else {
                proxy.rollback();
                Logger.log("Global Proxy", "Failed start global proxy");
            }
        } else {
            Logger.log("Global Proxy", "Global proxy need root access");
        }
        return started;
    }

    /**
     * Runs only when globalProxyActive is set and clears it first. The flush removes every rule in
     * the nat OUTPUT chain, not only the ones startGlobalProxy added.
     */
    private void stopGlobalProxy() {
        if (this.globalProxyActive) {
            this.globalProxyActive = false;
            GlobalProxy proxy = new GlobalProxy();
            List<String> rules = new ArrayList();
            rules.add("iptables -t nat -F OUTPUT");
            rules.add("/data/data/sshplus.vpn.br/files/redsocks.sh stop");
            if (App.dnsForward()) {
                rules.add("/data/data/sshplus.vpn.br/files/pdnsd.sh stop");
            }
            proxy.applyRules(rules);
            proxy.stopProxy();
            Logger.log("Global Proxy", "Global proxy stopped");
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The notification builder is created here, and onStateChanged needs it before any state can
     * be shown.
     */
    public void onCreate() {
        super.onCreate();
        registerInstance();
        Locale.setDefault(new Locale("en"));
        this.notificationBuilder = new NotificationCompat.Builder(this);
        this.notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
        this.notificationBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel));
        this.notificationBuilder.setContentIntent(DeviceAbi.createContentIntent(this));
        new StateNotifier(this);
    }


    /**
     * shouldReconnect is cleared before teardown and disconnect, so the connectionLost callback
     * that closing the link can raise does not start a new connection.
     */
    public void onDestroy() {
        super.onDestroy();
        this.shouldReconnect = false;
        teardownNetwork();
        disconnect();
        clearInstance();
        stopForeground(true);
    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed, and each start
     * command launches a new monitor thread.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        StateNotifier.setState(0);
        Logger.log(this.tag, "Starting INFORNET Core");
        startMonitorThread();
        return START_STICKY;
    }

    @Override
    public void onStateChanged(int state) {
        if (state == 0)
            startForegroundNotification("Connecting", false);
        else if (state == 1)
            startForegroundNotification("Reconnecting", false);
        else if (state == 2)
            startForegroundNotification("Connection Lost", false);
        else if (state == 3)
            startForegroundNotification("Connected (Socks5)", true);
        else if (state == 4)
            startForegroundNotification("Connected (Global Proxy)", true);
        else if (state == 5) {
            startForegroundNotification("Connected (VPN Service)", true);
        }
    }

    @Override
    public void connectionLost(Throwable t) {
        Logger.log(this.tag, t.getMessage());
        StateNotifier.setState(2);
        try {
            Thread.sleep(1000L);
        } catch (Exception ignored) {
        }
        teardownNetwork();
        if (this.shouldReconnect) {
            disconnect();
            reconnect();
        }
    }

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        String key = hostname + ":" + port;
        // The first key seen for host:port is kept; a different one later is refused
        SharedPreferences knownHosts = getSharedPreferences("known_hosts", MODE_PRIVATE);
        String hostKey = serverHostKeyAlgorithm + " " + Base64.encodeToString(serverHostKey, Base64.NO_WRAP);
        boolean accepted = hostKey.equals(knownHosts.getString(key, hostKey));
        if (App.hideServer()) {
            key = DeviceAbi.maskHost(key);
        }
        Logger.log(this.tag, "Hostname: " + key + "\nKey Algorithm: " + serverHostKeyAlgorithm + "\nFingger Print: " + KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));
        if (!accepted) {
            Logger.log(this.tag, "Server host key has changed, connection refused");
            return false;
        }
        // The result of commit is returned, so a key that cannot be saved also refuses the
        // connection.
        return knownHosts.edit().putString(hostname + ":" + port, hostKey).commit();
    }

    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
        String[] responses = new String[numPrompts];
        for (int x = 0; x < numPrompts; x++) {
            if (prompt[x].toLowerCase().contains("password")) {
                responses[x] = App.sshPassword();
            }
        }
        return responses;
    }
}
