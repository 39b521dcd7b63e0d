/*
 * Launches the app's launcher activity under Robolectric with native graphics, the way a device
 * would start it. The app is pointed at a local company-server stub first. The test then prints
 * the visible texts of the first screen and writes a PNG of it to target/. TestSupport provides
 * the stub server and the permission grants.
 */
package fenmetor.apps.mapcel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fenmetor.stubs.server.CompanyServer;

/** Starts the app as a host would: `mvn test -Dtest=StartApp`. Screenshots go to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Starts the stub server, stores its URL and grants permissions before launching, so the first
     * screen sees a configured app. The finally block stops the server even when a step throws.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CompanyServer server = TestSupport.startServer();
        try {
            // commit() writes synchronously, so the value is in place before the activity reads
            // preferences.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("LOGIN_SERVER", server.getBaseUrl()).commit();
            TestSupport.grantAll(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity login = launch(launch);
            show(login, "start-login");
        } finally {
            server.stop();
        }
    }

    /**
     * Resolves the activity class named by the intent's component and drives it through create,
     * start and resume with setup(). It returns the live instance.
     */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the visible texts of the screen and writes target/NAME.png. */
    private static void show(Activity activity, String name) throws Exception {
        // Runs the pending main-looper tasks, so any queued layout or UI updates are applied
        // before texts are read and the frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // Sized from the decor view, which has been laid out by the time setup() has returned.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/" + name + ".png");
    }

    /**
     * Walks the tree depth first and skips any view that is not shown, along with its children.
     * Buttons extend TextView, so their labels print too. Empty texts are left out.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() > 0) System.out.println("   " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
