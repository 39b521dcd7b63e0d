/*
 * Drives the app's event screens under Robolectric against a CompanyServer started for each test,
 * then checks the JSON events the server received, the State handed back between screens and the
 * DataSentDS records. Each test walks a chain of screens by hand. The caller starts a screen for
 * result, and a helper builds that screen from the captured intent, waits until it finishes and
 * passes its result code and intent back with receiveResult. GetLocationActivity is fed a
 * simulated GPS fix. SendActivity works off the main thread, so waitFinished polls the main looper
 * until it finishes.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.adapters.MenuListAdapter;
import fenmetor.apps.mapcel.model.DataHolder;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    private Application _app;
    /**
     * Created in setUp and stopped in tearDown; failedSendIsQueuedAndResent stops it and replaces
     * it with a new server partway through.
     */
    private CompanyServer _server;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // The server must be running before login, because login takes it as an argument.
        _server = TestSupport.startServer();
        TestSupport.login(_app, _server);
        TestSupport.grantAll(_app);
        // Turns on the GPS provider in the shadow LocationManager, the provider that locate's
        // simulated fixes come from.
        shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    // J6: main menu item 4 → GetLocation → Send.
    @Test
    public void startDayInStreet() throws Exception {
        MainActivity main = main();
        // Activity code 4 is looked up in the menu adapter rather than by row position, so
        // reordering the menu does not break the test.
        click(main, 4);

        locate(main);
        send(main);

        // Each event body the server received is kept as a string under "events"; exactly one
        // start event is expected here.
        List<String> events = _server.received("events");
        assertEquals(1, events.size());
        JSONObject event = new JSONObject(events.get(0));
        assertEquals(1, event.getInt("activity"));
        assertEquals("*EN-LA-CALLE*", event.getString("code"));
        // The fix simulated in locate has latitude 19.43, and the check allows a delta of 0.001.
        assertEquals(19.43, event.getJSONObject("location").getDouble("lat"), 0.001);
        // The saved State now holds activity 2 as its current event, although the event sent
        // carried activity 1.
        assertEquals(2, State.Load(_app).getCurrentEventData().getActivity());
    }

    // J5: main menu item 3 → InitiateActivity (ACTIVITY 1, branch from Sucursales.xml) → GetLocation → Send.
    @Test
    public void startDayInBranch() throws Exception {
        // Copied into the files directory before any screen is built; the SUC01 and Matriz values
        // asserted below come from this branch list.
        Files.copy(new File("stubs/server/data/Sucursales.xml").toPath(), new File(_app.getFilesDir(), "Sucursales.xml").toPath());
        MainActivity main = main();
        click(main, 3);

        // The intent MainActivity queued for InitiateActivity is reused so that the screen gets
        // the same extras.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        InitiateActivity screen = Robolectric.buildActivity(InitiateActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.initiate_btnOk).performClick();
        locate(screen);
        send(screen);
        // Passing the result back lets MainActivity update its status label, which is checked on
        // the next line.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("TRABAJANDO", ((TextView) main.findViewById(R.id.main_activity)).getText().toString());

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        State state = (State) shadow.getResultIntent().getSerializableExtra("STATE");
        assertEquals(2, state.getCurrentEventData().getActivity());
        assertEquals("SUC01", state.getCurrentEventData().getCode());
        assertEquals("Matriz", state.getCurrentWorkData().getPdiName());
        JSONObject event = new JSONObject(_server.received("events").get(0));
        assertEquals(1, event.getInt("activity"));
        assertEquals("SUC01", event.getString("code"));
    }

    // J7: a transaction with TRANS_FORCE_QUANTITY / TRANS_VALIDATE_QUANTITY refuses bad values.
    @Test
    public void transactionChecksQuantity() {
        // commit writes synchronously, so both flags are stored before InitiateActivity is built.
        PreferenceManager.getDefaultSharedPreferences(_app).edit()
                .putBoolean("TRANS_FORCE_QUANTITY", true).putBoolean("TRANS_VALIDATE_QUANTITY", true).commit();
        // Item 4 is started from the in-street working state built by working().
        InitiateActivity screen = initiate(working(), 4);
        ((EditText) screen.findViewById(R.id.initiate_txtCode)).setText("C001");

        // The quantity is still empty, so OK must raise an alert mentioning "cantidad".
        // getNextStartedActivityForResult removes what it returns, so null proves that no screen
        // was started.
        screen.findViewById(R.id.initiate_btnOk).performClick();
        assertTrue(message().contains("cantidad"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        ((EditText) screen.findViewById(R.id.initiate_txtQuantity)).setText("tres");
        // Non-numeric text is refused the same way as an empty field.
        screen.findViewById(R.id.initiate_btnOk).performClick();
        assertTrue(message().contains("cantidad"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        ((EditText) screen.findViewById(R.id.initiate_txtQuantity)).setText("3");
        // A numeric quantity passes, and InitiateActivity moves on to GetLocationActivity.
        screen.findViewById(R.id.initiate_btnOk).performClick();
        assertEquals(GetLocationActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // J7: end of day: end of the current event, then 7; all closed.
    @Test
    public void endDay() throws Exception {
        State state = State.Load(_app);
        DataHolder start = new DataHolder();
        start.setActivity(1);
        start.setCode("*EN-LA-CALLE*");
        state.getDataToSend().add(start);
        // Sends the start event first so the server and DataSentDS already hold it; it becomes
        // events[0].
        state = runSend(state, false);
        // start is reused as the current event with activity 2, keeping its id, which the end
        // event must echo.
        start.setActivity(2);
        state.setCurrentEventData(start.Clone());
        state.setCurrentWorkData(start.Clone());

        InitiateActivity screen = initiate(state, 7);
        screen.findViewById(R.id.initiate_btnOk).performClick();
        locate(screen);
        send(screen);

        State result = (State) shadowOf(screen).getResultIntent().getSerializableExtra("STATE");
        assertNull(result.getCurrentEventData());
        List<String> events = _server.received("events");
        // Three events are expected: the start, the end of the current event (11, same id) and the
        // end of day (7).
        assertEquals(3, events.size());
        JSONObject end = new JSONObject(events.get(1));
        assertEquals(11, end.getInt("activity"));
        assertEquals(start.getId(), end.getString("id"));
        assertEquals(7, new JSONObject(events.get(2)).getInt("activity"));
        DataSentDS ds = new DataSentDS(_app);
        ds.Open();
        assertEquals(3, ds.getAll().size());
        assertTrue(ds.getNoClosed().isEmpty());
        ds.Close();
    }

    // J11: server down → queued; RESEND sends it, same record.
    @Test
    public void failedSendIsQueuedAndResent() throws Exception {
        // With the server down, the send below fails.
        _server.stop();
        State state = State.Load(_app);
        DataHolder event = new DataHolder();
        event.setActivity(10);
        event.setCode("C001");
        state.getDataToSend().add(event);
        // SendActivity still ends with RESULT_OK even though the send failed; runSend asserts
        // this.
        state = runSend(state, false);

        assertEquals(0, state.getDataToSend().size());
        assertEquals(1, state.getDataToReSend().size());
        // A nonzero DsId links the queued item to the DataSentDS record written for the failed
        // attempt.
        long dsId = state.getDataToReSend().get(0).getDsId();
        assertNotEquals(0, dsId);
        DataSentDS ds = new DataSentDS(_app);
        ds.Open();
        assertEquals(1, ds.getPosibleError().size());
        ds.Close();

        // A new server instance needs a new login before the resend.
        _server = TestSupport.startServer();
        TestSupport.login(_app, _server);
        state = runSend(state, true);

        assertEquals(0, state.getDataToReSend().size());
        assertEquals(1, _server.received("events").size());
        ds.Open();
        assertEquals(1, ds.getAll().size());
        // The resend updates the original record rather than inserting a second one: the id is
        // unchanged and it is now marked sent.
        assertEquals(dsId, ds.getAll().get(0).getId());
        assertTrue(ds.getAll().get(0).getSent());
        assertTrue(ds.getNoSent().isEmpty());
        ds.Close();
    }

    //region helpers
    /** MainActivity after today's sync. */
    private MainActivity main() {
        // Stores a sync time of now and the current version code before buildActivity, so
        // MainActivity's setup reads them.
        State state = State.Load(_app);
        state.setLastSyncTime(System.currentTimeMillis());
        state.Save(_app);
        PreferenceManager.getDefaultSharedPreferences(_app).edit()
                .putInt("APP_LAST_VERSION_CODE", Common.getVersionCode(_app)).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks every item whose activity code matches; with no match it clicks nothing, and the
     * caller's later getNextStartedActivityForResult yields null.
     */
    private static void click(MainActivity main, int activity) {
        ListView list = main.findViewById(R.id.main_optionlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuListAdapter.MenuListItem) list.getAdapter().getItem(i)).getActivity() == activity)
                list.performItemClick(null, i, i);
    }

    /**
     * Builds an in-street working state with activity 2, without saving it; it reaches the screen
     * only through the STATE extra.
     */
    private State working() {
        State state = State.Load(_app);
        DataHolder current = new DataHolder();
        current.setActivity(2);
        current.setCode("*EN-LA-CALLE*");
        state.setCurrentEventData(current);
        state.setCurrentWorkData(current.Clone());
        return state;
    }

    /**
     * Builds InitiateActivity directly with the STATE and ACTIVITY extras, skipping the menu.
     */
    private InitiateActivity initiate(State state, int activity) {
        Intent intent = new Intent(_app, InitiateActivity.class);
        intent.putExtra("STATE", state);
        intent.putExtra("ACTIVITY", activity);
        return Robolectric.buildActivity(InitiateActivity.class, intent).setup().get();
    }

    /**
     * Runs SendActivity directly with a model fix, requires RESULT_OK and returns the State it
     * passes back. When resend is true the RESEND extra is set and the queued items are sent.
     */
    private State runSend(State state, boolean resend) {
        Intent intent = new Intent(_app, SendActivity.class);
        intent.putExtra("STATE", state);
        intent.putExtra("LOCATION", modelFix());
        intent.putExtra("RESEND", resend);
        SendActivity screen = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
        waitFinished(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (State) shadowOf(screen).getResultIntent().getSerializableExtra("STATE");
    }

    /**
     * Uses the app's own Location model, which is the LOCATION extra runSend passes, with the same
     * coordinates as locate's fix.
     */
    private static fenmetor.apps.mapcel.model.Location modelFix() {
        fenmetor.apps.mapcel.model.Location location = new fenmetor.apps.mapcel.model.Location();
        location.setLatitude(19.43);
        location.setLongitude(-99.13);
        location.setHDOP(5);
        location.setTime(System.currentTimeMillis());
        location.setProvider("gps");
        return location;
    }

    /** Runs the GetLocationActivity the caller started with a GPS fix; hands back its result. */
    private void locate(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Fails at once if the caller started anything other than GetLocationActivity.
        assertEquals(GetLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        GetLocationActivity screen = Robolectric.buildActivity(GetLocationActivity.class, started.intent).setup().get();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        fix.setAccuracy(5f);
        // Wall-clock time and elapsed-realtime are both set to now on the fix.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFinished(screen);
        // Hands the location result to the caller, which then starts SendActivity for send to pick
        // up.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void send(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(SendActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the caller's own intent, so it gets the State and location the
        // caller put in.
        SendActivity screen = Robolectric.buildActivity(SendActivity.class, started.intent).setup().get();
        waitFinished(screen);
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Drains the main looper so any work the caller posted while handling the result runs
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SendActivity works on a background thread. */
    private static void waitFinished(Activity activity) {
        // Allows up to 400 rounds of 25 ms, about 10 seconds. Each round idles the main looper so
        // callbacks posted from the background thread run. An interrupt ends the loop early, and
        // the assert then fails.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.isFinishing()) {
                try { Thread.sleep(25); } catch (InterruptedException e) { break; }
            }
        }
        assertTrue("screen did not finish", activity.isFinishing());
    }

    private static String message() {
        // Reads the most recent alert dialog, so it reports the message of the last alert shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
    //endregion
}
