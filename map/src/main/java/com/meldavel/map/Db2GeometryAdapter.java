/*
 * Turns values read from a DB2 spatial column into JTS geometries. toGeometry first tries local
 * decodings: an existing Geometry, bytes, text, a JDBC Struct's attributes, then reflective byte
 * and text getters. When a Connection is given, it next asks the database to re-encode the value
 * through its spatial functions, and last it accepts the value's string form only if that starts
 * like WKT. Bytes go through fromBytes, which reads plain WKB or WKB preceded by a four-byte
 * little-endian SRID. Text goes through fromText, which handles an SRID= prefix, hex-encoded WKB
 * and plain WKT. Tracing to standard error only happens when MapPerfFlags.geometryTraceEnabled
 * returns true.
 */
package com.meldavel.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Locale;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

/**
 * Normalizes IBM DB2 spatial geometry values before JTS/WKB handling.
 */
final class Db2GeometryAdapter {

    /**
     * Prefix for every trace line this class writes to standard error.
     */
    private static final String LOG = "[meldavel-map-db2] ";

    private Db2GeometryAdapter() {
    }

    /**
     * A Struct is judged by its SQL type name. Any other object is judged only by case-insensitive
     * substrings of its runtime class name, so a class whose name contains both db2 and struct
     * qualifies on its name alone.
     */
    static boolean isDb2Geometry(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Struct) {
            return isDb2Struct((Struct) value);
        }
        final String className = value.getClass().getName().toLowerCase(Locale.US);
        return className.contains("st_geometry")
                || className.contains("st_point")
                || className.contains("db2gse")
                || (className.contains("db2") && className.contains("geom"))
                || (className.contains("db2") && className.contains("struct"));
    }

    /**
     * Only the part after the last dot counts. For example, db2gse.st_multipolygon normalizes to
     * DB2GSE.ST_MULTIPOLYGON, reduces to ST_MULTIPOLYGON, and passes because it starts with ST_
     * and contains POLY. A bare GEOMETRY fails for lack of the ST_ prefix.
     */
    static boolean isDb2GeometryTypeName(final String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return false;
        }
        String normalized = normalizeTypeName(typeName);
        final int lastDot = normalized.lastIndexOf('.');
        if (lastDot >= 0) {
            normalized = normalized.substring(lastDot + 1);
        }
        return normalized.startsWith("ST_")
                && (normalized.contains("GEOM")
                || normalized.contains("POINT")
                || normalized.contains("LINE")
                || normalized.contains("POLY"));
    }

    /**
     * Null gives an empty string. Quote characters are dropped, :: becomes a dot, and everything
     * from the first parenthesis on is cut, so a quoted db2gse.ST_Point(4326) becomes
     * DB2GSE.ST_POINT.
     */
    static String normalizeTypeName(final String typeName) {
        if (typeName == null) {
            return "";
        }
        String normalized = typeName.trim()
                .toUpperCase(Locale.US)
                .replace("\"", "")
                .replace("'", "")
                .replace("::", ".");
        final int paren = normalized.indexOf('(');
        if (paren >= 0) {
            normalized = normalized.substring(0, paren).trim();
        }
        return normalized.trim();
    }

    /**
     * Without a connection, the spatial-function round trip is skipped.
     */
    static Geometry toGeometry(Object value, WKBReader wkbReader, WKTReader wktReader) throws ParseException, SQLException {
        return toGeometry(value, null, wkbReader, wktReader);
    }

    /**
     * Returns null for null input and when every attempt fails. A ParseException from the direct
     * byte, text and final WKT branches propagates, whereas the struct, reflection and SQL
     * attempts swallow parse failures and fall through to the next attempt.
     */
    static Geometry toGeometry(Object value,
                               Connection connection,
                               WKBReader wkbReader,
                               WKTReader wktReader) throws ParseException, SQLException {
        if (value == null) {
            return null;
        }
        logObject(value);
        if (value instanceof Geometry) {
            return (Geometry) value;
        }
        if (value instanceof byte[]) {
            return fromBytes((byte[]) value, wkbReader);
        }
        if (value instanceof String) {
            return fromText((String) value, wkbReader, wktReader);
        }
        // The class-name test lets struct-like vendor types reach tryStruct; if such a value is
        // not a Struct, the cast there fails, null comes back, and reflection is tried next.
        if (value instanceof Struct || value.getClass().getName().toUpperCase(Locale.US).contains("STRUCT")) {
            final Geometry fromStruct = tryStruct(value, wkbReader, wktReader);
            if (fromStruct != null) {
                return fromStruct;
            }
        }
        final Geometry fromReflect = tryReflectBinaryOrText(value, wkbReader, wktReader);
        if (fromReflect != null) {
            return fromReflect;
        }
        // Each attempt here runs real queries against the connection, so it comes after all local
        // decodings.
        if (connection != null) {
            final Geometry fromSql = viaSpatialFunction(connection, value, wkbReader, wktReader);
            if (fromSql != null) {
                return fromSql;
            }
        }
        // The string form is used only when it begins with a WKT keyword or SRID=. Anything else
        // yields null rather than passing arbitrary toString output to the WKT parser.
        final String text = String.valueOf(value).trim();
        if (looksLikeWkt(text)) {
            return fromText(text, wkbReader, wktReader);
        }
        if (MapPerfFlags.geometryTraceEnabled()) {
            System.err.println(LOG + "unable to convert geometry object of class "
                    + value.getClass().getName() + " (refusing toString WKT fallback)");
        }
        return null;
    }

    /**
     * Exceptions while describing the value are swallowed, so tracing does not interrupt the
     * conversion.
     */
    private static void logObject(Object value) {
        if (!MapPerfFlags.geometryTraceEnabled()) {
            return;
        }
        try {
            final String cls = value.getClass().getName();
            String suffix = "";
            if (value instanceof Struct) {
                try {
                    final String sqlType = ((Struct) value).getSQLTypeName();
                    if (sqlType != null && !sqlType.isEmpty()) {
                        suffix = " sqlType=" + sqlType;
                    }
                } catch (SQLException ignored) {
                }
            }
            System.err.println(LOG + "getObject class=" + cls + suffix);
        } catch (Exception ignored) {
        }
    }

    /**
     * Attributes are scanned in order and the first one that decodes wins, with nested Structs
     * searched depth-first. A value that is not a Struct yields null through the caught cast. An
     * SQLException from getAttributes propagates.
     */
    private static Geometry tryStruct(Object value, WKBReader wkbReader, WKTReader wktReader)
            throws SQLException, ParseException {
        final Struct struct;
        try {
            struct = (Struct) value;
        } catch (ClassCastException e) {
            return null;
        }
        final Object[] attrs = struct.getAttributes();
        if (attrs == null) {
            return null;
        }
        for (Object attr : attrs) {
            if (attr == null) {
                continue;
            }
            // An attribute that does not parse, such as a name field, moves on to the next one.
            if (attr instanceof byte[]) {
                try {
                    final Geometry g = fromBytes((byte[]) attr, wkbReader);
                    if (g != null) {
                        return g;
                    }
                } catch (ParseException ignored) {
                }
            }
            if (attr instanceof String) {
                try {
                    final Geometry g = fromText((String) attr, wkbReader, wktReader);
                    if (g != null) {
                        return g;
                    }
                } catch (ParseException ignored) {
                }
            }
            if (attr instanceof Struct) {
                final Geometry g = tryStruct(attr, wkbReader, wktReader);
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Looks up public no-argument methods by name on the runtime class, trying the four byte
     * getters before the four text getters. A missing method, a failed invocation, a result of the
     * wrong type or a parse error just moves on to the next name.
     */
    private static Geometry tryReflectBinaryOrText(Object value, WKBReader wkbReader, WKTReader wktReader) {
        for (String method : new String[]{"getBytes", "toBytes", "asBytes", "getWKB"}) {
            try {
                final Object result = value.getClass().getMethod(method).invoke(value);
                if (result instanceof byte[]) {
                    final Geometry g = fromBytes((byte[]) result, wkbReader);
                    if (g != null) {
                        return g;
                    }
                }
            } catch (ReflectiveOperationException | ParseException ignored) {
            }
        }
        for (String method : new String[]{"getString", "asText", "getWKT", "toWKT"}) {
            try {
                final Object result = value.getClass().getMethod(method).invoke(value);
                if (result instanceof String) {
                    final Geometry g = fromText((String) result, wkbReader, wktReader);
                    if (g != null) {
                        return g;
                    }
                }
            } catch (ReflectiveOperationException | ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Binary output is tried before text, each first as a SELECT against SYSIBM.SYSDUMMY1 and then
     * as a VALUES statement, so up to four queries run before null is returned.
     */
    private static Geometry viaSpatialFunction(Connection connection,
                                               Object value,
                                               WKBReader wkbReader,
                                               WKTReader wktReader) {
        final String[] binarySql = {
                "SELECT db2gse.ST_AsBinary(?) FROM SYSIBM.SYSDUMMY1",
                "VALUES db2gse.ST_AsBinary(?)"
        };
        for (String sql : binarySql) {
            final Geometry g = viaSql(connection, sql, value, true, wkbReader, wktReader);
            if (g != null) {
                return g;
            }
        }
        final String[] textSql = {
                "SELECT db2gse.ST_AsText(?) FROM SYSIBM.SYSDUMMY1",
                "VALUES db2gse.ST_AsText(?)"
        };
        for (String sql : textSql) {
            final Geometry g = viaSql(connection, sql, value, false, wkbReader, wktReader);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * Only the first column of the first row is read, and a missing row or a null or empty result
     * gives null. Any exception, including a parse failure of the returned value, is caught and
     * traced, so a failing statement just lets viaSpatialFunction try its next form. The nested
     * finally blocks close the result set and the statement on every path.
     */
    private static Geometry viaSql(Connection connection,
                                   String sql,
                                   Object value,
                                   boolean binary,
                                   WKBReader wkbReader,
                                   WKTReader wktReader) {
        try {
            final PreparedStatement statement = connection.prepareStatement(sql);
            try {
                statement.setObject(1, value);
                final ResultSet resultSet = statement.executeQuery();
                try {
                    if (!resultSet.next()) {
                        return null;
                    }
                    if (binary) {
                        final byte[] bytes = resultSet.getBytes(1);
                        if (bytes != null && bytes.length != 0) {
                            return fromBytes(bytes, wkbReader);
                        }
                        return null;
                    }
                    final String text = resultSet.getString(1);
                    if (text != null && !text.trim().isEmpty()) {
                        return fromText(text, wkbReader, wktReader);
                    }
                    return null;
                } finally {
                    resultSet.close();
                }
            } finally {
                statement.close();
            }
        } catch (Exception ex) {
            if (MapPerfFlags.geometryTraceEnabled()) {
                System.err.println(LOG + "spatial function convert failed (" + sql + "): " + ex.getMessage());
            }
            return null;
        }
    }

    /**
     * A Struct whose type name cannot be read counts as not a DB2 geometry.
     */
    private static boolean isDb2Struct(Struct value) {
        try {
            return isDb2GeometryTypeName(value.getSQLTypeName());
        } catch (SQLException ignored) {
            return false;
        }
    }

    /**
     * Plain WKB at offset 0 is read directly. Otherwise, if the bytes after a four-byte prefix
     * look like WKB, the prefix is read as a little-endian SRID: E6 10 00 00 gives 4326, which is
     * set on the result, while zero or negative values leave it unset. Anything else still goes to
     * the reader, which may throw ParseException.
     */
    private static Geometry fromBytes(byte[] bytes, WKBReader wkbReader) throws ParseException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (looksLikeWKB(bytes, 0)) {
            return wkbReader.read(bytes);
        }
        if (bytes.length >= 9 && looksLikeWKB(bytes, 4)) {
            final int srid = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            final byte[] payload = Arrays.copyOfRange(bytes, 4, bytes.length);
            final Geometry g = wkbReader.read(payload);
            if (g != null && srid > 0) {
                g.setSRID(srid);
            }
            return g;
        }
        return wkbReader.read(bytes);
    }

    /**
     * Checks run in order: an SRID=n; prefix, then hex WKB with an optional \x or 0x prefix, then
     * plain WKT. For SRID=4326;POINT(1 2), the text from index 5 up to the semicolon gives 4326
     * and the reader parses POINT(1 2). An unparsable number gives 0, which leaves the SRID unset.
     */
    private static Geometry fromText(String value, WKBReader wkbReader, WKTReader wktReader) throws ParseException {
        final String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        final int semi = trimmed.indexOf(';');
        if (trimmed.regionMatches(true, 0, "SRID=", 0, 5) && semi > 0) {
            final int srid = parseIntSafe(trimmed.substring(5, semi));
            final String wkt = trimmed.substring(semi + 1).trim();
            final Geometry g = wktReader.read(wkt);
            if (srid > 0 && g != null) {
                g.setSRID(srid);
            }
            return g;
        }
        if (looksLikeHex(trimmed)) {
            return fromBytes(WKBReader.hexToBytes(stripHexPrefix(trimmed)), wkbReader);
        }
        return wktReader.read(trimmed);
    }

    /**
     * Needs at least five bytes from offset: an order byte of 0 (big-endian) or 1 (little-endian),
     * then a four-byte type read in that order. The low byte is taken as the type; only when it is
     * zero are the top three bits masked off instead. The result must be 1 to 7, the point through
     * geometry-collection codes. For example, 01 01 00 00 00 reads as type 1 and passes, while an
     * order byte of 2 fails at once.
     */
    static boolean looksLikeWKB(byte[] bytes, int offset) {
        if (bytes == null || bytes.length - offset < 5) {
            return false;
        }
        final int byteOrder = bytes[offset] & 0xFF;
        if (byteOrder != 0 && byteOrder != 1) {
            return false;
        }
        final ByteOrder order = byteOrder == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        final int typeRaw = ByteBuffer.wrap(bytes, offset + 1, 4).order(order).getInt();
        int geomType = typeRaw & 0xFF;
        if (geomType == 0) {
            geomType = typeRaw & 0x1FFFFFFF;
        }
        return geomType >= 1 && geomType <= 7;
    }

    /**
     * A case-insensitive prefix check only, where MULTI covers every multi type. Values shorter
     * than five characters are rejected.
     */
    private static boolean looksLikeWkt(String value) {
        if (value == null || value.length() < 5) {
            return false;
        }
        final String u = value.toUpperCase(Locale.US);
        return u.startsWith("POINT")
                || u.startsWith("LINESTRING")
                || u.startsWith("POLYGON")
                || u.startsWith("MULTI")
                || u.startsWith("GEOMETRYCOLLECTION")
                || u.startsWith("SRID=");
    }

    /**
     * After any prefix is stripped, the text needs an even length of at least ten digits, enough
     * for a five-byte WKB header. Only the first 32 characters are checked, so full validation is
     * left to hexToBytes and the WKB reader.
     */
    private static boolean looksLikeHex(String value) {
        final String stripped = stripHexPrefix(value);
        if (stripped.length() < 10 || stripped.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < Math.min(stripped.length(), 32); i++) {
            final char c = stripped.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes a backslash-x or 0x prefix, with x in either case.
     */
    private static String stripHexPrefix(String value) {
        if (value.startsWith("\\x") || value.startsWith("\\X")) {
            return value.substring(2);
        }
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return value.substring(2);
        }
        return value;
    }

    /**
     * Returns 0 for a malformed number, which callers treat as no SRID because they only set
     * positive values.
     */
    private static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
