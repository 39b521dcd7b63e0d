/*
 * Lists the stored sent records from DataSentDS and shows a "current / total" count. A filter
 * dialog swaps in a new list built by one of five queries. A tap opens DataSentDetailActivity with
 * the shared State and the tapped record. The State returned from that screen replaces the local
 * copy and is handed back to the caller on back press. ListAdapter renders each record with a
 * label and icon chosen from its type and event code, plus its date, point of interest, relation
 * and sent, closed and external-data icons.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.DataSentDS.DataSent;
import fenmetor.apps.mapcel.model.State;

public class ListDataSentActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult uses to recognise results from the detail screen.
     */
    private final int ACTIVITY_DATASENTDETAILS = 101;
    /**
     * State received in the "STATE" extra; it is passed to the detail screen, replaced by what
     * that screen returns, and finally passed back to the caller.
     */
    private State _state;
    /**
     * Size of the unfiltered list loaded in onCreate; it stays fixed as the denominator of the
     * count label while filters change.
     */
    private int _totalEvents = 0;
    private ListAdapter _listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listdatasent);

        _state = (State) getIntent().getSerializableExtra("STATE");

        DataSentDS ds = new DataSentDS(this);
        ds.Open();
        ArrayList<DataSent> items = ds.getAll();
        ds.Close();
        _listAdapter = new ListAdapter(ListDataSentActivity.this, items);
        _totalEvents = items.size();
        // Before any filter both numbers match, for example "42 / 42".
        setTotals(_totalEvents, _totalEvents);

        ListView options = (ListView) findViewById(R.id.listdatasent_optionlist);
        options.setAdapter(_listAdapter);
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HandleMenuItemClick(position);
            }
        });

        setTitle(" Eventos enviados");
        getSupportActionBar().setLogo(R.mipmap.history);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused to carry the current State back, and the result code is
        // RESULT_CANCELED even though the State is attached.
        Intent intent = getIntent();
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listdatasent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.mnFilters) {
            // The position of each label is the filter number updateList receives: 0 all, 1 not
            // sent, 2 not closed, 3 corrupt images, 4 possible errors.
            final CharSequence[] items = {"Todos", "No enviados", "Sin cerrar", "Con imágenes corruptas", "Posibles errores"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Filtrar eventos...");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateList(which);
                }
            });
            builder.show();
        }
        // Returns true for every item, including ones this method does not handle.
        return true;
    }

    private void updateList(int filter) {
        DataSentDS ds = new DataSentDS(this);
        ds.Open();
        ArrayList<DataSent> items = null;
        // Each filter number selects one DataSentDS query; the data source is opened before the
        // query and closed before the adapter is built.
        if (filter == 0) {
            items = ds.getAll();
        } else if (filter == 1) {
            items = ds.getNoSent();
        } else if (filter == 2) {
            items = ds.getNoClosed();
        } else if (filter == 3) {
            items = ds.getCorrupt();
        } else if (filter == 4) {
            items = ds.getPosibleError();
        }
        ds.Close();
        // A new adapter replaces the old one, so _listAdapter._items is the filtered list and taps
        // index into it. With 5 unsent records out of 42, the label reads "5 / 42".
        _listAdapter = new ListAdapter(ListDataSentActivity.this, items);
        ListView options = (ListView) findViewById(R.id.listdatasent_optionlist);
        options.setAdapter(_listAdapter);
        setTotals(items.size(), _totalEvents);
    }

    private void setTotals(int current, int total) {
        TextView lblTotal = (TextView) findViewById(R.id.lblTotal);
        // The label is updated only if the layout contains it.
        if (lblTotal != null) {
            // Locale.US makes the numbers use ASCII digits whatever the device language.
            lblTotal.setText(String.format(Locale.US, "%d / %d", current, total));
        }
    }

    private void HandleMenuItemClick(int position) {
        Intent intent = new Intent(this, DataSentDetailActivity.class);
        intent.putExtra("STATE", _state);
        // The position refers to the list currently shown, which may be filtered.
        intent.putExtra("DATA", _listAdapter._items.get(position));
        startActivityForResult(intent, ACTIVITY_DATASENTDETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data)  {
        // Only the detail screen's result is handled, and it replaces the local State with the one
        // that screen returned.
        if (requestCode == ACTIVITY_DATASENTDETAILS) {
            _state = (State)data.getSerializableExtra("STATE");
        }
    }

    public static class ListAdapter extends ArrayAdapter<DataSent> {
        private final Activity _context;
        /**
         * Public so the activity can fetch the tapped record by position; it is the same list
         * passed to the superclass.
         */
        public final ArrayList<DataSent> _items;

        public ListAdapter(Activity context, ArrayList<DataSent> items) {
            // The list also goes to ArrayAdapter, which supplies the count and items, so the
            // activity and the adapter read the same entries.
            super(context, R.layout.listdatasent_item, items);
            this._context = context;
            this._items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflator = _context.getLayoutInflater();
                view = inflator.inflate(R.layout.listdatasent_item, null);
            }

            // Binding happens only for non-null entries; for a null entry the view is returned as
            // it was.
            DataSent ds = _items.get(position);
            if (ds != null) {
                TextView title = (TextView) view.findViewById(R.id.listdatasentlayout_title);
                TextView date = (TextView) view.findViewById(R.id.listdatasentlayout_date);
                TextView pdi = (TextView) view.findViewById(R.id.listdatasentlayout_pdi);
                TextView rel = (TextView) view.findViewById(R.id.listdatasentlayout_number);
                TextView sent = (TextView) view.findViewById(R.id.listdatasentlayout_sent);
                TextView closed = (TextView) view.findViewById(R.id.listdatasentlayout_closed);
                TextView formExternalData = (TextView) view.findViewById(R.id.listdatasentlayout_formexternalupdate);

                // Both values are unboxed in the comparisons below.
                Integer type = ds.getType();
                Integer event = ds.getEvent();

                String text = "";
                Drawable icon = null;

                // For type 0 each event code from 0 to 18 sets a label, and every code except 0
                // also sets an icon; code 0 gives "Unknown" with no icon. Any other code leaves an
                // empty label and no icon.
                if (type == 0) {
                    if (event == 0) {
                        text = "Unknown";
                    }
                    if (event == 1) {
                        icon = getContext().getResources().getDrawable(R.mipmap.sol_big);
                        text = "Iniciar el día";
                    }
                    if (event == 2) {
                        icon = getContext().getResources().getDrawable(R.mipmap.trabajo_big);
                        text = "Trabajando";
                    }
                    if (event == 3) {
                        icon = getContext().getResources().getDrawable(R.mipmap.transito_big);
                        text = "Yendo a";
                    }
                    if (event == 4) {
                        icon = getContext().getResources().getDrawable(R.mipmap.transaction_big);
                        text = "Transacción";
                    }
                    if (event == 5) {
                        icon = getContext().getResources().getDrawable(R.mipmap.meal_big);
                        text = "Comida";
                    }
                    if (event == 6) {
                        icon = getContext().getResources().getDrawable(R.mipmap.personal_big);
                        text = "Personal";
                    }
                    if (event == 7) {
                        icon = getContext().getResources().getDrawable(R.mipmap.luna_big);
                        text = "Fin del día";
                    }
                    if(event==8){
                        icon = getContext().getResources().getDrawable(R.mipmap.transaction_big);
                        text = "Tran. Inmediata";
                    }
                    if(event==9){
                        icon = getContext().getResources().getDrawable(R.mipmap.trabajo_big);
                        text = "Reiniciar trabajo";
                    }
                    if(event==10){
                        icon = getContext().getResources().getDrawable(R.mipmap.mediumstate_big);
                        text = "Reporte intermedio";
                    }
                    if(event==11){
                        icon = getContext().getResources().getDrawable(R.mipmap.trabajo_big);
                        text = "Cambiar trabajo";
                    }
                    if(event==12){
                        icon = getContext().getResources().getDrawable(R.mipmap.transito_big);
                        text = "Terminar yendo a";
                    }
                    if(event==13){
                        icon = getContext().getResources().getDrawable(R.mipmap.transaction_big);
                        text = "Terminar transacción";
                    }
                    if(event==14){
                        icon = getContext().getResources().getDrawable(R.mipmap.personal_big);
                        text = "Terminar personal";
                    }
                    if(event==15){
                        icon = getContext().getResources().getDrawable(R.mipmap.meal_big);
                        text = "Terminar comida";
                    }
                    if(event==16){
                        icon = getContext().getResources().getDrawable(R.mipmap.trabajo_big);
                        text = "Reiniciar trab. en calle";
                    }
                    if(event==17){
                        icon = getContext().getResources().getDrawable(R.mipmap.sleep_big);
                        text = "Descanso";
                    }

                    if(event==18){
                        icon = getContext().getResources().getDrawable(R.mipmap.sleep_big);
                        text = "Terminar descanso";
                    }

                } else if (type == 1) {
                    text = ds.getFormName();
                    icon = getContext().getResources().getDrawable(R.mipmap.form_big);
                }

                title.setText(text);
                // A null icon leaves the left side of the title without a drawable.
                title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                // The quoted separators give dates shaped like yyyy/MM/dd HH:mm:ss on a 24-hour
                // clock.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");
                date.setText(sdf.format(ds.getDate()));
                pdi.setText("PDI: " + ds.getPdi());
                // With no relation the field is blanked, so a recycled row does not show a
                // previous relation.
                if (ds.getFldRelation() != null) {
                    rel.setText("REL: " + ds.getFldRelation());
                } else {
                    rel.setText("");
                }

                // SENT
                Drawable sentIcon = null;
                // A null sent flag gets the same "not sent" icon as false.
                if (ds.getSent() != null) {
                    if (ds.getSent() == Boolean.TRUE) {
                        sentIcon = getContext().getResources().getDrawable(R.mipmap.sent_big);
                    } else {
                        sentIcon = getContext().getResources().getDrawable(R.mipmap.sent_no_big);
                    }
                } else {
                    sentIcon = getContext().getResources().getDrawable(R.mipmap.sent_no_big);
                }
                sent.setCompoundDrawablesWithIntrinsicBounds(sentIcon, null, null, null);

                // CLOSED
                Drawable closedIcon = null;
                // As with the sent flag, null is shown with the same "not closed" icon as false.
                if (ds.getClosed() != null) {
                    if (ds.getClosed() == Boolean.TRUE) {
                        closedIcon = getContext().getResources().getDrawable(R.mipmap.closed_big);
                    } else {
                        closedIcon = getContext().getResources().getDrawable(R.mipmap.closed_no_big);
                    }
                } else {
                    closedIcon = getContext().getResources().getDrawable(R.mipmap.closed_no_big);
                }
                closed.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);

                // FORM EXTERNAL DATA UPDATE
                Drawable formExternalDropboxDataUpdateIcon = null;
                // The green icon means only that external data is present; its content is not
                // checked, and a null value gives the red icon.
                if (ds.getExternalData() != null) {
                    formExternalDropboxDataUpdateIcon = getContext().getResources().getDrawable(R.mipmap.sent_big_verde);
                } else {
                    formExternalDropboxDataUpdateIcon = getContext().getResources().getDrawable(R.mipmap.sent_big_rojo);
                }
                formExternalData.setCompoundDrawablesWithIntrinsicBounds(formExternalDropboxDataUpdateIcon, null, null, null);
            }

            return view;
        }
    }
}
