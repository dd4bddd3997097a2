/*
 * Turns pref. system properties into the host's settings, lets the host run on a timer, then
 * prints the VPN setup ShadowVpnBuilder recorded before stopping the host.
 */
package kpn.soft.dev.kpntunnel.cores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

// Starts the app with the pref.* system properties as its settings and runs it for run.seconds
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TunnelRun {
    @Test
    public void run() throws Exception {
        Map<String, String> preferences = new HashMap<>();
        System.getProperties().forEach((key, value) -> {
            if (key.toString().startsWith("pref.")) {
                // Drops the five-character prefix, so -Dpref.server=x becomes the setting
                // server=x.
                preferences.put(key.toString().substring(5), value.toString());
            }
        });
        TunnelHost host = new TunnelHost(preferences);
        // The stop condition never holds, so the host runs the whole time; run.seconds=30 gives
        // 30000 ms.
        host.runUntil(() -> false, Long.getLong("run.seconds", 60) * 1000);
        if (!ShadowVpnBuilder.addresses.isEmpty()) {
            System.out.println("VPN address " + ShadowVpnBuilder.addresses + ", DNS servers " + ShadowVpnBuilder.dnsServers
                    + ", routes " + ShadowVpnBuilder.routes);
        }
        host.stop();
    }
}
