/*
 * Robolectric tests for filling in and sending a form, together with static helpers that
 * FolioJobsTest reuses. installForm copies a form XML file and DependencyRules.xml into app
 * storage and registers the form in SavedForms. The choose and answer helpers drive FormActivity:
 * they click a field, take the intent of the screen started for a result, and feed a result back.
 * send goes through the send button, GetLocationActivity and a SendActivity built against the
 * local CompanyServer, polling the main looper until SendActivity finishes. The tests cover the
 * full fill-and-send path, refusal of empty required fields, a dependency rule that shows and
 * hides a row, and a send queued while the server is unreachable that a later RESEND delivers.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.GregorianCalendar;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.TestSupport;
import fenmetor.apps.mapcel.model.Location;
import fenmetor.apps.mapcel.model.OptionsList;
import fenmetor.apps.mapcel.model.SavedForms;
import fenmetor.apps.mapcel.model.State;
import fenmetor.stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    static Application app() {
        // This is the application Robolectric provides for the running test; every helper here
        // resolves storage and preferences through it.
        return RuntimeEnvironment.getApplication();
    }

    /** Puts form 1 "Visita" and the dependency rules where sync leaves them. */
    static File installForm() throws Exception {
        // The file goes into the private "FORMS" directory. REPLACE_EXISTING keeps a second copy
        // in the same test from failing.
        File file = new File(app().getDir("FORMS", Context.MODE_PRIVATE), "1-2.xml");
        Files.copy(Paths.get("stubs/server/data/forms/1-2.xml"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/server/data/DependencyRules.xml"), new File(app().getFilesDir(), "DependencyRules.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        SavedForms saved = SavedForms.Load(app());
        // The item's first two arguments match the two parts of the file name "1-2.xml". Saving it
        // makes the form appear in the lists as downloaded.
        saved.getForms().add(new SavedForms.Item(1, "2", true));
        saved.Save(app());
        return file;
    }

    static FormActivity openForm(File file) {
        return Robolectric.buildActivity(FormActivity.class, new Intent(app(), FormActivity.class)
                .putExtra("STATE", State.Load(app())).putExtra("FORM_PATH", file.getAbsolutePath())).setup().get();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown yet, so callers can tell "no message" apart
        // from a message.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * The unchecked cast is resolved at the caller. A field whose view is not of the expected type
     * fails there with ClassCastException, and a missing tag yields null.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity a, String tag) {
        return (T) a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Clicks, checks the screen started for a result and answers it. */
    static Intent answer(Activity a, View clicked, Class<?> screen, int code, Intent result) {
        // If the click starts nothing, getNextStartedActivityForResult returns null and the next
        // line throws.
        clicked.performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        // Passing null for screen skips the class check for callers that do not care which screen
        // opened.
        if (screen != null)
            assertEquals(screen.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, code, result);
        // Idling the main looper runs callbacks posted while the result was handled, so the
        // caller's view assertions see the updated UI.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Picks the option with that value, as ListOptionsActivity returns it. */
    static void choose(FormActivity form, String fieldId, String value) {
        view(form, fieldId).performClick();
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        // The options travel as JSON in RAW_ITEMS. Only the item whose value equals the argument
        // ends checked and all others are unchecked; if no value matches, nothing is checked.
        OptionsList options = OptionsList.fromJSON(started.getStringExtra("RAW_ITEMS"));
        for (OptionsList.Item item : options.getItems())
            item.setChecked(item.getValue().equals(value));
        shadowOf(form).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("RAW_ITEMS", options.toJson()));
    }

    /** Enviar → a location → SendActivity against the stand-in → its result back to the form. */
    static void send(FormActivity form) throws Exception {
        Location location = new Location();
        location.setLatitude(19.43);
        location.setLongitude(-99.13);
        // GetLocationActivity must be the first screen the send button starts; the fixed location
        // is its answer.
        answer(form, form.findViewById(R.id.form_btnSend), GetLocationActivity.class, Activity.RESULT_OK,
                new Intent().putExtra("LOCATION", location));

        // With a location in hand the form starts SendActivity, which this helper then runs
        // itself.
        Intent sendIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(SendActivity.class.getName(), sendIntent.getComponent().getClassName());
        SendActivity sender = Robolectric.buildActivity(SendActivity.class, sendIntent).setup().get();
        // Polls at most 400 times at 25 ms, about 10 seconds. The sleep gives the background send
        // time to run, and idle() delivers its main-thread callbacks. If the limit is reached, the
        // result is still forwarded and the caller's assertions catch the failure.
        for (int i = 0; i < 400 && !sender.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The form gets exactly the code and intent SendActivity finished with, as the framework
        // would deliver them.
        shadowOf(form).receiveResult(sendIntent, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static State resultState(Activity a) {
        // Reads the serialized State the activity put in its result intent. It needs the activity
        // to have set a result intent.
        return (State) shadowOf(a).getResultIntent().getSerializableExtra("STATE");
    }

    @Test
    public void fillAndSendFormFromTheList() throws Exception {  // J16
        CompanyServer server = TestSupport.startServer();
        try {
            TestSupport.login(app(), server);
            installForm();

            ListFormsActivity list = Robolectric.buildActivity(ListFormsActivity.class,
                    new Intent(app(), ListFormsActivity.class).putExtra("STATE", State.Load(app()))).setup().get();
            ListView lst = list.findViewById(R.id.listforms_list);
            assertEquals("Visita", lst.getAdapter().getItem(0));
            // Picking row 0 starts FormActivity for a result. The test builds that activity from
            // the same intent, so it gets the extras the list chose.
            lst.performItemClick(null, 0, 0);
            Intent formIntent = shadowOf(list).getNextStartedActivityForResult().intent;
            FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();

            ((EditText) view(form, "F1")).setText("Laura Gómez");
            ((EditText) view(form, "F2")).setText("12");
            choose(form, "F3", "Si");
            // The date screen's TYPE extra must be 5. GregorianCalendar months are zero-based, so
            // month index 11 shows as "-12-" in the button text.
            Intent date = answer(form, view(form, "F5"), CaptureDateTimeActivity.class, Activity.RESULT_OK,
                    new Intent().putExtra("FINAL", new GregorianCalendar(2026, 11, 24).getTimeInMillis()));
            assertEquals(5, date.getIntExtra("TYPE", 0));
            assertEquals("2026-12-24", ((Button) view(form, "F5")).getText().toString());

            // Page 2: a photo (the camera's part done here, as the host would) and a signature.
            answer(form, form.findViewById(R.id.form_btnPage), ListPagesActivity.class, Activity.RESULT_OK,
                    new Intent().putExtra("SELECTED_PAGE", 1));
            // SELECTED_PAGE 1 moves the form to its second page, where fields F6 and F7 live.
            File[] photos = new File[2];
            // Each click on F6 starts an image-capture intent with an EXTRA_OUTPUT Uri. The test
            // writes bytes to the pictures-directory file named by that Uri's last segment, then
            // answers RESULT_OK with null data, since the photo is already in the output file.
            for (int p = 0; p < 2; p++) {
                view(form, "F6").performClick();
                Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
                Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                photos[p] = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
                Files.write(photos[p].toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
                shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
            }
            // The second photo is removed in the viewer while the list screen is recreated (rotated).
            view(form, "F6_VER").performClick();
            Intent pictures = shadowOf(form).getNextStartedActivityForResult().intent;
            // The controller is kept rather than only its activity, because recreate() is called
            // on it later.
            ActivityController<ListPicturesActivity> viewer = Robolectric.buildActivity(ListPicturesActivity.class, pictures).setup();
            ((ListView) viewer.get().findViewById(R.id.listpictures_optionlist)).performItemClick(null, 1, 1);
            Intent shown = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
            // The result is delivered to the recreated instance, so the pending pick must survive
            // the recreation for the photo to be deleted.
            viewer.recreate();
            shadowOf(viewer.get()).receiveResult(shown, Activity.RESULT_OK, null);
            // Going back finishes the list with the result the form then receives, updating the
            // photo count.
            viewer.get().onBackPressed();
            shadowOf(form).receiveResult(pictures, shadowOf(viewer.get()).getResultCode(), shadowOf(viewer.get()).getResultIntent());
            // The button counts the photos left, one after the removal. The removed photo's file
            // is gone from disk while the kept one remains.
            assertEquals("Ver (1)", ((Button) view(form, "F6_VER")).getText().toString());
            assertTrue(photos[0].exists());
            assertFalse(photos[1].exists());

            view(form, "F7").performClick();
            Intent signIntent = shadowOf(form).getNextStartedActivityForResult().intent;
            SignatureActivity sign = Robolectric.buildActivity(SignatureActivity.class, signIntent).setup().get();
            // The pad is the first child of the signature container. The down, move and up events
            // draw one stroke so that there is something to save.
            View pad = ((ViewGroup) sign.findViewById(R.id.signature_pad)).getChildAt(0);
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 20, 0));
            sign.findViewById(R.id.signature_btnSave).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
            // The form puts the NAME extra on the intent, and the signature is saved as NAME plus
            // ".jpg" in the pictures directory, with non-zero length.
            String signature = signIntent.getStringExtra("NAME");
            assertTrue(new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), signature + ".jpg").length() > 0);
            shadowOf(form).receiveResult(signIntent, Activity.RESULT_OK, shadowOf(sign).getResultIntent());

            send(form);
            assertTrue(form.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // Only the first submission the server recorded for "forms" is inspected.
            JSONObject sent = new JSONObject(server.received("forms").get(0));
            assertEquals("Visita", sent.getString("formName"));
            JSONObject values = sent.getJSONObject("values");
            assertEquals("Laura Gómez", values.getString("F1"));
            assertEquals("12", values.getString("F2"));
            assertEquals("Si", values.getString("F3"));
            assertEquals("2026-12-24", values.getString("F5"));
            assertEquals(2, sent.getJSONArray("pictures").length());
            // Nothing is queued for resending because the server accepted the submission.
            assertEquals(0, resultState(form).getFormsToReSend().size());

            // The list hands the state back to MainActivity.
            shadowOf(list).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            // Once the form's result reaches the list, the list finishes with RESULT_OK and passes
            // the state on.
            assertTrue(list.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() throws Exception {  // J16
        // No server or login is needed here, because validation refuses the send before any screen
        // is started.
        FormActivity form = openForm(installForm());
        form.findViewById(R.id.form_btnSend).performClick();
        // Empty required fields are reported one at a time, in field order: filling F1 moves the
        // message on to F3.
        assertEquals("El campo 'Nombre del contacto' es requerido.", message());
        ((EditText) view(form, "F1")).setText("Laura");
        form.findViewById(R.id.form_btnSend).performClick();
        assertEquals("El campo '¿Hubo venta?' es requerido.", message());
        // No started activity proves the refusal stops before GetLocationActivity.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void dependencyRuleHidesAndShowsField() throws Exception {  // J16
        FormActivity form = openForm(installForm());
        // ROW_F4 is the row for field F4. Its visibility follows F3's value through the copied
        // DependencyRules.xml, and it starts hidden.
        View row = view(form, "ROW_F4");
        assertEquals(View.GONE, row.getVisibility());
        choose(form, "F3", "Si");
        assertEquals(View.VISIBLE, row.getVisibility());
        choose(form, "F3", "No");
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void formSentWhileServerDownIsQueuedAndResent() throws Exception {  // J16
        CompanyServer server = TestSupport.startServer();
        try {
            TestSupport.login(app(), server);
            // After login the base URL is pointed at port 1, where nothing listens, so the send
            // fails to connect.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("USER_SERVER_BASE", "http://127.0.0.1:1").commit();
            FormActivity form = openForm(installForm());
            ((EditText) view(form, "F1")).setText("Laura");
            choose(form, "F3", "No");
            send(form);
            // The form still finishes with RESULT_OK. The failed submission is queued in the
            // returned State, and the server has received nothing.
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            State state = resultState(form);
            assertEquals(1, state.getFormsToReSend().size());
            assertEquals(0, server.received("forms").size());

            // Logging in again points the app back at the server; the single delivery counted
            // below confirms it.
            TestSupport.login(app(), server);
            // RESEND true with the queued State makes SendActivity deliver the pending forms, and
            // it is polled the same way as in send.
            SendActivity resend = Robolectric.buildActivity(SendActivity.class, new Intent(app(), SendActivity.class)
                    .putExtra("STATE", state).putExtra("RESEND", true)).setup().get();
            for (int i = 0; i < 400 && !resend.isFinishing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, server.received("forms").size());
            // After the resend, the State SendActivity returns has an empty queue.
            assertEquals(0, resultState(resend).getFormsToReSend().size());
        } finally {
            server.stop();
        }
    }
}
