package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/** MapRenderer on the PostGIS test database, basemap {@code none} (no tiles are fetched). */
class MapRendererTest {

    /**
     * A fixed name is used, so createTable drops it first. A table left over from an interrupted
     * run would otherwise make CREATE fail.
     */
    private static final String TABLE = "maprenderer_test_features";
    /**
     * ORDER BY id keeps the draw order the same from run to run.
     */
    private static final String POLYGONS = "SELECT geom, kind, amount FROM " + TABLE
            + " WHERE GeometryType(geom) = 'POLYGON' ORDER BY id";
    private static final String POINTS = "SELECT geom, kind, amount FROM " + TABLE
            + " WHERE GeometryType(geom) = 'POINT' ORDER BY id";
    private static final int W = 400;
    private static final int H = 200;

    private static Connection con;

    @BeforeAll
    static void createTable() throws Exception {
        con = DriverManager.getConnection(
                env("MELDAVEL_TEST_DB_URL", "jdbc:postgresql://localhost:5432/meldavel"),
                env("MELDAVEL_TEST_DB_USER", "meldavel"),
                env("MELDAVEL_TEST_DB_PASSWORD", "meldavel"));
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + TABLE);
            st.execute("CREATE TABLE " + TABLE
                    + " (id serial PRIMARY KEY, kind text, amount double precision, geom geometry(Geometry, 4326))");
            // The polygons cover x 0..10 and 20..30, leaving a gap at x 10..20. All points lie on
            // y 20.
            st.execute("INSERT INTO " + TABLE + " (kind, amount, geom) VALUES"
                    + " ('forest', 5, ST_GeomFromText('POLYGON((0 0, 10 0, 10 10, 0 10, 0 0))', 4326)),"
                    + " ('lake', 50, ST_GeomFromText('POLYGON((20 0, 30 0, 30 10, 20 10, 20 0))', 4326)),"
                    + " ('town', 1, ST_GeomFromText('POINT(5 20)', 4326)),"
                    + " ('town', 10, ST_GeomFromText('POINT(15 20)', 4326)),"
                    + " ('town', 100, ST_GeomFromText('POINT(25 20)', 4326))");
        }
    }

    @AfterAll
    static void dropTable() throws Exception {
        if (con != null) {
            try (Statement st = con.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + TABLE);
            }
            con.close();
        }
    }

    /** The job: each polygon's interior point shows its category colour on a white background. */
    @Test
    void categorizedRenderPaintsEachPolygonInItsCategoryColour() throws Exception {
        final BufferedImage img = MapRenderer.render(con, POLYGONS, W, H,
                "{\"renderer\":\"CATEGORIZED\",\"field\":\"kind\",\"categories\":["
                        + "{\"value\":\"forest\",\"fill\":\"#228b22\"},{\"value\":\"lake\",\"fill\":\"#1e90ff\"}]}",
                "none");
        assertEquals(W, img.getWidth());
        assertEquals(H, img.getHeight());
        // The painter fits the polygons' envelope with MapRenderer's 8% padding.
        final MapViewport vp = MapViewport.fromEnvelope(new Envelope(0, 30, 0, 10), W, H, 0.08);
        int checked = 0;
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT kind, ST_X(ST_PointOnSurface(geom)), ST_Y(ST_PointOnSurface(geom))"
                        + " FROM " + TABLE + " WHERE GeometryType(geom) = 'POLYGON'")) {
            while (rs.next()) {
                // ST_PointOnSurface lies inside the polygon. The pixel is truncated to int, as
                // getRGB needs.
                final Coordinate px = vp.toPixel(new Coordinate(rs.getDouble(2), rs.getDouble(3)));
                // The expected colours are opaque, with alpha FF, as painted on the white frame.
                final int expected = "forest".equals(rs.getString(1)) ? 0xFF228B22 : 0xFF1E90FF;
                assertEquals(Integer.toHexString(expected),
                        Integer.toHexString(img.getRGB((int) px.x, (int) px.y)), rs.getString(1));
                checked++;
            }
        }
        assertEquals(2, checked);
        // Between the two polygons, and the top-left corner, is background.
        final Coordinate gap = vp.toPixel(new Coordinate(15, 5));
        assertEquals(0xFFFFFFFF, img.getRGB((int) gap.x, (int) gap.y));
        // Pixel (2, 2) falls in the blank band above the fitted envelope.
        assertEquals(0xFFFFFFFF, img.getRGB(2, 2));
    }

    /** The legend card sits in the top-right corner, with the class colours, only while showLegend is on. */
    @Test
    void graduatedLegendCardFollowsShowLegend() {
        // The closing brace is left off, so each render can append its own keys.
        final String sym = "{\"renderer\":\"graduated\",\"field\":\"amount\",\"classes\":3";
        // A taller frame: the points lie on one row at y 150, below the card's corner.
        final BufferedImage withLegend = MapRenderer.render(con, POINTS, W, 300, sym + "}", "none");
        final BufferedImage without = MapRenderer.render(con, POINTS, W, 300, sym + ",\"showLegend\":false}", "none");
        // The darkest class colour of the default blue ramp marks a legend row.
        final int darkest = 0xFF000000 | (8 << 16) | (81 << 8) | 156;
        boolean legendRow = false;
        boolean withoutBlank = true;
        // The scan covers the top 120 rows of the 150 rightmost columns. The points on row 150
        // cannot touch it.
        for (int y = 0; y < 120; y++) {
            for (int x = W - 150; x < W; x++) {
                legendRow |= withLegend.getRGB(x, y) == darkest;
                withoutBlank &= without.getRGB(x, y) == 0xFFFFFFFF;
            }
        }
        assertTrue(legendRow, "legend card with the class colours in the top-right corner");
        assertTrue(withoutBlank, "no legend card with showLegend false");
        // The top-left corner stays blank either way.
        assertEquals(0xFFFFFFFF, withLegend.getRGB(2, 2));
    }

    /** A heatmap weighted by a field keeps features at the lowest value, here the value all share. */
    @Test
    void heatmapOfEqualValuesStillShowsTheFeatures() {
        // Every row has amount 7, so the lowest and highest values coincide. The features must
        // still leave heat.
        final BufferedImage img = MapRenderer.render(con, "SELECT geom, 7 AS amount FROM " + TABLE
                + " WHERE GeometryType(geom) = 'POINT'", W, H,
                "{\"renderer\":\"heatmap\",\"field\":\"amount\",\"showLegend\":false}", "none");
        boolean heat = false;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Any non-white pixel counts. showLegend is false, so a legend card cannot be what
                // is found.
                heat |= img.getRGB(x, y) != 0xFFFFFFFF;
            }
        }
        assertTrue(heat, "heat blobs over the white frame");
    }

    /** Inside one session the same arguments hit the cache; transient sessions do not share it. */
    @Test
    void sameArgumentsInsideOneSessionReturnTheCachedImage() {
        MapRenderSession.begin("maprenderer-test");
        final BufferedImage first;
        final BufferedImage second;
        // end runs even if a render throws, so the session does not outlive this test.
        try {
            first = MapRenderer.render(con, POLYGONS, W, H);
            second = MapRenderer.render(con, POLYGONS, W, H);
        } finally {
            MapRenderSession.end();
        }
        assertSame(first, second);
        // Two cached error images would also pass assertSame. This check proves that a map was
        // drawn.
        assertFalse(first.getRGB(2, 2) == 0xFFFAFAFA, "a map, not the error image");
        // Outside a session, each call renders a new image.
        assertNotSame(MapRenderer.render(con, POLYGONS, W, H), MapRenderer.render(con, POLYGONS, W, H));
    }

    /** Bad SQL and bad symbology JSON give the error image of the asked size instead of throwing. */
    @Test
    void failuresReturnTheErrorImageOfTheAskedSize() {
        // Odd sizes show that the error image takes the asked width and height.
        final BufferedImage badSql = MapRenderer.render(con, "SELECT geom FROM maprenderer_no_such_table", 123, 45);
        final BufferedImage badJson = MapRenderer.render(con, POLYGONS, 77, 66, "{\"renderer\":", "none");
        assertEquals(123, badSql.getWidth());
        assertEquals(45, badSql.getHeight());
        assertEquals(77, badJson.getWidth());
        assertEquals(66, badJson.getHeight());
        // ErrorImage's light grey background, not a map's white frame.
        assertEquals(0xFFFAFAFA, badSql.getRGB(0, 0));
        assertEquals(0xFFFAFAFA, badJson.getRGB(0, 0));
    }

    private static String env(String name, String fallback) {
        final String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }
}
