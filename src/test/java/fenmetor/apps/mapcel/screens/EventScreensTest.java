/*
 * Exercises the event screens under Robolectric from MainActivity through NewActivity,
 * InitiateActivity, MediumStateActivity, CambaceoActivity, GetLocationActivity, SendActivity and
 * the sent-events list. It checks the JSON events CompanyServer received, the saved State and the
 * DataSentDS records. setUp saves a working state of activity 2, code *EN-LA-CALLE*, synced today.
 * It also copies Status.xml into the files directory and posts a sticky battery broadcast. Screens
 * are chained by open, which builds the screen a caller started for result, and done, which waits
 * until that screen finishes and returns its result to the caller.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

/** J7 (going to, back to work), J8, J9, J10, J17 through the screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {
    private Application _app;
    private CompanyServer _server;
    /**
     * setUp saves clones of this holder as the current event and work data; reports and unclosed
     * records must carry its id.
     */
    private final DataHolder _working = new DataHolder();

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        _server = TestSupport.startServer();
        TestSupport.login(_app, _server);
        TestSupport.grantAll(_app);
        // Enables GPS so simulated fixes come from an enabled provider.
        shadowOf(_app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The status texts asserted below, such as "IN02 - Cliente ausente", are expected from
        // this copied file.
        Files.copy(new File("stubs/server/data/Status.xml").toPath(), new File(_app.getFilesDir(), "Status.xml").toPath());
        // A sticky broadcast is delivered to later receivers, so any screen that reads
        // ACTION_BATTERY_CHANGED sees level 80 of scale 100.
        _app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PreferenceManager.getDefaultSharedPreferences(_app).edit()
                .putInt("APP_LAST_VERSION_CODE", Common.getVersionCode(_app)).commit();
        // Working in the street; synced today.
        _working.setActivity(2);
        _working.setCode("*EN-LA-CALLE*");
        State state = State.Load(_app);
        state.setCurrentEventData(_working.Clone());
        state.setCurrentWorkData(_working.Clone());
        state.setLastSyncTime(System.currentTimeMillis());
        // Saved before any screen is built, because every test starts from this loaded state.
        state.Save(_app);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    // J7: Main item 5 → NewActivity item 3 → InitiateActivity (typed PDI) → location → send → navigation offer;
    // then item 5 → NewActivity item 16, straight to location → send: working again.
    @Test
    public void goingToPdiThenBackToWork() throws Exception {
        // Inserted locally so the typed code C001 resolves to this name and these coordinates.
        PointOfInterestDS.PDI pdi = new PointOfInterestDS.PDI();   // C001 of stubs/server/data/pdis.json
        pdi.setId(1);
        pdi.setCode("C001");
        pdi.setName("Farmacia Centro");
        pdi.setLatitude(19.4326);
        pdi.setLongitude(-99.1332);
        PointOfInterestDS pds = new PointOfInterestDS(_app);
        pds.open();
        pds.insert(pdi);
        pds.close();

        MainActivity main = main();
        click(main, 5);
        NewActivity change = open(main, NewActivity.class);
        click(change, 3);
        InitiateActivity initiate = open(change, InitiateActivity.class);
        ((EditText) initiate.findViewById(R.id.initiate_txtCode)).setText("C001");
        initiate.findViewById(R.id.initiate_btnOk).performClick();
        locateAndSend(initiate);
        // Results travel inward first: initiate returns to change, then change returns to main,
        // which then offers navigation.
        done(change, initiate);
        done(main, change);

        assertEquals("¿Desea iniciar la navegación hacia el PDI: Farmacia Centro?", message());
        // Clears earlier starts so the next started activity is the one the positive answer
        // launches.
        shadowOf(main).clearNextStartedActivities();
        pressSi();
        // The geo URI gives the PDI's coordinates to six decimals, so 19.4326 becomes 19.432600.
        assertEquals("geo:0,0?q=19.432600,-99.133200", shadowOf(main).getNextStartedActivity().getDataString());
        // The current work is ended (11, status CT01) before the trip event (3) is sent.
        assertEquals(11, event(0).getInt("activity"));
        assertEquals("CT01 - Fin de trabajo", event(0).getString("status"));
        assertEquals(3, event(1).getInt("activity"));
        assertEquals("C001", event(1).getString("code"));

        click(main, 5);
        change = open(main, NewActivity.class);
        // Option 16 goes straight to location and send, with no InitiateActivity in between.
        click(change, 16);
        locateAndSend(change);
        done(main, change);
        // The trip is ended (12) before event 16 is sent, after which the current activity is 2
        // again.
        assertEquals(12, event(2).getInt("activity"));
        assertEquals("CY01 - Llegada al destino", event(2).getString("status"));
        assertEquals(16, event(3).getInt("activity"));
        assertEquals(2, State.Load(_app).getCurrentEventData().getActivity());
        assertEquals("TRABAJANDO", ((TextView) main.findViewById(R.id.main_activity)).getText().toString());
    }

    // J8: Main item 6 → MediumStateActivity TASK 0; J10: Main item 11 → CambaceoActivity needs a status.
    @Test
    public void intermediateAndDoorToDoorReports() throws Exception {
        MainActivity main = main();
        click(main, 6);
        MediumStateActivity report = open(main, MediumStateActivity.class);
        ((Spinner) report.findViewById(R.id.mediumstate_cmbStatus)).setSelection(1);
        report.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(report);
        done(main, report);
        JSONObject sent = event(0);
        assertEquals(10, sent.getInt("activity"));
        // The report is tied to the current work: activityAsoc is 2 and the id is _working's id.
        assertEquals(2, sent.getInt("activityAsoc"));
        assertEquals(_working.getId(), sent.getString("id"));
        assertEquals("IN02 - Cliente ausente", sent.getString("status"));

        click(main, 11);
        CambaceoActivity visit = open(main, CambaceoActivity.class);
        // Pressing OK with no status chosen must show an alert and start nothing.
        visit.findViewById(R.id.mediumstate_btnOk).performClick();
        assertEquals("Por favor seleccione un estatus.", message());
        assertNull(shadowOf(visit).getNextStartedActivityForResult());
        ((ListView) visit.findViewById(R.id.mediumstate_liststatus)).performItemClick(null, 2, 2);
        visit.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(visit);
        assertEquals("IN03 - Entrega realizada", event(1).getString("status"));
    }

    // J9: Main item 0 enters (TASK 1), then leaves (TASK 2) with the building location.
    @Test
    public void enterAndLeaveBuilding() throws Exception {
        MainActivity main = main();
        // Option 0 enters the building here and leaves it the second time, once the state records
        // being inside.
        click(main, 0);
        MediumStateActivity enter = open(main, MediumStateActivity.class);
        enter.findViewById(R.id.mediumstate_btnOk).performClick();
        locateAndSend(enter);
        done(main, enter);
        State state = State.Load(_app);
        assertTrue(state.isInsideBuilding());
        // The state keeps the id of the enter event for the later leave event.
        assertEquals(event(0).getString("id"), state.getBuildingEventId());
        assertTrue(shown(main).contains("Salir de edificio"));
        click(main, 6);   // an intermediate report of the current activity, inside
        MediumStateActivity report = open(main, MediumStateActivity.class);
        report.findViewById(R.id.mediumstate_btnOk).performClick();
        // Inside the building, GetLocationActivity finishes without a simulated fix, so done is
        // called directly.
        done(report, open(report, GetLocationActivity.class));
        send(report);
        done(main, report);

        click(main, 0);
        MediumStateActivity leave = open(main, MediumStateActivity.class);
        leave.findViewById(R.id.mediumstate_btnOk).performClick();
        done(leave, open(leave, GetLocationActivity.class));   // no fix needed: the building's location
        send(leave);
        done(main, leave);
        // The leave event reuses the enter event's id and reports the location with the provider
        // BUILDING.
        assertEquals(state.getBuildingEventId(), event(2).getString("id"));
        assertEquals("BUILDING", event(2).getJSONObject("location").getString("provider"));
        DataSentDS ds = new DataSentDS(_app);   // "Sin cerrar": only the report, open until its activity ends
        ds.Open();
        assertEquals(1, ds.getNoClosed().size());
        // The unclosed record stores _working's id in Number.
        assertEquals(_working.getId(), ds.getNoClosed().get(0).getNumber());
        ds.Close();
        assertFalse(State.Load(_app).isInsideBuilding());
        assertTrue(shown(main).contains("Ingresar a edificio"));
    }

    // J17: filters and totals; a pending item cancelled from its detail leaves the resend list.
    @Test
    public void sentEventsFiltersAndCancel() throws Exception {
        DataSentDS ds = new DataSentDS(_app);
        ds.Open();
        // Arguments are type, event, sent, closed, corrupt; the returned value is the row id used
        // in the expected strings.
        long closed = record(ds, 0, 1, true, true, false);
        long open = record(ds, 0, 3, true, false, false);
        long corrupt = record(ds, 1, 0, true, false, true);
        long pending = record(ds, 0, 10, false, false, false);
        ds.Close();
        State state = State.Load(_app);
        // A resend entry pointing at the pending record makes MainActivity offer "Reenviar info
        // pendiente".
        state.getDataToReSend().add(new DataHolder());
        state.getDataToReSend().get(0).setDsId(pending);
        state.Save(_app);

        MainActivity main = main();
        assertTrue(shown(main).contains("Reenviar info pendiente"));
        shadowOf(main).clickMenuItem(R.id.mnListDataSent);
        ListDataSentActivity list = open(main, ListDataSentActivity.class);
        // For each of the five filters in order, the expected string is the shown ids joined by
        // commas, then the total label "count / 4". Filter 0 shows all four records, newest first.
        String[] expected = {pending + "," + corrupt + "," + open + "," + closed + " 4 / 4", pending + " 1 / 4",
                pending + "," + open + " 2 / 4", corrupt + " 1 / 4", pending + " 1 / 4"};
        ListView rows = list.findViewById(R.id.listdatasent_optionlist);
        for (int filter = 0; filter < 5; filter++) {
            shadowOf(list).clickMenuItem(R.id.mnFilters);
            // Filter choices are picked by position in the alert's list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(filter);
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                shown.append(i > 0 ? "," : "").append(((DataSentDS.DataSent) rows.getAdapter().getItem(i)).getId());
            assertEquals(expected[filter], shown + " " + ((TextView) list.findViewById(R.id.lblTotal)).getText());
        }

        // After the last filter only the pending record is listed, so row 0 is that record.
        rows.performItemClick(null, 0, 0);   // the posible error, still pending
        DataSentDetailActivity detail = open(list, DataSentDetailActivity.class);
        detail.findViewById(R.id.btnDelete).performClick();
        pressSi();
        assertEquals("Evento eliminado", message());
        // The back presses finish detail and list, and their results reach MainActivity, which
        // then no longer lists the resend option.
        detail.onBackPressed();
        done(list, detail);
        list.onBackPressed();
        done(main, list);
        assertTrue(State.Load(_app).getDataToReSend().isEmpty());
        assertFalse(shown(main).contains("Reenviar info pendiente"));
    }

    //region helpers
    private static long record(DataSentDS ds, int type, int event, boolean sent, boolean closed, boolean corrupt) {
        DataSentDS.DataSent record = new DataSentDS.DataSent();
        record.setType(type);
        record.setEvent(event);
        record.setDate(System.currentTimeMillis());
        record.setSent(sent);
        record.setClosed(closed);
        record.setCorrupt(corrupt);
        // A record is marked as a possible error exactly when it was not sent.
        record.setPosibleError(!sent);
        return ds.Insert(record);
    }

    private JSONObject event(int index) throws Exception {
        // Index follows the order in which the server received events; an index past the end
        // throws.
        return new JSONObject(_server.received("events").get(index));
    }

    private static MainActivity main() {
        // Relies on the state and preferences saved in setUp.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView menu(Activity screen) {
        // NewActivity has its own option list id; every other screen is read through the main list
        // id.
        return screen.findViewById(screen instanceof NewActivity ? R.id.newactivity_optionlist : R.id.main_optionlist);
    }

    /** The options' rows on screen. */
    private static String shown(Activity screen) {
        StringBuilder rows = new StringBuilder();
        // Counts only the row views the ListView has laid out, each name followed by '|'.
        for (int i = 0; i < menu(screen).getChildCount(); i++)
            rows.append(((TextView) menu(screen).getChildAt(i).findViewById(R.id.menulist_name)).getText()).append('|');
        return rows.toString();
    }

    /** Clicks the option that starts the given activity code. */
    private static void click(Activity screen, int activity) {
        ListView menu = menu(screen);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuListAdapter.MenuListItem) menu.getAdapter().getItem(i)).getActivity() == activity) {
                menu.performItemClick(null, i, i);
                return;
            }
        // Unlike EventJobsTest's click, this stops at the first match and fails loudly when the
        // code is missing.
        throw new AssertionError("no option " + activity);
    }

    private static <T extends Activity> T open(Activity caller, Class<T> screen) {
        // Takes the caller's next for-result start and removes it from the queue, so each open
        // consumes one started screen.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen to finish (SendActivity works in the background), hands its result on. */
    private static void done(Activity caller, Activity screen) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round so
        // background callbacks can finish the screen.
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!screen.isFinishing())
                Thread.sleep(25);
        }
        assertTrue("screen did not finish", screen.isFinishing());
        // Uses the screen's own intent as the request, then idles again so the caller's handling
        // of the result runs.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locateAndSend(Activity caller) throws InterruptedException {
        GetLocationActivity screen = open(caller, GetLocationActivity.class);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix, 19.43 and -99.13 with 5 m accuracy timed now, is delivered through the shadow
        // LocationManager.
        shadowOf(_app.getSystemService(LocationManager.class)).simulateLocation(fix);
        done(caller, screen);
        send(caller);
    }

    private static void send(Activity caller) throws InterruptedException {
        done(caller, open(caller, SendActivity.class));
    }

    private static void pressSi() {
        // Clicks the positive button of the most recent alert, then idles so its handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
    //endregion
}
