/*
 * Builds a data-entry form from the XML at FORM_PATH as one LinearLayout per page and shows one
 * page at a time inside form_fields. Each field keeps its current value in a map keyed by field
 * id: editors for text and numbers, _values for dates, _options for option JSON and _pictures for
 * photo and signature names. Rules from DependencyRules.xml hide rows whose controlling field does
 * not hold the expected value. Child activities report back through onActivityResult, which uses
 * _currentField to know which field a result belongs to and then reapplies the rules. Sending
 * collects the visible values into the FormHolder, checks required fields, gets a location and
 * passes the holder to SendActivity.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLFormHandler;
import fenmetor.apps.mapcel.model.FieldAttributes;
import fenmetor.apps.mapcel.model.FormHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.OptionsList;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;

/**
 * Fills one form (FORM_PATH), one page at a time, and sends it as a FormHolder through
 * GetLocationActivity and SendActivity. With PRECAP_FORM_ID the values of that folio are
 * prefilled and the folio is marked sent once the form went through SendActivity.
 */
public class FormActivity extends AppCompatActivity {

    //region === Member Variables ===
    private State _state;
    /**
     * When ReadForm returns null, this is replaced by a new empty Form so that the holder setup
     * and the page loop in onCreate still have an object to read.
     */
    private XMLFormHandler.Form _form;
    private FormHolder _formHolder;
    /**
     * 0 is the default when the extra is absent and means there is no folio; only values above 0
     * trigger prefill and marking the folio sent.
     */
    private long _folioId;
    /**
     * Holds only the rules whose form matches this form's id, as filtered by ReadRules.
     */
    private ArrayList<XMLFormHandler.Rule> _rules = new ArrayList<>();
    /**
     * One layout per form page, in page order. ShowPage swaps one of them into form_fields, so
     * fields on the other pages keep their views and values.
     */
    private ArrayList<LinearLayout> _pages = new ArrayList<>();
    /**
     * Used by HoldsValue to resolve the field a rule depends on.
     */
    private HashMap<String, XMLFormHandler.Field> _fields = new HashMap<>();
    /**
     * ApplyRules toggles the visibility of these row views.
     */
    private HashMap<String, View> _rows = new HashMap<>();
    /**
     * Only text and number fields get an entry here, which is how GetValue recognises them.
     */
    private HashMap<String, EditText> _editors = new HashMap<>();
    /**
     * Keyed by button tag: the field id for the main button, plus id + "_VER" and id + "_SCAN" for
     * the secondary buttons.
     */
    private HashMap<String, Button> _buttons = new HashMap<>();
    /**
     * Stored as text in the format DateFormat gives for the field type, or "" when nothing is set.
     */
    private HashMap<String, String> _values = new HashMap<>();          // Fecha / hora.
    /**
     * Passed to ListOptionsActivity and replaced wholesale by its RAW_ITEMS result.
     */
    private HashMap<String, String> _options = new HashMap<>();         // OptionsList JSON.
    /**
     * Base names without extension; PictureFile(name) gives the file on disk.
     */
    private HashMap<String, ArrayList<String>> _pictures = new HashMap<>();
    /**
     * Set just before each child activity starts and read in onActivityResult, so only one pending
     * request is tracked at a time.
     */
    private XMLFormHandler.Field _currentField;
    /**
     * Name reserved by TakePicture; it joins _pictures only if the camera wrote a non-empty file
     * or the gallery copy succeeded.
     */
    private String _pendingPicture;

    /**
     * Request codes must be distinct because onActivityResult dispatches on them.
     */
    private final int ACTIVITY_DATETIME = 100;
    private final int ACTIVITY_OPTIONS = 101;
    private final int ACTIVITY_PAGES = 102;
    private final int ACTIVITY_CAMERA = 103;
    private final int ACTIVITY_GALLERY = 104;
    private final int ACTIVITY_PICTURES = 105;
    private final int ACTIVITY_SIGNATURE = 106;
    private final int ACTIVITY_SCAN = 107;
    private final int ACTIVITY_GET_LOCATION = 108;
    private final int ACTIVITY_SEND_DATA = 109;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        // Obtener datos recibidos.
        Intent intent = getIntent();
        _state = (State) intent.getSerializableExtra("STATE");
        String path = intent.getStringExtra("FORM_PATH");
        _folioId = intent.getLongExtra("PRECAP_FORM_ID", 0);

        // Leer forma y reglas de dependencia.
        _form = ReadForm(path);
        if (_form == null) {
            _form = new XMLFormHandler.Form();
            MessageBox("No se pudo leer la forma.");
        }
        // Must run after _form is set, because rules are filtered by _form.id.
        ReadRules();

        _formHolder = new FormHolder();
        _formHolder.setFormId(_form.id);
        _formHolder.setFormVersion(_form.version);
        _formHolder.setFormName(_form.name);

        // Valores precapturados del folio.
        LinkedHashMap<String, String> initial = new LinkedHashMap<>();
        // Prefill happens only for a real folio; a missing folio still sets the relation but
        // leaves initial empty.
        if (_folioId > 0) {
            PrecaptureDS pds = new PrecaptureDS(this);
            pds.open();
            PrecaptureDS.Folio folio = pds.getFolio(_folioId);
            pds.close();

            if (folio != null)
                initial.putAll(folio.getValues());

            // The folio id is carried in the holder as its relation.
            _formHolder.setRelation(String.valueOf(_folioId));
        }

        // Construir campos de todas las páginas.
        for (XMLFormHandler.Page page : _form.pages) {
            // All pages are built up front, so every row and map entry exists before ShowPage and
            // ApplyRules run. This lets GetValue and IsVisible work for fields on pages never
            // shown.
            LinearLayout pageLayout = new LinearLayout(this);
            pageLayout.setOrientation(LinearLayout.VERTICAL);
            for (XMLFormHandler.Field field : page.fields) {
                _fields.put(field.id, field);
                // initial.get gives null for fields without a folio value, which BuildRow treats
                // as no prefill.
                pageLayout.addView(BuildRow(field, initial.get(field.id)));
            }
            _pages.add(pageLayout);
        }

        ((Button) findViewById(R.id.form_btnPage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FormActivity.this, ListPagesActivity.class);
                intent.putExtra("TOTAL_PAGES", _pages.size());
                startActivityForResult(intent, ACTIVITY_PAGES);
            }
        });

        ((Button) findViewById(R.id.form_btnSend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnSend();
            }
        });

        // Starts on page 0; with no pages ShowPage shows "Sin páginas" instead.
        ShowPage(0);
        // Runs after every row exists, so prefilled values already decide which rows are hidden.
        ApplyRules();

        // View configuration
        setTitle(" " + _form.name);
        getSupportActionBar().setLogo(R.mipmap.form_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Any parse or IO error is logged and yields null.
     */
    private XMLFormHandler.Form ReadForm(String path) {
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLFormHandler handler = new XMLFormHandler();
            parser.parse(new File(path), handler);
            return handler.GetData();
        } catch (Exception e) {
            Logger.e("FORM", "Cannot read form XML: " + e.toString());
            return null;
        }
    }

    /**
     * A missing file means no rules, and IsVisible then returns true for every field.
     */
    private void ReadRules() {
        File file = new File(getFilesDir(), "DependencyRules.xml");
        if (!file.exists())
            return;

        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLFormHandler handler = new XMLFormHandler();
            parser.parse(file, handler);
            for (XMLFormHandler.Rule rule : handler.GetRules()) {
                if (rule.form == _form.id)
                    _rules.add(rule);
            }
        } catch (Exception e) {
            Logger.e("FORM", "Cannot read dependency rules XML: " + e.toString());
        }
    }

    //region === Campos ===

    /**
     * A row holds the label, the help and the controls of one field. The main control carries the
     * field id as tag; the row carries "ROW_" + id.
     */
    private View BuildRow(final XMLFormHandler.Field field, String initial) {
        // 8dp converted to pixels, used as top and bottom padding.
        int padding = Math.round(Common.convertDpToPixel(8, this));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, padding, 0, padding);
        row.setTag("ROW_" + field.id);

        TextView label = new TextView(this);
        // Required fields get " *" after the name.
        label.setText(field.required ? field.name + " *" : field.name);
        label.setTypeface(null, Typeface.BOLD);
        row.addView(label);

        // An empty help text adds no view.
        if (field.help.length() > 0) {
            TextView help = new TextView(this);
            help.setText(field.help);
            row.addView(help);
        }

        // Parsed once per field and captured by the click handlers below.
        final FieldAttributes attributes = new FieldAttributes(field.attributes);

        switch (field.type) {
            case 4:     // Fecha y hora
            case 5:     // Fecha
            case 6:     // Hora
                // A date field starts with the folio value or with "", which UpdateFieldText shows
                // as "Seleccionar" and ParseDate turns into -1.
                _values.put(field.id, initial != null ? initial : "");
                row.addView(BuildButton(field.id, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _currentField = field;
                        Intent intent = new Intent(FormActivity.this, CaptureDateTimeActivity.class);
                        intent.putExtra("TYPE", field.type);
                        intent.putExtra("FIELD", field.name);
                        intent.putExtra("HELP", field.help);
                        // The stored text parsed back to milliseconds, or -1 when it is empty or
                        // malformed.
                        intent.putExtra("INITIAL", ParseDate(field));
                        startActivityForResult(intent, ACTIVITY_DATETIME);
                    }
                }));
                break;

            case 3:     // Opción única
            case 7:     // Opción múltiple
                _options.put(field.id, BuildOptions(field, initial));
                row.addView(BuildButton(field.id, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _currentField = field;
                        Intent intent = new Intent(FormActivity.this, ListOptionsActivity.class);
                        intent.putExtra("RAW_ITEMS", _options.get(field.id));
                        intent.putExtra("NAME", field.name);
                        intent.putExtra("HELP", field.help);
                        // Multiple choice only for type 7.
                        intent.putExtra("MULTIPLE", field.type == 7);
                        startActivityForResult(intent, ACTIVITY_OPTIONS);
                    }
                }));
                break;

            case 8:     // Fotografía
            case 9:     // Firma
                // Pictures are never prefilled; each photo or signature field starts with an empty
                // list.
                _pictures.put(field.id, new ArrayList<String>());
                LinearLayout line = new LinearLayout(this);
                line.setOrientation(LinearLayout.HORIZONTAL);
                Button take = BuildButton(field.id, field.type == 8 ? "Foto" : "Firmar", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (field.type == 8)
                            TakePicture(field, attributes);
                        else
                            TakeSignature(field);
                    }
                });
                Button show = BuildButton(field.id + "_VER", "Ver", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowPictures(field);
                    }
                });
                // Width 0 with weight 1 gives each button half of the line.
                line.addView(take, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                line.addView(show, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(line);
                break;

            default:    // 1 texto, 2 número
                BuildEditor(row, field, attributes, initial);
                break;
        }

        // Must follow the button creation because it reads _buttons; for text and number fields it
        // changes nothing.
        UpdateFieldText(field);
        _rows.put(field.id, row);
        return row;
    }

    /**
     * Registers every button under its tag, so a later button with the same tag would replace the
     * earlier map entry.
     */
    private Button BuildButton(String tag, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(text);
        button.setOnClickListener(listener);
        _buttons.put(tag, button);
        return button;
    }

    private void BuildEditor(LinearLayout row, final XMLFormHandler.Field field, FieldAttributes attributes, String initial) {
        final EditText editor = new EditText(this);
        editor.setTag(field.id);

        int inputType;
        if (field.type == 2) {
            // Number fields accept decimals and a sign.
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            if (attributes.isPassword())
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
            if (attributes.isPassword())
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        editor.setInputType(inputType);

        if (initial != null)
            editor.setText(initial);

        // Sin atributos FieldAttributes deja writeable en false, por eso solo cuenta si hay JSON.
        boolean writeable = attributes.getRaw().length() == 0 || attributes.isWriteable();
        editor.setEnabled(writeable);

        // Each edit reruns ApplyRules so that dependent rows show or hide while typing; text set
        // from a scan result also passes through here.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ApplyRules();
            }
        });
        _editors.put(field.id, editor);

        final FieldAttributes.ScanAttribute scan = attributes.getScanAttribute();
        // The scan button is added only for writable editors, so a scan cannot fill a read-only
        // field.
        if (scan != null && scan.capture() && writeable) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.addView(editor, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(BuildButton(field.id + "_SCAN", "Escanear", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Scan(field, scan);
                }
            }));
            row.addView(line);
        } else {
            row.addView(editor);
        }
    }

    /**
     * Builds the JSON that OptionsList.fromJSON reads, with one object per option in field.options
     * order.
     */
    private String BuildOptions(XMLFormHandler.Field field, String initial) {
        ArrayList<String> selected = new ArrayList<>();
        // Prefill is read as a comma-separated list of option keys.
        if (initial != null)
            selected.addAll(Arrays.asList(initial.split(",")));

        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, String> option : field.options.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("value", option.getKey());
                item.put("description", option.getValue());
                // An option starts checked when the prefill equals its description or lists its
                // key. For example, "2,5" checks keys "2" and "5", while "Sí" checks the option
                // described as "Sí".
                item.put("checked", initial != null && (initial.equals(option.getValue()) || selected.contains(option.getKey())));
                array.put(item);
            }
        } catch (Exception e) {
            // On an error the array keeps the items built so far.
            Logger.e("FORM", "Cannot build options: " + e.toString());
        }
        return array.toString();
    }

    /**
     * Text shown on the button of a date, options, photo or signature field.
     */
    private void UpdateFieldText(XMLFormHandler.Field field) {
        Button button = _buttons.get(field.id);
        if (field.type == 4 || field.type == 5 || field.type == 6) {
            String value = _values.get(field.id);
            // Empty date text shows "Seleccionar".
            button.setText(value.length() > 0 ? value : "Seleccionar");
        } else if (field.type == 3 || field.type == 7) {
            String text = "";
            // Checked descriptions are joined by ", ", for example "Rojo, Azul", while GetValue
            // joins the values with "," instead.
            for (OptionsList.Item item : OptionsList.fromJSON(_options.get(field.id)).getItems()) {
                if (item.isChecked())
                    text += (text.length() > 0 ? ", " : "") + item.getDescription();
            }
            button.setText(text.length() > 0 ? text : "Seleccionar");
        } else if (field.type == 8 || field.type == 9) {
            // Photo and signature fields show their count on the second button, for example "Ver
            // (2)".
            _buttons.get(field.id + "_VER").setText("Ver (" + _pictures.get(field.id).size() + ")");
        }
    }

    /**
     * Value sent for a field: the text, the checked option values joined by "," or the date as
     * text.
     */
    private String GetValue(XMLFormHandler.Field field) {
        // Each field id is in at most one of these maps, per BuildRow. Photo and signature fields
        // are in none of them and yield "".
        if (_editors.containsKey(field.id))
            return _editors.get(field.id).getText().toString();

        if (_options.containsKey(field.id)) {
            String value = "";
            for (OptionsList.Item item : OptionsList.fromJSON(_options.get(field.id)).getItems()) {
                if (item.isChecked())
                    value += (value.length() > 0 ? "," : "") + item.getValue();
            }
            return value;
        }

        if (_values.containsKey(field.id))
            return _values.get(field.id);

        return "";
    }

    private static String DateFormat(int type) {
        if (type == 5)
            return "yyyy-MM-dd";
        else if (type == 6)
            return "HH:mm";
        // Type 4, and any other type, uses date and time.
        return "yyyy-MM-dd HH:mm";
    }

    private long ParseDate(XMLFormHandler.Field field) {
        try {
            return new SimpleDateFormat(DateFormat(field.type), Locale.US).parse(_values.get(field.id)).getTime();
        } catch (Exception e) {
            // The -1 reaches CaptureDateTimeActivity as INITIAL.
            return -1;
        }
    }

    //endregion

    //region === Reglas de dependencia ===

    private void ApplyRules() {
        for (Map.Entry<String, View> row : _rows.entrySet())
            row.getValue().setVisibility(IsVisible(row.getKey(), 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * A field is shown only when every rule on it holds: the field it depends on is itself shown
     * and holds the rule's value.
     */
    private boolean IsVisible(String fieldId, int depth) {
        // Recursion deeper than 10 levels treats the field as visible, so a rule cycle such as A
        // on B and B on A cannot recurse forever.
        if (depth > 10)
            return true;

        for (XMLFormHandler.Rule rule : _rules) {
            if (rule.field.equals(fieldId)) {
                // Dependencies chain: if C needs B = "x" and B needs A = "y", then C is shown only
                // when A holds "y" and B holds "x".
                if (!IsVisible(rule.dependsOn, depth + 1) || !HoldsValue(rule.dependsOn, rule.value))
                    return false;
            }
        }
        return true;
    }

    private boolean HoldsValue(String fieldId, String value) {
        XMLFormHandler.Field field = _fields.get(fieldId);
        // A rule naming an unknown field never holds, so its target stays hidden.
        if (field == null)
            return false;

        if (_options.containsKey(fieldId)) {
            for (OptionsList.Item item : OptionsList.fromJSON(_options.get(fieldId)).getItems()) {
                // An option matches by its exact value or by its description ignoring case.
                if (item.isChecked() && (item.getValue().equals(value) || item.getDescription().equalsIgnoreCase(value)))
                    return true;
            }
            return false;
        }

        // Other fields compare the trimmed value ignoring case, so " Si " matches "si". Photo and
        // signature fields give "" here.
        return GetValue(field).trim().equalsIgnoreCase(value);
    }

    //endregion

    //region === Páginas, fotos, firma, escaneo ===

    private void ShowPage(int page) {
        LinearLayout container = (LinearLayout) findViewById(R.id.form_fields);
        container.removeAllViews();

        Button btnPage = (Button) findViewById(R.id.form_btnPage);
        // An out-of-range page leaves the container empty.
        if (page < 0 || page >= _pages.size()) {
            btnPage.setText("Sin páginas");
            return;
        }

        container.addView(_pages.get(page));
        // For example, the second of three pages named "Datos" shows "Página 2 de 3: Datos".
        btnPage.setText(String.format(Locale.US, "Página %d de %d: %s", page + 1, _pages.size(), _form.pages.get(page).name));
        ((ScrollView) findViewById(R.id.form_scroll)).scrollTo(0, 0);
    }

    private File PictureFile(String name) {
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
    }

    /**
     * The field id in the prefix keeps names from different fields apart.
     */
    private String PicturePrefix(XMLFormHandler.Field field) {
        return _formHolder.getId() + "_" + field.id + "_";
    }

    private void TakePicture(XMLFormHandler.Field field, FieldAttributes attributes) {
        _currentField = field;

        // Siguiente nombre libre: <id forma>_<id campo>_<n>.
        int n = 1;
        // Skips numbers already in the list or already on disk; with _1 and _2 taken, the new name
        // ends in _3.
        while (_pictures.get(field.id).contains(PicturePrefix(field) + n) || PictureFile(PicturePrefix(field) + n).exists())
            n++;
        _pendingPicture = PicturePrefix(field) + n;

        try {
            File file = PictureFile(_pendingPicture);

            if ("GALLERY".equals(attributes.getPhotoSource())) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, ACTIVITY_GALLERY);
            } else {
                // The authority must match a FileProvider configured for the app, otherwise
                // getUriForFile throws and the catch shows the message.
                Uri uri = FileProvider.getUriForFile(this, "fenmetor.apps.mapcel.provider", file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, ACTIVITY_CAMERA);
            }
        } catch (Exception e) {
            // The catch also covers the case where no activity can handle the intent.
            Logger.e("FORM", "Cannot take picture: " + e.toString());
            MessageBox("No se encontró una aplicación para obtener la fotografía.");
        }
    }

    private void TakeSignature(XMLFormHandler.Field field) {
        _currentField = field;
        // Una firma por campo: firmar de nuevo la reemplaza.
        Intent intent = new Intent(this, SignatureActivity.class);
        // The name is always _1, so repeating a signature overwrites the same file.
        intent.putExtra("NAME", PicturePrefix(field) + "1");
        startActivityForResult(intent, ACTIVITY_SIGNATURE);
    }

    private void ShowPictures(XMLFormHandler.Field field) {
        if (_pictures.get(field.id).size() == 0) {
            MessageBox(field.type == 9 ? "No hay firma capturada." : "No hay fotografías tomadas.");
            return;
        }

        _currentField = field;
        Intent intent = new Intent(this, ListPicturesActivity.class);
        // A copy is sent; the returned list replaces this one in onActivityResult.
        intent.putStringArrayListExtra("LIST", new ArrayList<>(_pictures.get(field.id)));
        intent.putExtra("PREFIX", PicturePrefix(field));
        // TYPE is 1 for signatures and 0 for photos.
        intent.putExtra("TYPE", field.type == 9 ? 1 : 0);
        startActivityForResult(intent, ACTIVITY_PICTURES);
    }

    private void Scan(XMLFormHandler.Field field, FieldAttributes.ScanAttribute scan) {
        _currentField = field;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Unless all formats are allowed, only the formats marked for capture are sent,
        // comma-joined, for example "QR_CODE,EAN_13".
        if (!scan.isAll()) {
            String formats = "";
            for (FieldAttributes.ScanAttribute.Format format : scan.getFormats()) {
                if (format.isCapture())
                    formats += (formats.length() > 0 ? "," : "") + format.getName();
            }
            intent.putExtra("SCAN_FORMATS", formats);
        }

        try {
            // Without a scanner app this throws and the message is shown.
            startActivityForResult(intent, ACTIVITY_SCAN);
        } catch (Exception e) {
            MessageBox("No se encontró una aplicación para escanear códigos.");
        }
    }

    /**
     * Copies the picked content into the reserved file in 8 KB chunks; any error returns false, so
     * the name is not recorded.
     */
    private boolean CopyPicture(Uri uri, File file) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Logger.e("FORM", "Cannot copy picture: " + e.toString());
            return false;
        }
    }

    //endregion

    //region === Envío ===

    /**
     * Checks the required fields that are shown, builds the FormHolder and gets a location.
     */
    private void HandleBtnSend() {
        // Cleared first so a repeated send rebuilds the holder from current values.
        _formHolder.getValues().clear();
        _formHolder.getPictures().clear();

        // Walks pages in order, so the first missing required field is the one shown.
        for (int p = 0; p < _form.pages.size(); p++) {
            for (XMLFormHandler.Field field : _form.pages.get(p).fields) {
                boolean visible = IsVisible(field.id, 0);
                boolean empty;

                if (field.type == 8 || field.type == 9) {
                    ArrayList<String> pictures = _pictures.get(field.id);
                    empty = pictures.size() == 0;
                    // Hidden photo and signature fields send nothing.
                    if (visible && !empty) {
                        FormHolder.PictureData pictureData = new FormHolder.PictureData(field.id);
                        pictureData.getImages().addAll(pictures);
                        _formHolder.getPictures().add(pictureData);
                    }
                } else {
                    // Hidden fields are still stored as "", so every non-picture field has a key.
                    String value = visible ? GetValue(field) : "";
                    empty = value.trim().length() == 0;
                    _formHolder.getValues().put(field.id, value);
                }

                // Stops at the first visible required field that is empty, switches to its page
                // and sends nothing.
                if (visible && field.required && empty) {
                    ShowPage(p);
                    MessageBox("El campo '" + field.name + "' es requerido.");
                    return;
                }
            }
        }

        // Obtener ubicación.
        Intent intent = new Intent(this, GetLocationActivity.class);
        intent.putExtra("STATE", _state.Clone());
        startActivityForResult(intent, ACTIVITY_GET_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_PAGES && resultCode == RESULT_OK) {
            ShowPage(data.getIntExtra("SELECTED_PAGE", 0));
        } else if (requestCode == ACTIVITY_DATETIME && resultCode == RESULT_OK) {
            long value = data.getLongExtra("FINAL", 0);
            // Milliseconds from the picker are formatted back in the field's format, so a type 6
            // field keeps only HH:mm.
            _values.put(_currentField.id, new SimpleDateFormat(DateFormat(_currentField.type), Locale.US).format(value));
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_OPTIONS && resultCode == RESULT_OK) {
            _options.put(_currentField.id, data.getStringExtra("RAW_ITEMS"));
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_CAMERA && resultCode == RESULT_OK) {
            // The camera may report OK without writing the file, so only a non-empty file is kept.
            if (PictureFile(_pendingPicture).length() > 0)
                _pictures.get(_currentField.id).add(_pendingPicture);
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (CopyPicture(data.getData(), PictureFile(_pendingPicture)))
                _pictures.get(_currentField.id).add(_pendingPicture);
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_SIGNATURE && resultCode == RESULT_OK) {
            // The fixed name is added only once, so the count stays at 1 after signing again.
            String name = PicturePrefix(_currentField) + "1";
            if (!_pictures.get(_currentField.id).contains(name))
                _pictures.get(_currentField.id).add(name);
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_PICTURES) {
            // ListPicturesActivity devuelve la lista sin las fotos eliminadas (OK o Back).
            ArrayList<String> list = data.getStringArrayListExtra("LIST");
            // Files missing from the returned list are deleted from disk before the list replaces
            // the old one.
            for (String name : _pictures.get(_currentField.id)) {
                if (!list.contains(name))
                    PictureFile(name).delete();
            }
            _pictures.put(_currentField.id, list);
            UpdateFieldText(_currentField);
        } else if (requestCode == ACTIVITY_SCAN && resultCode == RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            // Setting the text fires the editor's watcher, which reapplies the rules.
            if (result != null)
                _editors.get(_currentField.id).setText(result);
        } else if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            Location location = (Location) data.getSerializableExtra("LOCATION");
            _formHolder.setLocation(location);

            // Enviar forma.
            Intent intent = new Intent(this, SendActivity.class);
            // The holder already carries the location; it is also passed on its own.
            intent.putExtra("STATE", _state.Clone());
            intent.putExtra("LOCATION", location);
            intent.putExtra("FORM", _formHolder);
            startActivityForResult(intent, ACTIVITY_SEND_DATA);
        } else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) {
            _state = (State) data.getSerializableExtra("STATE");

            // El folio ya no se muestra en la lista.
            if (_folioId > 0) {
                PrecaptureDS pds = new PrecaptureDS(this);
                pds.open();
                pds.setSent(_folioId);
                pds.close();
            }

            // Returns the State updated by SendActivity to the caller.
            Intent intent = getIntent();
            intent.putExtra("STATE", _state);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Runs after every result, including canceled ones, so visibility matches any changed
        // date, option or scan.
        ApplyRules();
    }

    //endregion

    @Override
    public void onBackPressed() {
        // Back still hands the current State to the caller, with RESULT_CANCELED.
        Intent intent = getIntent();
        intent.putExtra("STATE", _state);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void MessageBox(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so the dialog closes only through OK.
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
