/*
 * A started service that sets itself up on its first start: it goes foreground, subscribes to
 * fused location updates delivered on the main looper, and hands each fix to postPosition. That
 * method builds a JSON body and queues the POST on a single background thread. _callback acts as
 * the "already subscribed" flag, and onDestroy clears it after removing the updates and shutting
 * the executor down.
 */
package fenmetor.apps.mapcel.logic;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;

/**
 * Takes location updates through the fused location client and posts each position to
 * {USER_SERVER_BASE}/api/v1.0/devices/{LOGIN_TOKEN}/positions (both read from MultiProcessVariablesDS).
 */
public class GCoreService extends Service {

    private static final String TAG = "GCORE";
    /**
     * Milliseconds between requested fixes; the fastest allowed rate is half of that, 30 s.
     */
    private static final long INTERVAL = 60000;

    private FusedLocationProviderClient _client;
    private LocationCallback _callback;
    private ExecutorService _executor;
    private String _token = "";
    private String _server = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start, not only the first, so a new token or server takes effect for later
        // fixes without resubscribing.
        MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(this);
        mpds.open();
        _token = mpds.get("LOGIN_TOKEN");
        _server = mpds.get("USER_SERVER_BASE");
        mpds.close();

        // Only a start on a fresh instance subscribes; further startService calls on the running
        // instance skip this block.
        if (_callback == null) {
            startInForeground();

            // One thread, so posts go out one at a time in the order of the fixes and stay off the
            // main looper that delivers the callbacks.
            _executor = Executors.newSingleThreadExecutor();
            _callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult.getLastLocation() != null)
                        postPosition(locationResult.getLastLocation());
                }
            };

            LocationRequest request = new LocationRequest();
            request.setInterval(INTERVAL);
            request.setFastestInterval(INTERVAL / 2);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            try {
                _client = LocationServices.getFusedLocationProviderClient(this);
                // Callbacks run on the main thread, which is why postPosition only queues the
                // network call.
                _client.requestLocationUpdates(request, _callback, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without permission the service stays started but sends nothing; only the log
                // records it.
                Logger.e(TAG, "No location permission: " + e.getMessage());
            }
        }

        // Asks the system to recreate the service after killing it; the new instance gets
        // onStartCommand again, and this code does not read the intent.
        return START_STICKY;
    }

    // Keeps the service alive while the app is in the background (channel created by MainActivity).
    private void startInForeground() {
        try {
            Notification notification = new NotificationCompat.Builder(this, "MAPCEL_NOTIFICACIONES_GENERALES")
                    .setSmallIcon(R.drawable.actiobar_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Reportando ubicación")
                    .build();
            // From Q the location foreground type is passed explicitly; older versions take no
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(1, notification);
        } catch (Exception e) {
            // A failure here is only logged, and the service carries on as a plain started
            // service.
            Logger.e(TAG, "Cannot start in foreground: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first stops new fixes; shutdown then lets queued posts finish but refuses
        // new ones.
        if (_client != null && _callback != null)
            _client.removeLocationUpdates(_callback);
        // Cleared so a later onStartCommand on this object would set everything up again.
        _callback = null;
        if (_executor != null)
            _executor.shutdown();
        super.onDestroy();
    }

    private void postPosition(android.location.Location location) {
        // Copied to locals so the queued task sends to the token and server current when the fix
        // arrived.
        final String token = _token;
        final String server = _server;
        // No token means nothing is sent, and the fix is dropped rather than kept.
        if (token.isEmpty())
            return;

        try {
            JSONObject json = new JSONObject();
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            // The horizontal accuracy in metres is sent under the key hdop.
            json.put("hdop", location.getAccuracy());
            // Fix time in milliseconds since the epoch.
            json.put("time", location.getTime());
            json.put("provider", location.getProvider());
            final String body = json.toString();
            // The server base is used as stored, so a trailing slash in it yields a double slash
            // in the path.
            final String url = String.format("%s/api/v1.0/devices/%s/positions", server, token);

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    String result = HttpClient.post(TAG, url, body);
                    // HttpClient.post gives the response body or null, so anything other than a
                    // body reading exactly 200 is logged.
                    if (result == null || !result.equals("200"))
                        Logger.e(TAG, "Position not sent: " + result);
                }
            });
        } catch (Exception e) {
            // Also reached when JSONObject.put rejects a NaN or infinite number, or when the
            // executor refuses a task after shutdown.
            Logger.e(TAG, "Cannot send position: " + e.getMessage());
        }
    }
}
