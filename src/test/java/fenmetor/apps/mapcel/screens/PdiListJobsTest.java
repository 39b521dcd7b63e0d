/*
 * Drives the point-of-interest screens end to end under Robolectric, using the PDIs that
 * MainActivity syncs from a CompanyServer. Each test first builds MainActivity through main(),
 * which waits for the sync and can mark PDIs visited. It then reaches ListPDIsActivity through
 * menuItem() and pdis(), and acts on the activity with search(), menu() and toolbar(). Results are
 * read back through codes() and text(), which call the list adapter directly. setUp() logs in
 * against a new server and grants permissions before any activity starts, and tearDown() stops
 * that server.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

/** J12–J14 with the PDIs of the server stand-in's pdis.json, synced by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the synced logo is shown through ImageDecoder
public class PdiListJobsTest {
    /**
     * Set in setUp() and shared by every helper that reads preferences, the database or system
     * services.
     */
    private Application _app;
    private CompanyServer _server;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // A new server per test keeps each test's data changes to that test, since
        // mapOfCategoryWithoutPositions rewrites pdis.json.
        _server = TestSupport.startServer();
        TestSupport.login(_app, _server);
        TestSupport.grantAll(_app);
        // Records the running version code, so MainActivity starts as if this version had already
        // been run.
        PreferenceManager.getDefaultSharedPreferences(_app).edit()
                .putInt("APP_LAST_VERSION_CODE", Common.getVersionCode(_app)).commit();
    }

    /**
     * Stops the server even when a test fails, so the next test can start its own.
     */
    @After
    public void tearDown() { _server.stop(); }

    /**
     * Runs everything posted to the main looper: filter results, reloads and dialog callbacks only
     * take effect after this.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first start of the day synchronises. */
    private MainActivity main(String... visited) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 400 times, 25 ms apart with an idle between, which gives the sync about 10
        // seconds to record a last-sync time; the assert after it fails the test if no sync was
        // recorded.
        for (int i = 0; i < 400 && State.Load(_app).getLastSyncTime() == 0; i++, idle()) Thread.sleep(25);
        assertTrue("not synced", State.Load(_app).getLastSyncTime() > 0);
        PointOfInterestDS ds = new PointOfInterestDS(_app);
        ds.open();
        // Visits are set after the sync, so the synced data cannot overwrite them.
        for (String code : visited) ds.setProcessed(code);
        ds.close();
        return main;
    }

    /**
     * Clicks the main-menu entry whose item carries the given activity number and returns the
     * intent that click started, or null if nothing started.
     */
    private static Intent menuItem(MainActivity main, int activity) {
        ListView list = main.findViewById(R.id.main_optionlist);
        // The loop does not stop at the first match, so every entry with that number is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuListAdapter.MenuListItem) list.getAdapter().getItem(i)).getActivity() == activity)
                list.performItemClick(null, i, i);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Builds the list screen from the intent the menu produced, so extras set by MainActivity
     * reach it.
     */
    private static ListPDIsActivity pdis(Intent intent) {
        return Robolectric.buildActivity(ListPDIsActivity.class, intent).setup().get();
    }

    /**
     * Joins the PDI codes of the adapter's items in their current order with single spaces, e.g.
     * "C001 C002 C003 P001"; an empty list gives "".
     */
    private static String codes(ListPDIsActivity activity) {
        ListView list = activity.findViewById(R.id.lvItems);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(i > 0 ? " " : "").append(((ListPDIsActivity.ListAdapter.Item) list.getAdapter().getItem(i)).getPdi().getCode());
        return sb.toString();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row through the adapter with no recycled view, so the text is read
        // without any laid-out child.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Sets the query without submitting it, so the text-change path filters the list; an empty
     * query brings back every PDI.
     */
    private static void search(ListPDIsActivity activity, String text) {
        ((SearchView) activity.findViewById(R.id.svSearch)).setQuery(text, false);
        idle();
    }

    private static void menu(Activity activity, int id) { shadowOf(activity).clickMenuItem(id); idle(); }

    /**
     * Runs a toolbar menu action and returns the activity it started, which is null when the
     * action started nothing.
     */
    private static Intent toolbar(ListPDIsActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolBar1)).getMenu().performIdentifierAction(id, 0);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listSearchedSortedAndCategoryChanged() throws Exception {  // J12
        // Menu entry 7 opens the PDI list; with no category stored in preferences the title ends
        // in TODAS and all four PDIs are shown in code order.
        ListPDIsActivity list = pdis(menuItem(main(), 7));
        assertEquals(" Listado PDI: TODAS", list.getTitle().toString());
        assertEquals("C001 C002 C003 P001", codes(list));
        // A lower-case part of a word matches, leaving only C003.
        search(list, "coyoac");
        assertEquals("C003", codes(list));
        search(list, "");
        menu(list, R.id.mnSortName);
        assertEquals("C002 C001 P001 C003", codes(list));
        menu(list, R.id.mnSortCode);
        assertEquals("C001 C002 C003 P001", codes(list));

        // A GPS fix is given before sorting by distance, since the distance sort and the km labels
        // need a current location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4329);  // by Ferretería Polanco
        fix.setLongitude(-99.1905);
        shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        menu(list, R.id.mnSortDistance);
        assertEquals("P001 C002 C001 C003", codes(list));
        ListView lv = list.findViewById(R.id.lvItems);
        // Row 1 is C002 after the distance sort, and its label shows the distance with two
        // decimals.
        assertEquals("2.48 km", text(lv, 1, R.id.lblDistance));
        // For these PDIs the route order equals the code order.
        menu(list, R.id.mnSortRoute);
        assertEquals("C001 C002 C003 P001", codes(list));

        // The category is chosen in a separate activity started for a result; the test builds it,
        // clicks a row and hands its result back by hand.
        menu(list, R.id.mnChangeCategory);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        ChangeCategoryActivity change = Robolectric.buildActivity(ChangeCategoryActivity.class, started.intent).setup().get();
        ((ListView) change.findViewById(R.id.lvItems)).performItemClick(null, 1, 2);  // Clientes, Prospectos, Todas
        shadowOf(list).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        idle();
        assertEquals(" Listado PDI: Prospectos", list.getTitle().toString());
        assertEquals("P001", codes(list));
        // This goes back to the category stored in preferences, of which there is none here, so
        // the title and the list return to all PDIs.
        menu(list, R.id.mnCurrentCategory);
        assertEquals(" Listado PDI: TODAS", list.getTitle().toString());
        assertEquals("C001 C002 C003 P001", codes(list));
    }

    @Test
    public void mapMarkersZoomAndDirections() throws Exception {  // J12
        ListPDIsActivity list = pdis(menuItem(main("C002"), 7));
        // A one-element array lets the lambda store the map, since a local variable it captures
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) list.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        menu(list, R.id.mnShowMap);
        assertEquals(4, map[0].getMarkers().size());
        for (Marker m : map[0].getMarkers())  // visited green, others red
            assertEquals(m.getTitle(), m.getTitle().endsWith("C002") ? 120f : 0f, m.getIcon().getHue(), 0f);
        // Markers are created in code order, so index 2 is C003.
        Marker c003 = map[0].getMarkers().get(2);
        // Searching hides the markers of filtered-out PDIs rather than removing them, so the
        // marker count stays four.
        search(list, "polanco");
        for (Marker m : map[0].getMarkers()) assertEquals(m.getTitle().endsWith("P001"), m.isVisible());
        search(list, "");

        ListView lv = list.findViewById(R.id.lvItems);
        // Opens the options popup of row 2, which is C003 in code order.
        list.onShowOptions(2, lv.getAdapter().getView(2, null, lv));
        ListView popup = (ListView) shadowOf(_app).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 1, 1);  // Detalles, Ver en el mapa
        idle();
        assertEquals(c003.getPosition(), map[0].getCameraPosition().target);
        assertTrue(c003.isInfoWindowShown());
        // The geo URI repeats the coordinates with six decimals and adds the URL-encoded name in
        // parentheses.
        assertEquals("geo:19.349700,-99.161700?q=19.349700,-99.161700(Papeler%C3%ADa+Coyoac%C3%A1n)",
                toolbar(list, R.id.mnMap).getDataString());

        // The camera centre is checked only in latitude, to within 1e-4.
        toolbar(list, R.id.mnZoomToFit);  // centre of all the markers
        assertEquals(19.3913, map[0].getCameraPosition().target.latitude, 1e-4);

        // After sorting by name the row positions change but marker index 3 is still P001, so the
        // map action must follow the tapped marker's own PDI.
        menu(list, R.id.mnSortName);  // a marker still selects its own PDI after a sort
        map[0].getOnMarkerClickListener().onMarkerClick(map[0].getMarkers().get(3));
        assertTrue(toolbar(list, R.id.mnMap).getDataString().startsWith("geo:19.433000,-99.191000?q="));
        list.onShowOptions(0, lv.getAdapter().getView(0, null, lv));
        ((ListView) shadowOf(_app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        // The details intent carries the database ID; row 0 after sorting by name is C002, whose
        // ID is 2.
        assertEquals(2, details.getIntExtra("ID", 0));  // C002, first by name
        // Returning from the details screen reloads the list and redraws the map, so the old
        // marker objects are gone.
        shadowOf(list).receiveResult(details, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(4, map[0].getMarkers().size());  // reloaded and drawn again
        assertFalse(map[0].getMarkers().contains(c003));
        // Toggling the map off clears the selection, so the map action then starts nothing.
        menu(list, R.id.mnShowMap);  // hidden: no selection left
        assertNull(toolbar(list, R.id.mnMap));
    }

    @Test
    public void mapOfCategoryWithoutPositions() throws Exception {  // J12
        // P001's latitude is set to 0 in the server data before the sync, which relies on that
        // exact text appearing only in P001's entry.
        Path pdis = new File(_server.getDataDir(), "pdis.json").toPath();
        Files.write(pdis, new String(Files.readAllBytes(pdis), StandardCharsets.UTF_8)
                .replace("\"lat\": 19.433,", "\"lat\": 0,").getBytes(StandardCharsets.UTF_8));  // P001
        MainActivity main = main();
        // Category 2 is the one that holds only P001, so the list opens with a single PDI that has
        // no usable position.
        PreferenceManager.getDefaultSharedPreferences(_app).edit().putInt("CATPDI_CURRENT_CATEGORY", 2).commit();
        ListPDIsActivity list = pdis(menuItem(main, 7));
        assertEquals("P001", codes(list));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) list.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        menu(list, R.id.mnShowMap);
        // Zoom to fit over zero markers must leave the activity running; the asserts below check
        // that no marker was drawn and the screen did not finish.
        toolbar(list, R.id.mnZoomToFit);
        assertTrue(map[0].getMarkers().isEmpty());
        assertFalse(list.isFinishing());
    }

    @Test
    public void pickModeReturnsCode() throws Exception {  // J12
        main();
        // The SELECTITEM extra puts the list in pick mode, where clicking a row returns that PDI
        // instead of opening it.
        ListPDIsActivity pick = pdis(new Intent(_app, ListPDIsActivity.class).putExtra("SELECTITEM", true));
        // The search leaves C002 as row 0.
        search(pick, "esperanza");
        ((ListView) pick.findViewById(R.id.lvItems)).performItemClick(null, 0, 2);
        assertTrue(pick.isFinishing());
        assertEquals("C002", shadowOf(pick).getResultIntent().getStringExtra("CODE"));
    }

    @Test
    public void appointmentDetailsOfCurrentPdi() throws Exception {  // J13
        // The current event is saved before MainActivity starts, so menu entry 8 can read it after
        // the sync.
        State state = State.Load(_app);
        DataHolder current = new DataHolder();
        current.setActivity(3);
        current.setCode("C003");
        state.setCurrentEventData(current);
        state.Save(_app);
        // Menu entry 8 opens the detail screen of the current event's PDI; C003 has ID 3 in the
        // synced database.
        Intent detail = menuItem(main(), 8);
        assertEquals(PDIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("ID", 0));
    }

    /**
     * Gives a category row as its two text lines joined by "|", e.g. "Clientes|Visitados: 2/3".
     */
    private static String row(ListView lv, int position) {
        return text(lv, position, R.id.text1) + "|" + text(lv, position, R.id.text2);
    }

    @Test
    public void chooseCategoryAndResetVisits() throws Exception {  // J14
        // Marking C001 and C003 visited gives 2 of 3 in the first category and 0 of 1 in the
        // second.
        MainActivity main = main("C001", "C003");
        menu(main, R.id.mnCategories);
        ListCategoriesActivity cats = Robolectric.buildActivity(ListCategoriesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = cats.findViewById(R.id.lvCategories);
        assertEquals("Clientes|Visitados: 2/3", row(lv, 0));
        assertEquals("Prospectos|Visitados: 0/1", row(lv, 1));

        // Clicking row 0 stores that category's ID, 1, as the current category in preferences.
        lv.performItemClick(null, 0, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(_app).getInt("CATPDI_CURRENT_CATEGORY", 0));
        // The reset runs only after the confirmation dialog's positive button is pressed; idle
        // then lets the list refresh its counts.
        menu(cats, R.id.mnResetProcessed);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Clientes|Visitados: 0/3", row(lv, 0));
        // A list opened afterwards from the main menu uses the stored category, so its title names
        // it.
        assertEquals(" Listado PDI: Clientes", pdis(menuItem(main, 7)).getTitle().toString());
    }
}
