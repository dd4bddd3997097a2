/*
 * Runs the tunnel setup in order on its own thread and sets a flag on the service after each step
 * succeeds. The tunnel type then decides between starting the VPN service and reporting a state.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

// Runs the SSH tunnel's steps in order; a failed step closes the connection, which reports it lost
class MonitorThread extends Thread {
    private final SSHTunnelService service;

    MonitorThread(SSHTunnelService service) {
        this.service = service;
    }

    public void run() {
        this.service.shouldReconnect = App.autoReconnect();
        if (!this.service.connect()) {
            return;
        }
        this.service.connectionOpen = true;
        if (!this.service.authenticate() || !this.service.startSocksForwarder()) {
            this.service.disconnect();
            return;
        }
        this.service.socksForwarderActive = true;
        this.service.startUdpForwarder();

        String type = App.tunnelType();
        if (type.equals("vpn")) {
            this.service.startService(new Intent(this.service, Tun2SocksService.class).setAction("START_VPN_SERVICE"));
        } else if (type.equals("proxy") && this.service.startGlobalProxy()) {
            this.service.globalProxyActive = true;
            StateNotifier.setState(4);
        } else {
            StateNotifier.setState(3);
        }
    }
}
