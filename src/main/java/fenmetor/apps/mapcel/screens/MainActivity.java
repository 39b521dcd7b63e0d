/*
 * Drives the app's home screen. On start it reconciles stored state with the running version code,
 * then asks for runtime permissions, and only after they are granted starts the background
 * service, purges old local records and builds a menu whose entries depend on the persisted State
 * (current event, building status, pending resends). Menu choices launch other screens with the
 * State as a serializable extra, and onActivityResult adopts the State each child returns, then
 * patches the menu list in place through small Handle* helpers and re-attaches the adapter. The
 * SynchronizeData task runs a fixed series of server downloads on a worker thread, stops at the
 * first failing step, and then refreshes the menu. After a sync it may offer an APK update, which
 * DownloadApp fetches and hands to the installer once its signer set matches the installed app's.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.logic.GCoreManager;
import fenmetor.apps.mapcel.logic.HttpClient;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.logic.XMLPrecaptureHandler;
import fenmetor.apps.mapcel.logic.XMLStatusHandler;
import fenmetor.apps.mapcel.logic.XMLSyncPreferencesHandler;
import fenmetor.apps.mapcel.logic.XMLUpdateFormDataHandler;
import fenmetor.apps.mapcel.logic.XMLUserProfileHandler;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.FormDataUpdate;
import fenmetor.apps.mapcel.model.FormHolder;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.Profile;
import fenmetor.apps.mapcel.model.SavedForms;
import fenmetor.apps.mapcel.model.State;
import fenmetor.apps.mapcel.model.UpdateInfo;
import fenmetor.apps.mapcel.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Persisted work state: handleUpgrade either loads it or lets InitializeState create a fresh
     * one. It is passed to child screens and replaced by the copy they return, and nearly all
     * menu, label and queue logic reads it, so it must be non-null before initialize runs.
     */
    private State _state;
    private Menu _menu;
    /**
     * Set by EnableSupport from the XML user profile. It is true only when a profile was read and
     * its isShowSupport flag is false; a missing or unreadable profile leaves it false.
     */
    private boolean _showSupportOption;
    /**
     * Adapter over _menuListItems. Helpers edit that list in place, then either re-set this
     * adapter on the ListView or call notifyDataSetChanged so the rows are redrawn.
     */
    private MenuListAdapter _menuListAdapter;
    /**
     * Backing list of the main menu. Each item carries an activity code that HandleMenuItemClick
     * switches on. Helpers find or remove items by that code and keep at most one item per code.
     * Clicks are resolved by list position, so the order here is the order the user sees.
     */
    private ArrayList<MenuListAdapter.MenuListItem> _menuListItems;
    /**
     * One progress dialog shared by every SynchronizeData run. CreateSyncDataProgress must have
     * built it before any sync starts, because the task shows it in onPreExecute.
     */
    private ProgressDialog _syncDataProgress;
    /**
     * Copy of the street-start event, held between the GET_LOCATION and SEND_DATA round trips.
     * When the send succeeds, the SEND_DATA branch turns this copy into the current work and event
     * data.
     */
    private DataHolder _eventData;

    /**
     * Request codes for startActivityForResult and for permission requests. onActivityResult and
     * onRequestPermissionsResult dispatch on them, so each value must stay distinct.
     */
    private final int ACTIVITY_ENTER_BUILDING = 100;
    private final int ACTIVITY_RE_SEND_DATA = 101;
    private final int ACTIVITY_LIST_FORMS = 102;
    private final int ACTIVITY_CHANGE_ACTIVITY = 103;
    private final int ACTIVITY_MEDIUM_STATE = 104;
    private final int ACTIVITY_SEND_DATA = 105;
    private final int ACTIVITY_PDI_DETAIL = 108;
    private final int ACTIVITY_LIST_DATASENT = 109;
    private final int ACTIVITY_LIST_FOLIOS = 110;
    private final int ACTIVITY_GET_LOCATION = 112;
    private final int ACTIVITY_LIST_CATEGORIES = 113;
    private final int ACTIVITY_LIST_PDIS = 114;
    /**
     * On API 29 and higher, permissions are requested in two stages. Older APIs make a single
     * request that reuses the stage 2 code, so the same result branch handles both cases.
     */
    private final int ACTIVITY_REQUEST_PERMISIONS_STAGE_1 = 115;
    private final int ACTIVITY_REQUEST_PERMISIONS_STAGE_2 = 116;
    private final int ACTIVITY_NAVIGATION = 117;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The channel and the upgrade check run before the permission flow. handleUpgrade is what
        // assigns _state, and initialize reads _state later.
        createNotificationChannel();
        handleUpgrade();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.actiobar_icon);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Initialization is deferred. confirmPermissions calls initialize only when nothing is
        // missing; otherwise onRequestPermissionsResult continues the flow after the user answers
        // the system prompt.
        confirmPermissions();
    }

    /**
     * Registers the general notifications channel under a fixed id, with the app name in its label
     * and description. The platform treats a repeat registration with an existing id as an update,
     * so this can run on every start.
     */
    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MAPCEL_NOTIFICACIONES_GENERALES", getString(R.string.app_name) + " Notificaciones", importance);
            channel.setDescription("Mensajes del status de operación de " + getString(R.string.app_name));
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Compares the last stored version code with the running one. On a mismatch, including a first
     * install where the stored default is 0, it wipes pictures and starts a fresh State, removes
     * the cached last event file, and copies LOGIN_USER into the multi-process store for installs
     * whose stored code is below 136, then records the current code. When the codes match, the
     * saved State is loaded instead. Example: stored 130 and current 140 runs both the reset and
     * the copy; stored 140 and current 140 only loads.
     */
    private void handleUpgrade() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int lastVersion = sp.getInt("APP_LAST_VERSION_CODE", 0);
        int currentVersion = Common.getVersionCode(this);

        Log.d("UPGRADE", String.format("LAST: %d CURRENT: %d", lastVersion, currentVersion));
        if (lastVersion != currentVersion) {
            InitializeState();

            // Deleted on every version change, whatever the previous code was.
            deleteLocalFile("lastevent.raw");

            if (lastVersion < 136) {
                Log.d("UPGRADE", "Upgrading changes in version 136");
                deleteLocalFile("CurrentVersion.bin");
                // The login user is read from shared preferences and written to the multi-process
                // store. An empty default is copied as-is when no user was stored.
                String loginUser = sp.getString("LOGIN_USER", "");
                MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(this);
                mpds.open();
                mpds.set("LOGIN_USER", loginUser);
                mpds.close();
            }

            // The new code is recorded last. If the process dies before this point, the whole
            // reset runs again on the next start.
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("APP_LAST_VERSION_CODE", currentVersion);
            ed.apply();
        } else {
            _state = State.Load(getApplicationContext());
        }
    }

    /**
     * Deletes a file in the app's internal storage if it exists. The delete result is not checked.
     */
    private void deleteLocalFile(String fileName) {
        File file = new File(this.getFilesDir(), fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * On API 29 and higher, stage 1 is requested first and stage 2 only once stage 1 is held.
     * Older APIs ask for the whole PERMISSIONS set in one request under the stage 2 code.
     * initialize runs here only when every needed permission is already granted.
     */
    private void confirmPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Common.hasPermissions(this, Common.PERMISSIONS_Q_STAGE_1)) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_Q_STAGE_1, ACTIVITY_REQUEST_PERMISIONS_STAGE_1);
            } else if (!Common.hasPermissions(this, Common.PERMISSIONS_Q_STAGE_2)) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_Q_STAGE_2, ACTIVITY_REQUEST_PERMISIONS_STAGE_2);
            } else {
                initialize();
            }
        } else {
            if (!Common.hasPermissions(this, Common.PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS, ACTIVITY_REQUEST_PERMISIONS_STAGE_2);
            } else {
                initialize();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The platform returns empty arrays when the request is interrupted. Nothing is decided
        // then, and the screen stays uninitialized until permissions are requested again.
        if (permissions.length == 0) return;

        Logger.v("MAIN", "REQUEST PERMISSIONS RESULT " + permissions.length);

        if (requestCode == ACTIVITY_REQUEST_PERMISIONS_STAGE_1) {
            Logger.v("MAIN", "REQUEST PERMISSIONS RESULT STAGE 1");
            // Stage 1 requests are only made on API 29 and higher, so this branch acts only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Common.hasPermissions(this, Common.PERMISSIONS_Q_STAGE_1)) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_Q_STAGE_2, ACTIVITY_REQUEST_PERMISIONS_STAGE_2);
                } else {
                    showRequiredPermissions();
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_PERMISIONS_STAGE_2) {
            Logger.v("MAIN", "REQUEST PERMISSIONS RESULT STAGE 2");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Common.hasPermissions(this, Common.PERMISSIONS_Q_TOTAL)) {
                    showRequiredPermissions();
                } else {
                    initialize();
                }
            } else {
                if (!Common.hasPermissions(this, Common.PERMISSIONS)) {
                    showRequiredPermissions();
                } else {
                    initialize();
                }
            }
        }
    }

    /**
     * Non-cancelable dialog whose only button finishes the activity and then calls System.exit, so
     * the app cannot be used without the requested permissions.
     */
    private void showRequiredPermissions() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Para utilizar esta aplicación es necesario que otorgue todos los permisos solicitados. Vuelva q reiniciar la aplicación y conceda los permisos que se le solicitan.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dlg, which) -> {
            dlg.dismiss();
            finish();
            System.exit(0);
        });
        alertDialog.show();
    }

    /**
     * Runs once all permissions are granted. It starts the background service, reveals the top and
     * info panels, and trims stored data: old sent records, inactive folios
     * (deleteInactiveFoliosOlderThan with 45) and location updates. It then prepares the sync
     * dialog, starts an automatic sync when one is due, and builds the menu, activity label,
     * support flag and header.
     */
    private void initialize() {
        GCoreManager.startService(this);

        LinearLayout pnlTop = MainActivity.this.findViewById(R.id.pnlTop);
        pnlTop.setVisibility(View.VISIBLE);

        LinearLayout pnlInfo = MainActivity.this.findViewById(R.id.pnlInfo);
        pnlInfo.setVisibility(View.VISIBLE);

        Logger.manageLog();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String user = sp.getString("LOGIN_USER", "");

        Log.i("MAIN", String.format("APP STARTED. VER: %s USER: %s", Common.getVersionName(this), user));

        DataSentDS ds = new DataSentDS(this);
        ds.Open();
        ds.PurgeOldRecords();
        ds.Close();

        PrecaptureDS pds = new PrecaptureDS(this);
        pds.open();
        pds.deleteInactiveFoliosOlderThan(45);
        pds.close();

        PointOfInterestDS pdsp = new PointOfInterestDS(this);
        pdsp.open();
        pdsp.purgeLocationUpdates();
        pdsp.close();

        // Must come before any SynchronizeData run, because the task shows this dialog in
        // onPreExecute.
        CreateSyncDataProgress();

        //Validate Last Sync
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(_state.getLastSyncTime());
        int lastSyncDay = cal.get(Calendar.DAY_OF_YEAR);

        if (_state.getLastSyncTime() == 0 || lastSyncDay != currentDay) {
            // The task runs asynchronously, so the menu below is built from the current state
            // first. handleSynchronized rebuilds it when the task finishes, whatever the outcome.
            SynchronizeData sd = new SynchronizeData(this);
            sd.execute();
        }

        InitializeMenuList();
        HandleActivityLabel();
        EnableSupport();
        setUserInfo();
    }

    /**
     * After confirmation, removes the oldest entry (index 0) of the resend queue, saves the State
     * and updates the resend menu item through HandleReSend. With an empty queue it only shows a
     * message.
     */
    private void deleteFtistEvent() {
        if (_state.getDataToReSend().size() > 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setIcon(R.mipmap.gear_big);
            alertDialog.setTitle("Atención!");
            alertDialog.setMessage("Está seguro que desea eliminar el primer evento pendiente de enviar?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _state.getDataToReSend().remove(0);
                    _state.Save(getApplicationContext());
                    HandleReSend();
                    dialog.dismiss();
                    MessageBox("Evento eliminado.");
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            MessageBox("No hay eventos pendientes de enviar");
        }
    }

    /**
     * Fills the header from Profile.json and the downloaded logo. The logo shows only when a logo
     * URL is stored and logo.png exists. When the logo shows, the branch panel is hidden, so the
     * two never appear together. A missing profile hides both the name and the branch panels.
     */
    private void setUserInfo() {
        LinearLayout pnlName = MainActivity.this.findViewById(R.id.pnlName);
        LinearLayout pnlBranch = MainActivity.this.findViewById(R.id.pnlSucursal);
        LinearLayout pnlLogo = MainActivity.this.findViewById(R.id.pnlLogo);
        Profile profile = readProfile();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String logo = sp.getString("EMP_LOGO_URL", "");
        File logoFile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.png");
        // Both conditions are needed. updateEmpresaLogo clears the stored URL and deletes the file
        // together, but a file can exist from an earlier download before the URL was recorded.
        boolean hasLogo = logo != null && !logo.isEmpty() && logoFile.exists();

        if (profile != null) {
            if (!TextUtils.isEmpty(profile.getOperName())) {
                pnlName.setVisibility(View.VISIBLE);
                TextView lblName = MainActivity.this.findViewById(R.id.lblName);
                lblName.setText(profile.getOperName());
            } else {
                pnlName.setVisibility(View.GONE);
            }
            if (!hasLogo && !TextUtils.isEmpty(profile.getSucursalName())) {
                pnlBranch.setVisibility(View.VISIBLE);
                TextView lblBranch = MainActivity.this.findViewById(R.id.lblSucursal);
                lblBranch.setText(profile.getSucursalName());
            } else {
                pnlBranch.setVisibility(View.GONE);
            }
        } else {
            pnlName.setVisibility(View.GONE);
            pnlBranch.setVisibility(View.GONE);
        }
        if (hasLogo) {
            ImageView view = MainActivity.this.findViewById(R.id.imgLogo);
            // Clearing the URI first makes the ImageView reload the file. setImageURI skips the
            // load when it is given the same URI it already holds, and a new logo overwrites the
            // same path.
            view.setImageURI(null);
            view.setImageURI(Uri.fromFile(logoFile));
            pnlLogo.setVisibility(View.VISIBLE);
        } else {
            pnlLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Reads Profile.json, which the sync's UpdateUserProfile step writes, into a Profile. Returns
     * null when the file is missing or the text is not valid JSON. A failure while mapping fields
     * is logged, and the partly filled Profile is returned.
     */
    private Profile readProfile() {
        Profile profile = null;

        //Load User Data
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File profileFile = new File(cw.getFilesDir(), "Profile.json");
        if (profileFile.exists()) {
            try {
                FileReader fileReader = new FileReader(profileFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Lines are joined with newline separators before parsing. The JSON parser
                    // ignores the added whitespace, so the result is the same as parsing the raw
                    // file.
                    stringBuilder.append(line).append("\n");
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                JSONObject jProfile = new JSONObject(stringBuilder.toString());
                profile = new Profile();
                // isNull is also true for a key that is absent, so a missing field becomes an
                // empty string instead of making getString throw.
                profile.setEquipoCode(jProfile.isNull("equipoCode") ? "" : jProfile.getString("equipoCode"));
                profile.setEquipoName(jProfile.isNull("equipoName") ? "" : jProfile.getString("equipoName"));
                profile.setOperCode(jProfile.isNull("operCode") ? "" : jProfile.getString("operCode"));
                profile.setOperName(jProfile.isNull("operName") ? "" : jProfile.getString("operName"));
                profile.setEmpresaCode(jProfile.isNull("empresaCode") ? "" : jProfile.getString("empresaCode"));
                profile.setEmpresaName(jProfile.isNull("empresaName") ? "" : jProfile.getString("empresaName"));
                profile.setSucursalCode(jProfile.isNull("sucursalCode") ? "" : jProfile.getString("sucursalCode"));
                profile.setSucursalName(jProfile.isNull("sucursalName") ? "" : jProfile.getString("sucursalName"));
                profile.setCasaCode(jProfile.isNull("casaCode") ? "" : jProfile.getString("casaCode"));
                profile.setCasaName(jProfile.isNull("casaName") ? "" : jProfile.getString("casaName"));
                profile.setPersonalCode(jProfile.isNull("personalCode") ? "" : jProfile.getString("personalCode"));
                profile.setPersonalName(jProfile.isNull("personalName") ? "" : jProfile.getString("personalName"));
                // usaModuloGastos is false when the key is absent or null, and otherwise takes the
                // stored boolean.
                profile.setUsaModuloGastos(!jProfile.isNull("usaModuloGastos") && jProfile.getBoolean("usaModuloGastos"));


            } catch (Exception e) {
                Logger.AppendLog("Cannot read Profile JSON: " + e.toString());
            }
        }

        return profile;
    }

    /**
     * Sets _showSupportOption to the negation of the profile's isShowSupport flag, or to false
     * when no profile XML could be read.
     */
    private void EnableSupport() {
        UserProfile profile = ReadUserProfile();

        if (profile != null) {
            _showSupportOption = !profile.isShowSupport();
        } else {
            _showSupportOption = false;
        }
    }

    /**
     * Parses Profile.xml with XMLUserProfileHandler. Returns null when the file is absent or
     * parsing throws; the error is logged.
     */
    private UserProfile ReadUserProfile() {
        UserProfile data = null;

        //Load User Data
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File xmlFile = new File(cw.getFilesDir(), "Profile.xml");
        if (xmlFile.exists()) {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = parserFactory.newSAXParser();
                XMLUserProfileHandler profileHandler = new XMLUserProfileHandler();
                parser.parse(xmlFile, profileHandler);
                data = profileHandler.getUserProfile();
            } catch (Exception e) {
                Logger.AppendLog("Cannot read Profile XML: " + e.toString());
            }
        }

        return data;
    }

    /**
     * Deletes every .jpg in the app's external pictures directory, then replaces _state with an
     * empty State. The new State is not saved here; it is written the next time a flow calls Save.
     */
    private void InitializeState() {
        //Delete Pictures
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir can return null when external storage is unavailable, so the
        // directory is checked before listing.
        if (storageDir != null && storageDir.exists()) {
            // listFiles returns null when the directory cannot be read, hence the null check
            // below.
            File[] pics = storageDir.listFiles((dir, name) -> name.endsWith(".jpg"));
            if (pics != null) {
                for (File pic : pics) {
                    pic.delete();
                }
            }
        }

        _state = new State();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Keeps the inflated menu in a field.
        _menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnConfig) {
            Intent intent = new Intent(MainActivity.this, ConfigAccessActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnPreferences) {
            Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnForms) {
            Intent intent = new Intent(MainActivity.this, ListFormsActivity.class);
            intent.putExtra("STATE", _state);
            startActivityForResult(intent, ACTIVITY_LIST_FORMS);
        } else if (item.getItemId() == R.id.mnAbout) {
            // Falls back to "0.0.0" when the package lookup fails; the exception is ignored.
            String version = "0.0.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (Exception e) {
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String user = sp.getString("LOGIN_USER", "");
            String token = sp.getString("LOGIN_TOKEN", "");

            // The about text adds the login user and token only when both are stored and
            // non-empty.
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(token)) {
                MessageBox(String.format(Locale.US, getString(R.string.app_name) + "\nVersion: %s\nvendor.example\nCopyright © Vendor 2021\n\n%s\n%s", version, user, token));
            } else {
                MessageBox(String.format(Locale.US, getString(R.string.app_name) + "\nVersion: %s\nvendor.example\nCopyright © Vendor 2021", version));
            }
        } else if (item.getItemId() == R.id.mnExit) {
            MainActivity.this.finish();
        } else if (item.getItemId() == R.id.mnDelState) {
            HandleDeleteState();
        } else if (item.getItemId() == R.id.mnDelPics) {
            HandleDeletePics();
        } else if (item.getItemId() == R.id.mnSyncData) {
            SynchronizeData sd = new SynchronizeData(this);
            sd.execute();
        } else if (item.getItemId() == R.id.mnCategories) {
            handleCategoriesPDI();
        } else if (item.getItemId() == R.id.mnListDataSent) {
            HandleListDataSent();
        } else if (item.getItemId() == R.id.mnResetDB) {
            HandleResetDb();
        } else if (item.getItemId() == R.id.mnSendLog) {
            HandleSendLog();
        } else if (item.getItemId() == R.id.mnVtaRoute) {
            // The first package name is tried before the second. Only when neither resolves to a
            // launch intent does the user see the not-installed message.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.expertfect.multistop2");
            if (intent != null) {
                startActivity(intent);
            } else {
                intent = getPackageManager().getLaunchIntentForPackage("com.expertfect.multistop");
                if (intent != null) {
                    startActivity(intent);
                } else {
                    MessageBox("Aplicación no instalada");
                }
            }
        } else if (item.getItemId() == R.id.mnLogout) {
            confirmLogout();
        } else if (item.getItemId() == R.id.mnExternal) {
            Intent intent = new Intent(MainActivity.this, NavigationActivity.class);
            startActivityForResult(intent, ACTIVITY_NAVIGATION);
        }

        return true;
    }

    /**
     * Confirmation gate for logout. Only the positive button calls logout; the negative button
     * just closes the dialog.
     */
    private void confirmLogout() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage("¿Está seguro de que desea cerrar su sesión? Si tiene eventos o formas pendientes por enviar se perderán al cerrar su sesión y ya no se podrán recuperar.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout();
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
     * Stops the background service, then blanks the login token, login time and server entries in
     * shared preferences. It also blanks the token, base server and login user in the
     * multi-process store, opens the login screen and finishes this activity so it is not left on
     * the back stack.
     */
    private void logout() {
        GCoreManager.stopService(this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("LOGIN_TOKEN", "");
        ed.putLong("LOGIN_TIME", 0L);
        ed.putString("USER_SERVER_BASE", "");
        ed.putString("USER_SERVER_AUX1", "");
        ed.putString("USER_SERVER_AUX2", "");
        ed.apply();

        // The same login values are kept in a separate store, so they are blanked there as well as
        // in shared preferences.
        MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(this);
        mpds.open();
        mpds.set("LOGIN_TOKEN", "");
        mpds.set("USER_SERVER_BASE", "");
        mpds.set("LOGIN_USER", "");
        mpds.close();

        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);

        MainActivity.this.finish();
    }

    private void HandleSoporte() {
        Log.d("TEST", "Handling support!");
    }

    /**
     * Shares the internal log.txt through the app's FileProvider authority in an
     * ACTION_SEND_MULTIPLE intent, with a subject and body naming the user and token. Without the
     * file it only shows a message.
     */
    private void HandleSendLog() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String user = sp.getString("LOGIN_USER", "");
        String token = sp.getString("LOGIN_TOKEN", "");

        Logger.AppendLog("Preparing to send log. USER: " + user);
        File logFile = new File(getFilesDir(), "log.txt");

        if (!logFile.exists()) {
            MessageBox("No hay archivos de log para enviar");
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();

        if (logFile.exists()) {
            // Other apps cannot open files in internal storage by path, so the log is exposed as a
            // content URI from the FileProvider.
            Uri fileUri = FileProvider.getUriForFile(this, "fenmetor.apps.mapcel.provider", logFile);
            uris.add(fileUri);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "MapCEL Error Log: " + user);
        intent.putExtra(Intent.EXTRA_TEXT, "Log de errores from TOKEN: " + token + " USER: " + user);
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a list of URIs, even though only one log
        // file is attached.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(intent);
    }

    private void HandleResetDb() {
        Intent intent = new Intent(MainActivity.this, ResetDbActivity.class);
        startActivity(intent);
    }

    /**
     * The data-sent list receives the State. Its result is handled on ACTIVITY_LIST_DATASENT
     * whether or not it is RESULT_OK.
     */
    private void HandleListDataSent() {
        Intent intent = new Intent(MainActivity.this, ListDataSentActivity.class);
        intent.putExtra("STATE", _state);
        startActivityForResult(intent, ACTIVITY_LIST_DATASENT);
    }

    private void handleCategoriesPDI() {
        Intent intent = new Intent(MainActivity.this, ListCategoriesActivity.class);
        startActivityForResult(intent, ACTIVITY_LIST_CATEGORIES);
    }

    /**
     * Rebuilds the menu list from scratch. With no current event it offers the two start entries
     * (3, 4). With an event it offers change activity (5), intermediate status (6), Cambaceo (11)
     * and the building toggle (0), labelled from isInsideBuilding. Resend (1) appears when either
     * queue is non-empty. PDI entries appear when categories exist. Service orders (12) always
     * appear. The add-on (9) appears when its app is installed, and Update (13) when the stored
     * update code exceeds the installed one.
     */
    private void InitializeMenuList() {
        _menuListItems = new ArrayList<>();

        if (_state.getCurrentEventData() == null) {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Iniciar en sucursal", R.mipmap.sol_big, 3));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Iniciar en la calle", R.mipmap.sol_big, 4));
        } else {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Cambiar de actividad", R.mipmap.gear_big, 5));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Rep. estatus intermedio", R.mipmap.mediumstate_big, 6));
            _menuListItems.add(new MenuListAdapter.MenuListItem("Cambaceo", R.mipmap.cambaceo_big, 11));
            if (_state.isInsideBuilding()) {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Salir de edificio", R.mipmap.building_out, 0));
            } else {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Ingresar a edificio", R.mipmap.building_in, 0));
            }
        }

        if (_state.getDataToReSend().size() > 0 || _state.getFormsToReSend().size() > 0) {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Reenviar info pendiente", R.mipmap.resend, 1));
        }

        PointOfInterestDS pds = new PointOfInterestDS(this);
        pds.open();
        if (pds.getTotalCategories() > 0) {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Listado PDI", R.mipmap.contacts_list, 7));
            // The appointment detail entry appears only when getPDIByCode(0, code) finds a PDI
            // whose code matches the current event's code.
            if (_state.getCurrentEventData() != null && pds.getPDIByCode(0, _state.getCurrentEventData().getCode()) != null) {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Detalles de la cita", R.mipmap.contacts, 8));
            }
        }
        pds.close();

        _menuListItems.add(new MenuListAdapter.MenuListItem("Ordenes de servicio", R.mipmap.form_big, 12));

        //Validate MapCEL AddOn
        PackageManager pm = getPackageManager();
        // A non-null launch intent is how the code tells that the add-on package is installed.
        Intent intent = pm.getLaunchIntentForPackage("com.mapalocalizador.mapcelmsgmapa");

        if (intent != null) {
            _menuListItems.add(new MenuListAdapter.MenuListItem("MapCel AddOn-1", R.mipmap.addon1, 9));
        }

        //Validate Update
        UpdateInfo info = getUpdateInfo();
        // getUpdateInfo defaults the update code to the current one. Before any sync has stored
        // UPD_NUMBER the two codes are equal, so no Update entry appears.
        if (info.getCurrentCode() < info.getUpdateCode()) {
            _menuListItems.add(new MenuListAdapter.MenuListItem("Actualizar " + getString(R.string.app_name), R.mipmap.software_update, 13));
        }

        _menuListAdapter = new MenuListAdapter(MainActivity.this, _menuListItems);
        ListView listView = findViewById(R.id.main_optionlist);
        listView.setAdapter(_menuListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Clicks are mapped by position into _menuListItems. The list must therefore stay in
            // step with what the adapter shows, which is why every edit is followed by re-setting
            // or notifying the adapter.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                MenuListAdapter.MenuListItem item = _menuListItems.get(position);
                HandleMenuItemClick(item.getActivity());
            }
        });
    }

    /**
     * Routes a menu item's activity code to its handler. A code with no case does nothing.
     */
    private void HandleMenuItemClick(int activity) {
        switch (activity) {
            case 0:
                HandleInsideBuilding();
                break;

            case 1:
                HandleResendDataMenuButton();
                break;

            case 4:
                HandleInitiateStreetMenuButton();
                break;

            case 3:
                HandleInitiateDayMenuButton();
                break;

            case 6:
                HandleMediumStateMEnuButton();
                break;

            case 5:
                HandleChangeACtivityMenuButton();
                break;

            case 7:
                HandleListAppointmentsMenuButton();
                break;

            case 8:
                HandleListAppointmentDetailButton();
                break;

            case 9:
                HandleMapCELAddon();
                break;

            case 10:
                HandlePatchClosingEvents();
                break;

            case 11:
                HandleCambaceoMenuButton();
                break;

            case 12:
                HandlePrecapture();
                break;

            case 13:
                HandleUpdateButton();
                break;
        }
    }

    /**
     * Opens the folio list. On RESULT_OK, onActivityResult forwards the chosen folio to the forms
     * list.
     */
    private void HandlePrecapture() {
        Intent intent = new Intent(MainActivity.this, ListFoliosActivity.class);
        intent.putExtra("STATE", _state);
        startActivityForResult(intent, ACTIVITY_LIST_FOLIOS);
    }

    /**
     * After confirmation, reads the closing events recorded in DataSentDS for a fixed date range
     * and rebuilds a DataHolder for each record whose event code is in a fixed set. The holders
     * are appended to the resend queue, then the State is saved and the resend menu item
     * refreshed. When no record matches, nothing is saved and no message is shown.
     */
    private void HandlePatchClosingEvents() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.required);
        alertDialog.setTitle("Atención");
        alertDialog.setMessage("Está seguro de que desea reenviar los cierres de eventos desde el día 27/11/2015 hasta el día 04/12/2015? Si contesta afirmativamente sus eventos serán agregados a los eventos pendientes por enviar.");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                DataSentDS ds = new DataSentDS(MainActivity.this);
                ds.Open();

                Calendar _fromDate = Calendar.getInstance();
                // Calendar months are zero-based. set() overrides the date fields and hours to
                // seconds, but milliseconds keep their current value, so each bound carries the
                // current millisecond.
                _fromDate.set(2015, 10, 27, 0, 0, 0);
                long from = _fromDate.getTimeInMillis();

                Calendar _toDate = Calendar.getInstance();
                _toDate.set(2015, 11, 4, 0, 0, 0);
                long to = _toDate.getTimeInMillis();


                // The datasource is closed right after the query. The loop below works only on the
                // returned list.
                ArrayList<DataSentDS.DataSent> data = ds.getClosingEvents(from, to);
                ds.Close();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                int events = 0;
                ArrayList<DataHolder> dataToReSend = _state.getDataToReSend();
                for (int i = 0; i < data.size(); i++) {
                    int event = data.get(i).getEvent();
                    // Records whose event code is outside this set are skipped and do not count
                    // toward events.
                    if (event == 7 || event == 11 || event == 12 ||
                            event == 13 || event == 15 ||
                            event == 14 || event == 18 || event == 10) {
                        Log.d("TEST", String.format("EVT: %d NUMBER: %s PDI: %s DATE: %s EXTERNAL: %s", data.get(i).getEvent(), data.get(i).getNumber(), data.get(i).getPdi(), sdf.format(new Date(data.get(i).getDate())), data.get(i).getExternalData()));

                        Location loc = new Location();
                        loc.setHDOP(data.get(i).getPosHDOP());
                        loc.setLatitude(data.get(i).getPosLatitude());
                        loc.setLongitude(data.get(i).getPosLongitude());
                        loc.setObtainedAt(data.get(i).getDate());
                        // The position time is set 10 ms before the stored position date. The
                        // satellite count is set to 0 and the location is marked as not the last
                        // known position.
                        loc.setTime(data.get(i).getPosDate() - 10);
                        loc.setLastPosition(false);
                        loc.setSatellites(0);

                        // Fields that the sent record does not carry are filled with empty
                        // strings, 0 or false, so the queued holder has no null strings.
                        DataHolder dh = new DataHolder();
                        dh.setId(data.get(i).getNumber());
                        dh.setActivity(data.get(i).getEvent());
                        dh.setCode(data.get(i).getPdi());
                        dh.setLocation(loc);
                        dh.setActivityAsoc(0);
                        dh.setBatteryLevel(0d);
                        dh.setComments("");
                        dh.setInsideBuilding(false);
                        dh.setPdiName("");
                        dh.setQuantity("");
                        dh.setStatus("");
                        dh.setTotal("");
                        dh.setTransactionNumber("");

                        dataToReSend.add(dh);
                        events += 1;
                    }
                }

                // Saving and the menu refresh happen only when at least one event was queued. With
                // zero matches the user gets no feedback.
                if (events > 0) {
                    _state.Save(getApplicationContext());
                    HandleReSend();
                    ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
                    lv.setAdapter(_menuListAdapter);
                    MessageBox("Se han agregado " + events + " evento(s) a su lista de eventos pendientes por enviar.");
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Launches the add-on app when it is installed; otherwise it does nothing.
     */
    private void HandleMapCELAddon() {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.mapalocalizador.mapcelmsgmapa");

        if (intent != null) {
            startActivity(intent);
        }
    }

    private void HandleListAppointmentsMenuButton() {
        Intent intent = new Intent(MainActivity.this, ListPDIsActivity.class);
        startActivityForResult(intent, ACTIVITY_LIST_PDIS);
    }

    /**
     * Opens the PDI detail screen for the PDI whose code matches the current event. It does
     * nothing when there is no current event or no matching PDI.
     */
    private void HandleListAppointmentDetailButton() {
        if (_state.getCurrentEventData() != null) {
            PointOfInterestDS pds = new PointOfInterestDS(this);
            pds.open();
            PointOfInterestDS.PDI pdi = pds.getPDIByCode(0, _state.getCurrentEventData().getCode());
            pds.close();

            if (pdi != null) {
                Intent intent = new Intent(MainActivity.this, PDIDetailActivity.class);
                intent.putExtra("ID", pdi.getId());
                startActivityForResult(intent, ACTIVITY_PDI_DETAIL);
            }
        }
    }

    /**
     * Passes the State to the activity picker. ACTIVITY_CHANGE_ACTIVITY adopts the returned State
     * on every result, but refreshes the menu only on RESULT_OK.
     */
    private void HandleChangeACtivityMenuButton() {
        Intent intent = new Intent(MainActivity.this, NewActivity.class);
        intent.putExtra("STATE", _state);
        startActivityForResult(intent, ACTIVITY_CHANGE_ACTIVITY);
    }

    /**
     * Starts the street-start flow. It builds an activity-1 event with a fixed code and status and
     * the current battery level, adds it to a cloned State's send queue and keeps a copy in
     * _eventData, then asks GetLocationActivity for a position. Only the clone is passed on, so
     * _state is untouched if the user backs out.
     */
    private void HandleInitiateStreetMenuButton() {
        DataHolder dh = new DataHolder();
        dh.setActivity(1);
        dh.setCode("*EN-LA-CALLE*");
        dh.setStatus("IT01 - Normal");
        dh.setBatteryLevel(Common.getBatteryLevel(this));

        State sd = _state.Clone();
        sd.getDataToSend().add(dh);
        _eventData = dh.Clone();

        Intent intent = new Intent(MainActivity.this, GetLocationActivity.class);
        intent.putExtra("STATE", sd);
        startActivityForResult(intent, ACTIVITY_GET_LOCATION);
    }

    /**
     * Day start from the branch goes through InitiateActivity with ACTIVITY 1. It shares the
     * change-activity request code, so its result is handled by that branch.
     */
    private void HandleInitiateDayMenuButton() {
        Intent intent = new Intent(MainActivity.this, InitiateActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("ACTIVITY", 1);
        startActivityForResult(intent, ACTIVITY_CHANGE_ACTIVITY);
    }

    /**
     * RESEND tells SendActivity to send the pending queues. The returned State is adopted whatever
     * the result code.
     */
    private void HandleResendDataMenuButton() {
        Intent intent = new Intent(MainActivity.this, SendActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("RESEND", true);
        startActivityForResult(intent, ACTIVITY_RE_SEND_DATA);
    }

    /**
     * TASK is 2 when the user is currently inside a building and 1 when outside, so the same
     * screen records either the exit or the entry.
     */
    private void HandleInsideBuilding() {
        Intent intent = new Intent(MainActivity.this, MediumStateActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("TASK", _state.isInsideBuilding() ? 2 : 1);
        startActivityForResult(intent, ACTIVITY_ENTER_BUILDING);
    }

    /**
     * TASK 0 selects the intermediate status report in MediumStateActivity.
     */
    private void HandleMediumStateMEnuButton() {
        Intent intent = new Intent(MainActivity.this, MediumStateActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("TASK", 0);
        startActivityForResult(intent, ACTIVITY_MEDIUM_STATE);
    }

    /**
     * Uses the ACTIVITY_MEDIUM_STATE request code, so its result is handled exactly like an
     * intermediate status report.
     */
    private void HandleCambaceoMenuButton() {
        Intent intent = new Intent(MainActivity.this, CambaceoActivity.class);
        intent.putExtra("STATE", _state);
        intent.putExtra("TASK", 0);
        startActivityForResult(intent, ACTIVITY_MEDIUM_STATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTIVITY_ENTER_BUILDING && resultCode == RESULT_OK) {
            _state = (State) intent.getSerializableExtra("STATE");
            // This branch saves the adopted State itself.
            _state.Save(getApplicationContext());
            HandleBuilding();
            HandleReSend();
            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            // Re-setting the same adapter makes the ListView rebuild its rows after the list was
            // edited in place.
            lv.setAdapter(_menuListAdapter);
        } else if (requestCode == ACTIVITY_RE_SEND_DATA) {
            _state = (State) intent.getSerializableExtra("STATE");
            HandleReSend();
            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            lv.setAdapter(_menuListAdapter);
        } else if (requestCode == ACTIVITY_LIST_FORMS && resultCode == RESULT_OK) {
            _state = (State) intent.getSerializableExtra("STATE");
            HandleBuilding();
            HandleReSend();
            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            lv.setAdapter(_menuListAdapter);
        } else if (requestCode == ACTIVITY_LIST_FORMS) {
            _state = (State) intent.getSerializableExtra("STATE");
        } else if (requestCode == ACTIVITY_MEDIUM_STATE && resultCode == RESULT_OK) {
            _state = (State) intent.getSerializableExtra("STATE");
            HandleBuilding();
            HandleReSend();
            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            lv.setAdapter(_menuListAdapter);
        } else if (requestCode == ACTIVITY_GET_LOCATION && resultCode == RESULT_OK) {
            // Second leg of the street start. It builds the same activity-1 event again on a fresh
            // clone of _state and sends it with the obtained location through SendActivity. _state
            // itself is still unchanged at this point.
            Location loc = (Location) intent.getSerializableExtra("LOCATION");

            DataHolder dh = new DataHolder();
            dh.setActivity(1);
            dh.setCode("*EN-LA-CALLE*");
            dh.setStatus("IT01 - Normal");
            dh.setBatteryLevel(Common.getBatteryLevel(this));

            State sd = _state.Clone();
            sd.getDataToSend().add(dh);


            _eventData = dh.Clone();

            Intent sintent = new Intent(MainActivity.this, SendActivity.class);
            sintent.putExtra("STATE", sd);
            sintent.putExtra("LOCATION", loc);
            startActivityForResult(sintent, ACTIVITY_SEND_DATA);
        } else if (requestCode == ACTIVITY_SEND_DATA && resultCode == RESULT_OK) {
            _state = (State) intent.getSerializableExtra("STATE");
            // After a successful send, the kept event is switched to activity 2, which
            // HandleActivityLabel shows as working. It is cloned into both the current work data
            // and the current event data, so later edits to one do not affect the other.
            _eventData.setActivity(2);
            _state.setCurrentWorkData(_eventData.Clone());
            _state.setCurrentEventData(_eventData.Clone());
            // The change time is set before saving. HandleActivityLabel prints it in the detail
            // line.
            _state.setChangeAt(System.currentTimeMillis());
            _state.Save(getApplicationContext());

            // All menu groups are re-evaluated, because starting the day turns the start entries
            // into the in-event entries.
            HandleChangeActivity();
            HandleMediumState();
            HandleBuilding();
            HandleReSend();
            HandleActivityLabel();
            HandleAppointments();

            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            lv.setAdapter(_menuListAdapter);
        } else if (requestCode == ACTIVITY_CHANGE_ACTIVITY && resultCode == RESULT_OK) {
            _state = (State) intent.getSerializableExtra("STATE");
            HandleChangeActivity();
            HandleMediumState();
            HandleBuilding();
            HandleReSend();
            HandleActivityLabel();
            HandleAppointments();

            ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
            lv.setAdapter(_menuListAdapter);

            // Navigation is offered only after a successful change of activity.
            // handleNavigateToPdi decides whether the new event has a destination.
            handleNavigateToPdi();
        } else if (requestCode == ACTIVITY_CHANGE_ACTIVITY) {
            _state = (State) intent.getSerializableExtra("STATE");
        } else if (requestCode == ACTIVITY_LIST_DATASENT) {
            // After the data-sent list, the resend entry is updated and the adapter is notified
            // instead of being re-set.
            _state = (State) intent.getSerializableExtra("STATE");
            HandleReSend();
            _menuListAdapter.notifyDataSetChanged();
        } else if (requestCode == ACTIVITY_LIST_FOLIOS && resultCode == RESULT_OK) {
            Log.d("TEST", "returned from list folios");
            // Missing extras fall back to 0 for the ids and null for the path. These are forwarded
            // unchanged.
            long folioId = intent.getLongExtra("PRECAP_FORM_ID", 0);
            int formId = intent.getIntExtra("PRECAP_MAPCEL_ID", 0);
            String precapPath = intent.getStringExtra("PRECAP_PATH");

            // The folio choice continues into ListFormsActivity, whose result comes back through
            // ACTIVITY_LIST_FORMS.
            Intent _intent = new Intent(MainActivity.this, ListFormsActivity.class);
            _intent.putExtra("STATE", _state);
            _intent.putExtra("PRECAP_FORM_ID", folioId);
            _intent.putExtra("PRECAP_MAPCEL_ID", formId);
            _intent.putExtra("PRECAP_PATH", precapPath);
            startActivityForResult(_intent, ACTIVITY_LIST_FORMS);
        }
    }

    /**
     * Acts only when the current event is activity 3. It looks up the destination first among PDIs
     * by code and, failing that, in the first precapture folio with that PDI code, then asks
     * whether to open a geo: intent for those coordinates. A coordinate of exactly 0 on either
     * axis counts as no location, and then no dialog appears.
     */
    private void handleNavigateToPdi() {
        double lat = 0d;
        double lng = 0d;
        String name = "";

        if (_state.getCurrentEventData() != null && _state.getCurrentEventData().getActivity() == 3) {
            PointOfInterestDS pds = new PointOfInterestDS(this);
            pds.open();
            PointOfInterestDS.PDI pdi = pds.getPDIByCode(0, _state.getCurrentEventData().getCode());
            pds.close();

            if (pdi != null) {
                lat = pdi.getLatitude();
                lng = pdi.getLongitude();
                // The prompt names the event's PDI name when it is non-empty, otherwise its code.
                name = _state.getCurrentEventData().getPdiName().length() > 0 ? _state.getCurrentEventData().getPdiName() : _state.getCurrentEventData().getCode();
            } else {
                PrecaptureDS precaptureDs = new PrecaptureDS(this);
                precaptureDs.open();
                ArrayList<PrecaptureDS.Folio> folios = precaptureDs.getFoliosByPdi(_state.getCurrentEventData().getCode());
                precaptureDs.close();

                if (folios.size() > 0) {
                    lat = folios.get(0).getPdiLatitude();
                    lng = folios.get(0).getPdiLongitude();
                    // For a folio, the folio's PDI name is used when non-empty, otherwise its PDI
                    // code.
                    name = folios.get(0).getPdiName().length() > 0 ? folios.get(0).getPdiName() : folios.get(0).getPdiCode();
                }
            }

            if (lat != 0d && lng != 0d) {
                final double destLat = lat;
                final double destLng = lng;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(String.format(Locale.US, "¿Desea iniciar la navegación hacia el PDI: %s?", name));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A geo:0,0 URI with a q parameter asks the map app to place the given
                        // lat,lng. Locale.US keeps a period as the decimal separator whatever the
                        // device locale is, e.g. 19.432600,-99.133200.
                        String uri = String.format(Locale.US, "geo:0,0?q=%f,%f", destLat, destLng);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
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
        }
    }

    /**
     * Sets the activity title and icon from the current event's activity code. No event shows the
     * start-of-day text, and codes 2 and 8 both show working; an unlisted code leaves the icon
     * null and the title text from earlier. It then fills the detail line with the code, the
     * optional PDI name and the change time. For activity 3 it finds the destination the same way
     * handleNavigateToPdi does and shows the map button only when both coordinates are non-zero.
     */
    private void HandleActivityLabel() {
        TextView lblActivity = findViewById(R.id.main_activity);
        TextView lblActDetail = findViewById(R.id.main_activity_details);
        Drawable img = null;
        double lat = 0d;
        double lng = 0d;

        if (_state.getCurrentEventData() == null) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.sol_big, null);
            lblActivity.setText("Iniciar día");
        } else if (_state.getCurrentEventData().getActivity() == 2) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.trabajo_big, null);
            lblActivity.setText("TRABAJANDO");
        } else if (_state.getCurrentEventData().getActivity() == 3) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.transito_big, null);
            lblActivity.setText("YENDO A");
        } else if (_state.getCurrentEventData().getActivity() == 4) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.transaction_big, null);
            lblActivity.setText("TRANSACCION");
        } else if (_state.getCurrentEventData().getActivity() == 5) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.meal_big, null);
            lblActivity.setText("COMER");
        } else if (_state.getCurrentEventData().getActivity() == 17) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.sleep_big, null);
            lblActivity.setText("DESCANSAR");
        } else if (_state.getCurrentEventData().getActivity() == 6) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.personal_big, null);
            lblActivity.setText("PERSONAL");
        } else if (_state.getCurrentEventData().getActivity() == 8) {
            img = ResourcesCompat.getDrawable(getResources(), R.mipmap.trabajo_big, null);
            lblActivity.setText("TRABAJANDO");
        }

        // Called even when img stayed null, which removes any icon left from an earlier activity.
        lblActivity.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        if (_state.getCurrentEventData() == null) {
            lblActDetail.setText("No ha iniciado una actividad");
        } else {
            Date dt = new Date(_state.getChangeAt());
            // Quoted literals keep the separators fixed regardless of locale, e.g. 2024/03/05
            // 14:07:09 style output.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss", Locale.US);

            if (_state.getCurrentEventData().getActivity() == 5) {
                lblActDetail.setText("COMIDA | " + sdf.format(dt));
            } else if (_state.getCurrentEventData().getActivity() == 17) {
                lblActDetail.setText("DESCANSAR | " + sdf.format(dt));
            } else if (_state.getCurrentEventData().getPdiName().length() > 0) {
                lblActDetail.setText(_state.getCurrentEventData().getCode() + " | " + _state.getCurrentEventData().getPdiName() + " | " + sdf.format(dt));
            } else {
                lblActDetail.setText(_state.getCurrentEventData().getCode() + " | " + sdf.format(dt));
            }

            if (_state.getCurrentEventData().getActivity() == 3) {
                PointOfInterestDS pds = new PointOfInterestDS(this);
                pds.open();
                PointOfInterestDS.PDI pdi = pds.getPDIByCode(0, _state.getCurrentEventData().getCode());
                pds.close();

                if (pdi != null) {
                    lat = pdi.getLatitude();
                    lng = pdi.getLongitude();
                } else {
                    PrecaptureDS precaptureDs = new PrecaptureDS(this);
                    precaptureDs.open();
                    ArrayList<PrecaptureDS.Folio> folios = precaptureDs.getFoliosByPdi(_state.getCurrentEventData().getCode());
                    precaptureDs.close();

                    if (folios.size() > 0) {
                        lat = folios.get(0).getPdiLatitude();
                        lng = folios.get(0).getPdiLongitude();
                    }
                }
            }
        }

        ImageButton btnMap = findViewById(R.id.ibtnMap);

        if (lat != 0d && lng != 0d) {
            final double mapLat = lat;
            final double mapLng = lng;
            btnMap.setVisibility(View.VISIBLE);
            btnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = String.format(Locale.US, "geo:0,0?q=%f,%f", mapLat, mapLng);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
        } else {
            btnMap.setVisibility(View.GONE);
            // The listener is cleared together with hiding the button, so no destination from an
            // earlier event stays attached to it.
            btnMap.setOnClickListener(null);
        }
    }

    /**
     * Swaps the start entries (3 and 4) for the change-activity entry (5) while an event is
     * active, and back when there is none. Inserting 4 and then 3 at index 0 leaves 3 first,
     * matching the order in InitializeMenuList.
     */
    private void HandleChangeActivity() {
        if (_state.getCurrentEventData() != null) {
            RemoveActivityFromMenuList(3);
            RemoveActivityFromMenuList(4);

            if (FindItemInMenuList(5) == null) {
                _menuListItems.add(0, new MenuListAdapter.MenuListItem("Cambiar de actividad", R.mipmap.gear_big, 5));
            }
        } else {
            RemoveActivityFromMenuList(5);

            if (FindItemInMenuList(4) == null) {
                _menuListItems.add(0, new MenuListAdapter.MenuListItem("Iniciar en la calle", R.mipmap.sol_big, 4));
            }

            if (FindItemInMenuList(3) == null) {
                _menuListItems.add(0, new MenuListAdapter.MenuListItem("Iniciar en sucursal", R.mipmap.sol_big, 3));
            }
        }
    }

    /**
     * Keeps a single building toggle (code 0) while an event is active. It creates the toggle at
     * the end of the list if missing and relabels it from isInsideBuilding. The toggle is removed
     * when there is no event.
     */
    private void HandleBuilding() {
        if (_state.getCurrentEventData() != null) {
            MenuListAdapter.MenuListItem item = FindItemInMenuList(0);
            if (item == null) {
                // Created blank because the name and image are always set just below.
                item = new MenuListAdapter.MenuListItem("", 0, 0);
                _menuListItems.add(item);
            }

            if (_state.isInsideBuilding()) {
                item.setName("Salir de edificio");
                item.setImage(R.mipmap.building_out);
            } else {
                item.setName("Ingresar a edificio");
                item.setImage(R.mipmap.building_in);
            }
        } else {
            RemoveActivityFromMenuList(0);
        }
    }

    /**
     * Adds or removes the intermediate status entry (6) with the current event, then applies the
     * same rule to Cambaceo (11) through HandleCambaceo.
     */
    private void HandleMediumState() {
        if (_state.getCurrentEventData() != null) {
            if (FindItemInMenuList(6) == null) {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Rep. estatus intermedio", R.mipmap.mediumstate_big, 6));
            }
        } else {
            RemoveActivityFromMenuList(6);
        }

        HandleCambaceo();
    }

    private void HandleCambaceo() {
        if (_state.getCurrentEventData() != null) {
            if (FindItemInMenuList(11) == null) {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Cambaceo", R.mipmap.cambaceo_big, 11));
            }
        } else {
            RemoveActivityFromMenuList(11);
        }
    }

    /**
     * Shows the resend entry (1) while either pending queue has items and removes it when both are
     * empty. A new entry goes to the end of the list.
     */
    private void HandleReSend() {
        MenuListAdapter.MenuListItem item = FindItemInMenuList(1);
        if (_state.getDataToReSend().size() > 0 || _state.getFormsToReSend().size() > 0) {
            if (item == null) {
                item = new MenuListAdapter.MenuListItem("Reenviar info pendiente", R.mipmap.resend, 1);
                _menuListItems.add(item);
            }
        } else {
            if (item != null) {
                RemoveActivityFromMenuList(1);
            }
        }
    }

    /**
     * Shows the PDI list entry (7) while any category exists. The appointment detail entry (8) is
     * kept only when the current event's code matches a PDI; without categories both entries are
     * removed.
     */
    private void HandleAppointments() {
        PointOfInterestDS pds = new PointOfInterestDS(this);
        pds.open();

        if (pds.getTotalCategories() > 0) {
            if (FindItemInMenuList(7) == null) {
                _menuListItems.add(new MenuListAdapter.MenuListItem("Listado PDI", R.mipmap.contacts_list, 7));
            }

            if (_state.getCurrentEventData() != null) {
                if (pds.getPDIByCode(0, _state.getCurrentEventData().getCode()) != null) {
                    if (FindItemInMenuList(8) == null) {
                        _menuListItems.add(new MenuListAdapter.MenuListItem("Detalles de la cita", R.mipmap.contacts, 8));
                    }
                } else {
                    RemoveActivityFromMenuList(8);
                }
            } else {
                RemoveActivityFromMenuList(8);
            }
        } else {
            RemoveActivityFromMenuList(7);
            RemoveActivityFromMenuList(8);
        }

        pds.close();
    }

    /**
     * Returns the installed version code and name plus the update version stored by checkUpdates.
     * The stored values default to the installed ones, so before any sync current equals update. A
     * failed package lookup sets both codes to 0, which no comparison treats as newer. Example:
     * installed 140 with a stored UPD_NUMBER of 142 gives current 140 < update 142.
     */
    private UpdateInfo getUpdateInfo() {
        int code = 0;
        String ver = "0.0.0";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            code = pInfo.versionCode;
            ver = pInfo.versionName;
        } catch (Exception e) {
            code = 0;
        }

        UpdateInfo info = new UpdateInfo();
        info.setCurrentCode(code);
        info.setCurrentName(ver);

        if (code != 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int updCode = sp.getInt("UPD_NUMBER", code);
            String updVer = sp.getString("UPD_NAME", ver);
            Logger.d("UPDVER", String.format(Locale.US, "UPD VER. CURRENT: %d %s AVAILABLE: %d %s", code, ver, updCode, updVer));

            info.setUpdateCode(updCode);
            info.setUpdateName(updVer);
        } else {
            info.setUpdateCode(0);
            info.setUpdateName("0.0.0");
        }

        return info;
    }

    /**
     * Refuses to update while either pending queue has items and asks the user to send them first.
     * Otherwise it starts the download.
     */
    private void HandleUpdateButton() {
        if (_state.getDataToReSend().size() > 0 || _state.getFormsToReSend().size() > 0) {
            MessageBox("Hay una nueva versión disponible de " + getString(R.string.app_name) + " pero tiene aún información pendiente de enviar. Por favor envíela y después seleccione la opción del menú 'Actualizar " + getString(R.string.app_name) + "'");
        } else {
            updateSoftware();
        }
    }

    /**
     * Adds or removes the Update entry (13) from the same code comparison that InitializeMenuList
     * uses.
     */
    private void HandleUpdate() {
        UpdateInfo info = getUpdateInfo();

        if (info.getCurrentCode() < info.getUpdateCode()) {
            MenuListAdapter.MenuListItem item = FindItemInMenuList(13);
            if (item == null) {
                item = new MenuListAdapter.MenuListItem("Actualizar " + getString(R.string.app_name), R.mipmap.software_update, 13);
                _menuListItems.add(item);
            }
        } else {
            RemoveActivityFromMenuList(13);
        }
    }

    /**
     * Downloads from UPD_PATH, which checkUpdates stores. An empty path only logs an error and
     * shows nothing to the user.
     */
    private void updateSoftware() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sp.getString("UPD_PATH", "");

        if (!TextUtils.isEmpty(url)) {
            new DownloadApp(url).execute();
        } else {
            Logger.e("UPDATE", "Cannot read update path");
        }
    }

    /**
     * Runs after a successful sync. When the server's version is older than the installed one, it
     * tells the user a manual reinstall is needed. When it is newer, it either asks the user to
     * send pending data first or offers to update now. In every case it then syncs the Update menu
     * entry and redraws the list.
     */
    private void handleUpdateMessage() {
        UpdateInfo info = getUpdateInfo();

        if (info.getCurrentCode() > info.getUpdateCode()) {
            MessageBox("Hay una versión anterior disponible de " + getString(R.string.app_name) + ". Es necesario instalarla manualmente desinstalando primeramente esta versión.");
        } else if (info.getCurrentCode() < info.getUpdateCode()) {
            if (_state.getDataToReSend().size() > 0 || _state.getFormsToReSend().size() > 0) {
                MessageBox("Hay una nueva versión disponible de " + getString(R.string.app_name) + ": " + info.getUpdateName() + " pero tiene aún información pendiente de enviar. Por favor envíela y después seleccione la opción del menú 'Actualizar " + getString(R.string.app_name) + "'");
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setIcon(R.mipmap.software_update);
                alertDialog.setTitle("Atención!");
                alertDialog.setMessage("Hay una nueva versión disponible de " + getString(R.string.app_name) + ": " + info.getUpdateName() + ". Desea actualizarla en este momento? Si cancela está acción podrá actualizarla posteriormente haciendo click en la opción del menú 'Actualizar " + getString(R.string.app_name) + "'");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        updateSoftware();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }


        HandleUpdate();

        ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
        lv.setAdapter(_menuListAdapter);
    }

    /**
     * Rebuilds the whole menu and header after every sync outcome, so new profile, PDI and update
     * data are shown.
     */
    private void handleSynchronized() {
        InitializeMenuList();
        setUserInfo();
    }

    /**
     * Fetches the update APK to UPD-MAPCEL.apk in the external downloads directory behind a
     * non-cancelable horizontal progress dialog. doInBackground returns 0 on success and 1 on
     * failure, and onPostExecute passes that to updateAdquired.
     */
    private class DownloadApp extends AsyncTask<Void, Void, Integer> {
        private String _url;
        private ProgressDialog _progressDialog;

        public DownloadApp(String url) {
            _url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressDialog = new ProgressDialog(MainActivity.this);
            _progressDialog.setTitle("Obteniendo actualización");
            _progressDialog.setMessage("Espere un momento");
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Any earlier download is deleted first, so a partial file from a failed run is never
            // handed to the installer.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "UPD-MAPCEL.apk");
            if (file.exists()) {
                file.delete();
            }

            if (download(file, _url)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The dialog is dismissed on the UI thread before the result is handled, whether the
            // download succeeded or not.
            _progressDialog.dismiss();

            updateAdquired(result);
        }

        /**
         * A separate two-int helper, not AsyncTask.publishProgress. It posts the values to the UI
         * thread through runOnUiThread, because the dialog may only be touched there.
         */
        private void publishProgress(final int value, final int max) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressDialog.setProgress(value);
                    _progressDialog.setMax(max);
                }
            });
        }

        /**
         * Streams the URL into the file and returns true only after a 200 response has been copied
         * to the end. For any other status it reads the error stream into the log. Exceptions are
         * logged and leave the result false.
         */
        private boolean download(File file, String url) {
            boolean result = false;


            try {
                URL mUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
                // Caches are disabled so the APK is fetched fresh from the server.
                connection.setUseCaches(false);
                connection.connect();


                int response = connection.getResponseCode();
                InputStream dataIS = null;
                FileOutputStream fos = null;

                try {
                    if (response == HttpURLConnection.HTTP_OK) {

                        int size = connection.getContentLength();
                        dataIS = connection.getInputStream();


                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int len;
                        int total = 0;
                        // read returns -1 at end of stream. The loop also stops on 0, which a
                        // blocking stream only returns for a zero-length buffer.
                        while ((len = dataIS.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                            total += len;
                            // Progress is reported only when the server sent a length, and both
                            // values are integer KiB. Example: 3,500,000 of 7,000,000 bytes shows
                            // 3417 of 6835.
                            if (size > 0) {
                                publishProgress((total / 1024), (size / 1024));
                            }
                        }

                        fos.close();
                        result = true;

                    } else {
                        dataIS = connection.getErrorStream();
                        String errorResponse = HttpClient.getString("DWNLDUPD", dataIS);
                        Logger.e("DWNLDUPD", "Cannot download file. ERROR: " + errorResponse);

                    }
                } catch (Exception e) {
                    Logger.e("DWNLDUPD", "Cannot download file. EXCEPTION: " + e.getMessage());
                } finally {
                    // The finally block closes whatever was opened on every path; close errors are
                    // ignored.
                    if (dataIS != null) {
                        try {
                            dataIS.close();
                        } catch (IOException ie) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ie) {
                        }
                    }
                }

                connection.disconnect();
            } catch (Exception e) {
                Log.e("DWNLDUPD", "Error sending request: " + e.getMessage());
            }

            return result;
        }
    }

    /**
     * On success, compares the downloaded APK's signer set with the installed app's. A mismatch
     * deletes the file and shows an error; a match opens the installer. Any download failure shows
     * the same retry message.
     */
    private void updateAdquired(int result) {
        if (result == 0) {
            Logger.d("UPDATE", "Download complete");
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "UPD-MAPCEL.apk");
            if (file.exists() && !isSignedLikeThisApp(file)) {
                Logger.e("UPDATE", "Downloaded package does not match this application signature");
                file.delete();
                MessageBox("No se ha podido realizar la actualización en este momento. Por favor intente nuevamente más tarde.");
            } else if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this, "fenmetor.apps.mapcel.provider", file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                startActivity(intent);
            } else {
                Logger.e("UPDATE", "File downloaded not found!");
                MessageBox("No se ha podido realizar la actualización en este momento. Por favor intente nuevamente más tarde.");
            }
        } else {
            MessageBox("No se ha podido realizar la actualización en este momento. Por favor intente nuevamente más tarde.");
        }
    }

    /**
     * Returns true only when the archive parses, has this app's package name and at least one
     * signature, and its signatures equal the installed ones as sets, so order is ignored. Any
     * exception returns false.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0 && installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first item with the given activity code, or null when none has it.
     */
    private MenuListAdapter.MenuListItem FindItemInMenuList(int activity) {
        for (MenuListAdapter.MenuListItem item : _menuListItems) {
            if (item.getActivity() == activity)
                return item;
        }

        return null;
    }

    /**
     * Removes only the first item with the given code. The helpers never add a second item with
     * the same code, so at most one exists.
     */
    private void RemoveActivityFromMenuList(int activity) {
        for (int i = 0; i < _menuListItems.size(); i++) {
            if (_menuListItems.get(i).getActivity() == activity) {
                _menuListItems.remove(i);
                return;
            }
        }
    }

    /**
     * Builds a confirmation that counts pending transactions and forms, with singular and plural
     * wording. Example: 2 transactions and 1 form give "Hay 2 transacciones y 1 forma pendientes…"
     * with total 3. On confirmation it clears the data queue, deletes each queued form's picture
     * files, clears the form queue and saves the State.
     */
    private void HandleDeleteState() {
        String msg = "";
        int total = 0;

        if (_state.getDataToReSend().size() == 1) {
            msg = "Hay 1 transacción";
            total += 1;
        } else if (_state.getDataToReSend().size() > 1) {
            msg = "Hay " + _state.getDataToReSend().size() + " transacciones";
            total += _state.getDataToReSend().size();
        }

        if (total > 0) {
            if (_state.getFormsToReSend().size() == 1) {
                msg += " y 1 forma pendientes de enviar. ¿Está seguro de que desea eliminarlas?";
                total += 1;
            } else if (_state.getFormsToReSend().size() > 1) {
                msg += " y " + _state.getFormsToReSend().size() + " formas pendientes de enviar. ¿Está seguro de que desea eliminarlas?";
                total += _state.getFormsToReSend().size();
            } else {
                // With transactions only, the question is singular only when total is 1.
                if (total == 1) {
                    msg += ". ¿Está seguro de que desea eliminarla?";
                } else {
                    msg += ". ¿Está seguro de que desea eliminarlas?";
                }
            }
        } else {
            if (_state.getFormsToReSend().size() == 1) {
                msg += "Hay 1 forma pendiente de enviar. ¿Está seguro de que desea eliminarla?";
                total += 1;
            } else if (_state.getFormsToReSend().size() > 1) {
                msg += "Hay " + _state.getFormsToReSend().size() + " formas pendientes de enviar. ¿Está seguro de que desea eliminarlas?";
                total += _state.getFormsToReSend().size();
            }
        }

        // A total of 0 means both queues are empty, so only an information message is shown.
        if (total == 0) {
            MessageBox("No hay transacciones ni formas pendientes por enviar.");
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Logger.w("MAIN", "Reseting state");
                    _state.getDataToReSend().clear();
                    for (FormHolder holder : _state.getFormsToReSend()) {
                        for (FormHolder.PictureData pic : holder.getPictures()) {
                            for (String name : pic.getImages()) {
                                // Each picture is stored as its image name plus .jpg in the
                                // external pictures directory. The loop deletes each one without
                                // checking the result.
                                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                File file = new File(storageDir, name + ".jpg");
                                file.delete();
                            }
                        }
                    }
                    // Pictures are deleted before the form queue is cleared, because their names
                    // come from the queued forms.
                    _state.getFormsToReSend().clear();

                    _state.Save(getApplicationContext());
                    HandleReSend();
                    ListView lv = MainActivity.this.findViewById(R.id.main_optionlist);
                    lv.setAdapter(_menuListAdapter);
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
    }

    /**
     * After confirmation, collects the path of every picture still referenced by queued forms. It
     * then deletes each .jpg in the pictures directory that is not in that set and reports how
     * many were removed.
     */
    private void HandleDeletePics() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage("¿Está seguro de que desea eliminar las fotografías que no se están usando?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Used as a set: only the keys matter, and every value is 0.
                Map<String, Integer> pictures = new HashMap<String, Integer>();
                for (FormHolder holder : _state.getFormsToReSend()) {
                    for (FormHolder.PictureData pic : holder.getPictures()) {
                        for (String name : pic.getImages()) {
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File file = new File(storageDir, name + ".jpg");
                            pictures.put(file.getPath(), 0);
                        }
                    }
                }

                int total = 0;
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (storageDir.exists()) {
                    File[] pics = storageDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jpg");
                        }
                    });

                    for (File pic : pics) {
                        // Paths are compared as full strings built from the same directory, so a
                        // referenced picture matches its listed file exactly.
                        if (!pictures.containsKey(pic.getPath())) {
                            pic.delete();
                            total += 1;
                        }
                    }
                }

                String msg = "";
                // The singular message is used only for exactly one photo; zero uses the plural
                // form.
                if (total == 1) {
                    msg = "1 fotografía fue eliminada.";
                } else {
                    msg = total + " fotografías fueron eliminadas.";
                }

                MessageBox(msg);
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
     * Shows a non-cancelable dialog with a single OK button that only dismisses it.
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

    /**
     * Runs the sync steps in doInBackground on a worker thread. Every step writes its outcome into
     * one shared Status object, which is checked before the next step; the first failure returns a
     * Result carrying ERROR, or the IMEI code when step 1 fails. Progress goes to the shared
     * _syncDataProgress dialog, and onPostExecute shows the outcome and always refreshes the menu
     * and header.
     */
    private class SynchronizeData extends AsyncTask<Void, SynchronizeData.Status, SynchronizeData.Result> {
        /**
         * Activity used as the context for the result dialogs.
         */
        private final MainActivity _parent;
        /**
         * Server base and token are read at the start of each run, so a change made after login is
         * picked up by the next sync.
         */
        private String _server;
        private String _token;

        public SynchronizeData(MainActivity parent) {
            this._parent = parent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _syncDataProgress.show();
        }

        @Override
        protected void onProgressUpdate(Status... values) {
            super.onProgressUpdate(values);

            // The message shows step, total and task, e.g. "3/13 Actualizando sucursales". The
            // progress value is set too.
            _syncDataProgress.setMessage(values[0].getStep() + "/" + values[0].getTotal() + " " + values[0].getTask());
            _syncDataProgress.setProgress(values[0].getProgress());
        }

        @Override
        protected void onPostExecute(Result result) {
            _syncDataProgress.dismiss();

            // IMEI problems only inform the user. The screen stays open and the last sync time is
            // not updated.
            if (result.getResult() == Status.IMEI_INVALID) {
                AlertDialog alertDialog = new AlertDialog.Builder(_parent).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Su equipo no está dado de alta en el Portal de " + getString(R.string.app_name) + ". Por favor solicite el alta a quien le instaló la aplicación.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else if (result.getResult() == Status.IMEI_CANCELLED) {
                AlertDialog alertDialog = new AlertDialog.Builder(_parent).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Su licencia está inactiva. Verifique con su distribuidor y sincronice nuevamente.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else if (result.getResult() == Status.ERROR) {
                // A failed sync closes the screen only when data the app needs from a past sync is
                // missing: Status.xml, any file in the FORMS directory, or DependencyRules.xml.
                // When earlier synced data is present, the user is only told to retry later.
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                File statusXmlFile = new File(cw.getFilesDir(), "Status.xml");
                File status2XmlFile = new File(cw.getFilesDir(), "Status.xml");
                File formsPath = cw.getDir("FORMS", MODE_PRIVATE);
                File rulesXmlFile = new File(cw.getFilesDir(), "DependencyRules.xml");

                if (!statusXmlFile.exists() || !status2XmlFile.exists() || !formsPath.exists() || formsPath.list().length == 0 || !rulesXmlFile.exists()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(_parent).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Sus datos no pudieron ser sincronizados. No podrá utilizar el programa hasta que se sincronicen al menos una vez. El programa se cerrará a continuación. Por favor intente iniciar el programa más adelante.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                } else {
                    MessageBox("Sus datos no pudieron ser sincronizados. Si lo desea puede hacerlo más adelante seleccionando la opción desde el menú del programa.");
                }
            } else {
                //Validate Status was correctly downloaded.
                if (!validateStatus()) {
                    MessageBox("El listado de Estatus no se ha descargado correctamente. Por favor vuelva a sincronizar sus datos seleccionando la opción desde el menú del programa. Si el problema persiste por favor repórtelo a su administrador.");
                }

                //Validate Pictures Path
                File fileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!fileDir.exists()) {
                    // Creates the external pictures directory when it is missing.
                    fileDir.mkdirs();
                }

                // The sync time is recorded only on full success, so after a failed run the next
                // start still finds a sync due.
                _state.setLastSyncTime(System.currentTimeMillis());
                _state.Save(getApplicationContext());

                // One message for exactly one updated form and another for more than one; with
                // zero updates nothing is shown.
                if (result.getTotalUpdated() == 1) {
                    MessageBox("Se actualizó los datos de " + result.getTotalUpdated() + " forma.");
                }
                if (result.getTotalUpdated() > 1) {
                    MessageBox("Se actualizaron los datos de " + result.getTotalUpdated() + " formas.");
                }
                handleUpdateMessage();
            }

            // Runs for every outcome, including the failure that closes the screen.
            handleSynchronized();
        }


        @Override
        protected Result doInBackground(Void... params) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            _server = sp.getString("USER_SERVER_AUX1", "https://www.server.example/MapCELWS");
            _token = sp.getString("LOGIN_TOKEN", "");

            Status status = new Status();

            status.setTotal(13);

            ValidateIMEI(status);
            if (status.getError() != Status.SUCCESS) {
                // Only the IMEI step passes its specific code through, so onPostExecute can tell
                // an invalid device from a cancelled one. Every later step maps to ERROR.
                return new Result(status.getError());
            }

            UpdatePreferences(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateSucursales(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateStatus(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateForms(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateDependecyRules(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            updatePdis(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateFormData(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateUserProfile(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdatePrecapturedForms(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            checkUpdates(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            UpdateSynnc(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            updateEmpresaLogo(status);
            if (status.getError() != Status.SUCCESS) {
                return new Result(Status.ERROR);
            }

            // The success Result carries the form-update count that onPostExecute reports.
            return new Result(Status.SUCCESS, status.getFormsUpdated(), status.getCatFilesUpdated(), status.getCatFileAction());
        }

        /**
         * Step 12. GETs the updatesync endpoint. Anything but a JSON body with code 200 marks
         * ERROR, and the step still publishes 100 percent at the end.
         */
        private void UpdateSynnc(Status status) {
            status.setStep(12);
            status.setTask("ACtualizando sincronización");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v2.0/devices/%s/updatesync", _server, _token);
            String result = HttpClient.get("UPDSYNC", url);

            if (result != null) {
                try {
                    //Parsing response
                    JSONObject data = new JSONObject(result);

                    int code = data.getInt("code");

                    if (code != 200) {
                        String message = data.getString("message");
                        Logger.e("UPDSYNC", String.format(Locale.US, "Error updating sync. CODE: %d MESSAGE: %s", code, message));
                        status.setError(Status.ERROR);
                    }
                } catch (Exception e) {
                    Logger.e("UPDSYNC", "Error trying to parse update sync json. Error: " + e.getMessage());
                    status.setError(Status.ERROR);
                }
            } else {
                Logger.e("UPDSYNC", "NULL RESPONSE FROM UPDATE SYNC");
                status.setError(Status.ERROR);
            }

            status.setProgress(100);
            publishProgress(status);
        }

        /**
         * Step 11. Stores the server's version number, name, APK path and message in shared
         * preferences, where getUpdateInfo and updateSoftware read them. A non-200 code, a missing
         * key or a null response marks ERROR.
         */
        private void checkUpdates(Status status) {
            status.setStep(11);
            status.setTask("Comprobando actualizaciones.");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v2.0/devices/%s/version/1", _server, _token);
            String result = HttpClient.get("VERSIONS", url);
            Log.d("TEST", "UPD: " + result);
            if (result != null) {
                try {
                    //Parsing response
                    JSONObject data = new JSONObject(result);

                    int code = data.getInt("code");

                    if (code == 200) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor ed = sp.edit();
                        // All four keys are written together. A missing key throws before apply,
                        // so no partial set is saved.
                        ed.putInt("UPD_NUMBER", data.getInt("number"));
                        ed.putString("UPD_NAME", data.getString("name"));
                        ed.putString("UPD_PATH", data.getString("path"));
                        ed.putString("UPD_MESSAGE", data.getString("message"));
                        ed.apply();
                    } else {
                        String message = data.getString("message");
                        Logger.e("GETVER", String.format(Locale.US, "Error getting version. CODE: %d MESSAGE: %s", code, message));
                        status.setError(Status.ERROR);
                    }
                } catch (Exception e) {
                    Logger.e("GETVER", "Error trying to parse version json. Error: " + e.getMessage());
                    status.setError(Status.ERROR);
                }
            } else {
                Logger.AppendLog("NULL RESPONSE FROM GET VERSION");
                status.setError(Status.ERROR);
            }

            status.setProgress(100);
            publishProgress(status);
        }

        /**
         * Step 10. Reconciles local active folios with the server's comma-separated id list. Known
         * ids are marked active and their position is compared with the stored order; unknown ids
         * are fetched as XML, parsed and inserted. Local active folios missing from the list are
         * deleted unless sent. If anything changed, the sort preferences are reset and every
         * listed folio gets its 1-based position as order. Example: local [5, 9] and server "9,7":
         * 9 is kept, 7 is downloaded, 5 is deleted if not sent, then 9 gets order 1 and 7 order 2.
         */
        private void UpdatePrecapturedForms(Status status) {
            status.setStep(10);
            status.setTask("Actualizando precaptura");
            status.setProgress(0);
            publishProgress(status);

            boolean upd = false;

            PrecaptureDS pds = new PrecaptureDS(MainActivity.this);
            pds.open();
            ArrayList<PrecaptureDS.Folio> folios = pds.getActiveFolios();
            pds.close();

            ArrayList<PrecaptureDS.Folio> satisfied = new ArrayList<>();
            ArrayList<Boolean> active_folios = new ArrayList<>();
            // Maps each folio id to its index in folios, so an id from the server finds its active
            // flag slot in active_folios.
            LongSparseArray<Integer> folio_index = new LongSparseArray<>();
            for (int i = 0; i < folios.size(); i++) {
                folio_index.put(folios.get(i).getId(), i);
                active_folios.add(false);
            }

            String url = String.format("%s/api/v1.0/devices/%s/folios", _server, _token);
            String result = HttpClient.get("PRECAP", url);
            if (result != null) {
                Log.i("TEST", "PRECAPTURE RAW: " + result);

                // An empty body means the server lists no folios. The loop is skipped, and every
                // local active folio is deleted below.
                if (result.length() > 0) {
                    // Long.parseLong throws on a blank or non-numeric entry, which aborts the step
                    // with ERROR. For example "4,,7" fails on the empty middle entry.
                    String[] folioIds = result.split(",");
                    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    try {
                        SAXParser parser = parserFactory.newSAXParser();
                        pds.open();
                        int order = 0;
                        long id = 0L;
                        try {
                            for (String folioId : folioIds) {
                                order += 1;
                                id = Long.parseLong(folioId);
                                if (folio_index.containsKey(id)) {
                                    active_folios.set(folio_index.get(id), true);
                                    PrecaptureDS.Folio folio = folios.get(folio_index.get(id));
                                    // A stored order that differs from the position in the server
                                    // list is enough to trigger the renumbering below.
                                    if (folio.getOrder() != order) {
                                        upd = true;
                                    }
                                    satisfied.add(folio);
                                } else {
                                    Log.i("TEST", "Downloading precapture: " + id);
                                    result = HttpClient.get("PRECAP", String.format(Locale.US, "%s/api/v1.0/devices/%s/folios/%d", _server, _token, id));
                                    if (result != null) {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));

                                        XMLPrecaptureHandler xmlHandler = new XMLPrecaptureHandler();
                                        parser.parse(stream, xmlHandler);
                                        PrecaptureDS.Folio data = xmlHandler.getFolio();

                                        Log.d("TEST", "SAVING...");
                                        pds.insert(data);
                                        Log.d("TEST", "SAVED");

                                        satisfied.add(data);

                                        folio_index.put(id, folios.size());
                                        upd = true;
                                    } else {
                                        // A failed folio download aborts the whole step. Folios
                                        // inserted earlier in this loop stay in the database.
                                        status.setError(Status.ERROR);
                                        return;
                                    }
                                }
                                // Progress is the share of ids processed so far: after 3 of 4 ids
                                // it is 75.
                                status.setProgress((order * 100) / folioIds.length);
                                publishProgress(status);
                            }
                        } catch (Exception e) {
                            status.setError(Status.ERROR);
                            Logger.e("UPD PRECAP", String.format(Locale.US, "Cannot read precapture XML. ID: %d ERROR: %s", id, e.toString()));
                            return;
                        } finally {
                            // finally closes the datasource on every path out of the loop,
                            // including the early returns.
                            pds.close();
                        }
                    } catch (Exception e) {
                        status.setError(Status.ERROR);
                        Logger.e("UPD PRECAP", String.format(Locale.US, "Cannot read precapture XML. ID: %d ERROR: %s", 0L, e.toString()));
                        return;
                    }
                }

                // Reopened for deletion and renumbering, because the parsing block closed it.
                pds.open();
                for (int i = 0; i < folios.size(); i++) {
                    if (!active_folios.get(i)) {
                        Log.w("TEST", "Deleting precapture: " + folios.get(i).getId());
                        pds.deleteIfNotSent(folios.get(i).getId());
                        upd = true;
                    }
                }

                // When anything changed, the FOLIOS_SORTED flag is reset to false and the stored
                // sort coordinates to 0.
                if (upd) {
                    Log.d("TEST", "Changing folios order");
                    //Force folios resort
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("FOLIOS_SORTED", false);
                    ed.putFloat("FOLIOS_SORT_LAT", 0f);
                    ed.putFloat("FOLIOS_SORT_LON", 0f);
                    ed.apply();

                    //Update DB
                    for (int i = 0; i < satisfied.size(); i++) {
                        // Orders follow the server list and are 1-based; satisfied holds folios in
                        // that list's order.
                        pds.setFolioOrder(satisfied.get(i).getId(), i + 1);
                    }
                }

                pds.close();
            } else {
                Log.w("TEST", "Precapture RAW is NULL");
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 9. Saves the profile response body as Profile.json, which readProfile parses. A
         * null response marks ERROR; a write error is only logged by SaveXML.
         */
        private void UpdateUserProfile(Status status) {
            status.setStep(9);
            status.setTask("Actualizando profile");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/profile", _server, _token);
            String profile = HttpClient.get("Profile", url);
            if (profile != null) {
                ByteArrayInputStream profileStream = new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8));

                status.setProgress(80);
                publishProgress(status);

                SaveXML("Profile", "Profile.json", profileStream);

                status.setProgress(100);
                publishProgress(status);
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 7. Downloads the compressed PDI payload. On response 200 it first parses every
         * category, with its ordered PDI id and index pairs, and every PDI, with its contacts and
         * phones, into memory. Only then does it reset the PointOfInterestDS tables and insert the
         * data, so a parse error leaves the old data in place. Response 500 marks ERROR; any other
         * code changes nothing and counts as success.
         */
        private void updatePdis(Status status) {
            status.setStep(7);
            status.setTask("Actualizando Categorías PDI");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v3.0/devices/%s/pdis", _server, _token);
            String result = HttpClient.getCompressed("PDIS", url);

            if (result != null) {
                try {
                    //Parsing response
                    JSONObject data = new JSONObject(result);

                    int response = data.getInt("response");

                    Log.d("TEST", String.format("RESPONSE: CODE: %d", response));

                    if (response == 500) {
                        //ERROR CODE
                        Logger.AppendLog("DOWNLOAD PDIs FAILED.");
                        status.setError(Status.ERROR);
                    } else if (response == 200) {
                        ArrayList<PointOfInterestDS.Category> categories = new ArrayList<>();
                        ArrayList<PointOfInterestDS.PDI> pdis = new ArrayList<>();

                        //Parsing categories
                        JSONArray cats = data.getJSONArray("categories");
                        for (int i = 0; i < cats.length(); i++) {
                            JSONObject cat = cats.getJSONObject(i);
                            PointOfInterestDS.Category category = new PointOfInterestDS.Category();
                            category.setId(cat.getInt("id"));
                            category.setName(cat.isNull("name") ? "" : cat.getString("name"));
                            category.setCode(cat.isNull("code") ? "" : cat.getString("code"));

                            JSONArray opdis = cat.getJSONArray("pdis");
                            for (int j = 0; j < opdis.length(); j++) {
                                JSONObject opdi = opdis.getJSONObject(j);
                                PointOfInterestDS.PDIOrder orderPdi = new PointOfInterestDS.PDIOrder();
                                // Each ordering entry uses short keys: "i" is the PDI id and "o"
                                // its index within the category.
                                orderPdi.setId(opdi.getInt("i"));
                                orderPdi.setIndex(opdi.getInt("o"));
                                category.getPdis().add(orderPdi);
                            }

                            categories.add(category);
                        }

                        //Parse Pdis
                        JSONArray pd = data.getJSONArray("pdIs");
                        for (int i = 0; i < pd.length(); i++) {
                            JSONObject p = pd.getJSONObject(i);
                            PointOfInterestDS.PDI pdi = new PointOfInterestDS.PDI();

                            pdi.setId(p.getInt("id"));
                            pdi.setCode(p.isNull("cve") ? "" : p.getString("cve"));
                            // Unlike most fields, name has no null fallback. A PDI without a name
                            // throws and fails the whole step before anything is stored.
                            pdi.setName(p.getString("name"));
                            pdi.setEmail(p.isNull("email") ? "" : p.getString("email"));
                            pdi.setURL(p.isNull("url") ? "" : p.getString("url"));
                            pdi.setLastTrans(p.isNull("ltrans") ? 0 : p.getInt("ltrans"));
                            pdi.setLastQuantity(p.isNull("lqty") ? 0 : p.getDouble("lqty"));
                            pdi.setLastTotal(p.isNull("ltot") ? 0 : p.getDouble("ltot"));
                            pdi.setSaldo(p.isNull("saldo") ? 0 : p.getDouble("saldo"));
                            pdi.setLatitude(p.isNull("lat") ? 0 : p.getDouble("lat"));
                            pdi.setLongitude(p.isNull("lon") ? 0 : p.getDouble("lon"));
                            pdi.setCalle(p.isNull("st") ? "" : p.getString("st"));
                            pdi.setNumero(p.isNull("nbr") ? "" : p.getString("nbr"));
                            pdi.setInterior(p.isNull("int") ? "" : p.getString("int"));
                            pdi.setCruce1(p.isNull("c1") ? "" : p.getString("c1"));
                            pdi.setCruce2(p.isNull("c2") ? "" : p.getString("c2"));
                            pdi.setColonia(p.isNull("col") ? "" : p.getString("col"));
                            pdi.setCp(p.isNull("cp") ? "" : p.getString("cp"));
                            pdi.setLocalidad(p.isNull("loc") ? "" : p.getString("loc"));
                            pdi.setMunicipio(p.isNull("mpio") ? "" : p.getString("mpio"));
                            pdi.setEstado(p.isNull("edo") ? "" : p.getString("edo"));
                            pdi.setLocalidadCode(p.isNull("lcod") ? "" : p.getString("lcod"));
                            pdi.setAddressComments(p.isNull("acom") ? "" : p.getString("acom"));
                            pdi.setDirExactitud(p.isNull("de") ? 0 : p.getInt("de"));
                            pdi.setComments(p.isNull("com") ? "" : p.getString("com"));
                            pdi.setA1(p.isNull("a1") ? "" : p.getString("a1"));
                            pdi.setA2(p.isNull("a2") ? "" : p.getString("a2"));
                            pdi.setA3(p.isNull("a3") ? "" : p.getString("a3"));
                            pdi.setA4(p.isNull("a4") ? "" : p.getString("a4"));
                            pdi.setA5(p.isNull("a5") ? "" : p.getString("a5"));
                            pdi.setAreaInteres(p.isNull("aint") ? "" : p.getString("aint"));
                            pdi.setReferido(p.isNull("ref") ? "" : p.getString("ref"));
                            pdi.setProspOtrs(p.isNull("pOtr") ? "" : p.getString("pOtr"));
                            pdi.setDescription(p.isNull("desc") ? "" : p.getString("desc"));
                            pdi.setAsignado(p.isNull("asig") ? "" : p.getString("asig"));
                            pdi.setEmailSuperv(p.isNull("emails") ? "" : p.getString("emails"));
                            pdi.setVisDistMax(p.isNull("dismax") ? 0 : p.getInt("dismax"));
                            pdi.setVisPermProm(p.isNull("permprom") ? 0 : p.getInt("permprom"));
                            pdi.setStatusDate(p.isNull("stdate") ? "" : p.getString("stdate"));
                            pdi.setLastVisited(p.isNull("lvis") ? "" : p.getString("lvis"));
                            pdi.setF1(p.isNull("f1") ? "" : p.getString("f1"));
                            pdi.setF2(p.isNull("f2") ? "" : p.getString("f2"));
                            pdi.setF3(p.isNull("f3") ? "" : p.getString("f3"));
                            pdi.setF4(p.isNull("f4") ? "" : p.getString("f4"));
                            pdi.setVtsTerrId(p.isNull("terr") ? "" : p.getString("terr"));
                            pdi.setVtsPorcProbVta(p.isNull("porvta") ? 0 : p.getDouble("porvta"));
                            pdi.setVtaAcumAnual(p.isNull("acumanual") ? 0 : p.getDouble("acumanual"));
                            pdi.setVtaAcumMultiAnual(p.isNull("acummulti") ? 0 : p.getDouble("acummulti"));
                            pdi.setStatus(p.isNull("stat") ? "" : p.getString("stat"));

                            //Parse Contacts
                            JSONArray contacts = p.getJSONArray("contacts");
                            for (int j = 0; j < contacts.length(); j++) {
                                JSONObject cont = contacts.getJSONObject(j);
                                PointOfInterestDS.Contact contacto = new PointOfInterestDS.Contact();

                                contacto.setId(cont.getInt("id"));
                                contacto.setName(cont.isNull("name") ? "" : cont.getString("name"));
                                contacto.setPosition(cont.isNull("pos") ? "" : cont.getString("pos"));
                                contacto.setAsistName(cont.isNull("aname") ? "" : cont.getString("aname"));
                                contacto.setAsisMsg(cont.isNull("amsg") ? "" : cont.getString("amsg"));
                                contacto.setDepartment(cont.isNull("dep") ? "" : cont.getString("dep"));
                                contacto.setSupervisor(cont.isNull("sup") ? "" : cont.getString("sup"));
                                contacto.setComments(cont.isNull("com") ? "" : cont.getString("com"));
                                contacto.setEmail(cont.isNull("email") ? "" : cont.getString("email"));

                                //Parse Phones
                                JSONArray phones = cont.getJSONArray("tels");
                                for (int k = 0; k < phones.length(); k++) {
                                    JSONObject telefono = phones.getJSONObject(k);
                                    PointOfInterestDS.Phone phone = new PointOfInterestDS.Phone();

                                    phone.setId(telefono.getInt("id"));
                                    phone.setType(telefono.isNull("t") ? "" : telefono.getString("t"));
                                    phone.setLada(telefono.isNull("l") ? "" : telefono.getString("l"));
                                    phone.setNumber(telefono.isNull("n") ? "" : telefono.getString("n"));
                                    contacto.getPhones().add(phone);
                                }

                                pdi.getContacts().add(contacto);
                            }

                            pdis.add(pdi);
                        }

                        //Validate current category
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // The stored current category is checked against the new category ids
                        // while they are inserted.
                        int catId = sp.getInt("CATPDI_CURRENT_CATEGORY", 0);
                        boolean hasCat = false;

                        //Save data
                        PointOfInterestDS pds = new PointOfInterestDS(MainActivity.this);
                        pds.open();
                        // The tables are reset only after all parsing has succeeded, then refilled
                        // from the parsed lists.
                        pds.reset();
                        for (PointOfInterestDS.Category cat : categories) {
                            pds.insert(cat);
                            if (cat.getId() == catId) {
                                hasCat = true;
                            }
                        }
                        for (PointOfInterestDS.PDI p : pdis) {
                            pds.insert(p);
                        }
                        pds.purgeProcessed();
                        pds.close();

                        // When the selected category no longer exists on the server, the selection
                        // is reset to 0.
                        if (!hasCat) {
                            // Reset Current Category
                            sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            SharedPreferences.Editor ed = sp.edit();
                            ed.putInt("CATPDI_CURRENT_CATEGORY", 0);
                            ed.apply();
                        }
                    }
                } catch (Exception e) {
                    Logger.e("DOWNLOAD CAT", "Error trying to parse pdis Json. Error: " + e.getMessage());
                    status.setError(Status.ERROR);
                }
            } else {
                Logger.AppendLog("NULL RESPONSE FROM DOWNLOAD PDIS: ");
                status.setError(Status.ERROR);
            }

            status.setProgress(100);
            publishProgress(status);
        }

        /**
         * Step 1. Response 500 marks ERROR. With response 200, available false gives IMEI_INVALID,
         * or else active false gives IMEI_CANCELLED, and both flags are stored in either case. Any
         * other response code leaves SUCCESS. The available and active keys are read before the
         * code is checked, so a body without them throws and marks ERROR.
         */
        private void ValidateIMEI(Status status) {
            status.setStep(1);
            status.setTask("Validando IMEI");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/status", _server, _token);
            String result = HttpClient.get("IMEI STAT", url);
            if (result != null) {
                try {
                    //Parsing response
                    JSONObject data = new JSONObject(result);

                    int response = data.getInt("response");
                    boolean imeiAvailable = data.getBoolean("available");
                    boolean imeiActive = data.getBoolean("active");
                    Log.d("TEST", String.format("RESPONSE: CODE: %d", response));

                    if (response == 500) {
                        //ERROR CODE
                        Logger.AppendLog("IMEI VALIDATION FAILED. CODE: " + result);
                        status.setError(Status.ERROR);
                    } else if (response == 200) {
                        if (!imeiAvailable) {
                            Logger.AppendLog("IMEI NOT VALID. CODE: " + result);
                            status.setError(Status.IMEI_INVALID);
                        } else if (!imeiActive) {
                            Logger.AppendLog("IMEI CANCELLED. CODE: " + result);
                            status.setError(Status.IMEI_CANCELLED);
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean("EQ_STATUS_AVAILABLE", imeiAvailable);
                        ed.putBoolean("EQ_STATUS_ACTIVE", imeiActive);

                        ed.apply();
                    }
                } catch (Exception e) {
                    Logger.e("IMEI STAT", "Error trying to parse Imei Status Json. Error: " + e.getMessage());
                    status.setError(Status.ERROR);
                }
            } else {
                Logger.AppendLog("NULL RESPONSE FROM VALIDATING IMEI: ");
                status.setError(Status.ERROR);
            }

            status.setProgress(100);
            publishProgress(status);
        }

        /**
         * Step 5. Compares the server form list (id, ver) with the saved list. A form whose id and
         * version both match is marked used; otherwise its XML is downloaded to FORMS as
         * "<id>-<ver>.xml" and added as used. Afterwards every unused saved form loses its file
         * and its entry, and the list is saved. Example: saved {3:"1.0", 4:"2.0"} and server
         * [{3,"1.1"}]: 3 v1.1 is downloaded, while the 3 v1.0 and 4 v2.0 entries are removed.
         */
        private void UpdateForms(Status status) {
            status.setStep(5);
            status.setTask("Actualizando formas");
            status.setProgress(0);
            publishProgress(status);

            SavedForms saved = SavedForms.Load(getApplicationContext());
            // Clearing every used mark first means any form the server no longer lists, or lists
            // with another version, ends up unused and is removed below.
            saved.ResetUsed();

            HashMap<Integer, Integer> onSystemHashMap = new HashMap<Integer, Integer>();

            for (int i = 0; i < saved.getForms().size(); i++) {
                onSystemHashMap.put(saved.getForms().get(i).getId(), i);
            }

            Context context = getApplicationContext();
            ContextWrapper cw = new ContextWrapper(context);
            File xmlPath = cw.getDir("FORMS", MODE_PRIVATE);
            // getDir creates the directory itself; the check covers the case where it is still
            // missing.
            if (!xmlPath.exists()) {
                xmlPath.mkdir();
            }

            //Get Form list from server
            String url = String.format("%s/api/v1.0/devices/%s/forms", _server, _token);
            String result = HttpClient.get("FORMS", url);

            if (result != null) {
                // An empty body is treated as a failure here, unlike the precapture step where it
                // means an empty list.
                if (result.length() == 0) {
                    Logger.AppendLog("EMPTY SERVER FORM RESPONSE: " + result);
                    status.setError(Status.ERROR);
                    return;
                }

                Log.i("TEST", "FORMS RAW: " + result);

                try {
                    //Parsing response
                    JSONArray data = new JSONArray(result);

                    //Validate Downloads
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        int id = obj.getInt("id");
                        String version = obj.getString("ver");
                        boolean download = true;

                        if (onSystemHashMap.containsKey(id)) {
                            int index = onSystemHashMap.get(id);
                            if (saved.getForms().get(index).getVersion().equals(version)) {
                                download = false;
                                saved.getForms().get(index).setUsed(true);
                            }
                        }

                        if (download) { //Download Forms
                            Log.d("TEST", String.format("Downloading form: %d ver: %s", id, version));
                            String form = HttpClient.get("FORM", String.format(Locale.US, "%s/api/v1.0/devices/%s/forms/%d", _server, _token, id));
                            if (form != null) {
                                ByteArrayInputStream xmlStream = new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8));

                                String formName = String.format(Locale.US, "%d-%s.xml", id, version);
                                SaveXML("FORM", new File(xmlPath, formName), xmlStream);

                                // Progress only moves when a form is downloaded, so a run where
                                // every form is current publishes no step progress.
                                status.setProgress(((i + 1) * 100) / data.length());
                                publishProgress(status);

                                // The index is updated to the newly added entry, so a later server
                                // item with the same id compares against the new version.
                                onSystemHashMap.put(id, saved.getForms().size());
                                saved.getForms().add(new SavedForms.Item(id, version, true));
                            } else {
                                // A failed download marks ERROR, but the loop continues, and the
                                // cleanup and save below still run.
                                status.setError(Status.ERROR);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e("SYNC", String.format("Error parsing form JSON. Error: %s", e.getMessage()));
                    status.setError(Status.ERROR);
                    return;
                }

                //Clear Older Forms
                for (int i = saved.getForms().size() - 1; i >= 0; i--) {
                    SavedForms.Item item = saved.getForms().get(i);

                    if (!item.getUsed()) {
                        String formName = String.format(Locale.US, "%d-%s.xml", item.getId(), item.getVersion());
                        File file = new File(xmlPath, formName);
                        file.delete();
                        saved.getForms().remove(i);
                    }
                }

                saved.Save(getApplicationContext());
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 4. Saves the status list response body as Status.xml. validateStatus and the
         * failure check in onPostExecute both read that file.
         */
        private void UpdateStatus(Status status) {
            status.setStep(4);
            status.setTask("Actualizando estatus");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/estatuslist", _server, _token);
            String status_xml = HttpClient.get("Status", url);
            if (status_xml != null) {
                ByteArrayInputStream statusStream = new ByteArrayInputStream(status_xml.getBytes(StandardCharsets.UTF_8));

                status.setProgress(80);
                publishProgress(status);

                SaveXML("Status", "Status.xml", statusStream);

                status.setProgress(100);
                publishProgress(status);
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * True only when Status.xml exists, parses, and holds a non-empty "Transaccion" list.
         */
        private boolean validateStatus() {
            //Load Status Data
            ArrayList<XMLStatusHandler.NameValue> transactionStatus = ReadStatus("Transaccion");
            return transactionStatus != null && transactionStatus.size() != 0;
        }

        /**
         * Parses Status.xml into named lists with XMLStatusHandler and returns the list for the
         * given name. Returns null when the file is missing, parsing fails, or the name is absent.
         */
        private ArrayList<XMLStatusHandler.NameValue> ReadStatus(String name) {
            Map<String, ArrayList<XMLStatusHandler.NameValue>> data = null;

            //Load Status Data
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File statusXmlFile = new File(cw.getFilesDir(), "Status.xml");
            if (statusXmlFile.exists()) {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLStatusHandler statusHandler = new XMLStatusHandler();
                    parser.parse(statusXmlFile, statusHandler);
                    data = statusHandler.GetData();
                } catch (Exception e) {
                    Logger.AppendLog("Cannot read Status XML: " + e.toString());
                }
            }

            if (data != null) {
                return data.get(name);
            } else {
                return null;
            }
        }

        /**
         * Step 3. Saves the branches response body as Sucursales.xml. Only a null response marks
         * ERROR.
         */
        private void UpdateSucursales(Status status) {
            status.setStep(3);
            status.setTask("Actualizando sucursales");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/sucursales", _server, _token);
            String sucursalesXml = HttpClient.get("Sucursales", url);
            if (sucursalesXml != null) {
                ByteArrayInputStream sucursalesStream = new ByteArrayInputStream(sucursalesXml.getBytes(StandardCharsets.UTF_8));

                status.setProgress(80);
                publishProgress(status);

                SaveXML("Sucursales", "Sucursales.xml", sucursalesStream);

                status.setProgress(100);
                publishProgress(status);
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 6. Saves the dependency rules as DependencyRules.xml. onPostExecute checks that
         * file when deciding whether a failed sync must close the screen.
         */
        private void UpdateDependecyRules(Status status) {
            status.setStep(6);
            status.setTask("Actualizando reglas de dependencia");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/dependency", _server, _token);
            String dependency_xml = HttpClient.get("Dependencias", url);
            if (dependency_xml != null) {
                ByteArrayInputStream dependencyStream = new ByteArrayInputStream(dependency_xml.getBytes(StandardCharsets.UTF_8));

                status.setProgress(80);
                publishProgress(status);

                SaveXML("Dependencias", "DependencyRules.xml", dependencyStream);

                status.setProgress(100);
                publishProgress(status);
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 2. Parses the preferences XML into a map, and a parse failure marks ERROR. Server
         * keys are copied to local preference keys, often under different names. String values are
         * stored as given, and booleans are true only for an exact match of the compared text.
         */
        private void UpdatePreferences(Status status) {
            status.setStep(2);
            status.setTask("Actualizando preferencias");
            status.setProgress(0);
            publishProgress(status);

            String url = String.format("%s/api/v1.0/devices/%s/preferences", _server, _token);
            String preferencesXml = HttpClient.get("Preferences", url);
            if (preferencesXml != null) {
                ByteArrayInputStream preferencesStream = new ByteArrayInputStream(preferencesXml.getBytes(StandardCharsets.UTF_8));

                //Preparse XML to read values
                Map<String, String> preferences = ParsePreferencesXML(preferencesStream);
                if (preferences == null) {
                    status.setError(Status.ERROR);
                    return;
                }

                //Save to shared preferences
                Log.d("TEST", "Total Preferences: " + preferences.size());
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();

                // A key absent from the server map yields null, and SharedPreferences.Editor
                // treats putString with null as removing that local key.
                ed.putString("ACCESS_PASSWORD", preferences.get("ACCESS_PASSWORD"));
                // SEND_LATER is stored inverted: it is true when the server value is exactly
                // "False".
                ed.putBoolean("SEND_LATER", Objects.equals(preferences.get("SEND_LATER"), "False"));
                ed.putBoolean("TRANS_FORCE_QUANTITY", Objects.equals(preferences.get("QUANTITY_REQUIRED"), "True"));
                ed.putBoolean("TRANS_VALIDATE_QUANTITY", Objects.equals(preferences.get("QUANTITY_VALIDATE_NUMERIC"), "True"));
                ed.putBoolean("TRANS_FORCE_TOTAL", Objects.equals(preferences.get("TOTAL_REQUIRED"), "True"));
                ed.putBoolean("TRANS_VALIDATE_TOTAL", Objects.equals(preferences.get("TOTAL_VALIDATE_MONEY"), "True"));
                ed.putBoolean("TRANS_FORCE_STATUS", Objects.equals(preferences.get("TRNS_STATUS_REQUIRED"), "True"));
                ed.putString("POSITION_TOTAL_WAIT", preferences.get("POSITIONSOK_TOTAL_WAIT_"));
                ed.putString("SEND_NOPOSITION_TIME", preferences.get("SEND_NOPOSITION_TIME"));
                ed.putString("SEND_NOPOSITION_MAX_TIME", preferences.get("SEND_NOPOSITION_CADUCAHORASPOSGPS"));
                ed.putBoolean("SEND_NOPOSITION_AUTO", Objects.equals(preferences.get("SEND_NOPOSITION_AUTO"), "True"));
                ed.putString("FORMS_PICTURE_PACKSIZE", preferences.get("FORMS_PICTURE_PACKSIZE"));
                ed.putBoolean("FORMS_FIELD_SHOWTITLE", Objects.equals(preferences.get("FORMS_FIELD_SHOWTITLE"), "True"));

                ed.putString("FORMS_PICTURE_MAXSIZE", preferences.get("FORMS_PICTURE_MAXSIZE"));
                ed.putString("FORMS_PICTURE_COMPRESSION", preferences.get("FORMS_PICTURE_COMPRESSION"));
                ed.putString("FORMS_PICTURE_RESOLUTION", preferences.get("FORMS_PICTURE_RESOLUTION"));
                ed.putString("FOLIOS_SORT_TYPE", preferences.get("CalcularRutaPorCercania"));

                // This flag compares against "SI" rather than "True".
                ed.putBoolean("FORCE_PDI_AF_CHECKIN", Objects.equals(preferences.get("ENT_Forzar_AF_PDI_Antes_De_Checkin"), "SI"));
                ed.putBoolean("VALDISTPDI_CHECKIN", Objects.equals(preferences.get("ENT_ValDistPDI_Checkin"), "True"));
                ed.putBoolean("USE_SUC_AS_CHECKIN", Objects.equals(preferences.get("ENT_UsarSucComoCheckIn"), "True"));
                // The logo URL stored here is read by updateEmpresaLogo later in the same run.
                ed.putString("EMPRESA_LOGO", preferences.get("ENT_LOGO_URL"));

                ed.apply();

                status.setProgress(100);
                publishProgress(status);
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Step 13. Downloads the logo when the EMPRESA_LOGO URL differs, case-insensitively, from
         * the last downloaded URL, or when a URL is set but logo.png is missing. An empty URL
         * deletes the logo and records the empty URL, and that path returns before publishing 100
         * percent. Downloads go to logo_temp.png and replace logo.png only on success, so a failed
         * download keeps the previous logo.
         */
        private void updateEmpresaLogo(Status status) {
            status.setStep(13);
            status.setTask("Actualizando logo");
            status.setProgress(0);
            publishProgress(status);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String url = sp.getString("EMPRESA_LOGO", "");
            String oldUrl = sp.getString("EMP_LOGO_URL", "");

            File tempLogoFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo_temp.png");
            File logoFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.png");
            if (!url.equalsIgnoreCase(oldUrl) || (!url.isEmpty() && !logoFile.exists())) {
                if (url.isEmpty()) {
                    if (logoFile.exists()) {
                        logoFile.delete();
                    }
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("EMP_LOGO_URL", url);
                    ed.apply();
                    return;
                } else {
                    Logger.d("SYNC", "Downloading logo");

                    if (tempLogoFile.exists()) {
                        tempLogoFile.delete();
                    }

                    // A failed download marks ERROR and leaves EMP_LOGO_URL unchanged, so the next
                    // sync tries again.
                    boolean res = HttpClient.download("LOGOEMP", url, tempLogoFile);
                    if (!res) {
                        status.setError(Status.ERROR);
                    } else {
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }
                        // EMP_LOGO_URL is recorded only after the file has been moved into place.
                        // setUserInfo requires both the URL and the file.
                        tempLogoFile.renameTo(logoFile);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("EMP_LOGO_URL", url);
                        ed.apply();
                    }
                }
            } else {
                Logger.d("SYNC", "Not download logo needed");
            }

            status.setProgress(100);
            publishProgress(status);
        }

        /**
         * Parses the preferences XML with XMLSyncPreferencesHandler. Returns null when parsing
         * throws, and UpdatePreferences treats that as ERROR.
         */
        private Map<String, String> ParsePreferencesXML(InputStream xml) {
            Map<String, String> data = null;

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = parserFactory.newSAXParser();
                XMLSyncPreferencesHandler prefHandler = new XMLSyncPreferencesHandler();
                parser.parse(xml, prefHandler);
                data = prefHandler.GetData();
            } catch (Exception e) {
                Logger.AppendLog("Cannot read Preferences XML: " + e.toString());
            }

            return data;
        }

        /**
         * Step 8. Parses the updated form data into FormDataUpdate items and writes each into
         * DataSentDS, collecting their record ids. It then POSTs the ids as a JSON array to the
         * confirm endpoint. The reply must be exactly "200". The count goes into Status and feeds
         * the success message.
         */
        private void UpdateFormData(Status status) {
            status.setStep(8);
            status.setTask("Actualizando formas data");
            status.setProgress(0);
            publishProgress(status);

            ArrayList<FormDataUpdate> data = null;

            String url = String.format("%s/api/v1.0/devices/%s/formsupdated", _server, _token);
            String formdata = HttpClient.get("Form Data", url);
            if (formdata != null) {
                ByteArrayInputStream formdataStream = new ByteArrayInputStream(formdata.getBytes(StandardCharsets.UTF_8));

                //Preparse XML to read values
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                try {
                    SAXParser parser = parserFactory.newSAXParser();
                    XMLUpdateFormDataHandler formDataHandler = new XMLUpdateFormDataHandler();
                    parser.parse(formdataStream, formDataHandler);
                    data = formDataHandler.GetData();
                } catch (Exception e) {
                    Logger.AppendLog("Cannot read form data update XML: " + e.toString());
                    status.setError(Status.ERROR);
                    // A parse failure returns before any database write.
                    return;
                }

                //Save to database
                if (data.size() > 0) {
                    // Record ids are collected in processing order and sent as a JSON array, e.g.
                    // [12,15].
                    JSONArray id_forms = new JSONArray();
                    try {
                        DataSentDS ds = new DataSentDS(getApplicationContext());
                        ds.Open();
                        for (int i = 0; i < data.size(); i++) {
                            FormDataUpdate item = data.get(i);
                            ds.UpdateFormExternalData(item);
                            id_forms.put(item.getRecordId());
                            status.setProgress(((i + 1) * 100) / data.size());
                            publishProgress(status);
                        }
                        ds.Close();
                    } catch (Exception e) {
                        Logger.AppendLog("Cannot update DB form data: " + e.toString());
                        status.setError(Status.ERROR);
                        return;
                    }

                    //Report update back to server
                    String _url = String.format("%s/api/v1.0/devices/%s/confirmformsupdated", _server, _token);
                    String result = HttpClient.post("UPD Data forms", _url, id_forms.toString());
                    // Any reply other than the literal "200", including null, fails the step. The
                    // database writes above have already been made by then.
                    if (result == null || !result.equals("200")) {
                        Logger.AppendLog("Error Updating External Form Data Readed: " + result);
                        status.setError(Status.ERROR);
                        return;
                    }

                    status.setFormsUpdated(data.size());
                } else {
                    // With no updates, progress jumps straight to 100 and formsUpdated stays 0.
                    status.setProgress(100);
                    publishProgress(status);
                }
            } else {
                status.setError(Status.ERROR);
            }
        }

        /**
         * Copies the stream into a private file in internal storage, replacing any earlier
         * content. Write errors are only logged, so the calling step still counts as successful.
         */
        private void SaveXML(String type, String filename, InputStream xml) {
            try {
                FileOutputStream fos = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                int inByte;
                byte[] buffer = new byte[1024];
                while ((inByte = xml.read(buffer)) != -1) {
                    bos.write(buffer, 0, inByte);
                }

                xml.close();
                bos.flush();
                bos.close();

                fos.flush();
                fos.close();
            } catch (Exception e) {
                Logger.AppendLog("Cant write " + type + " xml: " + e.toString());
            }
        }

        /**
         * Same copy into an explicit file path. Append is false, so an existing file is truncated
         * first.
         */
        private void SaveXML(String type, File file, InputStream xml) {
            try {
                FileOutputStream fos = new FileOutputStream(file, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                int inByte;
                byte[] buffer = new byte[1024];
                while ((inByte = xml.read(buffer)) != -1) {
                    bos.write(buffer, 0, inByte);
                }

                xml.close();
                bos.flush();
                bos.close();

                fos.flush();
                fos.close();
            } catch (Exception e) {
                Logger.AppendLog("Cant write " + type + " xml: " + e.toString());
            }
        }

        /**
         * Outcome passed from doInBackground to onPostExecute: a Status code, the updated-form
         * count and two catalog fields.
         */
        public class Result {
            private int _totalUpdated;
            private int _catFilesUpdated;
            private int _catFileAction;
            private int _result;

            /**
             * The failure form carries only the code, with every count set to 0.
             */
            public Result(int res) {
                _totalUpdated = 0;
                _catFilesUpdated = 0;
                _catFileAction = 0;
                _result = res;
            }

            public Result(int res, int updated, int catfilesupdated, int catfileaction) {
                _result = res;
                _totalUpdated = updated;
                _catFilesUpdated = catfilesupdated;
                _catFileAction = catfileaction;
            }

            public int getResult() {
                return _result;
            }

            public int getTotalUpdated() {
                return _totalUpdated;
            }

            public int getCatFilesUpdated() {
                return _catFilesUpdated;
            }

            public int getCatFileAction() {
                return _catFileAction;
            }
        }

        /**
         * Mutable progress and error record shared by all steps of one run. Steps only ever move
         * _error away from SUCCESS, so once a step fails the run stays failed. The constants also
         * serve as Result codes.
         */
        public class Status {
            public static final int SUCCESS = 0;
            public static final int ERROR = 1;
            public static final int IMEI_INVALID = 2;
            public static final int IMEI_NOT_READED = 3;
            public static final int IMEI_CANCELLED = 4;

            private String _task;
            private int _progress;
            private int _step;
            private int _total;
            private int _error;
            private int _formsUpdated;
            private int _catFilesUpdated;
            private int _catFileAction;
            private boolean _updateAvailable;

            public Status() {
                _task = "";
                _progress = 0;
                _step = 0;
                _total = 0;
                _error = SUCCESS;
                _formsUpdated = 0;
                _catFilesUpdated = 0;
                _catFileAction = 0;
                _updateAvailable = false;
            }

            public String getTask() {
                return _task;
            }

            public void setTask(String task) {
                this._task = task;
            }

            public int getProgress() {
                return _progress;
            }

            public void setProgress(int progress) {
                this._progress = progress;
            }

            public int getStep() {
                return _step;
            }

            public void setStep(int step) {
                this._step = step;
            }

            public int getTotal() {
                return _total;
            }

            public void setTotal(int total) {
                this._total = total;
            }

            public int getError() {
                return _error;
            }

            public void setError(int value) {
                this._error = value;
            }

            public int getFormsUpdated() {
                return this._formsUpdated;
            }

            public void setFormsUpdated(int value) {
                this._formsUpdated = value;
            }

            public int getCatFilesUpdated() {
                return _catFilesUpdated;
            }

            public void setCatFilesUpdated(int _catFilesUpdated) {
                this._catFilesUpdated = _catFilesUpdated;
            }

            public int getCatFileAction() {
                return _catFileAction;
            }

            public void setCatFileAction(int _catFileAction) {
                this._catFileAction = _catFileAction;
            }

            public boolean isUpdateAvailable() {
                return _updateAvailable;
            }

            public void setUpdateAvailable(boolean _updateAvailable) {
                this._updateAvailable = _updateAvailable;
            }
        }
    }

    /**
     * The dialog is non-cancelable, so it cannot be dismissed while the task runs. The spinner
     * style ignores the progress value set in onProgressUpdate, so only the message text shows the
     * step and task.
     */
    private void CreateSyncDataProgress() {
        _syncDataProgress = new ProgressDialog(this);
        _syncDataProgress.setMessage("Espere unos momentos.");
        _syncDataProgress.setTitle("Sincronizando sus datos...");
        _syncDataProgress.setIndeterminate(false);
        _syncDataProgress.setMax(100);
        _syncDataProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _syncDataProgress.setCancelable(false);
        _syncDataProgress.setCanceledOnTouchOutside(false);
    }

    /**
     * Reads one Java-serialized object from a byte array. Class or I/O errors return null.
     */
    private static Object Deserialize(byte[] data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(in);
            Object o = is.readObject();
            is.close();
            return o;
        } catch (ClassNotFoundException | IOException e) {
            return null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
