/*
 * Unit tests for the logic package under Robolectric: the distance formula, the permission lists,
 * the SAX handlers, the HTTP client and the location-tracking service. The HTTP and service tests
 * run a JDK HttpServer on loopback. That server records request bodies and can signal each handled
 * request through a latch. tearDown stops it after each test.
 */
package fenmetor.apps.mapcel.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.model.FormDataUpdate;
import fenmetor.apps.mapcel.model.MultiProcessVariablesDS;
import fenmetor.apps.mapcel.model.PrecaptureDS;

@RunWith(RobolectricTestRunner.class)
public class LogicTest {

    /**
     * One server per test, created by startServer; stays null in tests that start none.
     */
    private HttpServer _server;

    @After
    public void tearDown() {
        if (_server != null)
            _server.stop(0);
    }

    private String startServer(String path, int code, byte[] body, boolean gzip, List<String> received, CountDownLatch latch) throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext(path, exchange -> {
            InputStream is = exchange.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            if (received != null) received.add(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            if (gzip) exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // A length of -1 tells HttpServer that no response body follows; an empty body would
            // otherwise need a length of 0 and a stream to close.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
            // Counting down after recording means a successful await guarantees the body is
            // already in the list.
            if (latch != null) latch.countDown();
        });
        _server.start();
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /**
     * Feeds the XML as UTF-8 bytes into a fresh SAX parser and returns the same handler, so the
     * caller can read its result in one expression.
     */
    private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void distanceIsHaversineMetres() {
        // Identical points give 0 m.
        assertEquals(0.0, Common.distance(19.43, -99.13, 19.43, -99.13), 1e-6);
        // One degree of latitude on a 6371 km sphere.
        assertEquals(111195.0, Common.distance(0, 0, 1, 0), 1.0);
        double d = Common.distance(19.4326, -99.1332, 19.4270, -99.1677);
        // Swapping start and end must give the same distance, and these two points lie between 3.5
        // and 3.8 km apart.
        assertEquals(d, Common.distance(19.4270, -99.1677, 19.4326, -99.1332), 1e-6);
        assertTrue(d > 3500 && d < 3800);
    }

    @Test
    public void permissionListsByStage() {
        String bg = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        // Background location must stay out of the single list and out of stage 1; stage 2 is
        // exactly that one permission.
        assertFalse(Arrays.asList(Common.PERMISSIONS).contains(bg));
        assertFalse(Arrays.asList(Common.PERMISSIONS_Q_STAGE_1).contains(bg));
        assertTrue(Arrays.asList(Common.PERMISSIONS_Q_STAGE_1).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Arrays.asList(Common.PERMISSIONS_Q_STAGE_1).contains(Manifest.permission.CAMERA));
        assertArrayEquals(new String[]{bg}, Common.PERMISSIONS_Q_STAGE_2);
        List<String> total = new ArrayList<>(Arrays.asList(Common.PERMISSIONS_Q_STAGE_1));
        total.addAll(Arrays.asList(Common.PERMISSIONS_Q_STAGE_2));
        // The total list is stage 1 followed by stage 2, in that order.
        assertEquals(total, Arrays.asList(Common.PERMISSIONS_Q_TOTAL));

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Common.hasPermissions(app, Common.PERMISSIONS_Q_STAGE_1));
        shadowOf(app).grantPermissions(Common.PERMISSIONS_Q_STAGE_1);
        assertTrue(Common.hasPermissions(app, Common.PERMISSIONS_Q_STAGE_1));
        // Granting stage 1 alone is not enough for the total, because background location is still
        // missing.
        assertFalse(Common.hasPermissions(app, Common.PERMISSIONS_Q_TOTAL));
    }

    @Test
    public void parsesStatusAndPreferences() throws Exception {
        // Items are grouped under their list name and kept in document order; a list name absent
        // from the XML gives null, not an empty list.
        Map<String, ArrayList<XMLStatusHandler.NameValue>> status = parse(
                "<statuslist><list name=\"Transaccion\"><item name=\"TR01\" value=\"Venta\"/><item name=\"TR02\" value=\"Cobro\"/></list>"
                        + "<list name=\"Intermedia\"><item name=\"IN01\" value=\"En espera\"/></list></statuslist>",
                new XMLStatusHandler()).GetData();
        assertEquals(2, status.get("Transaccion").size());
        assertEquals("TR02", status.get("Transaccion").get(1).getName());
        assertEquals("Cobro", status.get("Transaccion").get(1).getValue());
        assertEquals("En espera", status.get("Intermedia").get(0).getValue());
        assertNull(status.get("CambiarComida"));

        Map<String, String> prefs = parse("<preferences><pref name=\"ACCESS_PASSWORD\" value=\"1234\"/><pref name=\"TRANS_QTY\" value=\"\"/></preferences>",
                new XMLSyncPreferencesHandler()).GetData();
        assertEquals("1234", prefs.get("ACCESS_PASSWORD"));
        // An empty attribute is kept as "" rather than dropped, so both entries count.
        assertEquals("", prefs.get("TRANS_QTY"));
        assertEquals(2, prefs.size());
    }

    @Test
    public void parsesUpdatesAndFolio() throws Exception {
        ArrayList<FormDataUpdate> updates = parse("<updates><update record=\"abc-1\">Pedido 55 &amp; entregado</update><update record=\"abc-2\"/></updates>",
                new XMLUpdateFormDataHandler()).GetData();
        assertEquals(2, updates.size());
        assertEquals("abc-1", updates.get(0).getRecordId());
        // The parsed text has the entity already decoded, and an update element with no content
        // yields "".
        assertEquals("Pedido 55 & entregado", updates.get(0).getData());
        assertEquals("", updates.get(1).getData());

        PrecaptureDS.Folio folio = parse("<folio id=\"1001\" form=\"1\" formName=\"Visita\" pdi=\"C001\" pdiName=\"Farmacia Centro\" lat=\"19.43\" lon=\"-99.13\">"
                + "<value field=\"F1\">texto</value><value field=\"F3\">Si</value></folio>", new XMLPrecaptureHandler()).getFolio();
        assertEquals(1001L, folio.getId());
        assertEquals(1, folio.getFormId());
        assertEquals("Visita", folio.getFormName());
        assertEquals("C001", folio.getPdiCode());
        assertEquals("Farmacia Centro", folio.getPdiName());
        assertEquals(19.43, folio.getPdiLatitude(), 1e-9);
        assertEquals(-99.13, folio.getPdiLongitude(), 1e-9);
        // Numeric attributes are parsed into typed fields, and field values keep document order.
        assertEquals(Arrays.asList("F1", "F3"), new ArrayList<>(folio.getValues().keySet()));
        assertEquals("texto", folio.getValues().get("F1"));
    }

    @Test
    public void httpClientFailuresGiveNull() throws Exception {
        String base = startServer("/", 500, "boom".getBytes(StandardCharsets.UTF_8), false, null, null);
        // A 500 response gives null for both GET and POST, not an exception.
        assertNull(HttpClient.get("TEST", base + "/x"));
        assertNull(HttpClient.post("TEST", base + "/x", "{}"));

        int port;
        // Takes a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertNull(HttpClient.get("TEST", "http://127.0.0.1:" + port + "/x"));
        // download signals the same failure with false.
        assertFalse(HttpClient.download("TEST", "http://127.0.0.1:" + port + "/x",
                new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "x.bin")));
    }

    @Test
    public void httpClientDecodesGzip() throws Exception {
        // The ñ checks that the decompressed bytes are read as UTF-8.
        String json = "{\"response\":0,\"categories\":[],\"name\":\"Guadalajara \u00f1\"}";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String base = startServer("/", 200, bos.toByteArray(), true, null, null);
        // The body is sent gzipped with a Content-Encoding header, and getCompressed must return
        // the plain text unchanged.
        assertEquals(json, HttpClient.getCompressed("TEST", base + "/pdis"));
    }

    @Test
    public void trackingServicePostsPositions() throws Exception {
        // Copy-on-write, because the server thread adds while the test thread reads.
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch latch = new CountDownLatch(1);
        // The token is part of the context path, so a request is recorded only if the service
        // builds its URL from LOGIN_TOKEN and USER_SERVER_BASE.
        String base = startServer("/api/v1.0/devices/TOK123/positions", 200, "200".getBytes(StandardCharsets.UTF_8), false, received, latch);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Common.PERMISSIONS_Q_TOTAL);
        MultiProcessVariablesDS mpds = new MultiProcessVariablesDS(app);
        mpds.open();
        // The service reads its settings from the multi-process store, so they are written there
        // before it starts.
        mpds.set("LOGIN_TOKEN", "TOK123");
        mpds.set("USER_SERVER_BASE", base);
        mpds.close();

        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<GCoreService> controller = Robolectric.buildService(GCoreService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(19.43);
        loc.setLongitude(-99.13);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered with the shadow location manager, and the
        // idle runs their callbacks.
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();

        // The post is made off the main thread, so the test waits up to 10 seconds for the handler
        // to count down.
        assertTrue("no position posted", latch.await(10, TimeUnit.SECONDS));
        JSONObject body = new JSONObject(received.get(0));
        assertEquals(19.43, body.getDouble("lat"), 1e-9);
        assertEquals(-99.13, body.getDouble("lon"), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, body.getString("provider"));

        // Once stopped, positions are no longer taken.
        controller.destroy();
        // A later timestamp makes this a new fix rather than the one already sent.
        loc.setTime(System.currentTimeMillis() + 120000);
        shadowOf(lm).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a stray post time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, received.size());
    }
}
