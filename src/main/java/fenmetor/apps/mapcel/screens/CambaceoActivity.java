/*
 * Records an intermediate status for the current event: the user picks a status from the
 * "Intermedia" list in Status.xml, adds comments and confirms. OK builds a DataHolder and launches
 * GetLocationActivity. When a location comes back, a copy of the state with the DataHolder
 * appended goes to SendActivity. On success the returned state replaces the held one and the form
 * resets. Cancel hands the current state back to the caller with RESULT_OK. The pending DataHolder
 * is held in a field between the OK click and the location result, so these steps must run in that
 * order.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

public class CambaceoActivity extends AppCompatActivity {

    private State _state;
    private int _task;
    private ArrayList<String> _items;
    /**
     * Pending record built by HandleBtnOk and read by onActivityResult once the location arrives;
     * each OK click replaces it.
     */
    private DataHolder _dataHolder;
    private String _buildingId;

    private final int ACTIVITY_SEND_DATA = 100;
    private final int ACTIVITY_GET_LOCATION = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambaceo);


        ((Button) findViewById(R.id.mediumstate_btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnOk();
            }
        });
        ((Button)findViewById(R.id.mediumstate_btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnCancel();
            }
        });

        Intent intent = this.getIntent();
        // The caller must pass a State under "STATE", because HandleBtnOk reads its current event
        // data.
        _state = (State) intent.getSerializableExtra("STATE");
        _task = intent.getIntExtra("TASK", 0);

        FillStatusCombo();

        getSupportActionBar().setLogo(R.mipmap.cambaceo_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void HandleBtnOk() {

        EditText comments = (EditText) findViewById(R.id.mediumstate_txtComments);
        ListView lsvStatus = (ListView) findViewById(R.id.mediumstate_liststatus);

        // A value of -1 means no row is checked; the flow stops with a message and focus goes to
        // the list.
        if (lsvStatus.getCheckedItemPosition() == -1) {
            MessageBox("Por favor seleccione un estatus.", lsvStatus);
            return;
        }

        DataHolder dataHolder = new DataHolder();
        dataHolder.setId(_state.getCurrentEventData().getId());
        dataHolder.setActivity(10);
        dataHolder.setCode(_state.getCurrentEventData().getCode());
        dataHolder.setComments(comments.getText().toString());
        // The stored status is the full display text, for example "A - B" for a status named A
        // with value B, not the value alone.
        dataHolder.setStatus(_items.get(lsvStatus.getCheckedItemPosition()));
        dataHolder.setActivityAsoc(_state.getCurrentEventData().getActivity());
        dataHolder.setBatteryLevel(GetBatteryLevel());

        _dataHolder = dataHolder;

        Intent intent = new Intent(this, GetLocationActivity.class);
        // Only a clone is passed on, so the held state changes only when a send result comes back.
        intent.putExtra("STATE", _state.Clone());
        startActivityForResult(intent, ACTIVITY_GET_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) { // SEND TO SERVER
            Location location = (Location) data.getSerializableExtra("LOCATION");

            // Appending to a clone keeps _state free of the record, so a location or send that
            // does not return RESULT_OK leaves nothing queued in the held state.
            State state = _state.Clone();
            state.getDataToSend().add(_dataHolder);

            Intent intent = new Intent(this, SendActivity.class);
            intent.putExtra("STATE", state);
            intent.putExtra("LOCATION", location);
            intent.putExtra("LEAVING_BUILDING", false);
            startActivityForResult(intent, ACTIVITY_SEND_DATA);

        } else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) { // SENT
            // SendActivity returns the state after sending, and that state becomes the baseline
            // for the next record.
            _state = (State) data.getSerializableExtra("STATE");
            ((EditText) findViewById(R.id.mediumstate_txtComments)).setText("");
            LoadList();
        }
    }

    /**
     * Returns RESULT_OK even on cancel, so the caller receives _state with any updates from sends
     * done on this screen.
     */
    private void HandleBtnCancel() {
        Intent intent = this.getIntent();
        intent.putExtra("STATE", _state);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void MessageBox(String message, final View viewToFocus) {

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        viewToFocus.requestFocus();
                    }
                });
        alertDialog.show();
    }

    private void FillStatusCombo() {
        // If Status.xml is missing, cannot be read or has no "Intermedia" entry, the list stays
        // empty and OK can never pass the selection check.
        ArrayList<XMLStatusHandler.NameValue> listStatus = ReadStatus("Intermedia");

        ArrayList<String> items = new ArrayList<>();

        if (listStatus != null) {
            for (XMLStatusHandler.NameValue item : listStatus) {
                items.add(item.getName() + " - " + item.getValue());
            }
        }

        _items = items;
        LoadList();
    }

    /**
     * Runs on create and again after each successful send, building a fresh adapter over _items
     * and passing -1 to setItemChecked.
     */
    private void LoadList() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _items);
        ListView lsvStatus = (ListView)findViewById(R.id.mediumstate_liststatus);
        lsvStatus.setAdapter(adapter);
        lsvStatus.setItemChecked(-1, true);
    }

    private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String objectName) {

        Map<String, ArrayList<XMLStatusHandler.NameValue>> fillStatus = null;

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getFilesDir();
        File file = new File(directory, "Status.xml");

        if(file.exists()) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLStatusHandler statusHandler = new XMLStatusHandler();
                sp.parse(file, statusHandler);
                fillStatus = statusHandler.GetData();
            }
            catch(Exception ex) {
                Logger.AppendLog("Cannot read Status XML: " + ex.toString());
            }
        }

       // A null result here covers both a failed read and a missing key, since Map.get returns
       // null for a name that is not present.
       if (fillStatus != null)
            return fillStatus.get(objectName);
        else
           return null;
    }

    // RETURN A NUMBER BETWEEN 0 AND 100
    public float GetBatteryLevel() {
        // Passing a null receiver only fetches the last sticky battery broadcast; nothing is
        // registered.
        Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level == -1 || scale == -1) {
            return 0.0f;
        }

        // Scales the level to a percentage: for example, level 45 of scale 50 gives 90.0. A
        // missing extra gives 0 instead.
        return ((float)level / (float)scale) * 100.0f;
    }
}
