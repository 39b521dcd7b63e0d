package fenmetor.apps.mapcel.screens;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.adapters.SimpleListAdapter;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

public class MediumStateActivity extends AppCompatActivity
{

    //region === Member Variables ===
    private State _state;
    private Location _location;
    private DataHolder _dataHolder;
    private int _task;                  // Valor de ingresando edificio,saliendo edificio,etc.
    private String _buildingId;          // Id del evento de ingreso a edificio.
    private final int ACTIVITY_SEND_DATA = 100;
    private final int ACTIVITY_GET_LOCATION = 101;
    //endregion


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediumstate);

        // Llenar combo de status.
        FillStatusCombo();

        // Manejar botón OK.
        ((Button)findViewById(R.id.mediumstate_btnOk)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HandleBtnOk();
            }
        });

        // Manejar botón Cancel.
        ((Button)findViewById(R.id.mediumstate_btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HandleBtnCancel();
            }
        });

        // Obtener datos recibidos.
        Intent intent = getIntent();
        _state = (State)intent.getSerializableExtra("STATE");
        _task = intent.getIntExtra("TASK",0);
        EditText txtCode = (EditText)findViewById(R.id.mediumstate_txtCode);
        EditText txtActAsoc = (EditText)findViewById(R.id.mediumstate_txtActAsoc);
        EditText txtComments = (EditText)findViewById(R.id.mediumstate_txtComments);

        // Asignar dependiendo tarea.
        if (_task==1)
        {
            // TASK 1 means entering a building and 2 means leaving one. Any other value, including
            // a missing extra (0), describes the current event instead, so _state must carry a
            // current event.
            setTitle(" Ingresando a edificio");
            getSupportActionBar().setLogo(R.mipmap.building_in);
            txtCode.setText("*INGRESANDO EDIFICIO*");
            txtActAsoc.setText("INGRESANDO EDIFICIO");
            txtComments.setText("*INGRESANDO EDIFICIO*");
        }
        else if (_task==2)
        {
            setTitle(" Saliendo de edificio");
            getSupportActionBar().setLogo(R.mipmap.building_out);
            txtCode.setText("*SALIENDO EDIFICIO*");
            txtActAsoc.setText("SALIENDO EDIFICIO");
            txtComments.setText("*SALIENDO EDIFICIO*");
        }
        else
        {

            // Asignar campos.
            txtCode.setText(_state.getCurrentEventData().getCode());

            // Asignar titulo y campo texto actividad asociada.
            switch (_state.getCurrentEventData().getActivity())
            {
                // Only activities 2 to 6 set a title, a logo and an associated activity text. Any
                // other code leaves all three unchanged.
                case 2:     // Trabajando
                    setTitle(" Est-Interm para: TRABAJANDO");
                    getSupportActionBar().setLogo(R.mipmap.trabajo_big);
                    txtActAsoc.setText("TRABAJANDO");
                    break;
                case 3:     // Yendo a
                    setTitle(" Est-Interm para: YENDO A");
                    getSupportActionBar().setLogo(R.mipmap.transito_big);
                    txtActAsoc.setText("YENDO A");
                    break;
                case 4:     // Transacción
                    setTitle(" Est-Interm para: TRANSACCION");
                    getSupportActionBar().setLogo(R.mipmap.transaction_big);
                    txtActAsoc.setText("TRANSACCION");
                    break;
                case 5:     // Comida
                    setTitle(" Est-Interm para: COMIDA");
                    getSupportActionBar().setLogo(R.mipmap.meal_big);
                    txtActAsoc.setText("COMIDA");
                    break;
                case 6:     // Personal
                    setTitle(" Est-Interm para: PERSONAL");
                    getSupportActionBar().setLogo(R.mipmap.personal_big);
                    txtActAsoc.setText("PERSONAL");
                    break;
            }

        }

        // Mostrar en el action bar el logo de actividad.
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Builds the event as activity 10. Its id depends on the task: a new id when entering, the
     * stored building event id when leaving, and the current event's id for task 0. The holder is
     * kept in _dataHolder until the send step.
     */
    private void HandleBtnOk()
    {
        // Obtener datos de controles.
        EditText txtCode = (EditText)findViewById(R.id.mediumstate_txtCode);
        EditText txtComments = (EditText)findViewById(R.id.mediumstate_txtComments);
        // If the status list loaded empty, the spinner has no selection and the status stored
        // below is null.
        Spinner cmbStatus = (Spinner)findViewById(R.id.mediumstate_cmbStatus);

        // Generar data a enviar por separado.
        _dataHolder = new DataHolder();

        // ID debe ser el último ID del evento "trabajando" dentro del edificio holder, o el ID establecido en "Ingresando a" o "Saliendo de edificio"
        // dependiendo del caso.
        if (_task==1)   // Ingresando edificio: guardar el ID del nuevo evento.
            _buildingId = _dataHolder.getId();
        else if (_task==2) // Saliendo de edificio.
            _dataHolder.setId(_state.getBuildingEventId());
        else if (_task==0)
            _dataHolder.setId(_state.getCurrentEventData().getId());

        // Actividad = 10
        _dataHolder.setActivity(10);

        // Código debe ser el campo "Código" ingresado en la pantalla.
        _dataHolder.setCode(txtCode.getText().toString());

        // Comentarios es el campo comentarios de la pantalla.
        _dataHolder.setComments(txtComments.getText().toString());

        // Status es el status seleccionado en el combo.
        _dataHolder.setStatus((String) cmbStatus.getSelectedItem());

        // ActivityAsoc
        // Ingresando a edificio o saliendo de edificio = 0
        if (_task==1 || _task==2)
            _dataHolder.setActivityAsoc(0);

            // Seleccionar de evento trabajando o de evento del holder (Yendo a,transacción,etc.)
        else
            _dataHolder.setActivityAsoc(_state.getCurrentEventData().getActivity());


        // Nombre de transacción.
        if (_task!=1 && _task!=2)   // Si es evento de medio de actividad.
        {
            // A transaction number is copied only when it starts with "FI:". Otherwise the holder
            // keeps whatever it had on creation.
            if (_state.getCurrentEventData().getTransactionNumber().startsWith("FI:"))
                _dataHolder.setTransactionNumber(_state.getCurrentEventData().getTransactionNumber());
        }

        // Agregar nivel de batería del celular.
        _dataHolder.setBatteryLevel(GetBatteryLevel());

        // Abrir activity de obtención de ubicación para tratar de obtener la ubicación y abortar en caso de que falle.
        Intent intent = new Intent(this, GetLocationActivity.class);

        // El objeto de estado generado se debe pasar al activity.
        intent.putExtra("STATE", _state.Clone());

        // Abrir actividad.
        startActivityForResult(intent, ACTIVITY_GET_LOCATION);
    }

    /**
     * Results other than OK from either step do nothing here, so the screen stays open and no
     * state is returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Si se indica un código de actividad para la obtención de la ubicación y se recibe OK...
        if (requestCode==ACTIVITY_GET_LOCATION && resultCode== RESULT_OK)
        {
            _location = (Location)data.getSerializableExtra("LOCATION");        // Obtener dato de ubicación.

            // Generar data a enviar.
            State stateToSend = _state.Clone();
            stateToSend.getDataToSend().add(_dataHolder);

            // Abrir activity de envío de datos pasando data a enviar.
            Intent intent = new Intent(this, SendActivity.class);
            intent.putExtra("STATE",stateToSend);
            intent.putExtra("LOCATION",_location);
            // True only for task 2.
            intent.putExtra("LEAVING_BUILDING",_task==2);
            startActivityForResult(intent,ACTIVITY_SEND_DATA);
        }

        // Si indica un código de actividad de envío de datos y se recibe OK...
        else if (requestCode==ACTIVITY_SEND_DATA && resultCode== RESULT_OK)
        {
            // Actualizar el estado recibido.
            _state = (State)data.getSerializableExtra("STATE");

            // Si es ingresando a edificio...
            if (_task==1)
            {
                // The building state is set only after the send step returns OK. It uses the id
                // captured when the entering event was built and the location from the location
                // step.
                _state.setInsideBuilding(true);                         // Considerar dentro de edificio.
                _state.setBuildingEventId(_buildingId);                 // Establecer ID de ingreso a edificio.
                _state.setBuildingLocation(_location.Clone());     // Establecer ubicación.
            }

            // Devolver estado.
            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void HandleBtnCancel()
    {
        // Returns the incoming intent as it is. _state is not put back, so the caller keeps its
        // own state.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Items are shown as "name - value", and the same text is what gets sent as the status.
     */
    private void FillStatusCombo()
    {
        // Leer datos de archivo XML.
        ArrayList<XMLStatusHandler.NameValue> list = ReadStatus("Intermedia");

        // Pasar lista de status.
        ArrayList<String> listString = new ArrayList<>();
        if (list!=null)
        {
            for (XMLStatusHandler.NameValue nameValue : list)
                listString.add(nameValue.getName() + " - " + nameValue.getValue());
        }

        // Inicializar y asignar adaptador.
        SimpleListAdapter adapter = new SimpleListAdapter(this,listString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cmbStatus = findViewById(R.id.mediumstate_cmbStatus);
        cmbStatus.setAdapter(adapter);
    }

    /**
     * Returns null when Status.xml is missing, when parsing throws (the error is logged), or when
     * the file has no entry under the given name. The file is parsed again on every call.
     */
    private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String name)
    {
        // Leer archivo XML.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File file = new File(cw.getFilesDir(), "Status.xml");

        // Cargar datos de XML en un Handler.
        Map<String, ArrayList<XMLStatusHandler.NameValue>> mapData = null;
        if (file.exists())
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            try
            {
                // Parsear archivo.
                SAXParser sp = spf.newSAXParser();
                XMLStatusHandler parser = new XMLStatusHandler();
                sp.parse(file, parser);

                // Pasar datos de map del parser.
                mapData = parser.GetData();
            }
            catch (Exception e)
            {
                Logger.AppendLog("Cannot read Status XML: " + e.toString());
            }
        }

        // Devolver datos.
        if (mapData!=null)
            return mapData.get(name);
        else
            return null;
    }

    public float GetBatteryLevel()
    {
        // Obtener estado de batería.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The -1 defaults detect missing extras. With either one missing, the method reports 0
        // rather than dividing.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Devolver.
        if (level == -1 || scale == -1)
            return 0.0f;
        // The result is a percentage, e.g. level 45 on scale 100 gives 45.0, and level 3 on scale
        // 4 gives 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }

}
