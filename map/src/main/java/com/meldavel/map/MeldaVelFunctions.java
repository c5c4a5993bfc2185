/*
 * Static helpers for expressions, in two groups. The geometry functions turn any input into a JTS
 * geometry through require, which calls GeometryCodec, and then hand the work to JTS.
 * areaSquareMeters instead picks between a WGS84 geodetic area from GeographicLib, PostGIS ST_Area
 * over the given connection, and the plain planar area. The scalar converters turn numbers, text
 * and dates into typed values; blank input gives null and most text that cannot be parsed also
 * gives null rather than an exception. Each geometry overload without a Connection passes null to
 * the full form, and no state is shared between calls.
 */
package com.meldavel.map;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.postgis.jdbc.PGgeometry;
import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.postgresql.util.PGobject;

/**
 * Geometry and scalar conversion functions.
 *
 * <p>Geometry functions decode their inputs through {@link GeometryCodec}.</p>
 */
public final class MeldaVelFunctions {

    /**
     * Every member is static, so the constructor is private and no instances exist.
     */
    private MeldaVelFunctions() {
    }

    /**
     * Passes a null connection to the two-argument form, so GeometryCodec decodes the input with
     * no database.
     */
    public static Double area(Object geometry) {
        return area(geometry, null);
    }

    /** Planar area in coordinate units (degrees for lat/lon data). */
    public static Double area(Object geometry, Connection connection) {
        // require throws IllegalArgumentException for null input or input it cannot decode, so
        // this never returns null; the result is in squared coordinate units.
        return require(geometry, connection).getArea();
    }

    /**
     * Area in square meters using the WGS84 geodetic model for geographic
     * SRIDs such as 4326. For projected geometry, uses PostGIS {@code ST_Area(geometry)}
     * when a PostgreSQL connection is available, otherwise the planar area.
     */
    public static Double areaSquareMeters(Object geometry, Connection connection) {
        Geometry jts = require(geometry, connection);
        // resolveSrid tries the decoded geometry first, then the SRID of a PGgeometry, then an
        // EWKT prefix; 0 means unknown.
        int srid = resolveSrid(jts, geometry);
        // Counts as geographic when the SRID is in the fixed list, or when the SRID is unknown and
        // the coordinates fit lon/lat ranges: with SRID 0, a point at (10, 50) is geographic,
        // while (500000, 4649776) is not.
        boolean geographic = isGeographicSrid(srid) || ((srid <= 0) && looksGeographic(jts));
        // Unknown-SRID data judged geographic is labelled 4326, so the PostGIS fallback attaches a
        // definite SRID.
        if (geographic && srid <= 0) {
            srid = 4326;
        }
        if (geographic) {
            // PostGIS is tried only when GeographicLib throws; if it yields no value too, the
            // original failure is rethrown together with the SRID.
            try {
                return geodeticAreaSquareMeters(jts);
            } catch (Throwable geodeticFailure) {
                if (connection != null && isPostgres(connection)) {
                    Double postgisArea = postgisAreaMeters(connection, geometry, jts, srid, true);
                    if (postgisArea != null) {
                        return postgisArea;
                    }
                }
                throw new IllegalArgumentException(
                        "areaSquareMeters geodetic calculation failed for SRID " + srid + ": "
                                + geodeticFailure.getMessage(),
                        geodeticFailure);
            }
        }
        // Projected path: ST_Area on a geometry gives square units of its SRID; with no PostgreSQL
        // connection, or a NULL result, the JTS planar area in the geometry's own units is
        // returned.
        if (connection != null && isPostgres(connection)) {
            Double postgisArea = postgisAreaMeters(connection, geometry, jts, srid, false);
            if (postgisArea != null) {
                return postgisArea;
            }
        }
        return jts.getArea();
    }

    /** Geodetic area in square meters (WGS84) for geographic coordinates (e.g. 4326). */
    static double geodeticAreaSquareMeters(Geometry geometry) {
        // Null or empty input gives 0 rather than an error.
        if (geometry == null || geometry.isEmpty()) {
            return 0.0;
        }
        // Each member polygon is measured on its own and the results are summed.
        if (geometry instanceof MultiPolygon) {
            MultiPolygon mp = (MultiPolygon) geometry;
            double sum = 0;
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                sum += geodeticAreaSquareMeters(mp.getGeometryN(i));
            }
            return sum;
        }
        if (geometry instanceof Polygon) {
            Polygon p = (Polygon) geometry;
            // PolygonArea signs each ring by its direction, so magnitudes are used: an exterior of
            // 100 m² with holes of 10 and 5 m² gives 85 m².
            double a = Math.abs(ringGeodeticArea(p.getExteriorRing()));
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                a -= Math.abs(ringGeodeticArea(p.getInteriorRingN(i)));
            }
            return Math.abs(a);
        }
        // Points, lines and collections that are not a MultiPolygon contribute no area.
        return 0.0;
    }

    private static double ringGeodeticArea(LineString ring) {
        if (ring == null || ring.isEmpty()) {
            return 0.0;
        }
        Coordinate[] coords = ring.getCoordinates();
        // A ring needs at least three coordinates to enclose any area.
        if (coords == null || coords.length < 3) {
            return 0.0;
        }
        int n = coords.length;
        // JTS rings repeat the first coordinate at the end, and PolygonArea closes the ring by
        // itself, so the copy is dropped: a closed square of 5 coordinates becomes 4 vertices.
        if (n > 1 && coords[0].equals2D(coords[n - 1])) {
            n--;
        }
        // false makes PolygonArea treat the points as a polygon, not a polyline.
        PolygonArea pa = new PolygonArea(Geodesic.WGS84, false);
        for (int i = 0; i < n; i++) {
            // AddPoint takes latitude first, so y is passed before x; x is taken to be longitude.
            pa.AddPoint(coords[i].y, coords[i].x);
        }
        PolygonResult result = pa.Compute();
        return result == null ? 0.0 : result.area;
    }

    public static Double length(Object geometry) {
        return length(geometry, null);
    }

    /**
     * Planar JTS length, in coordinate units, so degrees for lon/lat data.
     */
    public static Double length(Object geometry, Connection connection) {
        return require(geometry, connection).getLength();
    }

    public static Double distance(Object geometryA, Object geometryB) {
        return distance(geometryA, geometryB, null);
    }

    /**
     * Planar JTS distance between the two decoded inputs, in coordinate units.
     */
    public static Double distance(Object geometryA, Object geometryB, Connection connection) {
        return require(geometryA, connection).distance(require(geometryB, connection));
    }

    public static Object centroid(Object geometry) {
        return centroid(geometry, null);
    }

    /**
     * Returns the JTS Point itself, not re-encoded into the input's format.
     */
    public static Object centroid(Object geometry, Connection connection) {
        return require(geometry, connection).getCentroid();
    }

    public static String geometryType(Object geometry) {
        return geometryType(geometry, null);
    }

    public static String geometryType(Object geometry, Connection connection) {
        return require(geometry, connection).getGeometryType();
    }

    public static Object buffer(Object geometry, double distance) {
        return buffer(geometry, distance, null);
    }

    /**
     * The buffer distance is in coordinate units; JTS picks the default segment count and end
     * style.
     */
    public static Object buffer(Object geometry, double distance, Connection connection) {
        return require(geometry, connection).buffer(distance);
    }

    public static Boolean intersects(Object geometryA, Object geometryB) {
        return intersects(geometryA, geometryB, null);
    }

    public static Boolean intersects(Object geometryA, Object geometryB, Connection connection) {
        return require(geometryA, connection).intersects(require(geometryB, connection));
    }

    public static Object envelope(Object geometry) {
        return envelope(geometry, null);
    }

    public static Object envelope(Object geometry, Connection connection) {
        return require(geometry, connection).getEnvelope();
    }

    public static Integer srid(Object geometry) {
        return srid(geometry, null);
    }

    /**
     * JTS reports 0 when the decoded geometry carries no SRID.
     */
    public static Integer srid(Object geometry, Connection connection) {
        return require(geometry, connection).getSRID();
    }

    /** X ordinate of the geometry's first coordinate (or centroid if it has none). */
    public static Double x(Object geometry) {
        return x(geometry, null);
    }

    public static Double x(Object geometry, Connection connection) {
        Geometry g = require(geometry, connection);
        // getCoordinate is the first vertex, so for a line from (3,4) to (9,8) this gives 3, not
        // the midpoint; it is null only for empty geometry.
        if (g.getCoordinate() != null) {
            return g.getCoordinate().x;
        }
        Point centroid = g.getCentroid();
        // An empty geometry's centroid is an empty point, which has no X.
        return centroid == null || centroid.isEmpty() ? null : centroid.getX();
    }

    /** Y ordinate of the geometry's first coordinate (or centroid if it has none). */
    public static Double y(Object geometry) {
        return y(geometry, null);
    }

    public static Double y(Object geometry, Connection connection) {
        Geometry g = require(geometry, connection);
        if (g.getCoordinate() != null) {
            return g.getCoordinate().y;
        }
        Point centroid = g.getCentroid();
        return centroid == null || centroid.isEmpty() ? null : centroid.getY();
    }

    /** Decode the input to a JTS geometry for use in expressions. */
    public static Object toGeometry(Object geometry) {
        return toGeometry(geometry, null);
    }

    /**
     * Unlike require, null input gives null, and a null result from the codec is passed back
     * instead of raising an error.
     */
    public static Object toGeometry(Object geometry, Connection connection) {
        if (geometry == null) {
            return null;
        }
        try {
            return GeometryCodec.toGeometry(geometry, connection);
        } catch (SQLException ex) {
            throw new IllegalArgumentException(
                    "Unable to decode geometry: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shared decoder for every geometry function: null input, a SQLException from the codec, or an
     * unsupported input all become IllegalArgumentException.
     */
    private static Geometry require(Object geometry, Connection connection) {
        if (geometry == null) {
            throw new IllegalArgumentException("Geometry is null");
        }
        Geometry jts;
        try {
            jts = GeometryCodec.toGeometry(geometry, connection);
        } catch (SQLException ex) {
            throw new IllegalArgumentException(
                    "Unable to decode geometry: " + ex.getMessage(), ex);
        }
        if (jts == null) {
            throw new IllegalArgumentException(
                    "Unable to decode geometry from "
                            + geometry.getClass().getName()
                            + " (same pipeline as Map / GeometryCodec)");
        }
        return jts;
    }

    private static Double postgisAreaMeters(Connection connection, Object originalInput,
            Geometry jts, int srid, boolean geography) {
        // Native PostgreSQL values are bound as they are, with a cast, which avoids a WKT round
        // trip; any SQL error here falls back to the WKT query below.
        if (originalInput instanceof PGobject || originalInput instanceof PGgeometry) {
            String sql = geography
                    ? "SELECT ST_Area(?::geography)"
                    : "SELECT ST_Area(?::geometry)";
            try {
                return queryDouble(connection, sql, originalInput);
            } catch (SQLException ignored) {
                // fall through to WKT
            }
        }

        // WKT carries no SRID, so it is reattached with ST_SetSRID; an unknown SRID becomes 4326.
        String wkt = jts.toText();
        String sql = geography
                ? "SELECT ST_Area(ST_SetSRID(ST_GeomFromText(?), ?)::geography)"
                : "SELECT ST_Area(ST_SetSRID(ST_GeomFromText(?), ?))";
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                ps.setString(1, wkt);
                ps.setInt(2, srid > 0 ? srid : 4326);
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) {
                        return null;
                    }
                    double v = rs.getDouble(1);
                    // getDouble returns 0 for SQL NULL, so wasNull keeps a NULL area from being
                    // reported as 0.
                    return rs.wasNull() ? null : Double.valueOf(v);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            // Unlike the first attempt, a failure of the WKT query is not swallowed and reaches
            // the caller.
            throw new IllegalArgumentException(
                    "PostGIS areaSquareMeters failed: " + ex.getMessage(), ex);
        }
    }

    private static Double queryDouble(Connection connection, String sql, Object param)
            throws SQLException {
        // Returns null when there is no row or the value is SQL NULL; a SQLException goes to the
        // caller, which decides whether to fall back.
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            ps.setObject(1, param);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                double v = rs.getDouble(1);
                return rs.wasNull() ? null : Double.valueOf(v);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Order of sources: the JTS geometry SRID, then the PGgeometry SRID, then an EWKT "SRID=n;"
     * prefix of a PGobject; only positive values count.
     */
    private static int resolveSrid(Geometry jts, Object originalInput) {
        if (jts != null && jts.getSRID() > 0) {
            return jts.getSRID();
        }
        if (originalInput instanceof PGgeometry) {
            int srid = ((PGgeometry) originalInput).getGeometry().getSrid();
            if (srid > 0) {
                return srid;
            }
        }
        if (originalInput instanceof PGobject) {
            String value = ((PGobject) originalInput).getValue();
            if (value != null) {
                String upper = value.trim().toUpperCase(Locale.US);
                // For "SRID=3857;POINT(1 2)" the text between index 5 and the semicolon is 3857;
                // semi > 5 requires at least one digit.
                if (upper.startsWith("SRID=")) {
                    int semi = upper.indexOf(';');
                    if (semi > 5) {
                        try {
                            return Integer.parseInt(upper.substring(5, semi).trim());
                        } catch (NumberFormatException ignored) {
                            // unparseable SRID prefix: treat as unknown
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only these SRIDs are treated as geographic; any other positive SRID takes the projected path
     * even if its values look like lon/lat.
     */
    private static boolean isGeographicSrid(int srid) {
        return srid == 4326 || srid == 4269 || srid == 4258 || srid == 4019
                || srid == 4267 || srid == 4121 || srid == 4283;
    }

    /**
     * Guess for unknown SRIDs: an extent wider than 360 or taller than 180 is rejected, and
     * otherwise only the first coordinate is range-checked.
     */
    private static boolean looksGeographic(Geometry jts) {
        if (jts == null || jts.isEmpty()) {
            return false;
        }
        Envelope env = jts.getEnvelopeInternal();
        if (env.getWidth() > 360.0 || env.getHeight() > 180.0) {
            return false;
        }
        Coordinate c = jts.getCoordinate();
        if (c == null) {
            return env.getMinX() >= -180.0 && env.getMaxX() <= 180.0
                    && env.getMinY() >= -90.0 && env.getMaxY() <= 90.0;
        }
        return c.x >= -180.0 && c.x <= 180.0 && c.y >= -90.0 && c.y <= 90.0;
    }

    /**
     * Matched on the product name in lower case; a metadata error counts as not PostgreSQL, so no
     * PostGIS query is tried.
     */
    private static boolean isPostgres(Connection connection) {
        try {
            String name = connection.getMetaData().getDatabaseProductName();
            if (name == null) {
                return false;
            }
            String lower = name.toLowerCase(Locale.US);
            return lower.contains("postgres") || lower.contains("postgis");
        } catch (SQLException ex) {
            return false;
        }
    }

    // ---- Attribute / scalar conversion helpers ----

    public static Integer toInteger(Object value) {
        // Numbers are narrowed by intValue, so 3.9 gives 3; text tries an integer parse, then a
        // truncated double parse: "12.7" gives 12, "1e10" hits Integer.MAX_VALUE, and "abc" gives
        // null.
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            try {
                return Integer.valueOf((int) Double.parseDouble(s));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Same steps as toInteger with long: "7.9" gives 7, and text beyond the long range hits
     * Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException nfe) {
            try {
                return Long.valueOf((long) Double.parseDouble(s));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    public static Double toDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // Double.valueOf also accepts "NaN", "Infinity" and a trailing "d" or "f", such as
            // "2.5d".
            return Double.valueOf(s);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Long and BigInteger values are taken exactly, since a double holds only 53 bits.
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        }
        if (value instanceof Number) {
            // Other Numbers pass through double and its shortest decimal form, so Integer 5
            // becomes 5.0 and Float 0.1f becomes 0.10000000149011612.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero number is true, such as 0.5, and so is NaN, since NaN != 0.0 holds.
            return Boolean.valueOf(((Number) value).doubleValue() != 0.0);
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // Only "true" in any letter case gives true; other text such as "yes" or "1" gives false,
        // not null, so text "1" and the number 1 differ.
        return Boolean.valueOf(s);
    }

    /** Raw string value of the input, or null. */
    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // The date-time pattern comes first: parse() ignores trailing text,
        // so the date-only pattern would otherwise drop the time part.
        String[] patterns = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "MM/dd/yyyy",
            "dd/MM/yyyy"
        };
        // Strict parsing tries each pattern in order; a slash date whose first two fields are both
        // 12 or less is read month-first, so dd/MM/yyyy applies only when the first field is above
        // 12.
        for (String pattern : patterns) {
            try {
                // A new formatter on each attempt, since SimpleDateFormat is not thread-safe; it
                // uses the default time zone and locale.
                SimpleDateFormat fmt = new SimpleDateFormat(pattern);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (Exception ignored) {
                // try next pattern
            }
        }
        return null;
    }

    public static Timestamp toTimestamp(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        // Any Date subclass, java.sql.Date included, is carried over by its millisecond value.
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            // Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]"; a date-only string fails
            // here and becomes local midnight through toDate.
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException ignored) {
            Date d = toDate(value);
            return d == null ? null : new Timestamp(d.getTime());
        }
    }
}
