package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The notification's Reconnect action: closing the connection leads through connection-lost to a new one
class ReconnectReceiver extends BroadcastReceiver {
    private final SSHTunnelService service;

    ReconnectReceiver(SSHTunnelService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        this.service.shouldReconnect = true;
        this.service.disconnect();
    }
}
