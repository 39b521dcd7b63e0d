/*
 * Runs MainActivity's startup and menu sync against a CompanyServer and checks what each outcome
 * leaves behind: copied files, stored preferences, database contents, the requests the server
 * recorded and the dialog shown. Each test starts its own server, logs in, edits the server's data
 * directory to bring about the case, calls start() and then reads the latest dialog through
 * message(). The server is stopped in a finally block, so a failed assert does not leave it
 * running. Cases covered are a full first sync followed by a menu sync, rejected devices, a step
 * that fails partway, and an update offer whose APK is rejected.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the synced logo is shown through ImageDecoder
public class SyncJobsTest {
    private Application _app;
    /**
     * Default preferences, where the sync stores the settings it receives.
     */
    private SharedPreferences _sp;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        _sp = PreferenceManager.getDefaultSharedPreferences(_app);
        // Only permissions are granted here; login happens inside each test because each test
        // picks its own device and token.
        TestSupport.grantAll(_app);
    }

    /**
     * Builds MainActivity and returns it after TestSupport.waitTask(); each test reads dialogs and
     * stored files only after this wait.
     */
    private static MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitTask();
        return main;
    }

    private static String message() {
        // Reads the newest dialog of any kind, cast to the framework AlertDialog, so it fails if
        // the latest dialog is an appcompat one.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's action runs through the main looper, so idling is needed before checking
        // what it did, such as the activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Lists the IDs of the active folios in the order PrecaptureDS returns them; the asserts
     * compare that order, 1001 then 1002.
     */
    private ArrayList<Long> folioIds() {
        PrecaptureDS pds = new PrecaptureDS(_app);
        pds.open();
        ArrayList<Long> ids = new ArrayList<>();
        for (PrecaptureDS.Folio folio : pds.getActiveFolios()) ids.add(folio.getId());
        pds.close();
        return ids;
    }

    @Test
    public void firstStartAndMenuSync() throws Exception {  // J4
        CompanyServer server = TestSupport.startServer();
        try {
            TestSupport.login(_app, server);
            // A sent record is inserted before the sync with the same number the server marks as
            // updated, so the sync has one form update to apply.
            DataSentDS ds = new DataSentDS(_app);
            ds.Open();
            DataSentDS.DataSent sent = new DataSentDS.DataSent();
            sent.setType(1);
            sent.setNumber("FORM-REC-1");
            sent.setDate(System.currentTimeMillis());
            ds.Insert(sent);
            ds.Close();
            server.addFormUpdate("FORM-REC-1", "Pedido surtido");

            MainActivity main = start();
            // The startup sync reports one updated form in a dialog.
            assertEquals("Se actualizó los datos de 1 forma.", message());
            // Each of these files must reach the app's files directory byte for byte as the server
            // holds it.
            for (String name : new String[]{"Status.xml", "Sucursales.xml", "DependencyRules.xml", "Profile.json"})
                assertEquals(name, read(new File(server.getDataDir(), name)), read(new File(_app.getFilesDir(), name)));
            File forms = _app.getDir("FORMS", 0);
            // Both sides are put in sorted sets because File.list gives no guaranteed order; forms
            // are stored as ID-version files.
            assertEquals(new TreeSet<>(Arrays.asList("1-2.xml", "2-1.xml")), new TreeSet<>(Arrays.asList(forms.list())));
            assertEquals(read(new File(server.getDataDir(), "forms/1-2.xml")), read(new File(forms, "1-2.xml")));
            assertEquals("1234", _sp.getString("ACCESS_PASSWORD", ""));
            assertTrue(_sp.getBoolean("TRANS_FORCE_QUANTITY", false));
            assertFalse(_sp.getBoolean("TRANS_FORCE_TOTAL", true));
            assertEquals(200, _sp.getInt("UPD_NUMBER", 0));
            assertTrue(new File(_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "logo.png").exists());
            assertEquals("Operador Demo", ((TextView) main.findViewById(R.id.lblName)).getText().toString());
            assertTrue(State.Load(_app).getLastSyncTime() > 0);

            PointOfInterestDS pois = new PointOfInterestDS(_app);
            pois.open();
            assertEquals(2, pois.getTotalCategories());
            assertEquals(4, pois.getPdis().size());
            PointOfInterestDS.Contact contact = pois.getPDIByCode(0, "C001").getContacts().get(0);
            assertEquals("Laura Gómez", contact.getName());
            assertFalse(contact.getPhones().isEmpty());
            pois.close();
            // Both folios on the server become active folios.
            assertEquals(Arrays.asList(1001L, 1002L), folioIds());

            ds.Open();
            assertEquals("Pedido surtido", ds.getAll().get(0).getExternalData());
            ds.Close();
            // The sync confirms the applied update by posting the form numbers as a JSON array,
            // and the server then drops that number from its pending updates.
            assertEquals("[\"FORM-REC-1\"]", server.received("confirms").get(0));
            assertFalse(read(new File(server.getDataDir(), "formsupdated.xml")).contains("FORM-REC-1"));
            assertEquals(1, server.received("syncs").size());

            // Menu sync after the server raised form 1 to version 3 and dropped form 2 and folio 1002.
            File form1 = new File(server.getDataDir(), "forms/1-2.xml");
            // Raising the version in the server's form file makes the next sync replace 1-2.xml
            // with 1-3.xml.
            Files.write(form1.toPath(), read(form1).replace("ver=\"2\"", "ver=\"3\"").getBytes(StandardCharsets.UTF_8));
            assertTrue(new File(server.getDataDir(), "forms/2-1.xml").delete());
            assertTrue(new File(server.getDataDir(), "folios/1002.xml").delete());
            shadowOf(main).clickMenuItem(R.id.mnSyncData);
            TestSupport.waitTask();
            // A single file is left, so comparing lists needs no sorting.
            assertEquals(Arrays.asList("1-3.xml"), Arrays.asList(forms.list()));
            assertEquals(Arrays.asList(1001L), folioIds());
            assertEquals(2, server.received("syncs").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void inactiveOrUnknownDevice() throws Exception {  // J4
        CompanyServer server = TestSupport.startServer();
        try {
            // An inactive license still syncs far enough to store EQ_STATUS_ACTIVE as false.
            TestSupport.login(_app, server, "inactivo", "TOKEN-INACTIVO");
            start();
            assertEquals("Su licencia está inactiva. Verifique con su distribuidor y sincronice nuevamente.", message());
            assertFalse(_sp.getBoolean("EQ_STATUS_ACTIVE", true));

            // A device the server does not know stops the sync before any file is stored and
            // before the sync is reported to the server.
            TestSupport.login(_app, server, "baja", "TOKEN-BAJA");
            start();
            assertTrue(message().startsWith("Su equipo no está dado de alta en el Portal de MapCEL."));
            assertFalse(new File(_app.getFilesDir(), "Status.xml").exists());
            assertTrue(server.received("syncs").isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedStep() throws Exception {  // J4
        CompanyServer server = TestSupport.startServer();
        TestSupport.login(_app, server);
        // With the server stopped no step can succeed, and with no earlier sync the dialog leaves
        // only the option to close the app.
        server.stop();
        MainActivity main = start();
        assertTrue(message().startsWith("Sus datos no pudieron ser sincronizados. No podrá utilizar el programa"));
        pressOk();
        assertTrue(main.isFinishing());

        // Step 9 (profile) fails after status, forms and rules were stored.
        server = TestSupport.startServer();
        try {
            TestSupport.login(_app, server);
            assertTrue(new File(server.getDataDir(), "Profile.json").delete());
            // A failed step after an earlier successful start lets the user keep going, but the
            // last-sync time stays 0 and no sync is reported.
            main = start();
            assertTrue(message().startsWith("Sus datos no pudieron ser sincronizados. Si lo desea"));
            assertFalse(main.isFinishing());
            assertEquals(0, State.Load(_app).getLastSyncTime());
            assertTrue(server.received("syncs").isEmpty());

            // Step 2 fails the same way when the preferences are not XML.
            Files.write(new File(server.getDataDir(), "preferences.xml").toPath(), "<preferences>".getBytes(StandardCharsets.UTF_8));
            start();
            assertTrue(message().startsWith("Sus datos no pudieron ser sincronizados. Si lo desea"));
            assertEquals("1234", _sp.getString("ACCESS_PASSWORD", ""));  // kept from the sync before
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateOfferRefusesForeignApk() throws Exception {  // J23
        CompanyServer server = TestSupport.startServer();
        try {
            TestSupport.login(_app, server);
            // The offered version number 201 is above the 200 stored in UPD_NUMBER by the sync, so
            // startup offers the update and appends an update entry as the last menu item.
            Files.write(new File(server.getDataDir(), "version.json").toPath(), ("{\"code\":200,\"number\":201,"
                    + "\"name\":\"2.0.1\",\"path\":\"{BASE}/download/app.apk\",\"message\":\"Nueva\"}").getBytes(StandardCharsets.UTF_8));
            MainActivity main = start();
            assertTrue(message().startsWith("Hay una nueva versión disponible de MapCEL: 2.0.1. Desea actualizarla"));
            ListView list = main.findViewById(R.id.main_optionlist);
            MenuListAdapter.MenuListItem last = (MenuListAdapter.MenuListItem) list.getAdapter().getItem(list.getCount() - 1);
            assertEquals("Actualizar MapCEL", last.getName());

            // Accepting the offer starts the download task; waitTask lets it finish before the
            // error dialog is read.
            pressOk();
            TestSupport.waitTask();
            assertEquals("No se ha podido realizar la actualización en este momento. Por favor intente nuevamente más tarde.", message());
            // The download is rejected with an UPDATE log line containing "does not match", and
            // the downloaded APK is not left in the downloads directory.
            assertTrue(ShadowLog.getLogsForTag("UPDATE").stream().anyMatch(l -> l.msg.contains("does not match")));
            assertFalse(new File(_app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "UPD-MAPCEL.apk").exists());
        } finally {
            server.stop();
        }
    }
}
