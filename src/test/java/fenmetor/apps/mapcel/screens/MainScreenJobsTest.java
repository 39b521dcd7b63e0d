/*
 * Robolectric tests of MainActivity: staged permission requests, the profile and logo header,
 * logout, deleting pictures and pending state, sharing the log, the map button and the menu items.
 * setUp starts a CompanyServer, logs in, records the installed version code, grants permissions
 * and clears FileProvider's static root cache; tearDown stops the server and clears the cache
 * again. start saves the given State with a last sync time of now before building MainActivity.
 * The remaining helpers click a menu item, confirm the latest dialog, and read the menu names, a
 * view's visibility or a label's text.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.logic.GCoreService;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.FormHolder;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private Application _app;
    private SharedPreferences _sp;
    private CompanyServer _server;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        _sp = PreferenceManager.getDefaultSharedPreferences(_app);
        _server = TestSupport.startServer();
        TestSupport.login(_app, _server);
        _sp.edit().putInt("APP_LAST_VERSION_CODE", Common.getVersionCode(_app)).commit();
        TestSupport.grantAll(_app);
        // The cache is cleared both before and after a test, because the static map outlives a
        // test while each test's app directories differ.
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        _server.stop();
        forgetFileProviderRoots();
    }

    // FileProvider caches its roots statically; each test has other app dirs.
    private static void forgetFileProviderRoots() throws Exception {
        // Reflection reaches FileProvider's private static cache of roots, so this depends on that
        // field's name.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainActivity start(State state) {  // synced today: no sync at start
        // The last sync time is stamped with the current moment and saved before MainActivity is
        // built, so the activity reads it at start.
        state.setLastSyncTime(System.currentTimeMillis());
        state.Save(_app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String message() {
        // Reads the latest dialog's message; a dialog must already have been shown.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void menu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        // Idling lets the menu action's posted work, such as showing a dialog, happen before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String items(MainActivity main) {
        ListAdapter list = ((ListView) main.findViewById(R.id.main_optionlist)).getAdapter();
        String names = "";
        // Names are joined with a trailing ";", so three items give "a;b;c;", the form the
        // assertions compare against.
        for (int i = 0; i < list.getCount(); i++) names += ((MenuListAdapter.MenuListItem) list.getItem(i)).getName() + ";";
        return names;
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the logo is decoded
    public void startAsksPermissionsInTwoStages() throws Exception {  // J1, J29
        // Every permission starts denied. Answering the request with -1,
        // PackageManager.PERMISSION_DENIED, for each makes the activity show its explanation and
        // start no service.
        shadowOf(_app).denyPermissions(Common.PERMISSIONS_Q_TOTAL);
        MainActivity refused = start(new State());
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        assertTrue(message().startsWith("Para utilizar esta aplicación es necesario"));  // its OK exits the app
        assertNull(shadowOf(_app).getNextStartedService());

        Files.write(new File(_app.getFilesDir(), "Profile.json").toPath(),
                "{\"operName\":\"Ana Ruiz\",\"sucursalName\":\"Matriz\"}".getBytes());
        // Profile.json supplies the operator and branch names that the header labels show.
        MainActivity main = start(new State());
        request = shadowOf(main).getLastRequestedPermission();
        // Stage one is requested first. Only after it is granted (results of 0,
        // PERMISSION_GRANTED) is stage two requested, and only after both does GCoreService start.
        assertArrayEquals(Common.PERMISSIONS_Q_STAGE_1, request.requestedPermissions);
        shadowOf(_app).grantPermissions(Common.PERMISSIONS_Q_STAGE_1);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(Common.PERMISSIONS_Q_STAGE_2, request.requestedPermissions);
        shadowOf(_app).grantPermissions(Common.PERMISSIONS_Q_STAGE_2);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});

        assertEquals(GCoreService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(main, R.id.pnlTop));
        assertEquals("Iniciar en sucursal;Iniciar en la calle;Ordenes de servicio;", items(main));
        assertEquals("Iniciar día", text(main, R.id.main_activity));
        assertEquals("Ana Ruiz", text(main, R.id.lblName));
        assertEquals("Matriz", text(main, R.id.lblSucursal));

        // A synced logo takes the branch's place.
        _sp.edit().putString("EMP_LOGO_URL", _server.getBaseUrl() + "/logo.png").commit();
        // With a logo URL set and the file already in the downloads directory, the logo panel is
        // shown and the branch panel is hidden.
        File logo = new File(_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.png");
        Files.copy(new File("stubs/server/data/logo.png").toPath(), logo.toPath());
        main = start(new State());
        assertEquals(View.VISIBLE, visibility(main, R.id.pnlLogo));
        assertEquals(View.GONE, visibility(main, R.id.pnlSucursal));
    }

    @Test
    public void logoutStopsTrackingAndClearsLogin() {  // J3, J29
        MainActivity main = start(new State());
        // Logout asks for confirmation. Confirming stops GCoreService, empties the token in both
        // the preferences and MultiProcessVariablesDS, starts LoginActivity and finishes.
        menu(main, R.id.mnLogout);
        confirm();

        assertEquals(GCoreService.class.getName(), shadowOf(_app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", _sp.getString("LOGIN_TOKEN", null));
        MultiProcessVariablesDS vars = new MultiProcessVariablesDS(_app);
        vars.open();
        assertEquals("", vars.get("LOGIN_TOKEN"));
        vars.close();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deleteUnusedPicturesThenPendingState() throws Exception {  // J19, J18
        // Two pictures exist. Only "usada" is referenced by the pending form, by name without the
        // ".jpg" extension, so only "suelta" counts as unused.
        File pictures = _app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File used = new File(pictures, "usada.jpg");
        File unused = new File(pictures, "suelta.jpg");
        Files.write(used.toPath(), new byte[]{1});
        Files.write(unused.toPath(), new byte[]{1});
        FormHolder form = new FormHolder();
        FormHolder.PictureData picture = new FormHolder.PictureData("F8");
        picture.getImages().add("usada");
        form.getPictures().add(picture);
        State state = new State();
        state.getFormsToReSend().add(form);
        // One pending form and one pending data record make the menu offer the resend item.
        state.getDataToReSend().add(new DataHolder());
        MainActivity main = start(state);
        assertTrue(items(main).contains("Reenviar info pendiente"));

        // Deleting unused pictures removes only the unreferenced file and reports a count of 1.
        menu(main, R.id.mnDelPics);
        confirm();
        assertEquals("1 fotografía fue eliminada.", message());
        assertTrue(used.exists());
        assertFalse(unused.exists());

        // The confirmation states the pending counts, one transaction and one form. Confirming
        // also deletes the pictures the pending forms referenced, saves an empty State and removes
        // the resend item.
        menu(main, R.id.mnDelState);
        assertEquals("Hay 1 transacción y 1 forma pendientes de enviar. ¿Está seguro de que desea eliminarlas?", message());
        confirm();
        assertFalse(used.exists());
        State saved = State.Load(_app);
        assertEquals(0, saved.getDataToReSend().size() + saved.getFormsToReSend().size());
        assertFalse(items(main).contains("Reenviar info pendiente"));

        // With nothing pending, the same menu item only reports that there is nothing to delete.
        menu(main, R.id.mnDelState);
        assertEquals("No hay transacciones ni formas pendientes por enviar.", message());
    }

    @Test
    public void sendLogSharesItThroughFileProvider() throws Exception {  // J21
        MainActivity main = start(new State());
        // The log is shared with ACTION_SEND_MULTIPLE, and the first EXTRA_STREAM entry is the
        // FileProvider content Uri for log.txt in the files directory.
        menu(main, R.id.mnSendLog);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Uri.parse("content://fenmetor.apps.mapcel.provider/files/log.txt"),
                send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        // A log that cannot be written: nothing to send.
        File log = new File(_app.getFilesDir(), "log.txt");
        // Replacing log.txt with a symbolic link to a path inside a missing directory makes the
        // log impossible to write, so the menu shows a message and starts nothing.
        log.delete();
        Files.createSymbolicLink(log.toPath(), new File(_app.getFilesDir(), "no/log.txt").toPath());
        menu(main, R.id.mnSendLog);
        assertEquals("No hay archivos de log para enviar", message());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mapButtonOfCurrentPdi() {  // J27
        // The PDI's code matches the current event's code, which makes the map button visible.
        PointOfInterestDS.PDI pdi = new PointOfInterestDS.PDI();
        pdi.setCode("C001");
        pdi.setLatitude(19.43);
        pdi.setLongitude(-99.13);
        PointOfInterestDS pds = new PointOfInterestDS(_app);
        pds.open();
        pds.insert(pdi);
        pds.close();
        DataHolder event = new DataHolder();
        event.setActivity(3);
        event.setCode("C001");
        State state = new State();
        state.setCurrentEventData(event);
        MainActivity main = start(state);

        View map = main.findViewById(R.id.ibtnMap);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        // Coordinates go into the geo query formatted with six decimals, so 19.43 becomes
        // 19.430000.
        assertEquals("geo:0,0?q=19.430000,-99.130000", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuItems() {  // J22, J24, J28
        MainActivity main = start(new State());
        menu(main, R.id.mnAbout);
        // (?s) lets ".*" cross line breaks. The message has to contain the version line and end
        // with the user and token lines.
        assertTrue(message().matches("(?s).*Version: 2\\.0\\.0\n.*\ndemo\nTOKEN-DEMO"));

        // While the target app is absent, the menu only shows a message. After its launcher
        // activity is registered with the package manager, the same item starts exactly that
        // component.
        menu(main, R.id.mnVtaRoute);
        assertEquals("Aplicación no instalada", message());
        ComponentName route = new ComponentName("com.expertfect.multistop", "com.expertfect.multistop.Main");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(route);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(route, launcher);
        menu(main, R.id.mnVtaRoute);
        assertEquals(route, shadowOf(main).getNextStartedActivity().getComponent());

        // The exit item finishes MainActivity.
        menu(main, R.id.mnExit);
        assertTrue(main.isFinishing());
    }
}
