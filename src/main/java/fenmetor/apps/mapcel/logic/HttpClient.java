/*
 * A thin wrapper over HttpURLConnection: get, getCompressed and post all go through request.
 * request opens a connection with fixed timeouts and no cache, writes a JSON body when there is
 * one, and reads the whole reply as UTF-8, unzipping it when gzip was asked for. download streams
 * a 200 reply straight into a file instead. A non-200 reply has its error stream read through
 * getString so its text reaches the log, and every exception is caught, logged with the caller's
 * tag and turned into null or false.
 */
package fenmetor.apps.mapcel.logic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Plain HTTP calls. Each gives the body on HTTP 200 and null (false for download) on any other
 * answer or failure, which is logged with the caller's tag.
 */
public class HttpClient {

    /**
     * Milliseconds for both the connect and the read timeout; the read limit applies to each
     * blocked read, not to the whole transfer.
     */
    private static final int TIMEOUT = 15000;

    public static String get(String tag, String url) {
        return request(tag, url, null, false);
    }

    public static String getCompressed(String tag, String url) {
        return request(tag, url, null, true);
    }

    public static String post(String tag, String url, String jsonBody) {
        return request(tag, url, jsonBody, false);
    }

    public static boolean download(String tag, String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                // getErrorStream can be null; getString turns that into "".
                Logger.e(tag, "Cannot download " + url + ". CODE: " + response + " ERROR: " + getString(tag, connection.getErrorStream()));
                return false;
            }

            // Copied in 8 KB chunks; FileOutputStream creates the file or truncates an existing
            // one first.
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e(tag, "Cannot download " + url + ". EXCEPTION: " + e.toString());
            return false;
        } finally {
            // Runs on success, on a bad code and on an exception alike; connection is null only
            // when open itself failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    // Reads the whole stream as UTF-8; a null stream gives "".
    public static String getString(String tag, InputStream stream) {
        if (stream == null)
            return "";

        try {
            // readAll closes the stream even when reading fails.
            return readAll(stream);
        } catch (Exception e) {
            Logger.e(tag, "Cannot read stream: " + e.toString());
            return "";
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // All bytes are gathered before decoding, so a multi-byte character split across two
            // reads stays whole.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }

    private static String request(String tag, String url, String body, boolean compressed) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // With this flag the reply is always passed through GZIPInputStream, which throws on a
            // body that is not gzip and so gives null.
            if (compressed)
                connection.setRequestProperty("Accept-Encoding", "gzip");

            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // A non-null body switches to POST; a null body leaves the default GET.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length is the UTF-8 byte count, not the character count; e.g. "ñ" is 1
                // character but 2 bytes.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(data);
                }
            }

            // Sends the request if it has not gone yet, then waits for the status line.
            int response = connection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                Logger.e(tag, "Request failed " + url + ". CODE: " + response + " ERROR: " + getString(tag, connection.getErrorStream()));
                return null;
            }

            InputStream is = connection.getInputStream();
            if (compressed)
                is = new GZIPInputStream(is);
            // readAll closes the stream, so a wrapping GZIPInputStream closes the connection
            // stream too.
            return readAll(is);
        } catch (Exception e) {
            Logger.e(tag, "Request failed " + url + ". EXCEPTION: " + e.toString());
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
