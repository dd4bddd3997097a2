/*
 * Keeps a foreground service alive around a CoreThread, which onCreate builds and onStartCommand
 * starts. Depending on App settings it also runs a HeartbeatThread and holds a partial wake lock.
 * onDestroy sends message 0 to the handler, releases the wake lock, shuts down both threads and
 * removes the notification.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.BinaryNames;
import kpn.soft.dev.kpntunnel.util.DeviceAbi;
import kpn.soft.dev.kpntunnel.util.Logger;

import sshplus.vpn.br.R;

public class SocketService extends Service {
    private PowerManager.WakeLock wakeLock = null;
    private CoreThread coreThread;
    private HeartbeatThread heartbeatThread;
    /**
     * Static weak reference behind isRunning; it is cleared in onDestroy, or lazily once the
     * service has been collected.
     */
    private static WeakReference instance = null;
    @SuppressLint({"HandlerLeak"})
    Handler handler;

    public SocketService()
    {
        this.handler = new SocketHandler(this);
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

    private void registerInstance()
    {
        instance = new WeakReference(this);
    }

    private void clearInstance()
    {
        instance = null;
    }

    /**
     * Posts a fixed "INFORNET / Running in Foreground" notification under id 391995, a different
     * id from the SSH tunnel service's 391996. Tapping it opens the intent from
     * DeviceAbi.createContentIntent.
     */
    private void showForegroundNotification()
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        String title = String.format("%s %s",
                new Object[] { KPNCore.parseValidate(BinaryNames.encodedTitle),
                        KPNCore.parseValidate(
                                BinaryNames.encodedSubtitle) });

        notificationBuilder.setContentTitle("INFORNET");
        notificationBuilder.setContentText("Running in Foreground");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentIntent(
                DeviceAbi.createContentIntent(this));

        startForeground(391995, notificationBuilder.build());
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The wake lock is created only if none exists, then acquired. A partial lock keeps the CPU
     * running with the screen off until onDestroy releases it.
     */
    public void onCreate() {
        super.onCreate();
        registerInstance();
        Locale.setDefault(new Locale("en"));
        this.coreThread = new CoreThread(this);

        if (App.heartbeat()) {
            this.heartbeatThread = new HeartbeatThread();
            this.heartbeatThread.start();
        }

        if (App.wakelock()) {
            if (this.wakeLock == null) {
                PowerManager power =
                        (PowerManager) getSystemService(POWER_SERVICE);
                this.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "INFORNET");
            }

            this.wakeLock.acquire();
            Logger.log("Wakelock", "Wakelock acquired");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        this.handler.sendEmptyMessage(0);
        // release is called only while the lock is held, since releasing a lock that is not held
        // throws.
        if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
            this.wakeLock.release();
            Logger.log("Wakelock", "Wakelock released");
        }
        if (this.heartbeatThread != null) {
            this.heartbeatThread.shutdown();
        }
        if (this.coreThread != null) {
            this.coreThread.shutdown();
        }
        stopForeground(true);
        clearInstance();
    }

    /**
     * Starts the thread built in onCreate, then goes foreground; START_STICKY asks the system to
     * recreate the service if it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        this.coreThread.start();
        showForegroundNotification();

        return START_STICKY;
    }
}
