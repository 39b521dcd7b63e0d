/*
 * Shows the active precaptured folios from PrecaptureDS and returns the tapped folio's id, form id
 * and form file path to the caller. On first creation, when FOLIOS_SORT_TYPE is "1", FOLIOS_SORTED
 * is not set and there are folios, it requests a location from GetLocationActivity. A location
 * result orders the folios as a nearest-next route, stores that order through setFolioOrder and
 * reloads the list. _folios and the list rows share indexes, so a tapped position picks its folio
 * directly.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.SavedForms;
import fenmetor.apps.mapcel.model.State;

/**
 * Lists the active precaptured folios in their order. A tap returns the folio id, its form id and
 * the form's file. When the synced preferences ask for a route by proximity and the folios are
 * not sorted yet, they are first ordered as a nearest-next route from the current location.
 */
public class ListFoliosActivity extends AppCompatActivity {

    private State _state;
    /**
     * Replaced on every LoadFolios; its index matches the ListView row, which the item click
     * relies on.
     */
    private ArrayList<PrecaptureDS.Folio> _folios = new ArrayList<>();
    private final int ACTIVITY_GET_LOCATION = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listfolios);

        _state = (State) getIntent().getSerializableExtra("STATE");

        ListView lstFolios = (ListView) findViewById(R.id.listfolios_list);
        lstFolios.setEmptyView(findViewById(R.id.listfolios_empty));
        lstFolios.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SelectFolio(_folios.get(i));
            }
        });

        // View configuration
        setTitle(" Órdenes de servicio");
        getSupportActionBar().setLogo(R.mipmap.form_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        LoadFolios();

        // Ruta por cercanía: "1" en la preferencia sincronizada.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A recreated screen does not ask again, and once FOLIOS_SORTED is stored true later
        // openings skip the request.
        if (savedInstanceState == null && "1".equals(sp.getString("FOLIOS_SORT_TYPE", "")) && !sp.getBoolean("FOLIOS_SORTED", false) && _folios.size() > 0) {
            Intent intent = new Intent(this, GetLocationActivity.class);
            intent.putExtra("STATE", _state.Clone());
            startActivityForResult(intent, ACTIVITY_GET_LOCATION);
        }
    }

    private void LoadFolios() {
        PrecaptureDS pds = new PrecaptureDS(this);
        pds.open();
        _folios = pds.getActiveFolios();
        pds.close();

        ArrayList<String> rows = new ArrayList<>();
        for (PrecaptureDS.Folio folio : _folios)
            rows.add(String.format(Locale.US, "%d | %s - %s | %s", folio.getId(), folio.getPdiCode(), folio.getPdiName(), folio.getFormName()));

        ListView lstFolios = (ListView) findViewById(R.id.listfolios_list);
        lstFolios.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Orders the folios as a route: from the given point always to the nearest folio not yet
     * visited.
     */
    private void SortByProximity(Location location) {
        // Greedy nearest-next: each round scans every pending folio from the current point, so n
        // folios take about n²/2 distance calls.
        ArrayList<PrecaptureDS.Folio> pending = new ArrayList<>(_folios);
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        PrecaptureDS pds = new PrecaptureDS(this);
        pds.open();
        int order = 1;
        while (pending.size() > 0) {
            int nearest = 0;
            // Only a strictly smaller distance replaces the pick, so ties keep the earlier folio.
            double nearestDistance = Double.MAX_VALUE;
            for (int i = 0; i < pending.size(); i++) {
                double distance = Common.distance(lat, lon, pending.get(i).getPdiLatitude(), pending.get(i).getPdiLongitude());
                if (distance < nearestDistance) {
                    nearest = i;
                    nearestDistance = distance;
                }
            }

            PrecaptureDS.Folio folio = pending.remove(nearest);
            // Orders are stored as 1, 2, 3, … in route order.
            pds.setFolioOrder(folio.getId(), order++);
            // The next search starts from the folio just placed; with A 1 km and B 3 km from the
            // start, A gets 1 and then distances are measured from A.
            lat = folio.getPdiLatitude();
            lon = folio.getPdiLongitude();
        }
        pds.close();

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean("FOLIOS_SORTED", true);
        // The starting point is stored as floats alongside the sorted flag.
        ed.putFloat("FOLIOS_SORT_LAT", (float) location.getLatitude());
        ed.putFloat("FOLIOS_SORT_LON", (float) location.getLongitude());
        ed.apply();
    }

    private void SelectFolio(PrecaptureDS.Folio folio) {
        // Archivo de la forma del folio: <FORMS>/<id>-<versión>.xml
        File path = null;
        // When several saved entries share the form id, the last one whose file exists is used.
        for (SavedForms.Item item : SavedForms.Load(this).getForms()) {
            if (item.getId() == folio.getFormId()) {
                // File name is "<id>-<version>.xml", e.g. "12-3.xml" for id 12 and version "3".
                File file = new File(getDir("FORMS", MODE_PRIVATE), String.format(Locale.US, "%d-%s.xml", item.getId(), item.getVersion()));
                if (file.exists())
                    path = file;
            }
        }

        // Without the form file the screen stays open and only shows the message.
        if (path == null) {
            MessageBox("La forma de este folio no ha sido descargada.");
            return;
        }

        // The launching intent carries the selection back as the result.
        Intent intent = getIntent();
        intent.putExtra("PRECAP_FORM_ID", folio.getId());
        intent.putExtra("PRECAP_MAPCEL_ID", folio.getFormId());
        intent.putExtra("PRECAP_PATH", path.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sin ubicación la lista queda en el orden sincronizado.
        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            // Sorting happens only on a successful location, then rows and _folios are re-read
            // after the new order is stored.
            SortByProximity((Location) data.getSerializableExtra("LOCATION"));
            LoadFolios();
        }
    }

    private void MessageBox(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
