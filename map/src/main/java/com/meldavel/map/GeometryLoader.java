/*
 * Runs one SQL query and turns its rows into map features. It picks the column that holds geometry
 * and reads it as bytes, text or a driver object, then hands it to GeometryCodec with flags for
 * DB2, SQL Server and Snowflake column types. The row's other non-null columns become attributes.
 * Collections that are not themselves points, lines or polygons are split into supported members,
 * each becoming its own MapFeature with the same attributes. Timings for creating the statement,
 * running it and decoding the rows are returned with the features in a LoadResult.
 */
package com.meldavel.map;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

final class GeometryLoader {
    /**
     * Both readers built in each load call use this one factory, which has the default floating
     * precision model and SRID 0.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    private GeometryLoader() {}

    /**
     * Holds what one load produced: the features, three millisecond timings, the count of rows
     * that were read but decoded to nothing, and the distinct geometry type names joined by
     * commas.
     */
    static final class LoadResult {
        final List<MapFeature> features;
        final long sqlPrepareMs;
        final long sqlExecutionMs;
        final long geometryDecodeMs;
        final int invalidSkipped;
        final String geometryTypeSummary;
        final int queryCount;

        LoadResult(List<MapFeature> features, long sqlPrepareMs, long sqlExecutionMs, long geometryDecodeMs,
                   int invalidSkipped, String geometryTypeSummary) {
            this.features = features;
            this.sqlPrepareMs = sqlPrepareMs;
            this.sqlExecutionMs = sqlExecutionMs;
            this.geometryDecodeMs = geometryDecodeMs;
            this.invalidSkipped = invalidSkipped;
            this.geometryTypeSummary = geometryTypeSummary == null ? "" : geometryTypeSummary;
            // Fixed at 1 because each load runs exactly one executeQuery.
            this.queryCount = 1;
        }
    }

    /**
     * Same load as loadFeaturesDetailed, with the timings and counts thrown away.
     */
    static List<MapFeature> loadFeatures(Connection con, String sql) throws SQLException, ParseException {
        return loadFeaturesDetailed(con, sql).features;
    }

    /**
     * Throws IllegalArgumentException when no column can be taken as geometry. The finally blocks
     * close the result set and then the statement, even when decoding throws partway through the
     * rows.
     */
    static LoadResult loadFeaturesDetailed(Connection con, String sql) throws SQLException, ParseException {
        long prepareStart = System.nanoTime();
        Statement st = con.createStatement();
        // Integer division truncates, so 1.9 ms is reported as 1, and a fast createStatement shows
        // as 0.
        long sqlPrepareMs = (System.nanoTime() - prepareStart) / 1_000_000L;
        try {
            long execStart = System.nanoTime();
            ResultSet rs = st.executeQuery(sql);
            long sqlExecMs = (System.nanoTime() - execStart) / 1_000_000L;
            try {
                // This timer covers the metadata lookup, every row fetch and the attribute
                // copying, not just geometry parsing.
                long decodeStart = System.nanoTime();
                ResultSetMetaData md = rs.getMetaData();
                int geomCol = findGeometryColumn(md);
                if (geomCol < 1) {
                    throw new IllegalArgumentException("No geometry column found in map SQL result");
                }

                // The column's type is fixed for the whole result set, so the driver-specific
                // flags are worked out once rather than per row.
                boolean useDb2Geom = isDb2GeometryColumn(md, geomCol);
                boolean useSqlServerGeom = isSqlServerGeometryColumn(md, geomCol);
                boolean useSnowflakeGeom = isSnowflakeGeometryColumn(md, geomCol);
                WKBReader wkbReader = new WKBReader(GF);
                WKTReader wktReader = new WKTReader(GF);
                List<MapFeature> out = new ArrayList<>();
                int colCount = md.getColumnCount();
                int invalidSkipped = 0;
                Set<String> typeNames = new LinkedHashSet<>();
                while (rs.next()) {
                    Object geomObj = readGeometryObject(rs, geomCol, md);
                    // wasNull reports on the last read made inside readGeometryObject. Rows with
                    // SQL NULL geometry are dropped without being counted in invalidSkipped.
                    if (geomObj == null || rs.wasNull()) {
                        continue;
                    }
                    Geometry g = GeometryCodec.parse(geomObj, con, useDb2Geom, useSqlServerGeom, useSnowflakeGeom, wkbReader, wktReader);
                    // Undecodable or empty geometries are counted as skipped, unlike SQL NULLs.
                    if (g == null || g.isEmpty()) {
                        invalidSkipped++;
                        if (MapPerfFlags.geometryTraceEnabled()) {
                            System.err.println("[meldavel-map] skipped undecoded geometry class="
                                    + (geomObj == null ? "null" : geomObj.getClass().getName()));
                        }
                        continue;
                    }
                    if (MapPerfFlags.geometryTraceEnabled()) {
                        System.err.println("[meldavel-map] loaded geometry type=" + g.getGeometryType()
                                + " env=" + g.getEnvelopeInternal());
                    }
                    typeNames.add(g.getGeometryType());
                    Map<String, Object> attrs = new LinkedHashMap<>();
                    // Keys are column labels, falling back to column names. A later column with
                    // the same label overwrites an earlier one. SQL NULL values are left out, so
                    // lookups for them return null.
                    for (int i = 1; i <= colCount; i++) {
                        if (i == geomCol) {
                            continue;
                        }
                        String name = md.getColumnLabel(i);
                        if (name == null || name.isEmpty()) {
                            name = md.getColumnName(i);
                        }
                        Object value = rs.getObject(i);
                        if (!rs.wasNull()) {
                            attrs.put(name, value);
                        }
                    }

                    // For example, GEOMETRYCOLLECTION(POINT, LINESTRING) yields two features with
                    // the same attributes. A geometry with no supported members adds nothing and
                    // is not counted as skipped.
                    List<Geometry> pieces = new ArrayList<>();
                    collectSupported(g, pieces);
                    for (Geometry piece : pieces) {
                        out.add(new MapFeature(piece, attrs));
                    }
                }
                long geometryDecodeMs = (System.nanoTime() - decodeStart) / 1_000_000L;
                // Type names keep first-seen order, so a result of polygons then points reads
                // "Polygon,Point".
                String geometryTypeSummary = typeNames.isEmpty() ? "" : joinTypes(typeNames);
                System.err.println("[meldavel-map] features loaded=" + out.size()
                        + " invalid skipped=" + invalidSkipped
                        + " geometry type=" + (geometryTypeSummary.isEmpty() ? "(none)" : geometryTypeSummary));
                return new LoadResult(out, sqlPrepareMs, sqlExecMs, geometryDecodeMs, invalidSkipped, geometryTypeSummary);
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
    }

    /**
     * Joins the names with commas and no spaces; {"Point"} gives "Point".
     */
    private static String joinTypes(Set<String> types) {
        StringBuilder sb = new StringBuilder();
        for (String t : types) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * Binary-typed columns are read with getBytes first. If that returns null or zero bytes, the
     * code falls through to getObject, where driver Blob and Clob wrappers are unwrapped into a
     * byte array or a String.
     */
    private static Object readGeometryObject(ResultSet rs, int column, ResultSetMetaData md) throws SQLException {
        int columnType = md.getColumnType(column);
        String typeName = safe(md.getColumnTypeName(column)).toLowerCase(Locale.US);
        boolean binary = columnType == Types.BLOB
                || columnType == Types.BINARY
                || columnType == Types.VARBINARY
                || columnType == Types.LONGVARBINARY
                || typeName.contains("blob")
                || typeName.contains("binary")
                || typeName.contains("for bit data");
        if (binary) {
            byte[] raw = rs.getBytes(column);
            // An empty array is not treated as geometry, so the getObject path below gets a chance
            // at the value.
            if (raw != null && !rs.wasNull() && raw.length > 0) {
                if (MapPerfFlags.geometryTraceEnabled()) {
                    System.err.println("[meldavel-map] geometry bytes length=" + raw.length
                            + " jdbcType=" + columnType + " typeName=" + typeName);
                }
                return raw;
            }
        }
        Object obj = rs.getObject(column);
        // Blob positions start at 1. An empty Blob becomes null, which the caller skips as a NULL
        // row. A length above Integer.MAX_VALUE is rejected because getBytes takes an int length.
        if (obj instanceof Blob blob) {
            long len = blob.length();
            if (len <= 0) {
                return null;
            }
            if (len > Integer.MAX_VALUE) {
                throw new SQLException("Geometry BLOB too large: " + len);
            }
            byte[] bytes = blob.getBytes(1, (int) len);
            if (MapPerfFlags.geometryTraceEnabled()) {
                System.err.println("[meldavel-map] unwrapped java.sql.Blob length=" + bytes.length);
            }
            return bytes;
        }
        if (obj instanceof Clob clob) {
            long len = clob.length();
            if (len <= 0) {
                return null;
            }
            if (len > Integer.MAX_VALUE) {
                throw new SQLException("Geometry CLOB too large: " + len);
            }
            // Clob text is returned as a String for the text-based decoding path.
            return clob.getSubString(1, (int) len);
        }
        if (obj != null && MapPerfFlags.geometryTraceEnabled()) {
            System.err.println("[meldavel-map] geometry getObject class=" + obj.getClass().getName()
                    + " jdbcType=" + columnType + " typeName=" + typeName);
        }
        // Any other driver object, or null, is passed through unchanged for GeometryCodec to
        // interpret.
        return obj;
    }

    private static boolean isDb2GeometryColumn(ResultSetMetaData md, int column) throws SQLException {
        String typeName = safe(md.getColumnTypeName(column));
        return Db2GeometryAdapter.isDb2GeometryTypeName(typeName);
    }

    private static boolean isSqlServerGeometryColumn(ResultSetMetaData md, int column) throws SQLException {
        String typeName = safe(md.getColumnTypeName(column));
        return SqlServerGeometryAdapter.isSqlServerSpatialTypeName(typeName);
    }

    /**
     * Matches on the spatial type name or on the column label, using the column name when the
     * label is empty.
     */
    private static boolean isSnowflakeGeometryColumn(ResultSetMetaData md, int column) throws SQLException {
        String typeName = safe(md.getColumnTypeName(column));
        String label = safe(md.getColumnLabel(column));
        if (label == null || label.isEmpty()) {
            label = safe(md.getColumnName(column));
        }
        return SnowflakeGeometryAdapter.isSnowflakeSpatialTypeName(typeName)
                || SnowflakeGeometryAdapter.isSnowflakeGeometryAlias(label);
    }

    /**
     * Scans columns left to right, and the first column matching any type-based or exact-name rule
     * wins at once. A column matched only by a loose name hint such as "shape" is kept in reserve.
     * It loses to a later column whose type name contains "geometry", and is used only when no
     * column matches strongly. A single-column result is taken as geometry, and otherwise -1 is
     * returned, which makes the caller throw.
     */
    private static int findGeometryColumn(ResultSetMetaData md) throws SQLException {
        int count = md.getColumnCount();
        int byNameIdx = -1;
        for (int i = 1; i <= count; i++) {
            String type = safe(md.getColumnTypeName(i)).toLowerCase(Locale.US);
            String name = safe(md.getColumnLabel(i)).toLowerCase(Locale.US);
            if (SnowflakeGeometryAdapter.isSnowflakeGeometryAlias(name)) {
                return i;
            }
            if (Db2GeometryAdapter.isDb2GeometryTypeName(type)) {
                return i;
            }
            if (SqlServerGeometryAdapter.isSqlServerSpatialTypeName(type)) {
                return i;
            }
            if (SnowflakeGeometryAdapter.isSnowflakeSpatialTypeName(type)) {
                return i;
            }
            if (type.contains("geometry")
                    || type.contains("geography")
                    || type.contains("point")
                    || type.contains("linestring")
                    || type.contains("polygon")
                    || type.contains("multipoint")
                    || type.contains("multilinestring")
                    || type.contains("multipolygon")) {
                return i;
            }
            if (type.contains("sdo_geometry")) {
                return i;
            }
            if (name.equals("geometry_wkb")
                    || name.equals("geometry_wkt")
                    || name.equals("geom_wkb")
                    || name.equals("geom_wkt")
                    || name.equals("__meldavel_geometry_wkb")
                    || name.equals("__meldavel_geometry_wkt")) {
                return i;
            }
            // Only the first column matching a name hint is remembered; later hint matches do not
            // replace it.
            if (byNameIdx < 0 && (name.contains("geom") || name.contains("shape")
                    || name.equals("wkb_geometry") || name.equals("the_geom")
                    || name.equals("way") || name.equals("location") || name.contains("geometry"))) {
                byNameIdx = i;
            }
        }
        if (byNameIdx > 0) {
            return byNameIdx;
        }
        // A one-column query is assumed to be the geometry even if nothing about it matched.
        if (count == 1) {
            return 1;
        }
        return -1;
    }

    /**
     * A MultiPolygon or other supported type is added whole. Only geometries that are not
     * supported but are GeometryCollections are opened up, recursively at any depth, and empty
     * members are dropped.
     */
    private static void collectSupported(Geometry g, List<Geometry> out) {
        if (g == null || g.isEmpty()) {
            return;
        }
        if (isSupported(g)) {
            out.add(g);
            return;
        }
        if (g instanceof GeometryCollection gc) {
            for (int i = 0; i < gc.getNumGeometries(); i++) {
                collectSupported(gc.getGeometryN(i), out);
            }
        }
    }

    private static boolean isSupported(Geometry g) {
        return g instanceof Point
                || g instanceof MultiPoint
                || g instanceof LineString
                || g instanceof MultiLineString
                || g instanceof Polygon
                || g instanceof MultiPolygon;
    }

    /**
     * Turns null metadata strings into "" so the lowercasing and contains checks do not throw.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
