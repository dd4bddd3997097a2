package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application {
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
        return Integer.parseInt(text(key, String.valueOf(defaultValue)));
    }

    private static boolean flag(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    // ssh_host
    public static String x() { return text("ssh_host", ""); }

    // ssh_port
    public static int y() { return number("ssh_port", 22); }

    // ssh_user
    public static String z() { return text("ssh_user", ""); }

    // ssh_password
    public static String A() { return text("ssh_password", ""); }

    // proxy_port: the local socket core that the SSH connection goes through
    public static int i() { return number("proxy_port", 8989); }

    // socks_port: the SOCKS5 forwarder
    public static int E() { return number("socks_port", 1080); }

    // udpgw_port, empty is off
    public static String D() { return text("udpgw_port", ""); }

    // udpgw_port, as VpnThread reads it
    public static String I() { return D(); }

    // timeout: connect timeout in seconds
    public static int F() { return number("timeout", 10); }

    // compression
    public static boolean C() { return flag("compression", false); }

    // hide_server: hide server details in the log
    public static boolean u() { return flag("hide_server", false); }

    // notify_sound: sound on the connected notice
    public static boolean G() { return flag("notify_sound", false); }

    // dns_forward: pdnsd
    public static boolean J() { return flag("dns_forward", false); }

    // custom_dns
    public static boolean K() { return flag("custom_dns", false); }

    // dns1
    public static String L() { return text("dns1", "8.8.8.8"); }

    // dns2
    public static String M() { return text("dns2", "8.8.4.4"); }

    // heartbeat
    public static boolean k() { return flag("heartbeat", false); }

    // wakelock
    public static boolean m() { return flag("wakelock", false); }

    // tunnel_type: socks, proxy (global proxy) or vpn
    public static String N() { return text("tunnel_type", "socks"); }

    // auto_reconnect
    public static boolean O() { return flag("auto_reconnect", true); }
}
