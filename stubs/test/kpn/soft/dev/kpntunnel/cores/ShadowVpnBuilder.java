// Stand-in for the device's VpnService.Builder under Robolectric, where its calls need the device:
// records the address, routes, DNS servers and allowed apps, and establish() hands back an open descriptor.
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> allowedApps = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    public static void clear() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApps.clear();
    }

    /**
     * Unlike the real Builder, nothing here rejects an invalid address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return builder;
    }

    /**
     * Opens /dev/null instead of a TUN interface, and never returns null as the real Builder does
     * for an unprepared app.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
