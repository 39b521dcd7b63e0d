/*
 * Obtains one location fix and returns it to the caller as a model Location in the "LOCATION"
 * extra with RESULT_OK. onCreate checks the GPS provider first, and then initiateProcess checks
 * the equipment flags in the default shared preferences. After that, initiateProcess either
 * streams fused location updates until the accuracy is 50 or better, or, when the State says the
 * user is inside a building, replays the stored building location shifted to the current time.
 * Both paths end in onLocationObtained, which converts the fix and finishes. Cancelling, GPS being
 * off or a failed flag check end the screen without a location.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.State;

public class GetLocationActivity extends AppCompatActivity {

    /**
     * Latest fix received by the update callback, stored even when it is too inaccurate to accept.
     */
    private Location _location;
    private State _state;
    /**
     * Created only in initiateLoop, so together with the callback it stays null on the
     * inside-building path and when onCreate stops early.
     */
    private FusedLocationProviderClient _fusedLocationClient;
    private LocationCallback _locationCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_getlocation);

        // With GPS off, onCreate stops here after showing the dialog, so the title, State, cancel
        // button and location process are never set up.
        if (!validateGPS())
            return;


        setTitle(" Obteniendo ubicación");

        getSupportActionBar().setLogo(R.mipmap.resend);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        _state = (State) getIntent().getSerializableExtra("STATE");

        final Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBtnCancel();
            }
        });

        initiateProcess();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A screen destroyed while still waiting for an accurate fix stops the GPS updates.
        if (_locationCallback != null)
            _fusedLocationClient.removeLocationUpdates(_locationCallback);
    }

    @Override
    public void onBackPressed()
    {
        handleBtnCancel();
    }

    /**
     * Stops the updates before finishing so no further fixes reach the callback, then returns the
     * launching intent unchanged with RESULT_CANCELED.
     */
    private void handleBtnCancel()
    {
        _fusedLocationClient.removeLocationUpdates(_locationCallback);
        Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void initiateProcess()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags default to true, so with no stored values the location step starts directly.
        // Availability is checked before activity, so an unregistered device gets only the
        // registration message.
        boolean eqIsAvailable = preferences.getBoolean("EQ_STATUS_AVAILABLE", true);
        boolean eqIsActive = preferences.getBoolean("EQ_STATUS_ACTIVE", true);

        if(!eqIsAvailable)
        {
            messageBoxToFinish("Su equipo no está dado de alta en el Portal de " + getString(R.string.app_name) +
                    ". Por favor solicite el alta a quien le instaló la aplicación.");
            return;
        }

        if(!eqIsActive)
        {
            messageBoxToFinish("Su licencia está inactiva. Verifique con su distribuidor y sincronice nuevamente.");
            return;
        }


        // Inside a building no GPS request is made; the stored building location is used instead.
        if(!_state.isInsideBuilding())
            initiateLoop();
        else
            initiateInsideBuildingLoop();
    }

    /**
     * Converts the platform fix into the app model. Accuracy goes into HDOP, ObtainedAt is the
     * wall-clock time of conversion, Time keeps the fix's own timestamp, and satellites come from
     * the "satellites" extra, which is 0 when there are no extras.
     */
    private void onLocationObtained(Location location)
    {
        Log.i("TEST", "RDY TO SEND: " + location);

        fenmetor.apps.mapcel.model.Location loc = new fenmetor.apps.mapcel.model.Location();

        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        loc.setHDOP(location.getAccuracy());
        loc.setObtainedAt(System.currentTimeMillis());
        loc.setTime(location.getTime());
        loc.setProvider(location.getProvider());
        loc.setSatellites(location.getExtras() != null ? location.getExtras().getInt("satellites", 0) : 0);

        Intent intent = getIntent();
        intent.putExtra("LOCATION", loc);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void initiateInsideBuildingLoop()
    {
        // Reuse the stored building location, shifted forward to the current time
        fenmetor.apps.mapcel.model.Location buildingLocation = _state.getBuildingLocation().Clone();

        // For example, a stored ObtainedAt of 1000 ms and a current time of 61000 ms give a delay
        // of 60000, so both Time and ObtainedAt move forward by 60000 ms.
        long elapsedDelay = System.currentTimeMillis() - buildingLocation.getObtainedAt();

        buildingLocation.setTime(buildingLocation.getTime() + elapsedDelay);
        buildingLocation.setObtainedAt(buildingLocation.getObtainedAt() + elapsedDelay);

        // Wraps the shifted values in a platform Location with the provider "BUILDING", so it goes
        // through the same conversion as a live fix; onLocationObtained then stamps ObtainedAt
        // again with the current time.
        Location buildingFix = new Location("BUILDING");
        buildingFix.setLatitude(buildingLocation.getLatitude());
        buildingFix.setLongitude(buildingLocation.getLongitude());
        buildingFix.setTime(buildingLocation.getTime());
        buildingFix.setAccuracy((float)buildingLocation.getHDOP());
        // getExtras can return null, so a bundle is attached before the satellite count is stored.
        if(buildingFix.getExtras() == null)
            buildingFix.setExtras(new Bundle());
        buildingFix.getExtras().putInt("satellites", buildingLocation.getSatellites());

        onLocationObtained(buildingFix);
    }

    private void initiateLoop()
    {
        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Each update shows its accuracy on screen and is accepted only when it is 50 or less. For
        // example, 72.5 shows "HDOP: 72.5/50" and keeps waiting, while 18 stops the updates and
        // returns the fix.
        _locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null)
                    return;

                Location loc = locationResult.getLastLocation();
                _location = loc;


                Date _fixDate = new Date(_location.getTime());
                Date current = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss", Locale.US);

                Log.i("TEST", String.format(Locale.US, "PROVIDER: %s LAT: %f LON: %f DATE: %s ACCU: %f AT: %s",_location.getProvider(), _location.getLatitude(),_location.getLongitude(), sdf.format(_fixDate),_location.getAccuracy(), sdf.format(current)));

                float dop = _location.getAccuracy();
                // The label is changed through runOnUiThread so that the view is touched on the UI
                // thread.
                GetLocationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.lblQuality)).setText(String.format(Locale.US, "HDOP: %s/50", new DecimalFormat("#.##").format(dop)));
                    }
                });

                // Keep waiting until the accuracy is good enough
                if(_location.getAccuracy() > 50)
                    return;

                // Updates are removed before finishing, so a second accurate fix cannot trigger
                // another result.
                _fusedLocationClient.removeLocationUpdates(_locationCallback);

                onLocationObtained(loc);
            }
        };

        LocationRequest locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes every 300 ms; the loop has no time limit and ends only on
        // an accurate fix, a cancel or the screen being destroyed.
        locationRequest.setInterval(300);
        locationRequest.setFastestInterval(300);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        _fusedLocationClient.requestLocationUpdates(locationRequest, _locationCallback,null);
    }

    /**
     * When the GPS provider is off, shows a non-cancelable dialog and returns false. Its OK button
     * opens the system location settings and finishes this screen with RESULT_CANCELED, so the
     * caller must start it again once GPS is on.
     */
    private boolean validateGPS()
    {
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!gpsIsEnabled)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setIcon(android.R.drawable.stat_sys_warning);
            alertDialog.setTitle("Atención GPS");
            alertDialog.setMessage("El GPS de su teléfono está apagado y no se pueden enviar sus datos sin él. Por favor enciéndalo en la siguiente pantalla usando la opción 'Usar Satélites GPS' y vuelva a intentarlo.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GetLocationActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    dialog.dismiss();

                    Intent intent = getIntent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
            alertDialog.show();
            return false;
        }

        return true;
    }

    /**
     * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED and no
     * data.
     */
    private void messageBoxToFinish(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }
}
