/*
 * Decodes GeoPackage geometry blobs into JTS geometries. toGeometry checks the GP magic, reads the
 * version and flags, and takes the SRID from bytes 4..7 in the flagged byte order. It then skips
 * an envelope whose size envelopeByteCount derives from the flags, reads the remaining WKB, and
 * checks the result with assertSupported. Input without the magic is read as plain WKB when
 * MySQLGeometryAdapter.looksLikeWKB accepts it, and gives null otherwise.
 */
package com.meldavel.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

/**
 * Parses GeoPackage Standard Geometry Binary (magic GP) geometry blobs.
 */
final class GeoPackageGeometryAdapter {

    private static final byte MAGIC_G = 'G';
    private static final byte MAGIC_P = 'P';

    private GeoPackageGeometryAdapter() {
    }

    /**
     * Checks only the two magic bytes and the eight-byte fixed header length; the version and
     * flags are checked later in toGeometry.
     */
    static boolean isGeoPackageBinary(byte[] bytes) {
        return bytes != null
                && bytes.length >= 8
                && bytes[0] == MAGIC_G
                && bytes[1] == MAGIC_P;
    }

    static Geometry toGeometry(byte[] bytes, WKBReader wkbReader) throws ParseException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (!isGeoPackageBinary(bytes)) {
            if (MySQLGeometryAdapter.looksLikeWKB(bytes, 0)) {
                return wkbReader.read(bytes);
            }
            return null;
        }

        // Only version 0 is accepted; any other version throws.
        final int version = bytes[2] & 0xFF;
        if (version != 0) {
            throw new ParseException("Unsupported GeoPackage Binary version: " + version);
        }
        final int flags = bytes[3] & 0xFF;
        final boolean littleEndian = (flags & 1) == 1;
        // Flags bit 0 is byte order, bits 1–3 the envelope indicator, bit 4 the empty-geometry flag
        // and bit 5 the extended-type flag; extended geometries give null.
        final int envelopeIndicator = (flags >> 1) & 0x07;
        final boolean extended = ((flags >> 5) & 0x01) == 1;
        if (extended) {
            return null;
        }

        final ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // With the little-endian flag set, bytes E6 10 00 00 give SRID 4326. Zero means none and
        // is never set on the geometry.
        final int srid = ByteBuffer.wrap(bytes, 4, 4).order(order).getInt();
        // For example, flags 0x03 mean little-endian with envelope indicator 1, so a 32-byte
        // envelope follows the header and the WKB starts at offset 40.
        final int offset = 8 + envelopeByteCount(envelopeIndicator);
        // When the declared envelope leaves no payload, WKB right after the header is tried before
        // truncation is reported.
        if (offset >= bytes.length) {
            if (bytes.length > 8 && MySQLGeometryAdapter.looksLikeWKB(bytes, 8)) {
                final Geometry g = wkbReader.read(Arrays.copyOfRange(bytes, 8, bytes.length));
                if (g != null && srid != 0) {
                    g.setSRID(srid);
                }
                assertSupported(g);
                return g;
            }
            throw new ParseException("GeoPackage Binary truncated: missing WKB payload");
        }

        byte[] wkb = Arrays.copyOfRange(bytes, offset, bytes.length);
        // If the bytes at the computed offset do not look like WKB but those right after the
        // header do, the payload is taken from offset 8 instead.
        if (!MySQLGeometryAdapter.looksLikeWKB(wkb, 0) && MySQLGeometryAdapter.looksLikeWKB(bytes, 8)) {
            wkb = Arrays.copyOfRange(bytes, 8, bytes.length);
        }
        final Geometry g = wkbReader.read(wkb);
        if (g == null) {
            return null;
        }
        if (srid != 0) {
            g.setSRID(srid);
        }
        assertSupported(g);
        return g;
    }

    /**
     * The envelope holds four, six or eight doubles of eight bytes each (XY, XYZ or XYM, XYZM).
     * Indicators 5 to 7 throw.
     */
    static int envelopeByteCount(int indicator) throws ParseException {
        switch (indicator) {
            case 0:
                return 0;
            case 1:
                return 32;
            case 2:
            case 3:
                return 48;
            case 4:
                return 64;
            default:
                throw new ParseException("Unsupported GeoPackage geometry envelope indicator: " + indicator);
        }
    }

    /**
     * Null and empty geometries pass. A geometry that isSupported does not match throws
     * ParseException naming its upper-cased type, or unknown.
     */
    private static void assertSupported(Geometry geometry) throws ParseException {
        if (geometry == null || geometry.isEmpty()) {
            return;
        }
        if (isSupported(geometry)) {
            return;
        }
        if (geometry instanceof GeometryCollection) {
            final GeometryCollection collection = (GeometryCollection) geometry;
            for (int i = 0; i < collection.getNumGeometries(); i++) {
                assertSupported(collection.getGeometryN(i));
            }
            return;
        }
        final String type = geometry.getGeometryType() == null ? "unknown" : geometry.getGeometryType();
        throw new ParseException("Unsupported GeoPackage geometry type: " + type.toUpperCase(Locale.US));
    }

    private static boolean isSupported(Geometry geometry) {
        return geometry instanceof Point
                || geometry instanceof MultiPoint
                || geometry instanceof LineString
                || geometry instanceof MultiLineString
                || geometry instanceof Polygon
                || geometry instanceof MultiPolygon
                || geometry instanceof GeometryCollection;
    }
}
