/*
 * Lets worker threads stop the VPN. On the main looper, a message with what 0 sends
 * STOP_VPN_SERVICE to Tun2SocksService, and any other message is ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TunnelHandler extends Handler {
    private final SSHTunnelService service;

    TunnelHandler(SSHTunnelService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            this.service.startService(new Intent(this.service, Tun2SocksService.class).setAction("STOP_VPN_SERVICE"));
        }
    }
}
