/*
 * Drives the app's services under Robolectric, where started services do not run on their own. The
 * constructor writes the settings, grants VPN consent, clears the VPN builder records and starts
 * SocketService. runUntil then calls step every 50 ms. step runs main-looper messages, creates and
 * starts each requested service, destroys stopped ones, and records each service's latest
 * notification text, from which tunnelState reads the SSH service's state.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The host's part for the app under Robolectric: settings, VPN consent, the log, and the services the app starts
class TunnelHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, String> shown = new LinkedHashMap<>();

    TunnelHost(Map<String, String> preferences) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        preferences.forEach((key, value) -> {
            // "true" and "false" are written as booleans because App reads flags with getBoolean;
            // everything else, numbers included, is a string for getString.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        });
        editor.commit();
        // A null prepare result means the VPN is already allowed; tests that need otherwise
        // override it afterwards.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnBuilder.clear();
        ShadowLog.stream = System.out;
        app.startService(new Intent(app, SocketService.class));
    }

    // Runs the host until the condition holds or the time has passed
    boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        // Each service class is built and created once, keyed by class name. Later starts deliver
        // their intent to that same instance, as Android does for a running service.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            destroy(intent.getComponent().getClassName());
        }
        // Iterates over a copy because destroy removes entries from the map.
        for (String name : services.keySet().toArray(new String[0])) {
            Service service = services.get(name).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            String text = notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
            // put returns the previous text, so only a change is printed. The text stays recorded
            // after the service is destroyed.
            if (text != null && !text.equals(shown.put(name, text))) {
                System.out.println("[notification] " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + text);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                destroy(name);
            }
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    // The text of the SSH service's foreground notification
    String tunnelState() {
        // Null until the SSH service has shown a notification.
        return shown.get(SSHTunnelService.class.getName());
    }

    // Stops SocketService, as the user does, and destroys whatever the app leaves running
    void stop() throws Exception {
        destroy(SocketService.class.getName());
        // Gives the app up to 5 seconds to stop its other services itself before any that are left
        // are destroyed.
        runUntil(services::isEmpty, 5000);
        for (String name : services.keySet().toArray(new String[0])) {
            destroy(name);
        }
    }
}
