/*
 * Robolectric tests for the folio list. Each test first stores two folios in PrecaptureDS, parsed
 * from XML files by XMLPrecaptureHandler, and writes the sort preferences. It then opens
 * ListFoliosActivity with a State loaded from the app. The tests check the list rows and what a
 * pick returns, the proximity order that follows a location handed back from GetLocationActivity,
 * and that sending a folio's form removes that folio from the active set. The application, form
 * installation, dialog reading and sending come from FormJobsTest's static helpers, so both
 * classes work on the same app storage within a test.
 */
package fenmetor.apps.mapcel.screens;

import static fenmetor.apps.mapcel.screens.FormJobsTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.logic.XMLPrecaptureHandler;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class FolioJobsTest {

    /** Stores the stand-in's folios 1001 (C001) and 1002 (C003) in that order, as sync does. */
    private static void insertFolios(String sortType) throws Exception {
        PrecaptureDS pds = new PrecaptureDS(app());
        pds.open();
        int order = 1;
        for (String id : new String[]{"1001", "1002"}) {
            XMLPrecaptureHandler handler = new XMLPrecaptureHandler();
            // Each file gets a new handler, and that handler's getFolio result is what gets
            // inserted.
            SAXParserFactory.newInstance().newSAXParser().parse(new File("stubs/server/data/folios/" + id + ".xml"), handler);
            pds.insert(handler.getFolio());
            // The counter gives the first id order 1 and the second order 2, so the stored order
            // follows the array.
            pds.setFolioOrder(Long.parseLong(id), order++);
        }
        pds.close();
        // commit() writes synchronously, so the activity built afterwards reads these values.
        // FOLIOS_SORTED starts false; in the proximity test the list then requests a location and
        // sets it to true once it has sorted.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("FOLIOS_SORT_TYPE", sortType)
                .putBoolean("FOLIOS_SORTED", false).commit();
    }

    /**
     * setup() runs the activity through its start-up lifecycle, so the list is populated when this
     * returns; the STATE extra carries the persisted State.
     */
    private static ListFoliosActivity openList() {
        return Robolectric.buildActivity(ListFoliosActivity.class,
                new Intent(app(), ListFoliosActivity.class).putExtra("STATE", State.Load(app()))).setup().get();
    }

    /**
     * Ids are collected in the order getActiveFolios returns them, which is how the tests check
     * both the sort and a removal. Each call opens and closes its own connection.
     */
    private static ArrayList<Long> activeIds() {
        PrecaptureDS pds = new PrecaptureDS(app());
        pds.open();
        ArrayList<Long> ids = new ArrayList<>();
        for (PrecaptureDS.Folio folio : pds.getActiveFolios())
            ids.add(folio.getId());
        pds.close();
        return ids;
    }

    @Test
    public void folioListAndPick() throws Exception {  // J15
        // With sort type "0" the rows keep the stored order, so 1001 is row 0.
        insertFolios("0");
        ListFoliosActivity list = openList();
        ListView lst = list.findViewById(R.id.listfolios_list);
        // Expected row text is folio id, then customer code and name, then the form name,
        // separated by " | " and " - ".
        assertEquals("1001 | C001 - Farmacia Centro | Visita", lst.getAdapter().getItem(0));
        assertEquals(2, lst.getAdapter().getCount());

        // No form is installed yet, so picking row 0 only shows a message and the list stays open.
        lst.performItemClick(null, 0, 0);
        assertEquals("La forma de este folio no ha sido descargada.", FormJobsTest.message());
        assertFalse(list.isFinishing());

        // Once the form is installed, picking row 1 finishes the list with RESULT_OK. The result
        // carries the folio id, form id 1 (the id registered by installForm) and the form file's
        // path.
        File form = FormJobsTest.installForm();
        lst.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(1002L, result.getLongExtra("PRECAP_FORM_ID", 0));
        assertEquals(1, result.getIntExtra("PRECAP_MAPCEL_ID", 0));
        assertEquals(form.getAbsolutePath(), result.getStringExtra("PRECAP_PATH"));
    }

    @Test
    public void routeByProximityFromFedPosition() throws Exception {  // J15
        // Sort type "1" makes the list start GetLocationActivity for a result as soon as it opens.
        insertFolios("1");
        // Standing next to C003 (1002): it comes first.
        Location here = new Location();
        here.setLatitude(19.35);
        here.setLongitude(-99.16);
        ListFoliosActivity list = openList();
        // The location request is the list's first started activity. Answering it with the given
        // position triggers the sort that the following assertions read back from the database.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(GetLocationActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("LOCATION", here));

        assertEquals(1002L, (long) activeIds().get(0));
        assertEquals(1001L, (long) activeIds().get(1));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(sp.getBoolean("FOLIOS_SORTED", false));
        // The sort position is stored as floats, so the comparison allows a small tolerance.
        assertEquals(19.35f, sp.getFloat("FOLIOS_SORT_LAT", 0f), 0.0001f);
        assertEquals(-99.16f, sp.getFloat("FOLIOS_SORT_LON", 0f), 0.0001f);
        assertTrue(((String) ((ListView) list.findViewById(R.id.listfolios_list)).getAdapter().getItem(0)).startsWith("1002 |"));
    }

    @Test
    public void folioFormOpensPrefilledAndLeavesListOnceSent() throws Exception {  // J15
        // The server is stopped in the finally block even when an assertion fails, so a port is
        // never left bound.
        CompanyServer server = TestSupport.startServer();
        try {
            TestSupport.login(app(), server);
            insertFolios("0");
            File file = FormJobsTest.installForm();
            // ListFormsActivity receives the same PRECAP extras the folio list returns, and
            // forwards them when it starts FormActivity.
            ListFormsActivity forms = Robolectric.buildActivity(ListFormsActivity.class, new Intent(app(), ListFormsActivity.class)
                    .putExtra("STATE", State.Load(app())).putExtra("PRECAP_FORM_ID", 1001L)
                    .putExtra("PRECAP_MAPCEL_ID", 1).putExtra("PRECAP_PATH", file.getAbsolutePath())).setup().get();
            Intent formIntent = shadowOf(forms).getNextStartedActivityForResult().intent;
            assertEquals(1001L, formIntent.getLongExtra("PRECAP_FORM_ID", 0));
            FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
            // F1 and F2 come prefilled from folio 1001's data, not from user input.
            assertEquals("Laura Gómez", ((EditText) FormJobsTest.view(form, "F1")).getText().toString());
            assertEquals("12", ((EditText) FormJobsTest.view(form, "F2")).getText().toString());

            FormJobsTest.choose(form, "F3", "No");
            FormJobsTest.send(form);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // The sent form's "relation" field carries the folio id, which ties the submission to
            // folio 1001.
            assertEquals("1001", new JSONObject(server.received("forms").get(0)).getString("relation"));
            // After a successful send only folio 1002 stays active.
            assertEquals(1, activeIds().size());
            assertEquals(1002L, (long) activeIds().get(0));
        } finally {
            server.stop();
        }
    }
}
