package fenmetor.apps.mapcel.screens;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.State;

/**
 * Lets the user pick the next activity. Option 16 sends a termination event plus a new event
 * directly. Every other option hands the choice to InitiateActivity and passes its result back.
 */
public class NewActivity extends AppCompatActivity
{

    //region === Member variables ===
    private State _state;                                                   // Estado del usuario.
    private DataHolder _eventData;                                          // Data de evento a crear.
    private ArrayList<MenuListAdapter.MenuListItem> _menuListItems;         // Items de menú.
    private Location _location;                                             // Ubicación del usuario.
    /**
     * Three request codes share onActivityResult and must remain distinct.
     */
    private final int ACTIVITY_CHANGE_ACTIVITY = 100;
    private final int ACTIVITY_SEND_DATA = 101;
    private final int ACTIVITY_GET_LOCATION = 102;
    //endregion


    //region === Create ===
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);

        // Obtener datos de usuario.
        Intent intent = getIntent();
        _state = (State) intent.getSerializableExtra("STATE");

        // Generar opciones.
        _menuListItems = new ArrayList<>();

        // Determinar que opciones mostrar dependiendo la actividad actual del usuario.
        if (_state.getCurrentEventData().getActivity() == 2)  // Trabajando
        {
            // The third argument is the activity code passed to HandleMenuItemClick. Only the
            // order and the set of options change between branches.
            _menuListItems.add(new MenuListAdapter.MenuListItem("Yendo a", R.mipmap.transito_big, 3));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Llegué a una transacción", R.mipmap.transaction_big, 4));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Transacción inmediata", R.mipmap.transaction_big, 8));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salí a COMER", R.mipmap.meal_big, 5));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Descansar", R.mipmap.sleep_big, 17));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salida PERSONAL", R.mipmap.personal_big, 6));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en CALLE", R.mipmap.trabajo_big, 16));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en SUCURSAL", R.mipmap.trabajo_big, 9));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Terminar la jornada", R.mipmap.luna_big, 7));
        }
        else if (_state.getCurrentEventData().getActivity() == 3)  // Yendo a
        {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Llegué a una transacción", R.mipmap.transaction_big, 4));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Transacción inmediata", R.mipmap.transaction_big, 8));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en CALLE", R.mipmap.trabajo_big, 16));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en SUCURSAL", R.mipmap.trabajo_big, 9));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Yendo a", R.mipmap.transito_big, 3));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salí a COMER", R.mipmap.meal_big, 5));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Descansar", R.mipmap.sleep_big, 17));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salida PERSONAL", R.mipmap.personal_big, 6));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Terminar la jornada", R.mipmap.luna_big, 7));
        }
        else if (_state.getCurrentEventData().getActivity() == 4)  // Transacción
        {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Yendo a", R.mipmap.transito_big, 3));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Transacción inmediata", R.mipmap.transaction_big, 8));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en CALLE", R.mipmap.trabajo_big, 16));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en SUCURSAL", R.mipmap.trabajo_big, 9));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Llegué a una transacción", R.mipmap.transaction_big, 4));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salí a COMER", R.mipmap.meal_big, 5));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Descansar", R.mipmap.sleep_big, 17));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salida PERSONAL", R.mipmap.personal_big, 6));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Terminar la jornada", R.mipmap.luna_big, 7));
        }
        else  // De lo contrario mostrar todas.
        {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en CALLE", R.mipmap.trabajo_big, 16));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Volver a trabajar en SUCURSAL", R.mipmap.trabajo_big, 9));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Yendo a", R.mipmap.transito_big, 3));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Llegué a una transacción", R.mipmap.transaction_big, 4));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Transacción inmediata", R.mipmap.transaction_big, 8));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salí a COMER", R.mipmap.meal_big, 5));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Descansar", R.mipmap.sleep_big, 17));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Salida PERSONAL", R.mipmap.personal_big, 6));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Terminar la jornada", R.mipmap.luna_big, 7));
        }

        // Mostrar opciones en el control de lista.
        MenuListAdapter menuAdapter = new MenuListAdapter(this, _menuListItems);
        ListView menuListView = (ListView) findViewById(R.id.newactivity_optionlist);
        menuListView.setAdapter(menuAdapter);

        // Cuando se presiona un item de menú.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
            {
                // The position indexes _menuListItems, which holds the same items in the same
                // order as the adapter.
                HandleMenuItemClick(_menuListItems.get(position).getActivity());
            }
        });

        // Definir título.
        setTitle(" Nueva actividad");
        getSupportActionBar().setLogo(R.drawable.ic_view_list_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }
    //endregion


    //region === Handle Menu Item Click ===
    private void HandleMenuItemClick(int activity)
    {
        // Si es volver a trabajar en la calle, no se abre el formulario.
        if (activity == 16) // En la calle.
        {
            // Generar data a enviar.
            DataHolder dataHolder = new DataHolder();
            // Code 16 skips the form. Code, status and comments are fixed here, and the status
            // uses the "name - value" form the status lists produce.
            dataHolder.setActivity(activity);
            dataHolder.setCode("*EN-LA-CALLE*");
            dataHolder.setStatus("RCOK - Normal");
            dataHolder.setComments("");
            dataHolder.setBatteryLevel(Common.getBatteryLevel(this));
            _eventData = dataHolder.Clone();

            // Abrir activity de obtención de ubicación para tratar de obtener la ubicación y abortar en caso de que falle.
            Intent intent = new Intent(this, GetLocationActivity.class);

            // El objeto de estado generado se debe pasar al activity.
            intent.putExtra("STATE", _state.Clone());

            // Abrir actividad.
            startActivityForResult(intent, ACTIVITY_GET_LOCATION);
        }
        else
        {
            // Si es otra opción. Abrir formulario de inicio de actividad.
            Intent intent = new Intent(this, InitiateActivity.class);

            // El objeto de estado generado se debe pasar al activity.
            intent.putExtra("STATE", _state);

            // Pasar el código de actividad elegida.
            intent.putExtra("ACTIVITY", activity);

            // Abrir actividad.
            startActivityForResult(intent, ACTIVITY_CHANGE_ACTIVITY);
        }
    }
    //endregion


    //region === On Back Pressed ===
    @Override
    public void onBackPressed()
    {
        // Back returns RESULT_CANCELED but still passes _state. That state may already include
        // changes returned by a cancelled InitiateActivity.
        Intent intent = getIntent();
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
    //endregion


    //region === On Activity Result ===
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result from the change-activity screen replaces _state whether or not it was OK, but
        // it closes this screen only on OK. The location and send codes are checked separately
        // afterwards.
        super.onActivityResult(requestCode, resultCode, data);

        // Si se retornó del formulario de inicio de actividad y fue exitoso...
        if (requestCode == ACTIVITY_CHANGE_ACTIVITY && resultCode == RESULT_OK)
        {
            // Obtener estado actualizado.
            _state = (State) data.getSerializableExtra("STATE");

            // Devolver estado.
            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (requestCode == ACTIVITY_CHANGE_ACTIVITY)
        {
            // Guardar estado actualizado.
            _state = (State) data.getSerializableExtra("STATE");
        }

        // Desde get location.
        if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK)
        {
            // Obtener dato de ubicación.
            _location = (Location) data.getSerializableExtra("LOCATION");

            // Generar data a enviar.
            State stateToSend = _state.Clone();

            // Antes a enviar el nuevo evento, se debe generar el evento de terminar evento actual.
            stateToSend.getDataToSend().add(getTerminateEvent());

            // Agregar evento a enviar.
            stateToSend.getDataToSend().add(_eventData.Clone());

            // Abrir activity de envío de datos pasando data a enviar.
            Intent intent = new Intent(this, SendActivity.class);
            // The termination event for the current activity is queued before the new event, so it
            // comes first in the data to send.
            intent.putExtra("STATE", stateToSend);
            intent.putExtra("LOCATION", _location);
            startActivityForResult(intent, ACTIVITY_SEND_DATA);

        }
        else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK)
        {
            // Actualizar el estado recibido y guardarlo.
            _state = (State) data.getSerializableExtra("STATE");

            // Actualizar datos del evento, a partir de la ubicación recibida.
            _eventData.setLocation(_location);

            // Generar estado de usuario.
            _eventData.setActivity(2);
            // The saved current event is recorded as activity 2, not 16. The next menu and
            // termination mapping therefore treat it as working.
            _state.setCurrentEventData(_eventData.Clone());
            // The change time and the save are applied only after the send step returns OK.
            _state.setChangeAt(System.currentTimeMillis());
            _state.Save(getApplicationContext());

            // Devolver estado.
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

        // Trabajando.
        if (_state.getCurrentEventData().getActivity() == 2)
            terminateActivity = 11;

        // Yendo a.
        if (_state.getCurrentEventData().getActivity() == 3)
            terminateActivity = 12;

        // En transacción.
        if (_state.getCurrentEventData().getActivity() == 4)
            terminateActivity = 13;

        // En transacción inmediata.
        if (_state.getCurrentEventData().getActivity() == 8)
            terminateActivity = 11;

        // En comida.
        if (_state.getCurrentEventData().getActivity() == 5)
            terminateActivity = 15;

        // En personal.
        if (_state.getCurrentEventData().getActivity() == 6)
            terminateActivity = 14;

        // Descansando.
        if (_state.getCurrentEventData().getActivity() == 17)
            terminateActivity = 18;

        // Generar evento a enviar.
        DataHolder eventData = new DataHolder();
        // Reusing the current event's id and code ties this termination event to the event being
        // closed.
        eventData.setId(_state.getCurrentEventData().getId());
        eventData.setActivity(terminateActivity);
        eventData.setBatteryLevel(Common.getBatteryLevel(this));
        eventData.setCode(_state.getCurrentEventData().getCode());
        // The mapping is 2 and 8 to 11, 3 to 12, 4 to 13, 5 to 15, 6 to 14, and 17 to 18. Any
        // other current activity, such as 9 or 16, leaves 0, and the status comes back empty.
        eventData.setStatus(getStatusForActivity(terminateActivity));
        eventData.setComments("");
        eventData.setQuantity("");
        eventData.setTotal("");

        // Asociado a transacción.
        if (_state.getCurrentEventData().getTransactionNumber().startsWith("FI:") && (terminateActivity == 12 || terminateActivity == 13))
            eventData.setTransactionNumber(_state.getCurrentEventData().getTransactionNumber());  // Copiar número de transacción.
        else
            eventData.setTransactionNumber("");

        // Devolver evento.
        return eventData;
    }
    //endregion


    //region === Get Status for activity ===
    private String getStatusForActivity(int activity)
    {
        // Obtener valor de terminar actividad.
        String key = "";

        // Según tipo de evento.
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
        else if (activity == 18)  // Descanso
            key = "CambiarDescansar";

        // Devolver el status entre nombre y descripción.
        if (key.length() > 0)
        {
            // Only the first entry under the key is used. With a missing file, missing key or
            // empty list, the status is the empty string.
            ArrayList<XMLStatusHandler.NameValue> terminateActivities = readStatus(key);
            if (terminateActivities != null && terminateActivities.size() > 0)
                return terminateActivities.get(0).getName() + " - " + terminateActivities.get(0).getValue();
        }

        // Devolver nada.
        return "";
    }
    //endregion


    //region === Read Status ===
    private ArrayList<XMLStatusHandler.NameValue> readStatus(String name)
    {
        // Leer archivo XML.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Returns null when Status.xml is missing, when parsing throws (the error is logged), or
        // when the name is absent. The file is parsed again on every call.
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
        if (mapData != null)
            return mapData.get(name);
        else
            return null;

    }
    //endregion

}
