/*
 * Collects what the chosen activity code needs, gets a location and hands the events to
 * SendActivity, then records the new current activity in STATE. onCreate shows only the panels the
 * code uses and fills the branch or status spinners from Sucursales.xml and Status.xml in the app
 * files directory. HandleBtnOk validates the fields, builds _eventData and starts
 * GetLocationActivity. onActivityResult chains the child results: the location leads to
 * SendActivity with a cloned state that queues a terminating event for the current activity (when
 * there is one) followed by the new event, and the send result updates, saves and returns STATE.
 * Cancel and Back return the state unchanged.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.adapters.SimpleListAdapter;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.State;

/**
 * Asks what the chosen activity needs, gets the location and sends the terminating event of the
 * current activity followed by the new event. Hands STATE back on every exit.
 */
public class InitiateActivity extends AppCompatActivity
{

    //region === Member variables ===
    private State _state;                                   // Estado del usuario.
    /**
     * Activity code from the ACTIVITY extra, 0 when absent; codes 1 and 9 need a branch, 3, 4 and
     * 8 need a PDI code, and 4 and 8 also take the transaction fields.
     */
    private int _activity;                                  // Actividad a iniciar.
    /**
     * Built by HandleBtnOk before the location request and read again in both later result steps,
     * so it is set before GetLocationActivity can return.
     */
    private DataHolder _eventData;                          // Evento a enviar.
    /**
     * Kept from the location result until the send result arrives, and only then attached to
     * _eventData.
     */
    private Location _location;                             // Ubicación del usuario.
    /**
     * Filled in step with _branchNames by FillBranchCombo, so index i in both lists and spinner
     * position i describe the same branch.
     */
    private ArrayList<String> _branchCodes;                 // Códigos de sucursales.
    private ArrayList<String> _branchNames;                 // Nombres de sucursales.
    /**
     * Index 0 holds an empty string meaning no status, so spinner position 0 yields an empty
     * status.
     */
    private ArrayList<String> _statusItems;                 // Status de transacción.
    /**
     * Request codes that let onActivityResult tell apart the three child screens.
     */
    private final int ACTIVITY_LIST_PDIS = 100;
    private final int ACTIVITY_GET_LOCATION = 101;
    private final int ACTIVITY_SEND_DATA = 102;
    //endregion


    //region === Create ===
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiate);

        // Obtener datos recibidos.
        Intent intent = getIntent();
        // STATE is cloned and read later without checks, so the caller is expected to send it.
        _state = (State) intent.getSerializableExtra("STATE");
        _activity = intent.getIntExtra("ACTIVITY", 0);

        // Mostrar solo lo que la actividad necesita.
        boolean needsPdi = _activity == 3 || _activity == 4 || _activity == 8;
        boolean needsBranch = _activity == 1 || _activity == 9;
        boolean isTransaction = _activity == 4 || _activity == 8;

        // Unused panels are GONE and take no space; for example activity 4 shows the code and
        // transaction panels and hides the branch panel.
        findViewById(R.id.initiate_pnlCode).setVisibility(needsPdi ? View.VISIBLE : View.GONE);
        findViewById(R.id.initiate_pnlBranch).setVisibility(needsBranch ? View.VISIBLE : View.GONE);
        findViewById(R.id.initiate_pnlTransaction).setVisibility(isTransaction ? View.VISIBLE : View.GONE);

        // The spinners are filled only when shown, so _branchCodes and _statusItems stay null for
        // other codes; HandleBtnOk reads them only under the same codes.
        if (needsBranch)
            FillBranchCombo();

        if (isTransaction)
            FillStatusCombo();

        // Buscar PDI en el listado.
        ((ImageButton) findViewById(R.id.initiate_btnSearch)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The pick comes back under ACTIVITY_LIST_PDIS, where onActivityResult writes its
                // CODE extra into the code field.
                Intent intent = new Intent(InitiateActivity.this, ListPDIsActivity.class);
                intent.putExtra("SELECTITEM", true);
                startActivityForResult(intent, ACTIVITY_LIST_PDIS);
            }
        });

        // Manejar botón Aceptar.
        ((Button) findViewById(R.id.initiate_btnOk)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HandleBtnOk();
            }
        });

        // Manejar botón Cancelar.
        ((Button) findViewById(R.id.initiate_btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HandleBtnCancel();
            }
        });

        // Definir título.
        SetTitle();
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    //endregion


    //region === Title ===
    private void SetTitle()
    {
        // Codes without a case, such as 0, keep the default title and logo.
        switch (_activity)
        {
            case 1:
                setTitle(" Iniciar día en sucursal");
                getSupportActionBar().setLogo(R.mipmap.sol_big);
                break;
            case 3:
                setTitle(" Yendo a");
                getSupportActionBar().setLogo(R.mipmap.transito_big);
                break;
            case 4:
                setTitle(" Llegué a una transacción");
                getSupportActionBar().setLogo(R.mipmap.transaction_big);
                break;
            case 8:
                setTitle(" Transacción inmediata");
                getSupportActionBar().setLogo(R.mipmap.transaction_big);
                break;
            case 5:
                setTitle(" Salí a comer");
                getSupportActionBar().setLogo(R.mipmap.meal_big);
                break;
            case 6:
                setTitle(" Salida personal");
                getSupportActionBar().setLogo(R.mipmap.personal_big);
                break;
            case 17:
                setTitle(" Descansar");
                getSupportActionBar().setLogo(R.mipmap.sleep_big);
                break;
            case 7:
                setTitle(" Terminar la jornada");
                getSupportActionBar().setLogo(R.mipmap.luna_big);
                break;
            case 9:
                setTitle(" Volver a trabajar en sucursal");
                getSupportActionBar().setLogo(R.mipmap.trabajo_big);
                break;
        }
    }
    //endregion


    //region === Handle Btn Ok ===
    private void HandleBtnOk()
    {
        EditText txtCode = (EditText) findViewById(R.id.initiate_txtCode);
        EditText txtQuantity = (EditText) findViewById(R.id.initiate_txtQuantity);
        EditText txtTotal = (EditText) findViewById(R.id.initiate_txtTotal);
        EditText txtComments = (EditText) findViewById(R.id.initiate_txtComments);
        Spinner cmbBranch = (Spinner) findViewById(R.id.initiate_cmbBranch);
        Spinner cmbStatus = (Spinner) findViewById(R.id.initiate_cmbStatus);

        // Fields an activity does not use are sent as empty strings; activity 5, for example,
        // sends empty code, name, status, quantity and total.
        String code = "";
        String pdiName = "";
        String status = "";
        String quantity = "";
        String total = "";

        // Código del PDI.
        if (_activity == 3 || _activity == 4 || _activity == 8)
        {
            code = txtCode.getText().toString().trim();
            if (code.length() == 0)
            {
                MessageBox("Por favor capture el código del PDI.", txtCode);
                return;
            }

            // An unknown code is still accepted: pdiName stays empty and the typed code is sent.
            PointOfInterestDS pds = new PointOfInterestDS(this);
            pds.open();
            PointOfInterestDS.PDI pdi = pds.getPDIByCode(0, code);
            pds.close();
            if (pdi != null)
                pdiName = pdi.getName();
        }

        // Sucursal.
        else if (_activity == 1 || _activity == 9)
        {
            int position = cmbBranch.getSelectedItemPosition();
            // Position is -1 when nothing is selected, and an empty branch list (missing or
            // unreadable Sucursales.xml) makes every position fail this check.
            if (position < 0 || position >= _branchCodes.size())
            {
                MessageBox("Por favor seleccione la sucursal.", cmbBranch);
                return;
            }
            code = _branchCodes.get(position);
            pdiName = _branchNames.get(position);
            // Branch activities get a fixed status: IT01 for starting the day (1), RCOK for going
            // back to work (9).
            status = _activity == 1 ? "IT01 - Normal" : "RCOK - Normal";
        }

        // Transacción: status, cantidad y total según preferencias.
        if (_activity == 4 || _activity == 8)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Position 0 is the empty "no status" entry, so only positions from 1 set a status;
            // for codes 4 and 8 status starts empty because the branch block was skipped.
            int position = cmbStatus.getSelectedItemPosition();
            if (position > 0 && position < _statusItems.size())
                status = _statusItems.get(position);
            // Every TRANS_ preference defaults to false, so without them the transaction fields
            // are optional and unchecked.
            if (sp.getBoolean("TRANS_FORCE_STATUS", false) && status.length() == 0)
            {
                MessageBox("Por favor seleccione el estatus.", cmbStatus);
                return;
            }

            quantity = txtQuantity.getText().toString().trim();
            if (sp.getBoolean("TRANS_FORCE_QUANTITY", false) && quantity.length() == 0)
            {
                MessageBox("Por favor capture la cantidad.", txtQuantity);
                return;
            }
            // Digits with an optional decimal part: "12" and "3.5" pass, "3." and "-2" fail.
            if (sp.getBoolean("TRANS_VALIDATE_QUANTITY", false) && quantity.length() > 0 && !quantity.matches("\\d+(\\.\\d+)?"))
            {
                MessageBox("La cantidad capturada no es un número válido.", txtQuantity);
                return;
            }

            total = txtTotal.getText().toString().trim();
            if (sp.getBoolean("TRANS_FORCE_TOTAL", false) && total.length() == 0)
            {
                MessageBox("Por favor capture el total.", txtTotal);
                return;
            }
            // Optional dollar sign, then plain digits or comma groups of three, then at most two
            // decimals: "$1,234.50" and "1234" pass, "1,23" and "12.345" fail.
            if (sp.getBoolean("TRANS_VALIDATE_TOTAL", false) && total.length() > 0 && !total.matches("\\$?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d{1,2})?"))
            {
                MessageBox("El total capturado no es una cantidad de dinero válida.", txtTotal);
                return;
            }
        }

        // Generar evento a enviar.
        DataHolder dataHolder = new DataHolder();
        // No id or transaction number is set here, and the comments are sent untrimmed.
        dataHolder.setActivity(_activity);
        dataHolder.setCode(code);
        dataHolder.setPdiName(pdiName);
        dataHolder.setStatus(status);
        dataHolder.setQuantity(quantity);
        dataHolder.setTotal(total);
        dataHolder.setComments(txtComments.getText().toString());
        dataHolder.setBatteryLevel(Common.getBatteryLevel(this));
        // Kept in the field because the event is only queued once the location result arrives.
        _eventData = dataHolder;

        // Obtener ubicación.
        Intent intent = new Intent(this, GetLocationActivity.class);
        // Only a clone goes to the location screen; _state is replaced solely by the STATE that
        // SendActivity returns.
        intent.putExtra("STATE", _state.Clone());
        startActivityForResult(intent, ACTIVITY_GET_LOCATION);
    }
    //endregion


    //region === Cancel / Back ===
    private void HandleBtnCancel()
    {
        // Devolver el estado sin cambios.
        Intent intent = getIntent();
        // The launching intent is reused as the result so the unchanged state goes back to the
        // caller.
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back takes the cancel path so STATE is returned on this exit too.
        HandleBtnCancel();
    }
    //endregion


    //region === On Activity Result ===
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // PDI elegido del listado.
        if (requestCode == ACTIVITY_LIST_PDIS && resultCode == RESULT_OK)
        {
            ((EditText) findViewById(R.id.initiate_txtCode)).setText(data.getStringExtra("CODE"));
        }

        // Ubicación obtenida: enviar terminación de la actividad actual y nuevo evento.
        else if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK)
        {
            // Stored for the later send result, which attaches it to _eventData.
            _location = (Location) data.getSerializableExtra("LOCATION");

            // Events are added to a clone's send list, not to _state, and the terminating event
            // comes first; with current activity 3 and new activity 4 the list gets a 12 event and
            // then the 4 event.
            State stateToSend = _state.Clone();
            // With no current event, as after end of day (7) clears it, only the new event is
            // queued.
            if (_state.getCurrentEventData() != null)
                stateToSend.getDataToSend().add(getTerminateEvent());
            stateToSend.getDataToSend().add(_eventData.Clone());

            Intent intent = new Intent(this, SendActivity.class);
            intent.putExtra("STATE", stateToSend);
            intent.putExtra("LOCATION", _location);
            startActivityForResult(intent, ACTIVITY_SEND_DATA);
        }

        // Enviado (o encolado).
        else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK)
        {
            // SendActivity's state replaces ours before the current activity is updated, so its
            // changes are kept.
            _state = (State) data.getSerializableExtra("STATE");

            // The location goes onto the event that is about to become current.
            _eventData.setLocation(_location);

            if (_activity == 1 || _activity == 9)
            {
                // Inicio o regreso al trabajo: queda trabajando.
                DataHolder working = _eventData.Clone();
                // Starting the day (1) or returning to work (9) makes activity 2 current with the
                // same branch code, and the same data also becomes the current work data.
                working.setActivity(2);
                _state.setCurrentEventData(working);
                _state.setCurrentWorkData(working.Clone());
            }
            else if (_activity == 7)
            {
                // Fin del día: sin actividad.
                _state.setCurrentEventData(null);
                // End of day clears both the current event and the work data, so the next event
                // queues no terminating event.
                _state.setCurrentWorkData(null);
            }
            else
            {
                // Any other code becomes the current event while the work data is left as it was.
                _state.setCurrentEventData(_eventData.Clone());
            }

            // Change time in epoch milliseconds, then the state is saved before being returned.
            _state.setChangeAt(System.currentTimeMillis());
            _state.Save(getApplicationContext());

            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    //endregion


    //region === Get Terminate Event ===
    private DataHolder getTerminateEvent()
    {
        // Obtener el tipo terminar de evento dependiendo el tipo de actividad en curso.
        int terminateActivity = 0;
        // Called only after onActivityResult checked that a current event exists.
        int current = _state.getCurrentEventData().getActivity();

        // Mapping: 2 and 8 to 11, 3 to 12, 4 to 13, 5 to 15, 6 to 14, 17 to 18; any other current
        // code leaves 0, which also yields an empty status.
        if (current == 2 || current == 8)   // Trabajando, transacción inmediata.
            terminateActivity = 11;
        else if (current == 3)              // Yendo a.
            terminateActivity = 12;
        else if (current == 4)              // En transacción.
            terminateActivity = 13;
        else if (current == 5)              // En comida.
            terminateActivity = 15;
        else if (current == 6)              // En personal.
            terminateActivity = 14;
        else if (current == 17)             // Descansando.
            terminateActivity = 18;

        // El evento de terminación comparte id y código con el evento que termina.
        DataHolder eventData = new DataHolder();
        // Id and code come from the event being ended, which links the two events.
        eventData.setId(_state.getCurrentEventData().getId());
        eventData.setActivity(terminateActivity);
        eventData.setBatteryLevel(Common.getBatteryLevel(this));
        eventData.setCode(_state.getCurrentEventData().getCode());
        // Status is the first entry of the Status.xml group for the terminating code.
        eventData.setStatus(getStatusForActivity(terminateActivity));
        eventData.setComments("");
        eventData.setQuantity("");
        eventData.setTotal("");

        // Asociado a transacción.
        if (_state.getCurrentEventData().getTransactionNumber().startsWith("FI:") && (terminateActivity == 12 || terminateActivity == 13))
            eventData.setTransactionNumber(_state.getCurrentEventData().getTransactionNumber());
        else
            eventData.setTransactionNumber("");

        // The transaction number is carried over only when it starts with "FI:" and the ended
        // activity was 3 or 4 (terminate 12 or 13); such a number on an ending activity 8 is
        // dropped.
        return eventData;
    }

    private String getStatusForActivity(int activity)
    {
        String key = "";

        // Each terminating code selects a Status.xml group; any other code, including 0, leaves
        // the key empty and gives an empty status.
        if (activity == 11)
            key = "CambiarTrabajo";
        else if (activity == 12)
            key = "CambiarYendoA";
        else if (activity == 13)
            key = "CambiarTransaccion";
        else if (activity == 15)
            key = "CambiarComida";
        else if (activity == 14)
            key = "CambiarPersonal";
        else if (activity == 18)
            key = "CambiarDescansar";

        // Primer status de la lista, como "nombre - valor".
        if (key.length() > 0)
        {
            // Status.xml is parsed again on every call.
            ArrayList<XMLStatusHandler.NameValue> list = ReadStatus(key);
            // Formats the first entry as "name - value", the same form the transaction spinner
            // shows; a missing file, a parse error or an empty group yields "".
            if (list != null && list.size() > 0)
                return list.get(0).getName() + " - " + list.get(0).getValue();
        }

        return "";
    }
    //endregion


    //region === Combos ===
    private void FillStatusCombo()
    {
        // El primer elemento vacío significa sin status.
        _statusItems = new ArrayList<>();
        _statusItems.add("");

        // Entries follow the empty item, so spinner position n shows group entry n-1; without the
        // Transaccion group only the empty item remains.
        ArrayList<XMLStatusHandler.NameValue> list = ReadStatus("Transaccion");
        if (list != null)
        {
            for (XMLStatusHandler.NameValue nameValue : list)
                _statusItems.add(nameValue.getName() + " - " + nameValue.getValue());
        }

        SimpleListAdapter adapter = new SimpleListAdapter(this, _statusItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.initiate_cmbStatus)).setAdapter(adapter);
    }

    private void FillBranchCombo()
    {
        // Both lists are rebuilt on every call.
        _branchCodes = new ArrayList<>();
        _branchNames = new ArrayList<>();

        // Leer sucursales: <sucursales><sucursal code=".." name=".."/></sucursales>
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File file = new File(cw.getFilesDir(), "Sucursales.xml");
        // Without the file both lists stay empty, so the spinner is empty and HandleBtnOk rejects
        // any choice.
        if (file.exists())
        {
            try
            {
                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                sp.parse(file, new DefaultHandler()
                {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes)
                    {
                        // A parser that is not namespace-aware may give an empty localName, so
                        // qName is used then; the match ignores case.
                        String name = localName != null && localName.length() > 0 ? localName : qName;
                        if ("sucursal".equalsIgnoreCase(name))
                        {
                            String code = attributes.getValue("code");
                            String branchName = attributes.getValue("name");
                            // Missing attributes become empty strings so both lists keep the same
                            // length.
                            _branchCodes.add(code != null ? code : "");
                            _branchNames.add(branchName != null ? branchName : "");
                        }
                    }
                });
            }
            catch (Exception e)
            {
                // Branches read before a parse error stay in the lists.
                Logger.AppendLog("Cannot read Sucursales XML: " + e.toString());
            }
        }

        // The adapter gets its own copy of the names.
        SimpleListAdapter adapter = new SimpleListAdapter(this, new ArrayList<>(_branchNames));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.initiate_cmbBranch)).setAdapter(adapter);
    }

    /**
     * Returns the named group parsed by XMLStatusHandler, or null when the file is missing, fails
     * to parse or has no such group.
     */
    private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String name)
    {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File file = new File(cw.getFilesDir(), "Status.xml");

        Map<String, ArrayList<XMLStatusHandler.NameValue>> mapData = null;
        if (file.exists())
        {
            try
            {
                SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                XMLStatusHandler parser = new XMLStatusHandler();
                sp.parse(file, parser);
                mapData = parser.GetData();
            }
            catch (Exception e)
            {
                Logger.AppendLog("Cannot read Status XML: " + e.toString());
            }
        }

        return mapData != null ? mapData.get(name) : null;
    }
    //endregion


    //region === Message Box ===
    private void MessageBox(String message, final View viewToFocus)
    {
        // Not cancelable, so the dialog closes only through OK, which then moves focus to the
        // field that failed validation.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
                viewToFocus.requestFocus();
            }
        });
        alertDialog.show();
    }
    //endregion

}
