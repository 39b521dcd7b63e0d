/*
 * Static helpers with no per-call state: permission lists and a check that a whole list is
 * granted, the app's own version code and name, the battery percentage, the great-circle distance
 * between two coordinates, and dp-to-pixel conversion. Each method reads only what it needs from
 * the Context passed in.
 */
package fenmetor.apps.mapcel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import androidx.core.content.ContextCompat;

public class Common {

    // Below Android Q: every permission at once.
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    // Android Q and later: background location must be asked for after the foreground ones.
    public static final String[] PERMISSIONS_Q_STAGE_1 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    public static final String[] PERMISSIONS_Q_STAGE_2 = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Union of both Q stages, so a single hasPermissions call can tell whether all four are
     * granted.
     */
    public static final String[] PERMISSIONS_Q_TOTAL = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Looks up this app's own PackageInfo; the package is always its own, and 0 stands for "could
     * not be read", not a real version.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name, like the 0 above, means the lookup failed.
            return "";
        }
    }

    /**
     * Returns at the first permission that is not granted; true only when every entry passes,
     * which makes an empty array give true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // RETURN A NUMBER BETWEEN 0 AND 100 (0 when the battery state is unknown)
    public static double getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last Intent without subscribing, so there is nothing to unregister afterwards.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null)
            return 0.0;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Catches a missing extra (-1) and a zero scale, which would otherwise divide by zero.
        if (level == -1 || scale <= 0)
            return 0.0;

        // Worked in float and widened to double; e.g. level 45 with scale 50 gives 0.9 * 100 = 90.
        return ((float) level / (float) scale) * 100.0f;
    }

    // Haversine distance in metres.
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres; the result scales with it.
        final double earthRadius = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // a is the squared half-chord and c the angle between the points in radians; one degree of
        // latitude apart gives about 6371000 * 0.01745 ≈ 111195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the dp-to-px factor; e.g. 10 dp at 480 dpi gives 10 * 3 = 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
