/*
 * Sends the user's pending data to the server on a background task and reports the updated State
 * back to the caller. onCreate reads State, Location, the optional form and the LEAVING_BUILDING
 * and RESEND flags from the intent, then starts SendData. In normal mode, each event in the
 * state's data to send is stamped with location, battery and building flag and posted, followed by
 * the form. In resend mode, the queued events and forms are posted again. sendEvent and sendForm
 * record each attempt in DataSentDS and move items onto or off the resend queues. onPostExecute
 * then saves State and returns it with RESULT_OK.
 */
package fenmetor.apps.mapcel.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.HttpClient;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.FormHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.State;

/**
 * Sends to the server, in order, the state's data to send (and the FORM given) or, with RESEND,
 * what is queued for resend. What fails is queued; the screen ends with RESULT_OK and STATE.
 */
public class SendActivity extends AppCompatActivity
{

    //region === Member variables ===
    private State _state;                   // Estado del usuario.
    /**
     * Applied to every new event and to the form; events sent again in resend mode keep the
     * location they were stamped with earlier.
     */
    private Location _location;             // Ubicación con la que se envían los datos.
    private FormHolder _form;               // Forma a enviar (opcional).
    private boolean _leavingBuilding;       // Saliendo de edificio.
    /**
     * Chooses between the two send loops, and also how sendEvent and sendForm update the resend
     * queues.
     */
    private boolean _resend;                // Reenviar pendientes.
    /**
     * Read once in onCreate, so all events in one batch carry the same level.
     */
    private double _batteryLevel;           // Nivel de batería.
    private ProgressDialog _progressDialog;
    //endregion


    //region === Create ===
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        // Obtener datos recibidos.
        Intent intent = getIntent();
        // STATE is used without a null check by SendData and by onBackPressed, so callers must
        // always pass it. LOCATION and FORM may be absent: a null location is handled in the JSON
        // and record helpers, and a null form is skipped.
        _state = (State) intent.getSerializableExtra("STATE");
        _location = (Location) intent.getSerializableExtra("LOCATION");
        _form = (FormHolder) intent.getSerializableExtra("FORM");
        _leavingBuilding = intent.getBooleanExtra("LEAVING_BUILDING", false);
        _resend = intent.getBooleanExtra("RESEND", false);
        _batteryLevel = Common.getBatteryLevel(this);

        // Definir título.
        setTitle(_resend ? " Reenviando datos" : " Enviando datos");
        getSupportActionBar().setLogo(R.mipmap.resend);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Diálogo de progreso.
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setTitle("Enviando sus datos...");
        _progressDialog.setMessage("Espere unos momentos.");
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);

        // Iniciar envío.
        new SendData().execute();
    }
    //endregion


    //region === On Back Pressed ===
    @Override
    public void onBackPressed()
    {
        // Devolver el estado aunque se cancele.
        Intent intent = getIntent();
        // The caller gets the State back with RESULT_CANCELED, so it always receives a State,
        // whichever way the screen ends.
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
    //endregion


    //region === Send Data ===
    private class SendData extends AsyncTask<Void, Void, Integer>
    {
        private String _url;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            _progressDialog.show();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The URL is built once per task from the base server and the login token, e.g. base B
            // and token T give "B/api/v1.0/devices/T". Events go to "/events" and forms to
            // "/formsdata" under it.
            _url = sp.getString("USER_SERVER_BASE", "") + "/api/v1.0/devices/" + sp.getString("LOGIN_TOKEN", "");
        }

        /**
         * Returns how many items could not be sent (they are queued for resend).
         */
        @Override
        protected Integer doInBackground(Void... params)
        {
            // Counts items whose post did not return "200"; a form that was accepted despite an
            // unreadable picture does not count.
            int failed = 0;

            DataSentDS ds = new DataSentDS(SendActivity.this);
            // One DataSentDS connection serves every sendEvent and sendForm call of the batch; the
            // finally block closes it even when a loop throws.
            ds.Open();
            try
            {
                if (!_resend)
                {
                    // Eventos nuevos, en orden.
                    for (DataHolder dataHolder : _state.getDataToSend())
                    {
                        dataHolder.setLocation(_location);
                        dataHolder.setBatteryLevel(_batteryLevel);
                        dataHolder.setInsideBuilding(_state.isInsideBuilding());

                        // Una transacción para un PDI lo marca como visitado.
                        if (dataHolder.getActivity() == 4 || dataHolder.getActivity() == 8)
                        {
                            // setProcessed runs before the send is attempted, so the PDI is marked
                            // even when this event ends up queued.
                            PointOfInterestDS pds = new PointOfInterestDS(SendActivity.this);
                            pds.open();
                            pds.setProcessed(dataHolder.getCode());
                            pds.close();
                        }

                        if (!sendEvent(ds, dataHolder))
                            failed++;
                    }

                    // Forma.
                    if (_form != null)
                    {
                        _form.setLocation(_location);
                        if (!sendForm(ds, _form))
                            failed++;
                    }
                }
                else
                {
                    // Eventos pendientes.
                    for (DataHolder dataHolder : new ArrayList<>(_state.getDataToReSend()))
                    {
                        // The loop runs over a copy because sendEvent removes each successfully
                        // sent item from getDataToReSend, which would disturb an iteration over
                        // the live list.
                        if (!sendEvent(ds, dataHolder))
                            failed++;
                    }

                    // Formas pendientes.
                    for (FormHolder formHolder : new ArrayList<>(_state.getFormsToReSend()))
                    {
                        if (!sendForm(ds, formHolder))
                            failed++;
                    }
                }
            }
            finally
            {
                ds.Close();
            }

            // Saliendo de edificio.
            if (_leavingBuilding)
            {
                // Building state is cleared only after all sends, so every event of this batch was
                // stamped as inside the building; this happens even when some sends failed.
                _state.setInsideBuilding(false);
                _state.setBuildingEventId("");
                _state.setBuildingLocation(null);
            }

            return failed;
        }

        @Override
        protected void onPostExecute(Integer failed)
        {
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();

            // Lo enviado o encolado ya no está por enviar.
            _state.getDataToSend().clear();
            // Saved before the result is set, so the stored State and the one returned to the
            // caller agree.
            _state.Save(getApplicationContext());

            if (failed > 0)
                Toast.makeText(getApplicationContext(), "No se pudo enviar toda la información. Quedó pendiente para reenviarse.", Toast.LENGTH_LONG).show();

            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            // RESULT_OK means the batch was processed, not that everything was sent; failures show
            // up only in the toast and the resend queues.
            setResult(RESULT_OK, intent);
            finish();
        }

        /**
         * Sends one event, records it in DataSentDS and queues it (or takes it off the queue).
         */
        private boolean sendEvent(DataSentDS ds, DataHolder dataHolder)
        {
            boolean sent = false;
            try
            {
                String response = HttpClient.post("SEND", _url + "/events", eventToJson(dataHolder).toString());
                // Only a response of exactly "200" counts as sent; any other string, a null, or an
                // exception leaves sent false, and the item is handled as failed.
                sent = "200".equals(response);
            }
            catch (Exception e)
            {
                Logger.e("SEND", "Cannot send event: " + e.toString());
            }

            // Registrar envío.
            if (dataHolder.getDsId() == 0)
            {
                DataSentDS.DataSent record = new DataSentDS.DataSent();
                record.setType(0);
                record.setEvent(dataHolder.getActivity());
                record.setNumber(dataHolder.getId());
                record.setPdi(dataHolder.getCode());
                record.setDate(System.currentTimeMillis());
                setPosition(record, dataHolder.getLocation());
                record.setSent(sent);
                record.setClosed(false);
                record.setCorrupt(false);
                record.setPosibleError(!sent);
                dataHolder.setDsId(ds.Insert(record));
            }
            else
            {
                ds.SetSent(dataHolder.getDsId(), sent);
                ds.SetPosibleError(dataHolder.getDsId(), !sent);
            }

            // Un evento de terminación, o la salida de edificio (actividad 10 sin actividad asociada,
            // enviada dentro del edificio), cierra los registros del evento que termina (mismo id).
            int activity = dataHolder.getActivity();
            boolean leavingBuilding = activity == 10 && dataHolder.getActivityAsoc() == 0 && dataHolder.isInsideBuilding();
            // Closing happens only after a successful send. For example, a sent activity 12 closes
            // the records with its id, while a sent 16 or an unsent 12 leaves them open; a queued
            // one closes when a later resend succeeds.
            if (sent && (activity == 7 || (activity >= 11 && activity <= 15) || activity == 18 || leavingBuilding))
                ds.CloseEvent(dataHolder.getId());

            // Encolar o quitar de pendientes.
            if (!sent && !_resend)
                _state.getDataToReSend().add(dataHolder);
            else if (sent && _resend)
                _state.getDataToReSend().remove(dataHolder);

            Logger.i("SEND", "EVENT " + dataHolder.getActivity() + " " + dataHolder.getId() + (sent ? " SENT" : " QUEUED"));
            return sent;
        }

        /**
         * Sends one form with its pictures, records it in DataSentDS and queues it (or takes it
         * off the queue). A picture that can't be read marks the record corrupt.
         */
        private boolean sendForm(DataSentDS ds, FormHolder formHolder)
        {
            boolean sent = false;
            boolean corrupt = false;
            // rawData holds one "key: value" line per form value, e.g. "a: 1\nb: 2", in the
            // iteration order of getValues. rawImages holds picture names joined by "|", e.g.
            // "x|y".
            StringBuilder rawData = new StringBuilder();
            StringBuilder rawImages = new StringBuilder();

            try
            {
                JSONObject json = new JSONObject();
                json.put("id", formHolder.getId());
                json.put("formId", formHolder.getFormId());
                json.put("formVersion", text(formHolder.getFormVersion()));
                json.put("formName", text(formHolder.getFormName()));
                json.put("relation", text(formHolder.getRelation()));

                JSONObject values = new JSONObject();
                for (Map.Entry<String, String> entry : formHolder.getValues().entrySet())
                {
                    values.put(entry.getKey(), text(entry.getValue()));
                    if (rawData.length() > 0)
                        rawData.append("\n");
                    rawData.append(entry.getKey()).append(": ").append(text(entry.getValue()));
                }
                json.put("values", values);

                JSONArray pictures = new JSONArray();
                // Each picture is read from the app's external Pictures directory as its name plus
                // ".jpg".
                File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                for (FormHolder.PictureData pictureData : formHolder.getPictures())
                {
                    for (String name : pictureData.getImages())
                    {
                        if (rawImages.length() > 0)
                            rawImages.append("|");
                        rawImages.append(name);

                        // An unreadable picture is left out of the request, but its name stays in
                        // rawImages and the form is still sent. corrupt marks the record, so the
                        // gap is visible in DataSentDS.
                        String data = readPicture(new File(picturesDir, name + ".jpg"));
                        if (data == null)
                        {
                            Logger.e("SEND", "Cannot read picture: " + name);
                            corrupt = true;
                            continue;
                        }

                        JSONObject picture = new JSONObject();
                        picture.put("field", pictureData.getFieldId());
                        picture.put("name", name);
                        picture.put("data", data);
                        pictures.put(picture);
                    }
                }
                json.put("pictures", pictures);
                json.put("location", locationToJson(formHolder.getLocation()));

                String response = HttpClient.post("SEND", _url + "/formsdata", json.toString());
                sent = "200".equals(response);
            }
            catch (Exception e)
            {
                Logger.e("SEND", "Cannot send form: " + e.toString());
            }

            // Registrar envío.
            if (formHolder.getDsId() == 0)
            {
                DataSentDS.DataSent record = new DataSentDS.DataSent();
                record.setType(1);
                record.setEvent(0);
                record.setNumber(formHolder.getId());
                // The PDI comes from the state's current event data, not from the form, and is ""
                // when there is none.
                record.setPdi(_state.getCurrentEventData() != null ? _state.getCurrentEventData().getCode() : "");
                record.setDate(System.currentTimeMillis());
                setPosition(record, formHolder.getLocation());
                record.setFormName(formHolder.getFormName());
                record.setRawData(rawData.toString());
                // Empty image lists and empty relations are stored as null rather than as empty
                // text.
                record.setRawImages(rawImages.length() > 0 ? rawImages.toString() : null);
                record.setFldRelation(formHolder.getRelation() != null && formHolder.getRelation().length() > 0 ? formHolder.getRelation() : null);
                record.setSent(sent);
                record.setClosed(false);
                record.setCorrupt(corrupt);
                record.setPosibleError(!sent);
                formHolder.setDsId(ds.Insert(record));
            }
            else
            {
                ds.SetSent(formHolder.getDsId(), sent);
                ds.SetPosibleError(formHolder.getDsId(), !sent);
                // This is the only place the corrupt flag is set on an existing row, and it is
                // never cleared. A form that once had a missing picture stays marked even if a
                // later attempt reads it.
                if (corrupt)
                    ds.SetCorrupt(formHolder.getDsId(), true);
            }

            // Encolar o quitar de pendientes.
            if (!sent && !_resend)
                _state.getFormsToReSend().add(formHolder);
            else if (sent && _resend)
                _state.getFormsToReSend().remove(formHolder);

            Logger.i("SEND", "FORM " + formHolder.getFormName() + " " + formHolder.getId() + (sent ? " SENT" : " QUEUED"));
            return sent;
        }
    }
    //endregion


    //region === JSON ===
    private JSONObject eventToJson(DataHolder dataHolder) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put("id", dataHolder.getId());
        json.put("activity", dataHolder.getActivity());
        json.put("code", text(dataHolder.getCode()));
        json.put("status", text(dataHolder.getStatus()));
        json.put("comments", text(dataHolder.getComments()));
        json.put("activityAsoc", dataHolder.getActivityAsoc());
        json.put("battery", dataHolder.getBatteryLevel());
        json.put("insideBuilding", dataHolder.isInsideBuilding());
        json.put("pdiName", text(dataHolder.getPdiName()));
        json.put("quantity", text(dataHolder.getQuantity()));
        json.put("total", text(dataHolder.getTotal()));
        json.put("transactionNumber", text(dataHolder.getTransactionNumber()));
        json.put("location", locationToJson(dataHolder.getLocation()));
        return json;
    }

    /**
     * A missing location is written as JSONObject.NULL, so the "location" key is present with a
     * JSON null instead of being dropped, as org.json does for a plain null.
     */
    private Object locationToJson(Location location) throws Exception
    {
        if (location == null)
            return JSONObject.NULL;

        JSONObject json = new JSONObject();
        json.put("lat", location.getLatitude());
        json.put("lon", location.getLongitude());
        json.put("hdop", location.getHDOP());
        json.put("time", location.getTime());
        json.put("obtainedAt", location.getObtainedAt());
        json.put("satellites", location.getSatellites());
        json.put("provider", text(location.getProvider()));
        return json;
    }

    private static String text(String value)
    {
        // null becomes "", so each text field is still sent as a key, with empty text.
        return value != null ? value : "";
    }
    //endregion


    //region === Helpers ===
    private static void setPosition(DataSentDS.DataSent record, Location location)
    {
        // Without a location, the record's position fields are left as DataSent starts them.
        if (location == null)
            return;

        record.setPosDate(location.getTime());
        record.setPosHDOP(location.getHDOP());
        record.setPosLatitude(location.getLatitude());
        record.setPosLongitude(location.getLongitude());
    }

    /**
     * Returns the picture as base64, or null when it can't be read.
     */
    private static String readPicture(File file)
    {
        // A missing or zero-length file gives null, which sendForm treats as a corrupt picture.
        if (!file.exists() || file.length() == 0)
            return null;

        try
        {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            // NO_WRAP keeps the base64 on one line, without the line breaks Base64.DEFAULT
            // inserts.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            // Any read error gives the same null as a missing file, so the caller cannot tell the
            // two cases apart.
            return null;
        }
    }
    //endregion

}
