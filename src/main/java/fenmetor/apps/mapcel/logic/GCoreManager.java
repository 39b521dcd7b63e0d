/*
 * Starts or stops GCoreService with an explicit intent; starting it while it runs only delivers
 * another onStartCommand, which rereads the token and server.
 */
package fenmetor.apps.mapcel.logic;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the background position reporting (GCoreService).
 */
public class GCoreManager {

    public static void startService(Context context) {
        context.startService(new Intent(context, GCoreService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, GCoreService.class));
    }
}
