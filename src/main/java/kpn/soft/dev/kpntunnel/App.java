/*
 * Exposes the app's settings from the default SharedPreferences. onCreate stores the preferences
 * object once, and each static accessor reads its key on every call, so a changed setting applies
 * at the next read. Numbers are kept as strings and parsed; flags are kept as booleans.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {
    /**
     * Set only in onCreate, so every accessor needs the Application to have been created first.
     */
    private static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private static String text(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private static int number(String key, int defaultValue) {
        // A number setting is stored as text: the default 22 goes in as "22" and is parsed back,
        // and a stored value that is not a whole number throws NumberFormatException.
        return Integer.parseInt(text(key, String.valueOf(defaultValue)));
    }

    private static boolean flag(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static String sshHost() { return text("ssh_host", ""); }

    public static int sshPort() { return number("ssh_port", 22); }

    public static String sshUser() { return text("ssh_user", ""); }

    public static String sshPassword() { return text("ssh_password", ""); }

    // The local socket core that the SSH connection goes through
    public static int proxyPort() { return number("proxy_port", 8989); }

    // The SOCKS5 forwarder
    public static int socksPort() { return number("socks_port", 1080); }

    // Empty is off
    public static String udpgwPort() { return text("udpgw_port", ""); }

    // Connect timeout in seconds
    public static int timeout() { return number("timeout", 10); }

    public static boolean compression() { return flag("compression", false); }

    // Hide server details in the log
    public static boolean hideServer() { return flag("hide_server", false); }

    // Sound on the connected notice
    public static boolean notifySound() { return flag("notify_sound", false); }

    // pdnsd
    public static boolean dnsForward() { return flag("dns_forward", false); }

    public static boolean customDns() { return flag("custom_dns", false); }

    public static String dns1() { return text("dns1", "8.8.8.8"); }

    public static String dns2() { return text("dns2", "8.8.4.4"); }

    public static boolean heartbeat() { return flag("heartbeat", false); }

    public static boolean wakelock() { return flag("wakelock", false); }

    // socks, proxy (global proxy) or vpn
    public static String tunnelType() { return text("tunnel_type", "socks"); }

    /**
     * Of all the flags here, only this one defaults to on.
     */
    public static boolean autoReconnect() { return flag("auto_reconnect", true); }
}
