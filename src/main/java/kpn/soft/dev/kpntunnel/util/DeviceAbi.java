/*
 * Platform helpers: a flag that is true on Android 5.0 (API 21) or later, a pending intent that
 * opens the app's launcher activity, and host masking.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DeviceAbi {
    public static final boolean supportsVpnApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    // Opens the app's launcher entry
    public static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    public static String maskHost(String host) {
        // In a regex, "." matches any character, so every character becomes "*" and only the
        // length of the host shows.
        return host.replaceAll(".", "*");
    }
}
