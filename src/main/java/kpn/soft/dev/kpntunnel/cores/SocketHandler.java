/*
 * Lets worker threads stop SSHTunnelService. Messages run on the main looper; one with what 0
 * stops the service, and any other is ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SocketHandler extends Handler {
    private final SocketService service;

    SocketHandler(SocketService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            this.service.stopService(new Intent(this.service, SSHTunnelService.class));
        }
    }
}
