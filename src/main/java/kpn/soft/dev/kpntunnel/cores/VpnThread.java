package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.DeviceAbi;
import kpn.soft.dev.kpntunnel.util.Logger;

class VpnThread extends Thread
{
    final Tun2SocksService service;

    VpnThread(Tun2SocksService service)
    {
        this.service = service;
    }

    public void run()
    {
        try {
            VpnAddress vpnAddr = new VpnAddress();
            RouteTable rt = new RouteTable();
            String serverAddr = NetworkHelper.getServerAddress();
            // With no server address nothing is built and the thread simply ends.
            if (serverAddr != null) {
                String vpnLocalAddr = vpnAddr.getAddress();
                String vpnGatewayAddress = vpnAddr.getGateway();
                int prefix = vpnAddr.getPrefix();
                VpnService.Builder builder = this.service.new Builder();
                builder.setSession("INFORNET");
                builder.setMtu(this.service.mtu);
                builder.addAddress(vpnLocalAddr, prefix);
                rt.add(new CidrAddress("0.0.0.0", 0), true);
                rt.add(new CidrAddress(serverAddr, 32), false);

                // Keep the server and private networks outside the tunnel
                rt.add(new CidrAddress("10.0.0.0", 8), false);
                rt.add(new CidrAddress("192.168.0.0", 16), false);
                rt.add(new CidrAddress("172.16.0.0", 12), false);

                // addAllowedApps runs only without custom DNS; with custom DNS no allowed-app list
                // is set here.
                if (DeviceAbi.supportsVpnApi) {
                    service.allowFamilies(builder);
                    if (!App.customDns()) {
                        service.addAllowedApps(builder);
                    }
                }
                // Each DNS server address also gets a /32 route marked true, so queries to it are
                // routed like the default route.
                if (App.customDns()) {
                    builder.addDnsServer(App.dns1());
                    builder.addDnsServer(App.dns2());
                    rt.add(new CidrAddress(App.dns1(), 32), true);
                    rt.add(new CidrAddress(App.dns2(), 32), true);
                    Logger.log("Custom DNS",
                            "Primary DNS : " +
                                    App.dns1() +
                                    "\nSecondary DNS : " +
                                    App.dns2());
                } else if (App.dnsForward()) {
                    builder.addDnsServer("8.8.8.8");
                    builder.addDnsServer("8.8.4.4");
                    rt.add(new CidrAddress("8.8.8.8", 32), true);
                    rt.add(new CidrAddress("8.8.4.4", 32), true);
                }

                // Multicast routes are skipped
                Route multicastRoute = new Route(new CidrAddress("224.0.0.0", 3), true);
                for (Route route : rt.getRoutes())
                    try {
                        if (!multicastRoute.overlaps(route)) {
                            builder.addRoute(route.getAddress(),
                                    route.prefix);
                        }
                    } catch (Exception e) {
                        Logger.log("VPN Service",
                                "Get ipv4 address error, " +
                                        e.getMessage());
                    }
                String localFwdProxy = "127.0.0.1:" + App.socksPort();
                String localDnsGw = App.dnsForward() ? vpnLocalAddr + ":" + 8395 : "0.0.0.0:0";
                String localUdpGw = localDnsGw;

                String udpgwEmulationPort = App.udpgwPort();
                if (!udpgwEmulationPort.equals("")) {
                    Logger.log("UDPGW", "Port : " + udpgwEmulationPort);
                    localUdpGw = "127.0.0.1:" + udpgwEmulationPort;
                }
                builder.setConfigureIntent(DeviceAbi.createContentIntent(this.service));
                // establish returns null when the interface cannot be created, which the next
                // check handles.
                this.service.tunInterface = builder.establish();

                if (this.service.tunInterface != null) {
                    Logger.log("Vpn Service",
                            "Tun2Socks started");
                    StateNotifier.setState(5);

                    Tun2Socks.Start(this.service.tunInterface, this.service.mtu, vpnGatewayAddress, "255.255.255.0",
                            localFwdProxy, localUdpGw, localDnsGw, true);
                    Logger.log("Vpn Service", "Tun2Socks stoped");
                } else {
                    Logger.log("Vpn Service",
                            "Building vpn interface failed. reboot this device required");
                }
            }
        } catch (Exception e) {
            Logger.log("Vpn Service", e.getMessage());
        }

        interrupt();
    }
}
