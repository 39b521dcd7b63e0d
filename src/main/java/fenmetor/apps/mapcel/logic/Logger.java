/*
 * Each log call writes to android.util.Log and then, under the class lock, appends a timestamped
 * line to a file in the app's private files folder. The file path comes from the context stored by
 * init; until then getFile gives null and the file copy is skipped. The file only shrinks when
 * manageLog is called and finds it over the limit, which deletes it outright.
 */
package fenmetor.apps.mapcel.logic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android.util.Log plus a copy of each message in <filesDir>/log.txt (mailed by MainActivity).
 * Before init only android.util.Log is written.
 */
public class Logger {

    private static final String LOG_FILE = "log.txt";
    /**
     * 1 MiB in bytes.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024;

    private static Context _context;

    public static void init(Context context) {
        // The application context is kept, so no activity is held past its life.
        _context = context.getApplicationContext();
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void AppendLog(String text) {
        Log.i("MAPCEL", text);
        write("I", "MAPCEL", text);
    }

    // Starts the file anew once it has grown past MAX_LOG_SIZE.
    public static synchronized void manageLog() {
        File file = getFile();
        if (file != null && file.exists() && file.length() > MAX_LOG_SIZE) {
            // Deleting rather than trimming drops every earlier line; the next write starts a new
            // file.
            file.delete();
        }
    }

    private static File getFile() {
        if (_context == null)
            return null;
        return new File(_context.getFilesDir(), LOG_FILE);
    }

    /**
     * Shares the class lock with manageLog, so a delete never falls in the middle of an append.
     */
    private static synchronized void write(String level, String tag, String msg) {
        File file = getFile();
        if (file == null)
            return;

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opened in append mode and closed after each line, so the line is flushed to the file
        // when the call returns; the line reads "time level/tag: msg".
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception ex) {
            // Failures go only to android.util.Log, never back through write, so a broken file
            // cannot recurse.
            Log.e("LOGGER", "Cannot write log: " + ex.getMessage());
        }
    }
}
