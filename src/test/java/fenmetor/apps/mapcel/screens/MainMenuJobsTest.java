/*
 * Robolectric tests for login, configuration access and preferences, the navigation web view, and
 * the database reset. setUp fetches the test application and its default SharedPreferences before
 * each test. Several tests start a local CompanyServer and poll the main looper in 25 ms steps
 * while background work finishes. The dialog helpers read or press the latest AlertDialog, and
 * latestMessage skips a ProgressDialog so a spinner is not taken for a message.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.logic.GCoreService;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    private Application _app;
    private SharedPreferences _sp;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        _sp = PreferenceManager.getDefaultSharedPreferences(_app);
    }

    private static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog counts as no message, so a polling loop keeps waiting through it.
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * button is an AlertDialog button constant such as BUTTON_POSITIVE. Idling afterwards runs
     * whatever the click posts.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginActivity login(CompanyServer server, String user, String password) throws Exception {
        // The server URL is written before the activity is built, so the login request goes to
        // this server.
        _sp.edit().putString("LOGIN_SERVER", server.getBaseUrl()).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_txtUser)).setText(user);
        ((EditText) activity.findViewById(R.id.login_txtPassword)).setText(password);
        // The dialog shown before the click is remembered so the loop can tell a new message from
        // an earlier one. For example, the second login call in a test would otherwise stop at
        // once on the first call's message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.login_btnLogin).performClick();
        // AsyncTask: wait for MainActivity or a new message.
        for (int i = 0; i < 400 && !activity.isFinishing()
                && (ShadowAlertDialog.getLatestAlertDialog() == before || latestMessage() == null); i++) {
            // The loop ends when the activity finishes, when a different dialog carrying a message
            // appears, or after 400 steps (about 10 seconds).
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The activity is returned whether or not the login succeeded; callers assert the outcome.
        return activity;
    }

    @Test
    public void loginStoresTokenAndOpensMain() throws Exception {  // J2
        CompanyServer server = TestSupport.startServer();
        try {
            LoginActivity activity = login(server, "demo", "demo123");
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // The token must be non-empty in the preferences and identical in
            // MultiProcessVariablesDS, which also records the user name.
            String token = _sp.getString("LOGIN_TOKEN", "");
            assertFalse(token.isEmpty());
            assertTrue(_sp.getLong("LOGIN_TIME", 0L) > 0L);
            MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(_app);
            mpds.open();
            assertEquals(token, mpds.get("LOGIN_TOKEN"));
            assertEquals("demo", mpds.get("LOGIN_USER"));
            mpds.close();
            // Exactly one login request reached the server.
            assertEquals(1, server.received("logins").size());

            // Token stored: straight to MainActivity.
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
            // With a token already stored, create() alone is enough: the activity finishes and
            // starts MainActivity without showing the login form.
            assertTrue(again.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void loginRefusedOrEmptyStays() throws Exception {  // J2
        CompanyServer server = TestSupport.startServer();
        try {
            // An empty password produces the prompt message right away.
            LoginActivity activity = login(server, "demo", "");
            assertEquals("Escriba su usuario y su contraseña.", latestMessage());

            activity = login(server, "demo", "mala");
            // Only the start of the refusal message is compared.
            assertTrue(latestMessage().startsWith("Usuario o contraseña incorrectos"));
            assertFalse(activity.isFinishing());
            // No started activity confirms a refused login never opens MainActivity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    private Preference preference(Intent intent, String key) {
        // executePendingTransactions makes the fragment added under the tag "PREFERENCES" findable
        // immediately after setup.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("PREFERENCES");
        return fragment.findPreference(key);
    }

    @Test
    public void configAccessOpensEditablePreferences() throws Exception {  // J25, J29
        // ACCESS_PASSWORD holds the value the access screen expects; "1234" is the correct entry
        // below.
        _sp.edit().putString("ACCESS_PASSWORD", "1234").putString("USER_SERVER_BASE", "http://base.example").commit();
        CompanyServer server = TestSupport.startServer();
        TestSupport.grantAll(_app);
        // The tracking service reads its token and base URL from this store, so they are set
        // before it starts.
        MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(_app);  // what the tracking service reads
        mpds.open();
        mpds.set("LOGIN_TOKEN", "TOKEN-DEMO");
        mpds.set("USER_SERVER_BASE", "http://base.example");
        mpds.close();
        // The service is started with startId 1, which stands for the command that is already
        // running.
        ServiceController<GCoreService> tracking = Robolectric.buildService(GCoreService.class).create().startCommand(0, 1);
        ConfigAccessActivity activity = Robolectric.buildActivity(ConfigAccessActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.configaccess_txtPassword);
        View ok = activity.findViewById(R.id.configaccess_btnOk);
        // An empty entry, a wrong entry and then the right one each get checked. Only the right
        // one starts PreferencesActivity, with EDITABLE true, and finishes this screen.
        ok.performClick();
        assertEquals("Escriba la contraseña de acceso.", latestMessage());
        password.setText("9999");
        ok.performClick();
        assertEquals("Contraseña incorrecta.", latestMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("1234");
        ok.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EDITABLE", false));
        assertTrue(activity.isFinishing());

        Preference editable = preference(next, "USER_SERVER_BASE");
        // With EDITABLE the server preference is enabled, and its summary shows the stored value.
        assertTrue(editable.isEnabled());
        assertEquals("http://base.example", String.valueOf(editable.getSummary()));
        // Calling the change listener directly does what editing the preference would do: it
        // stores the new URL in MultiProcessVariablesDS and requests a restart of the service.
        editable.getOnPreferenceChangeListener().onPreferenceChange(editable, server.getBaseUrl());
        mpds.open();
        assertEquals(server.getBaseUrl(), mpds.get("USER_SERVER_BASE"));
        mpds.close();
        // The running service is started again (as the system does with the intent) and sends the next position to the new server.
        Intent restart = shadowOf(_app).getNextStartedService();
        assertEquals(GCoreService.class.getName(), restart.getComponent().getClassName());
        // Feeding the restart intent to the same service with startId 2 lets it pick up the new
        // URL.
        tracking.withIntent(restart).startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        fix.setTime(System.currentTimeMillis());
        shadowOf(_app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The update clause both increments and sleeps. The loop waits at most about 10 seconds
        // for a position to reach the server.
        for (int i = 0; i < 400 && server.received("positions").isEmpty(); i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        // The service and server are stopped before the count is checked, so exactly one position
        // has to have arrived.
        tracking.destroy();
        server.stop();
        assertEquals(1, server.received("positions").size());
        // mnPreferences: read-only
        assertFalse(preference(new Intent(_app, PreferencesActivity.class), "LOGIN_SERVER").isEnabled());
    }

    @Test
    public void navigationOpensAux2() {  // J26
        // A non-empty USER_SERVER_AUX2 is loaded into the WebView as is; an empty one shows a
        // message whose OK button finishes the activity.
        _sp.edit().putString("USER_SERVER_AUX2", "http://127.0.0.1:1/portal").commit();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals("http://127.0.0.1:1/portal", shadowOf((WebView) activity.findViewById(R.id.navigation_webView)).getLastLoadedUrl());

        _sp.edit().putString("USER_SERVER_AUX2", "").commit();
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals("No hay una dirección de navegación configurada.", latestMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the PDI list and returns its ListView. The title assertion fixes which category the
     * rows belong to.
     */
    private static ListView pdiRows() {  // J12: "Listado PDI" as the current category gives it
        ListPDIsActivity list = Robolectric.buildActivity(ListPDIsActivity.class).setup().get();
        assertEquals(" Listado PDI: TODAS", list.getTitle().toString());
        return list.findViewById(R.id.lvItems);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the synced logo is shown through ImageDecoder
    public void resetDbAfterConfirmation() throws Exception {  // J20
        CompanyServer server = TestSupport.startServer();
        TestSupport.login(_app, server);
        TestSupport.grantAll(_app);
        // The stored version code is set to the installed one before MainActivity starts, and
        // MainActivity then performs the start-of-day sync that waitTask waits for.
        _sp.edit().putInt("APP_LAST_VERSION_CODE", Common.getVersionCode(_app)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();  // first start of the day syncs
        TestSupport.waitTask();
        _sp.edit().putInt("CATPDI_CURRENT_CATEGORY", 1).commit();  // "Clientes" chosen
        // All three database files must disappear after a confirmed reset.
        String[] names = {DataSentDS.DATABASE_NAME, PointOfInterestDS.DATABASE_NAME, PrecaptureDS.DATABASE_NAME};

        ResetDbActivity activity = Robolectric.buildActivity(ResetDbActivity.class).setup().get();
        // The negative button only finishes the screen and leaves the databases in place.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(_app.getDatabasePath(names[1]).exists());

        activity = Robolectric.buildActivity(ResetDbActivity.class).setup().get();
        // The positive button deletes every listed database file, and then confirms with a
        // message.
        press(AlertDialog.BUTTON_POSITIVE);
        for (String name : names) assertFalse(name, _app.getDatabasePath(name).exists());
        assertEquals("Bases de datos reiniciadas.", latestMessage());
        assertEquals(0, pdiRows().getAdapter().getCount());

        // Syncing from the menu of the MainActivity that is still alive fills the points of
        // interest again, giving four rows.
        shadowOf(main).clickMenuItem(R.id.mnSyncData);
        TestSupport.waitTask();
        // The server is stopped before counting because waitTask has already let the sync
        // complete.
        server.stop();
        assertEquals(4, pdiRows().getAdapter().getCount());
    }
}
