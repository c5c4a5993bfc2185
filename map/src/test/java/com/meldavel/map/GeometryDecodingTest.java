package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Struct;

import net.postgis.jdbc.PGgeometry;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.util.PGobject;

/**
 * Geometry decoding through {@link GeometryCodec} and the geometry functions of
 * {@link MeldaVelFunctions}. No table is made: the PostGIS test selects literals only.
 */
class GeometryDecodingTest {

    /**
     * The default factory gives SRID 0. That is why the SRID is asserted apart from the
     * coordinates.
     */
    private static final GeometryFactory GF = new GeometryFactory();
    private static final String CELL = "POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))";

    @Test
    void geometryFunctionsDecodeEwktAndMeasureGeodeticArea() {
        String cell = "SRID=4326;" + CELL;
        // A 1 deg x 1 deg cell on the equator: the WGS84 quadrangle between latitudes 0 and 1 is
        // dLon * b^2 / 2 * [q(1 deg) - q(0)] = 12,308.46 km^2 (q the authalic function); the
        // geodesic top edge bulges poleward by a few meters, adding about 0.3 km^2.
        assertEquals(12_308.8e6, MeldaVelFunctions.areaSquareMeters(cell, null), 1e6);
        // The planar measures are in coordinate units: the unit cell has area 1 and perimeter 4.
        assertEquals(1.0, MeldaVelFunctions.area(cell), 1e-12);
        assertEquals(4.0, MeldaVelFunctions.length(cell), 1e-12);
        assertTrue(MeldaVelFunctions.intersects(cell, "POINT(0.5 0.5)"));
        assertFalse(MeldaVelFunctions.intersects(cell, "POINT(2 2)"));
        assertEquals(4326, MeldaVelFunctions.srid(cell));
    }

    @Test
    void eachKindOfValueTakesItsDecodingPath() throws Exception {
        WKBReader wkb = new WKBReader(GF);
        WKTReader wkt = new WKTReader(GF);
        Geometry cell = wkt.read(CELL);
        Geometry point = wkt.read("POINT(1 2)");

        // PostGIS hex EWKB (as ST_AsEWKB gives it). A PostGIS column's type name "geometry" sets
        // the SQL Server and Snowflake flags in GeometryLoader, so the value must win over them.
        PGobject ewkb = new PGobject();
        ewkb.setType("geometry");
        ewkb.setValue("0101000020110F0000000000000000F03F0000000000000040");
        // The SRID comes from the EWKB header, 3857, and not from any default.
        assertDecoded(point, 3857, GeometryCodec.parse(ewkb, null, false, true, true, wkb, wkt));
        assertDecoded(point, 4326, GeometryCodec.toGeometry(new PGgeometry("SRID=4326;POINT(1 2)"), null));

        // MySQL: 4-byte little-endian SRID, then plain WKB.
        byte[] body = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(cell);
        // The byte order is set before putInt, so the SRID prefix is little-endian like the WKB
        // body.
        byte[] mysql = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4326).put(body).array();
        assertDecoded(cell, 4326, GeometryCodec.toGeometry(mysql, null));

        // GeoPackage: magic "GP", version 0, flags 0x03 (little endian, XY envelope), SRID,
        // envelope minx/maxx/miny/maxy, then WKB. GeometryLoader sets the Snowflake flag for any
        // column typed GEOMETRY, as a GeoPackage column may be, so the header must win over it.
        byte[] gpkg = ByteBuffer.allocate(8 + 32 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) 0x03).putInt(27700)
                .putDouble(0).putDouble(1).putDouble(0).putDouble(1).put(body).array();
        assertDecoded(cell, 27700, GeometryCodec.parse(gpkg, null, false, false, true, wkb, wkt));

        // Snowflake GeoJSON: no crs member, so JTS's reader gives WGS84.
        String geoJson = "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[1,0],[1,1],[0,1],[0,0]]]}";
        assertDecoded(cell, 4326, GeometryCodec.parse(geoJson, null, false, false, true, wkb, wkt));

        // SQL Server's native serialization, made by its own driver.
        byte[] sqlServer = com.microsoft.sqlserver.jdbc.Geometry.STGeomFromText(CELL, 3857).serialize();
        // The driver's serialization carries the SRID given here, 3857, and that SRID must survive
        // decoding.
        assertDecoded(cell, 3857, GeometryCodec.parse(sqlServer, null, false, true, false, wkb, wkt));

        // A StringBuilder is a CharSequence but not a String. It has no decoding path, so the
        // message names its class.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> MeldaVelFunctions.area(new StringBuilder(CELL)));
        assertTrue(unknown.getMessage().startsWith("Unable to decode geometry from java.lang.StringBuilder"),
                unknown.getMessage());
        // A JTS ParseException comes back as SQLException and so carries its own message.
        IllegalArgumentException broken = assertThrows(IllegalArgumentException.class,
                () -> MeldaVelFunctions.srid("SRID=4326;POLYGON((0 0, 1 0"));
        assertTrue(broken.getMessage().startsWith("Unable to decode geometry: "), broken.getMessage());
    }

    /** Oracle SDO_GEOMETRY and DB2 structs, as their drivers hand them over. */
    @Test
    void oracleAndDb2StructsDecodeEveryPart() throws Exception {
        WKTReader wkt = new WKTReader(GF);
        // (offset, etype, interpretation) triplets over 2D ordinates, gtype digit 1 the dimension.
        assertDecoded(wkt.read("LINESTRING(0 0, 1 1, 2 0)"), 4326, GeometryCodec.toGeometry(struct("MDSYS.SDO_GEOMETRY",
                2002, 4326, null, new Integer[] {1, 2, 1}, new Integer[] {0, 0, 1, 1, 2, 0}), null));
        // Offset 11 is the x of the sixth point, where the interior ring (etype 2003) starts. A
        // null SRID gives 0. equalsExact compares vertex order, so the rings keep their stored
        // order.
        assertDecoded(wkt.read("POLYGON((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))"), 0,
                GeometryCodec.toGeometry(struct("MDSYS.SDO_GEOMETRY", 2003, null, null,
                        new Integer[] {1, 1003, 1, 11, 2003, 1},
                        new Integer[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2}), null));
        // Two optimized rectangles (interpretation 3), each stored as two corners.
        assertDecoded(wkt.read("MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)), ((5 5, 7 5, 7 6, 5 6, 5 5)))"), 0,
                GeometryCodec.toGeometry(struct("MDSYS.SDO_GEOMETRY", 2007, null, null,
                        new Integer[] {1, 1003, 3, 5, 1003, 3}, new Integer[] {0, 0, 1, 1, 5, 5, 7, 6}), null));
        // A DB2 struct's name attribute comes before its WKB.
        assertDecoded(wkt.read(CELL), 0, GeometryCodec.toGeometry(struct("DB2GSE.ST_POLYGON",
                "Central park", new WKBWriter().write(wkt.read(CELL))), null));
    }

    private static Struct struct(String typeName, Object... attributes) {
        // getSQLTypeName answers the type name. Every other call, getAttributes included, answers
        // the attributes array.
        return (Struct) Proxy.newProxyInstance(Struct.class.getClassLoader(), new Class<?>[] {Struct.class},
                (proxy, method, args) -> "getSQLTypeName".equals(method.getName()) ? typeName : attributes);
    }

    @Test
    void projectedAreaOverPostgisEqualsStArea() throws Exception {
        // Shoelace: the 2500 x 1200 rectangle gives 3,000,000 m^2, and the roof triangle (base
        // 2500, height 1800) gives 2,250,000 m^2, for 5,250,000 in all.
        String ewkt = "SRID=3857;POLYGON((0 0, 2500 0, 2500 1200, 900 3000, 0 1200, 0 0))";
        // This needs a reachable PostGIS. The environment variables override the local defaults.
        try (Connection con = DriverManager.getConnection(
                env("MELDAVEL_TEST_DB_URL", "jdbc:postgresql://localhost:5432/meldavel"),
                env("MELDAVEL_TEST_DB_USER", "meldavel"),
                env("MELDAVEL_TEST_DB_PASSWORD", "meldavel"));
             PreparedStatement ps = con.prepareStatement(
                     "SELECT ST_GeomFromEWKT(?), ST_Area(ST_GeomFromEWKT(?))")) {
            ps.setString(1, ewkt);
            ps.setString(2, ewkt);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                Object stored = rs.getObject(1);
                double stArea = rs.getDouble(2);
                assertEquals(5_250_000.0, stArea, 1e-6);
                assertTrue(stored instanceof PGobject, stored.getClass().getName());
                // The PostGIS value is bound as it is; the EWKT text is rebuilt from WKT and SRID.
                assertEquals(stArea, MeldaVelFunctions.areaSquareMeters(stored, con), 1e-6);
                assertEquals(stArea, MeldaVelFunctions.areaSquareMeters(ewkt, con), 1e-6);
            }
        }
    }

    private static void assertDecoded(Geometry expected, int srid, Geometry actual) {
        // equalsExact ignores the SRID and allows no tolerance, so the coordinates must match
        // exactly and the SRID is checked separately.
        assertTrue(actual != null && expected.equalsExact(actual), () -> String.valueOf(actual));
        assertEquals(srid, actual.getSRID());
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
