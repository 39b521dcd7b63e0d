/*
 * Shows one sent record, read from the "DATA" extra, together with the "STATE" extra that holds
 * the resend queues. onCreate fills the views from the record. When the record is flagged as a
 * possible error and is still queued, onCreate wires the delete button to confirmDelete. On "Si",
 * confirmDelete calls deleteFromSendList, which drops the entry from a State queue and saves the
 * State. The same State object is handed back to the caller in onBackPressed, so a removal made
 * here reaches the calling screen through the result intent, even though the result code is
 * RESULT_CANCELED.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Banner;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.State;

public class DataSentDetailActivity extends AppCompatActivity {

    /**
     * Record shown on this screen; its id is matched against getDsId of the queued entries.
     */
    private DataSentDS.DataSent _data;
    /**
     * State read from the intent; deleteFromSendList changes it and onBackPressed returns it to
     * the caller.
     */
    private State _state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_datasentdetail);

        Intent intent = getIntent();

        _state = (State) intent.getSerializableExtra("STATE");
        _data = (DataSentDS.DataSent)intent.getSerializableExtra("DATA");

        final TextView title = (TextView) findViewById(R.id.datasentdetail_title);
        TextView date = (TextView) findViewById(R.id.datasentdetail_date);
        TextView pdi = (TextView) findViewById(R.id.datasentdetail_pdi);
        TextView number = (TextView) findViewById(R.id.datasentdetail_number);
        TextView sent = (TextView) findViewById(R.id.datasentdetail_sent);
        TextView closed = (TextView) findViewById(R.id.datasentdetail_closed);
        TextView fields = (TextView) findViewById(R.id.datasentdetail_fields);

        TextView lblPosibleError = (TextView) findViewById(R.id.lblPosibleError);
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        // getPosibleError returns a Boolean, so the null check keeps the unboxing from throwing; a
        // null flag is treated like false and hides both the label and the button.
        if(_data.getPosibleError() != null && _data.getPosibleError())
        {
            // The button is offered only while the record still sits in one of the resend queues;
            // otherwise the warning label stays visible but nothing can be cancelled.
            if(isPendToSend(_data.getId()))
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete(_data.getId());
                    }
                });
            else
                btnDelete.setVisibility(View.GONE);
        }
        else
        {
            lblPosibleError.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }


        String _title="";
        Drawable icon = null;

        // Type 0 is a workday event whose title and icon come from the event code, and type 1 is a
        // form titled by its form name; any other type leaves the title empty, no icon, and the
        // fields text untouched.
        Integer type = _data.getType();
        Integer event = _data.getEvent();

        if(type == 0)
        {
            // Event 0 gets a title but no icon, and codes outside 0 to 18 keep the empty title and
            // null icon.
            if(event == 0)  _title = "Unknown";

            if(event == 1)  { _title = "Iniciar el día"; icon = getResources().getDrawable(R.mipmap.sol_big); }
            if(event == 2)  { _title = "Trabajando"; icon = getResources().getDrawable(R.mipmap.trabajo_big); }
            if(event == 3)  { _title = "Yendo a"; icon = getResources().getDrawable(R.mipmap.transito_big); }
            if(event == 4)  { _title = "Transacción"; icon = getResources().getDrawable(R.mipmap.transaction_big); }
            if(event == 5)  { _title = "Comida"; icon = getResources().getDrawable(R.mipmap.meal_big); }
            if(event == 6)  { _title = "Personal"; icon = getResources().getDrawable(R.mipmap.personal_big); }
            if(event == 7)  { _title = "Fin del día"; icon = getResources().getDrawable(R.mipmap.luna_big); }
            if(event == 8)  { _title = "Tran. Inmediata"; icon = getResources().getDrawable(R.mipmap.transaction_big); }
            if(event == 9)  { _title = "Reiniciar trabajo"; icon = getResources().getDrawable(R.mipmap.trabajo_big); }
            if(event == 10) { _title = "Reporte intermedio"; icon = getResources().getDrawable(R.mipmap.mediumstate_big); }
            if(event == 11) { _title = "Cambiar trabajo"; icon = getResources().getDrawable(R.mipmap.trabajo_big); }
            if(event == 12) { _title = "Terminar yendo a"; icon = getResources().getDrawable(R.mipmap.transito_big); }
            if(event == 13) { _title = "Terminar transacción"; icon = getResources().getDrawable(R.mipmap.transaction_big); }
            if(event == 14) { _title = "Terminar personal"; icon = getResources().getDrawable(R.mipmap.personal_big); }
            if(event == 15) { _title = "Terminar comida"; icon = getResources().getDrawable(R.mipmap.meal_big); }
            if(event == 16) { _title = "Reiniciar trab. en calle"; icon = getResources().getDrawable(R.mipmap.trabajo_big); }
            if(event == 17) { _title = "Descanso"; icon = getResources().getDrawable(R.mipmap.sleep_big); }
            if(event == 18) { _title = "Terminar descanso"; icon = getResources().getDrawable(R.mipmap.sleep_big); }

            // Events carry no field data, so the fields view is cleared.
            fields.setText("");
        }
        else if(type == 1) // form type
        {
            _title = _data.getFormName();
            icon = getResources().getDrawable(R.mipmap.form_big);

            // Builds the fields text as external data, a newline, then raw data; a null part is
            // skipped, so a record with only raw data shows no leading newline.
            String rawDataLabel = "";
            if(_data.getExternalData() != null)
                rawDataLabel += _data.getExternalData() + "\n";

            if(_data.getRawData() != null)
                rawDataLabel += _data.getRawData();

            fields.setText(rawDataLabel);
        }

        title.setText(_title);
        if (icon != null)
            icon.setBounds(0,0,20,20);

        // A null icon clears any left drawable on the title.
        title.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);

        // Fixed pattern with slashes and a 24-hour clock, formatted with the device's default
        // locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");
        date.setText(sdf.format(_data.getDate()));

        pdi.setText("PDI: " + _data.getPdi());

        // When there is no relation the line is blanked rather than hidden, so the layout keeps
        // its place.
        if(_data.getFldRelation() != null)
            number.setText("REL: " + _data.getFldRelation());
        else
            number.setText("");

        // STATUS: SENT or CLOSED
        sent.setCompoundDrawablesWithIntrinsicBounds(_data.getSent() != null && _data.getSent() ? getResources().getDrawable(R.mipmap.sent_big) : getResources().getDrawable(R.mipmap.sent_no_big), null, null, null);
        // As with the sent icon above, each status shows its filled or "no" icon, and a null flag
        // counts as false.
        closed.setCompoundDrawablesWithIntrinsicBounds(_data.getClosed() != null && _data.getClosed() ? getResources().getDrawable(R.mipmap.closed_big) : getResources().getDrawable(R.mipmap.closed_no_big), null, null, null);

        //IMAGES
        if(_data.getRawImages() != null)
        {
            LinearLayout images = (LinearLayout) findViewById(R.id.datasentdetail_pictures);

            // Image ids are separated by "|"; split takes a regex, so the pipe is escaped. Each id
            // becomes one Banner, stacked full width with margins of 10 at the sides and 5 on top.
            String[] keys = _data.getRawImages().split("\\|");
            for(String imgId: keys)
            {
                Banner banner = new Banner(this, imgId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10,5,10,0);
                banner.setLayoutParams(params);
                images.addView(banner);
            }
        }

        setTitle(" Detalles");

        getSupportActionBar().setLogo(R.mipmap.history);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as the result, so the caller gets back its own extras plus
        // this screen's State, including any deletion made here.
        Intent intent = getIntent();
        intent.putExtra("STATE", _state);

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Searches the data queue first and then the form queue, comparing each entry's getDsId with
     * the record id, and returns true on the first match.
     */
    private boolean isPendToSend(long id)
    {
        for(int i =0;i<_state.getDataToReSend().size();i++)
        {
            if(_state.getDataToReSend().get(i).getDsId() == id)
                return true;
        }

        for(int i =0;i<_state.getFormsToReSend().size();i++)
        {
            if(_state.getFormsToReSend().get(i).getDsId() == id)
                return true;
        }

        return false;
    }

    /**
     * Non-cancelable yes/no dialog; only the positive button reaches deleteFromSendList, so "No"
     * leaves the queues untouched.
     */
    private void confirmDelete(final long id)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.resend);
        alertDialog.setTitle("Cancelar envío.");
        alertDialog.setMessage("Está seguro de que desea cancelar el envío de esta información?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteFromSendList(id);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Removes the first entry whose getDsId matches, searching the data queue before the form
     * queue. Returning right after the removal keeps the loop from reading the indexes that
     * shifted. If neither queue matches, nothing is saved and no message is shown.
     */
    private void deleteFromSendList(long id)
    {
        for(int i =0;i<_state.getDataToReSend().size();i++)
        {
            if(_state.getDataToReSend().get(i).getDsId() == id)
            {
                _state.getDataToReSend().remove(i);
                // Saves the State right after the removal, before the button is hidden and the
                // message is shown.
                _state.Save(getApplicationContext());
                // Hiding the button stops a second delete for an id that is no longer queued.
                Button btnDelete = (Button)findViewById(R.id.btnDelete);
                btnDelete.setVisibility(View.GONE);
                MessageBox("Evento eliminado");
                return;
            }
        }

        for(int i =0;i<_state.getFormsToReSend().size();i++)
        {
            if(_state.getFormsToReSend().get(i).getDsId() == id)
            {
                _state.getFormsToReSend().remove(i);
                _state.Save(getApplicationContext());
                Button btnDelete = (Button)findViewById(R.id.btnDelete);
                btnDelete.setVisibility(View.GONE);
                MessageBox("Forma eliminada");
                return;
            }
        }
    }

    /**
     * Non-cancelable dialog with a single OK button that only dismisses it; unlike
     * messageBoxToFinish, the screen stays open.
     */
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
