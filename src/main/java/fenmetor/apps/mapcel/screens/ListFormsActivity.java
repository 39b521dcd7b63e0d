/*
 * Lists the names of the downloaded forms whose files exist and parse, and opens the tapped one in
 * FormActivity with STATE. Each saved entry's file is "<id>-<version>.xml" in the FORMS directory,
 * and _paths is filled in step with the names so a row position maps to its path. When PRECAP_PATH
 * arrives on first creation, that form opens at once with the folio id. Every FormActivity result
 * replaces STATE; an OK result finishes this screen with it, and Back returns it as canceled.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLFormHandler;
import fenmetor.apps.mapcel.model.SavedForms;
import fenmetor.apps.mapcel.model.State;

/**
 * Lists the downloaded forms by name and opens the tapped one in FormActivity. With PRECAP_PATH
 * the folio's form is opened at once. STATE goes back on every exit.
 */
public class ListFormsActivity extends AppCompatActivity {

    private State _state;
    /**
     * Filled only together with the names, so skipped forms keep row positions and paths aligned.
     */
    private ArrayList<String> _paths = new ArrayList<>();
    private final int ACTIVITY_FORM = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listforms);

        Intent intent = getIntent();
        _state = (State) intent.getSerializableExtra("STATE");
        String precapPath = intent.getStringExtra("PRECAP_PATH");

        // Formas descargadas: <FORMS>/<id>-<versión>.xml
        File formsDir = getDir("FORMS", MODE_PRIVATE);
        ArrayList<String> names = new ArrayList<>();
        for (SavedForms.Item item : SavedForms.Load(this).getForms()) {
            File file = new File(formsDir, String.format(Locale.US, "%d-%s.xml", item.getId(), item.getVersion()));
            // Forms that are missing or unreadable get no row.
            String name = ReadFormName(file);
            if (name != null) {
                names.add(name);
                _paths.add(file.getAbsolutePath());
            }
        }

        ListView lstForms = (ListView) findViewById(R.id.listforms_list);
        lstForms.setEmptyView(findViewById(R.id.listforms_empty));
        lstForms.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lstForms.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Folio id 0 means OpenForm sends no PRECAP_FORM_ID.
                OpenForm(_paths.get(i), 0);
            }
        });

        // View configuration
        setTitle(" Formas");
        getSupportActionBar().setLogo(R.mipmap.form_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Forma de un folio precapturado: abrir de inmediato.
        if (savedInstanceState == null && precapPath != null)
            OpenForm(precapPath, intent.getLongExtra("PRECAP_FORM_ID", 0));
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    private String ReadFormName(File file) {
        if (!file.exists())
            return null;

        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLFormHandler handler = new XMLFormHandler();
            parser.parse(file, handler);
            // A handler with no data, or a form without a name, counts as unreadable.
            return handler.GetData() != null ? handler.GetData().name : null;
        } catch (Exception e) {
            // Parse errors are logged and the form is left out of the list.
            Logger.e("FORMS", "Cannot read form XML: " + e.toString());
            return null;
        }
    }

    private void OpenForm(String path, long folioId) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("FORM_PATH", path);
        // Only a positive folio id is passed on.
        if (folioId > 0)
            intent.putExtra("PRECAP_FORM_ID", folioId);
        startActivityForResult(intent, ACTIVITY_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // STATE is taken from every form result, not only OK ones, so a later Back returns the
        // latest copy.
        if (requestCode == ACTIVITY_FORM)
            _state = (State) data.getSerializableExtra("STATE");

        // Forma enviada: devolver el estado.
        if (requestCode == ACTIVITY_FORM && resultCode == RESULT_OK) {
            // The caller receives the state that the form screen returned.
            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The canceled result with the current state is set before the default Back handling
        // closes the screen.
        Intent intent = getIntent();
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);

        super.onBackPressed();
    }
}
