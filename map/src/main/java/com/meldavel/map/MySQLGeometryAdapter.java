package com.meldavel.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

/**
 * Converts MySQL / JDBC geometry values into JTS {@link Geometry} instances.
 *
 * <p>MySQL binary geometry is OpenGIS WKB preceded by a four-byte little-endian SRID.
 * Values may also arrive as WKT strings (optionally prefixed with {@code SRID=n;}),
 * hex-encoded WKB, or plain OGC WKB. This adapter normalizes all of those shapes to a
 * single JTS {@link Geometry}.</p>
 */
final class MySQLGeometryAdapter {

    private MySQLGeometryAdapter() {
    }

    /**
     * @return {@code true} when {@code bytes} look like MySQL stored geometry
     *         (4-byte SRID prefix followed by a valid WKB type).
     */
    static boolean isMySQLGeometryBytes(byte[] bytes) {
        // Nine bytes is the minimum for the 4-byte SRID, the endian byte and the 4-byte type.
        if (bytes == null || bytes.length < 9) {
            return false;
        }
        return looksLikeWKB(bytes, 4);
    }

    /**
     * Converts a value returned from MySQL JDBC to a JTS geometry, or {@code null}
     * when the value is null/empty or of an unsupported type.
     */
    static Geometry toGeometry(Object value, WKBReader wkb, WKTReader wkt)
            throws ParseException, SQLException {
        if (value == null) {
            return null;
        }
        // JDBC may already return a geometry object; it is passed through unchanged.
        if (value instanceof Geometry g) {
            return g;
        }
        if (value instanceof byte[] bytes) {
            return fromBytes(bytes, wkb);
        }
        if (value instanceof String text) {
            return fromString(text, wkb, wkt);
        }
        return null;
    }

    private static Geometry fromString(String raw, WKBReader wkb, WKTReader wkt)
            throws ParseException {
        String text = raw.trim();
        if (text.isEmpty()) {
            return null;
        }
        // SRID-prefixed WKT
        int semi = text.indexOf(';');
        // Handles the SRID=n;WKT form. An unparseable SRID becomes 0 and is not applied.
        if (text.regionMatches(true, 0, "SRID=", 0, 5) && semi > 0) {
            int srid = parseIntSafe(text.substring(5, semi));
            String wktBody = text.substring(semi + 1).trim();
            Geometry geom = wkt.read(wktBody);
            if (srid > 0 && geom != null) {
                geom.setSRID(srid);
            }
            return geom;
        }
        // The hex check runs before WKT parsing, so hex strings with an optional \x or 0x prefix
        // are decoded as WKB bytes.
        if (looksLikeHex(text)) {
            return fromBytes(WKBReader.hexToBytes(stripHexPrefix(text)), wkb);
        }
        return wkt.read(text);
    }

    private static Geometry fromBytes(byte[] bytes, WKBReader wkb) throws ParseException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // The MySQL stored form is checked first. A plain WKB value whose bytes after offset 4
        // also form a valid header would be misread here.
        if (isMySQLGeometryBytes(bytes)) {
            int srid = littleEndianInt(bytes, 0);
            byte[] wkbBody = Arrays.copyOfRange(bytes, 4, bytes.length);
            Geometry geom = wkb.read(wkbBody);
            if (geom != null && srid > 0) {
                geom.setSRID(srid);
            }
            return geom;
        }
        if (looksLikeWKB(bytes, 0)) {
            return wkb.read(bytes);
        }
        // No recognizable header; still try reading past a 4-byte SRID prefix
        if (bytes.length >= 5) {
            try {
                Geometry geom = wkb.read(Arrays.copyOfRange(bytes, 4, bytes.length));
                if (geom != null && !geom.isEmpty()) {
                    int srid = littleEndianInt(bytes, 0);
                    if (srid > 0) {
                        geom.setSRID(srid);
                    }
                    return geom;
                }
            } catch (ParseException ignored) {
                // fall through
            }
        }
        return wkb.read(bytes);
    }

    /** True when {@code bytes} start with a plausible JTS/OGC WKB header at {@code offset}. */
    static boolean looksLikeWKB(byte[] bytes, int offset) {
        if (bytes == null || bytes.length - offset < 5) {
            return false;
        }
        int endian = bytes[offset] & 0xff;
        if (endian != 0 && endian != 1) {
            return false;
        }
        ByteOrder order = endian == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // Reads the type word in the byte order the header declares.
        int rawType = ByteBuffer.wrap(bytes, offset + 1, 4).order(order).getInt();
        // The ISO Z/M variants (1001 and up) have no zero low byte and fail the check. A zero low
        // byte means EWKB-style flag bits in the high bits, which are masked off to recover the
        // type.
        int type = rawType & 0xff;
        if (type == 0) {
            type = rawType & 0x1fffffff;
        }
        // Types 1 to 7 are the OGC types from Point through GeometryCollection.
        return type >= 1 && type <= 7;
    }

    private static boolean looksLikeHex(String text) {
        String t = stripHexPrefix(text);
        // Ten characters is the hex length of a 5-byte WKB header; byte pairs require an even
        // length.
        if (t.length() < 10 || (t.length() % 2) != 0) {
            return false;
        }
        // Only the first 32 characters are checked; invalid characters later in the string surface
        // as a decode error instead.
        for (int i = 0; i < Math.min(t.length(), 32); i++) {
            char ch = t.charAt(i);
            boolean hex = (ch >= '0' && ch <= '9')
                    || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static String stripHexPrefix(String text) {
        if (text.startsWith("\\x") || text.startsWith("\\X")) {
            return text.substring(2);
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return text.substring(2);
        }
        return text;
    }

    private static int littleEndianInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
