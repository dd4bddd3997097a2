/*
 * A VpnService driven by intent actions. START_VPN_SERVICE stops any running Tun2Socks, closes the
 * old tun interface and stops pdnsd. If NetworkHelper allows it and pdnsd starts (or DNS
 * forwarding is off), it then starts a VpnThread, which fills tunInterface and runs Tun2Socks with
 * mtu. STOP_VPN_SERVICE clears the running marker, stops Tun2Socks and pdnsd, closes the interface
 * and stops the service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.GlobalProxy;
import kpn.soft.dev.kpntunnel.util.Logger;

public class Tun2SocksService extends VpnService {
    /**
     * The same value sets the interface MTU in the builder and is passed to Tun2Socks.Start, so
     * the two always match.
     */
    final int mtu = 7300;
    ParcelFileDescriptor tunInterface = null;
    private final String sessionName = "Vpn Service";
    private static WeakReference instance = null;
    private Thread vpnThread = null;
    private boolean pdnsdRunning = false;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void allowFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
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

    // Starts or stops the local pdnsd resolver; only a failed start returns false
    private boolean setPdnsdEnabled(boolean enabled) {
        if (App.dnsForward()) {
            GlobalProxy proxy = new GlobalProxy();

            List<String> rules = new ArrayList();
            if (enabled) {
                String pDNS = "8.8.8.8";
                String pDNS2 = "8.8.4.4";

                if (App.customDns()) {
                    pDNS = App.dns1();
                    pDNS2 = App.dns2();
                }

                rules.add("/data/data/sshplus.vpn.br/files/pdnsd.sh start 0.0.0.0 " +
                        pDNS + " " + pDNS2);
                proxy.runCommands(rules);
                if (!proxy.startProxy()) {
                    proxy.rollback();
                    Logger.log("Pdnsd", "Failed to starting pdnsd");
                    return false;
                }
                Logger.log("Pdnsd", "Pdnsd started");
            } else {
                // The stop script runs whether or not pdnsdRunning is set; the flag only decides
                // whether the stop is logged.
                proxy.runCommand("/data/data/sshplus.vpn.br/files/pdnsd.sh stop");
                if (this.pdnsdRunning) {
                    this.pdnsdRunning = false;
                    Logger.log("Pdnsd", "Pdnsd stoped");
                }
            }
        }
        return true;
    }

    private void registerInstance() {
        instance = new WeakReference(this);
    }

    // Routes every installed application except this one through the VPN
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void addAllowedApps(Builder builder) {
        PackageManager manager = getPackageManager();
        List<ApplicationInfo> packages = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        // Packages the platform rejects are skipped silently. Leaving this app's own package out
        // of the allowed list keeps its own traffic off the VPN.
        for (ApplicationInfo app : packages) {
            String appPackage = app.packageName;
            if (!appPackage.equals(getPackageName()))
                try {
                    builder.addAllowedApplication(appPackage);
                } catch (Exception ignored) {
                }

        }
    }

    /**
     * A null tunInterface throws inside the try and is ignored. With dereference false the closed
     * descriptor stays in the field.
     */
    private void closeTunInterface(boolean dereference) {
        try {
            this.tunInterface.close();
        } catch (Exception ignored) {
        }
        if (dereference)
            this.tunInterface = null;
    }

    private void clearInstance() {
        instance = null;
    }

    private void createVpnThread() {
        this.vpnThread = new VpnThread(this);
    }

    public void onCreate() {
        super.onCreate();
        registerInstance();
        Locale.setDefault(new Locale("en"));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // After a sticky restart the intent can be null, and then no action is taken.
        String command = intent != null ? intent.getAction() : null;
        if (command != null) {
            if (command.equals("START_VPN_SERVICE")) {
                Tun2Socks.Stop();
                // Everything from an earlier start is cleared before a new VPN thread is built, so
                // a repeated START_VPN_SERVICE does not leave two interfaces or resolvers.
                closeTunInterface(true);
                setPdnsdEnabled(false);
                if (NetworkHelper.isAllowed(this)) {
                    this.pdnsdRunning = setPdnsdEnabled(true);
                    if (this.pdnsdRunning) {
                        createVpnThread();
                        this.vpnThread.start();
                    }
                }
            } else if (command.equals("STOP_VPN_SERVICE")) {
                // The running marker is cleared first, so isRunning reports false while teardown
                // is still in progress.
                clearInstance();
                Tun2Socks.Stop();
                setPdnsdEnabled(false);
                closeTunInterface(false);
                stopSelf();
            }
        }
        return START_STICKY;
    }
}
