/*
 * Runs WMSMapRenderer against an in-process HTTP server on 127.0.0.1. The server records the path,
 * the decoded query and the Authorization header of the last request, and answers with a PNG, a
 * 401 or an XML exception report, depending on mode. Each test sets mode and any WMSAuth entries,
 * renders, then inspects the recorded request and the returned image; the reset after each test
 * restores png mode and clears credentials and records. One test also needs the PostGIS test
 * database to check that a query's envelope replaces the bbox.
 */
package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * WMSMapRenderer against a GetMap fixture on 127.0.0.1 that answers with a PNG of the asked
 * WIDTH×HEIGHT filled with {@link #FILL}, and keeps the last query and Authorization header.
 */
class WMSMapRendererTest {

    /**
     * The fixture's fill colour as 24-bit RGB; checks mask off alpha so the decoded image type
     * does not matter.
     */
    private static final int FILL = 0x1E90FF;

    /**
     * One server is shared by every test in the class; baseUrl carries the port the system
     * actually bound.
     */
    private static HttpServer server;
    private static String baseUrl;
    /** "png", "401" or "text": what the fixture answers. */
    private static volatile String mode = "png";
    /**
     * Volatile because the handler writes these on the server's dispatcher thread while the test
     * thread reads them.
     */
    private static volatile String lastPath;
    private static volatile Map<String, String> lastQuery;
    private static volatile String lastAuth;

    @BeforeAll
    static void startFixture() throws Exception {
        // Port 0 asks the system for any free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context catches every path, so tests can aim at /wms or /geoserver/wms
        // alike.
        server.createContext("/", WMSMapRendererTest::answer);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopFixture() {
        server.stop(0);
    }

    @AfterEach
    void reset() {
        // Clearing WMSAuth keeps a connection name registered in one test from being found by the
        // next.
        WMSAuth.clear();
        mode = "png";
        lastQuery = null;
        lastAuth = null;
    }

    /**
     * Splits the raw query on '&' and '=' before decoding each side, so an encoded '&' or '='
     * inside a value cannot split a pair.
     */
    private static void answer(final HttpExchange ex) throws java.io.IOException {
        final Map<String, String> q = new HashMap<String, String>();
        final String raw = ex.getRequestURI().getRawQuery();
        for (final String pair : (raw == null ? "" : raw).split("&")) {
            final int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name are skipped.
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // The request is recorded before any answer is built, so the 401 and text modes still
        // leave it visible to the test.
        lastPath = ex.getRequestURI().getPath();
        lastQuery = q;
        lastAuth = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body;
        int status = 200;
        if ("401".equals(mode)) {
            status = 401;
            body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
        } else if ("text".equals(mode)) {
            body = "<ServiceExceptionReport><ServiceException>Layer not defined</ServiceException>"
                    .concat("</ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
        } else {
            // In png mode the image is sized from the WIDTH and HEIGHT parameters; if either is
            // missing, parseInt throws and no response is written.
            final BufferedImage img = new BufferedImage(Integer.parseInt(q.get("WIDTH")),
                    Integer.parseInt(q.get("HEIGHT")), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = img.createGraphics();
            g.setColor(new Color(FILL));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            body = out.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", "text".equals(mode) ? "text/xml" : "image/png");
        // Passing the body length sends a fixed Content-Length, matching the single write below.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Fixes the layer, the format and the basemap "none" so each test varies only the service,
     * connection, size, bbox, CRS and version.
     */
    private static BufferedImage render(final String service, final String connection, final int w, final int h,
            final String bbox, final String crs, final String version) {
        return WMSMapRenderer.render(service, "topp:states", "", w, h, connection, bbox, crs, version,
                "image/png", "none");
    }

    /**
     * The centre pixel tells the fixture's PNG apart from an error image of the same size.
     */
    private static void assertFixtureImage(final BufferedImage img, final int w, final int h) {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        assertEquals(FILL, img.getRGB(w / 2, h / 2) & 0xFFFFFF, "the fixture's PNG, not an error image");
    }

    /**
     * Parses the recorded BBOX parameter into numbers, so it needs a request to have reached the
     * fixture.
     */
    private static double[] bbox() {
        return Arrays.stream(lastQuery.get("BBOX").split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    void emptyServiceUsesWmsAuthBaseUrlAndBasicCredentials() {
        // With an empty service URL the base URL comes from the WMSAuth entry; its trailing slash
        // is gone in the path the server sees.
        WMSAuth.put("demo", "alice", "s3cret", baseUrl + "/geoserver/wms/");
        final BufferedImage img = render("", "demo", 320, 200, "-10,40,5,50", "EPSG:4326", "1.3.0");

        assertFixtureImage(img, 320, 200);
        assertEquals("/geoserver/wms", lastPath);
        // Basic authentication: the Base64 encoding of the user and password, joined by a colon,
        // in UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:s3cret".getBytes(StandardCharsets.UTF_8)),
                lastAuth);
        assertEquals("GetMap", lastQuery.get("REQUEST"));
        assertEquals("topp:states", lastQuery.get("LAYERS"));
        assertEquals("320", lastQuery.get("WIDTH"));
        assertEquals("200", lastQuery.get("HEIGHT"));
        assertEquals("image/png", lastQuery.get("FORMAT"));
        // Without a basemap the PNG is asked opaque on white.
        assertEquals("false", lastQuery.get("TRANSPARENT"));
        assertEquals("0xFFFFFF", lastQuery.get("BGCOLOR"));
    }

    @Test
    void bboxAxisOrderFollowsVersionAndCrs() {
        // WMS 1.3.0 with EPSG:4326 puts latitude first, so minx,miny,maxx,maxy -10,40,5,50 is sent
        // as 40,-10,50,5.
        render(baseUrl + "/wms", null, 100, 80, "-10,40,5,50", "EPSG:4326", "1.3.0");
        assertEquals("40,-10,50,5", lastQuery.get("BBOX"));
        assertEquals("EPSG:4326", lastQuery.get("CRS"));
        // With a null connection, no credentials are looked up.
        assertNull(lastAuth, "no connection, no Authorization header");

        // Version 1.1.1 names the parameter SRS and keeps longitude first.
        render(baseUrl + "/wms", null, 100, 80, "-10,40,5,50", "EPSG:4326", "1.1.1");
        assertEquals("-10,40,5,50", lastQuery.get("BBOX"));
        assertEquals("EPSG:4326", lastQuery.get("SRS"));
        assertEquals("1.1.1", lastQuery.get("VERSION"));

        // CRS:84 is longitude/latitude in WMS 1.3.0 too.
        render(baseUrl + "/wms", null, 100, 80, "-10,40,5,50", "CRS:84", "1.3.0");
        assertEquals("-10,40,5,50", lastQuery.get("BBOX"));

        // A projected CRS keeps its order; a degree-sized bbox in it is sent as EPSG:4326.
        render(baseUrl + "/wms", null, 100, 80, "-1113194,4865942,556597,6446276", "EPSG:3857", "1.3.0");
        assertEquals("-1113194,4865942,556597,6446276", lastQuery.get("BBOX"));
        assertEquals("EPSG:3857", lastQuery.get("CRS"));
        // The same degree-sized box under EPSG:3857 is relabelled EPSG:4326 and then swapped as
        // 1.3.0 requires.
        render(baseUrl + "/wms", null, 100, 80, "-10,40,5,50", "EPSG:3857", "1.3.0");
        assertEquals("EPSG:4326", lastQuery.get("CRS"));
        assertEquals("40,-10,50,5", lastQuery.get("BBOX"));
    }

    @Test
    void mapSqlEnvelopeReplacesTheBboxArgument() throws Exception {
        // A random table name keeps concurrent runs against one database from colliding.
        final String table = "maptests_wms_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection con = DriverManager.getConnection(
                env("MELDAVEL_TEST_DB_URL", "jdbc:postgresql://localhost:5432/meldavel"),
                env("MELDAVEL_TEST_DB_USER", "meldavel"), env("MELDAVEL_TEST_DB_PASSWORD", "meldavel"));
                Statement st = con.createStatement()) {
            st.execute("CREATE TABLE " + table + " (id int, geom geometry(Point, 4326))");
            // The finally block drops the table even when an assertion fails.
            try {
                st.execute("INSERT INTO " + table + " VALUES (1, ST_GeomFromText('POINT(10 45)', 4326)),"
                        + " (2, ST_GeomFromText('POINT(12 46)', 4326))");
                // The extra connection and SQL make the rows' envelope override the world-sized
                // bbox argument.
                final BufferedImage img = WMSMapRenderer.render(baseUrl + "/wms", "topp:states", "", 400, 300,
                        null, "-180,-90,180,90", "EPSG:4326", "1.1.1", "png", "none", con,
                        "SELECT id, geom FROM " + table);
                // Width 2 and height 1 give padding of 0.16 and 0.08, so 10..12 becomes
                // 9.84..12.16 and 45..46 becomes 44.92..46.08.
                assertFixtureImage(img, 400, 300);
                // Envelope 10..12 × 45..46 padded by 8% of its width and height on each side.
                assertArrayEquals(new double[] {9.84, 44.92, 12.16, 46.08}, bbox(), 1e-9);

                // No rows: the bbox argument is used.
                WMSMapRenderer.render(baseUrl + "/wms", "topp:states", "", 400, 300, null, "0,0,20,50",
                        "EPSG:4326", "1.1.1", "png", "none", con, "SELECT id, geom FROM " + table + " WHERE id < 0");
                // With version 1.1.1 there is no axis swap, so the fallback bbox arrives exactly
                // as given.
                assertEquals("0,0,20,50", lastQuery.get("BBOX"));
            } finally {
                st.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    @Test
    void failuresGiveAnErrorImageOfTheAskedSize() {
        // A 401 with wrong credentials must still give an image of the requested size, just not
        // the fixture's fill.
        mode = "401";
        WMSAuth.put("demo", "alice", "wrong", baseUrl + "/wms");
        BufferedImage img = render("", "demo", 240, 160, "-10,40,5,50", "EPSG:4326", "1.3.0");
        assertEquals(240, img.getWidth());
        assertEquals(160, img.getHeight());
        assertNotEquals(FILL, img.getRGB(120, 80) & 0xFFFFFF);

        // A 200 answer with an XML body in place of a PNG is treated as a failure as well.
        mode = "text";
        img = render(baseUrl + "/wms", null, 200, 120, "-10,40,5,50", "EPSG:4326", "1.3.0");
        assertEquals(200, img.getWidth());
        assertEquals(120, img.getHeight());
        assertNotEquals(FILL, img.getRGB(100, 60) & 0xFFFFFF);

        // No service URL and no connection to take one from: no request, still an image.
        lastQuery = null;
        // The bbox is empty here too; lastQuery staying null shows no request reached the server.
        img = render("", "nosuchconnection", 90, 70, "", "EPSG:4326", "1.3.0");
        assertEquals(90, img.getWidth());
        assertEquals(70, img.getHeight());
        assertNull(lastQuery);
    }

    private static String env(final String name, final String def) {
        final String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }
}
