/*
 * Shared test helpers. One starts the company-server stub on a throwaway copy of its data, so
 * tests can change data without touching the source tree. Another writes the preferences and
 * multi-process variables a successful login would leave. A third polls until a progress dialog
 * closes, and a fourth grants the full permission set. StartApp and other tests combine these:
 * start the server, then log in or grant, then drive activities.
 */
package fenmetor.apps.mapcel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;
import fenmetor.stubs.server.CompanyServer;

/** Helpers shared by the tests: the company server stand-in, a stored login, granted permissions. */
public class TestSupport {

    /** Copies stubs/server/data to a temp dir and starts the stand-in on a free 127.0.0.1 port. */
    public static CompanyServer startServer() {
        try {
            // A relative path, so it is resolved against the working directory of the test run.
            Path source = Paths.get("stubs", "server", "data");
            Path target = Files.createTempDirectory("mapcel-server");
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied. The stream is closed by try-with-resources.
            try (Stream<Path> paths = Files.walk(source)) {
                Iterator<Path> it = paths.iterator();
                while (it.hasNext()) {
                    Path p = it.next();
                    // Resolves by string so the copy mirrors the source layout. The root itself
                    // relativizes to an empty path and maps to target, which createDirectories
                    // accepts because it already exists.
                    Path dest = target.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.copy(p, dest);
                    }
                }
            }
            // Port 0 lets the stub pick a free port, which the caller reads back through
            // getBaseUrl().
            return CompanyServer.start(0, target.toFile());
        } catch (IOException e) {
            // Wrapped as unchecked, so callers need no throws clause; a missing data directory
            // fails the test here.
            throw new RuntimeException(e);
        }
    }

    /** Stores what LoginActivity stores after user "demo" logged in against server. */
    public static void login(Context ctx, CompanyServer server) {
        login(ctx, server, "demo", "TOKEN-DEMO");
    }

    /** Same for another user of stubs/server/data/users.txt (e.g. "inactivo", "TOKEN-INACTIVO"). */
    public static void login(Context ctx, CompanyServer server, String user, String token) {
        // The same base URL goes into every server key below, so every server the app uses reaches
        // the one stub.
        String base = server.getBaseUrl();
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        ed.putString("LOGIN_SERVER", base);
        ed.putString("LOGIN_USER", user);
        ed.putString("LOGIN_TOKEN", token);
        // Records now as the login time, so the stored login looks fresh.
        ed.putLong("LOGIN_TIME", System.currentTimeMillis());
        ed.putString("USER_SERVER_BASE", base);
        ed.putString("USER_SERVER_AUX1", base);
        ed.putString("USER_SERVER_AUX2", base);
        // Written synchronously, so activities started right after see these values.
        ed.commit();

        // The token, base and user are also written to the multi-process store, which code reads
        // separately from the preferences. It is opened before the writes and closed after.
        MultiProcessVariablesDS vars = new MultiProcessVariablesDS(ctx);
        vars.open();
        vars.set("LOGIN_TOKEN", token);
        vars.set("USER_SERVER_BASE", base);
        vars.set("LOGIN_USER", user);
        vars.close();
    }

    /** Lets the AsyncTask of the showing progress dialog (sync or download) finish. */
    public static void waitTask() throws InterruptedException {
        // Idles once before checking, so a dialog that an async task has just posted is already
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 800 times 25 ms, about 20 seconds. It stops as soon as the latest dialog
        // is not a showing ProgressDialog. A timeout returns quietly, and the caller's assertions
        // report the failure.
        for (int i = 0; i < 800; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof ProgressDialog) || !d.isShowing()) break;
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void grantAll(Application app) {
        // PERMISSIONS_Q_TOTAL is stage 1 followed by the background-location stage, as LogicTest
        // checks.
        shadowOf(app).grantPermissions(Common.PERMISSIONS_Q_TOTAL);
    }
}
