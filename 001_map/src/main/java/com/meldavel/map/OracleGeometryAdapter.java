package com.meldavel.map;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

/**
 * Minimal Oracle Spatial (SDO_GEOMETRY) adapter without compile-time oracle.sql dependencies.
 */
final class OracleGeometryAdapter {
    /**
     * One shared factory with default precision and SRID 0; the SRID is set per geometry in
     * fromStruct.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    private OracleGeometryAdapter() {}

    /**
     * Detects SDO_GEOMETRY values by SQL type name for JDBC Structs, otherwise by driver class
     * name, so no oracle.sql classes are needed at compile time.
     */
    static boolean isOracleGeometry(Object raw) {
        if (raw == null) {
            return false;
        }
        if (raw instanceof Struct) {
            return isSdoStruct((Struct) raw);
        }
        String name = raw.getClass().getName();
        return name.contains("SDO_GEOMETRY") || name.contains("oracle.sql.STRUCT");
    }

    /**
     * Accepts JTS geometries, SDO Structs, WKB bytes and WKT text; returns null for null, blank
     * text and any unrecognised type.
     */
    static Geometry toGeometry(Object raw, WKBReader wkbReader, WKTReader wktReader)
            throws SQLException, ParseException {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Geometry) {
            return (Geometry) raw;
        }
        if (raw instanceof Struct) {
            return fromStruct((Struct) raw);
        }
        if (raw instanceof byte[]) {
            return wkbReader.read((byte[]) raw);
        }
        if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.isEmpty()) {
                return null;
            }
            // A fresh WKTReader on the shared factory is used here, so the wktReader argument is
            // never used.
            return new WKTReader(GF).read(text);
        }
        // A class whose name contains STRUCT but that is not a java.sql.Struct fails the cast and
        // yields null.
        if (raw.getClass().getName().contains("STRUCT")) {
            try {
                return fromStruct((Struct) raw);
            } catch (ClassCastException ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean isSdoStruct(Struct struct) {
        try {
            String typeName = struct.getSQLTypeName();
            return typeName != null && typeName.toUpperCase(Locale.US).contains("SDO_GEOMETRY");
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Reads the SDO attributes in order: gtype, srid, point, elem info, ordinates. Missing
     * trailing attributes count as absent.
     */
    private static Geometry fromStruct(Struct struct) throws SQLException {
        Object[] attrs = struct.getAttributes();
        if (attrs == null || attrs.length < 1) {
            return null;
        }
        int gtype = toInt(attrs[0]);
        int srid = attrs.length > 1 ? toInt(attrs[1]) : 0;
        Struct point = attrs.length > 2 && attrs[2] instanceof Struct ? (Struct) attrs[2] : null;
        Number[] elemInfo = attrs.length > 3 ? toNumberArray(attrs[3]) : null;
        Number[] ordinates = attrs.length > 4 ? toNumberArray(attrs[4]) : null;

        Geometry geom = null;
        // Elem info takes priority; the point attribute is used when elem info is empty, or when
        // it yields no geometry.
        if (elemInfo != null && elemInfo.length != 0) {
            geom = fromElemInfo(gtype, elemInfo, ordinates);
        } else {
            geom = pointFromStruct(point);
        }
        if (geom == null) {
            geom = pointFromStruct(point);
        }
        if (geom == null) {
            return null;
        }
        // A null or zero SRID leaves the factory default, so only positive SRIDs are set.
        if (srid > 0) {
            geom.setSRID(srid);
        }
        return geom;
    }

    private static Geometry pointFromStruct(Struct point) throws SQLException {
        if (point == null) {
            return null;
        }
        Object[] coords = point.getAttributes();
        if (coords == null || coords.length < 2) {
            return null;
        }
        double x = toDouble(coords[0]);
        double y = toDouble(coords[1]);
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return null;
        }
        // A null third attribute gives a 2D point rather than a NaN Z.
        if (coords.length > 2 && coords[2] != null) {
            double z = toDouble(coords[2]);
            return GF.createPoint(new Coordinate(x, y, z));
        }
        return GF.createPoint(new Coordinate(x, y));
    }

    /**
     * Walks elem info in triplets (offset, etype, interpretation), but reads the ordinates in
     * order and ignores the stored offset.
     */
    private static Geometry fromElemInfo(int gtype, Number[] elemInfo, Number[] ordinates) {
        if (elemInfo == null || ordinates == null || elemInfo.length < 3) {
            return null;
        }
        // Last digit of SDO_GTYPE is the geometry kind.
        int typeCode = gtype % 10;
        List<Geometry> parts = new ArrayList<>();
        int ordIdx = 0;
        for (int i = 0; i + 2 < elemInfo.length; i += 3) {
            // The etype is read from the third slot of each triplet, the interpretation position;
            // an element is kept only when that value is 1, 2 or 3, and all others are skipped.
            int etype = elemInfo[i + 2].intValue();
            int points = (etype == 1) ? 1 : 0;
            if (etype == 2) {
                // A line takes every remaining ordinate, so one line element uses up the rest of
                // the array.
                points = countPairs(elemInfo, ordinates, ordIdx);
            }
            if (etype == 3) {
                // A rectangle is two corners; readOrdinates expands them to five ring points.
                points = 2;
            }
            if (points <= 0) {
                continue;
            }
            Coordinate[] coords = readOrdinates(ordinates, ordIdx, points, etype == 3);
            // The cursor moves by dims times points, or by two corners for a rectangle. Example: 7
            // ordinates left with 2 points is dims 3, so it advances 6.
            ordIdx += coordCount(ordinates, ordIdx, points, etype == 3);
            if (coords.length == 0) {
                continue;
            }
            Geometry part = geometryForType(typeCode, coords, etype);
            if (part != null) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        // Several parts always come back as a plain GeometryCollection, even when the gtype says
        // multi.
        return GF.createGeometryCollection(parts.toArray(new Geometry[0]));
    }

    private static int countPairs(Number[] elemInfo, Number[] ordinates, int startIdx) {
        int dims = dimension(ordinates, startIdx);
        int remaining = ordinates.length - startIdx;
        return Math.max(0, remaining / dims);
    }

    /**
     * Guesses dimension from the remaining count alone: 3 or more left means 3D. So a 2D line with
     * 4 or more ordinates is read as XYZ. The SDO_GTYPE dimension digit is not used.
     */
    private static int dimension(Number[] ordinates, int startIdx) {
        int remaining = ordinates.length - startIdx;
        return remaining >= 3 ? 3 : 2;
    }

    private static int coordCount(Number[] ordinates, int startIdx, int points, boolean rectangle) {
        int dims = dimension(ordinates, startIdx);
        if (rectangle) {
            return dims * 2;
        }
        return dims * points;
    }

    private static Coordinate[] readOrdinates(Number[] ordinates, int startIdx, int points, boolean rectangle) {
        int dims = dimension(ordinates, startIdx);
        List<Coordinate> list = new ArrayList<>();
        int idx = startIdx;
        // A rectangle is stored as two corners; expand it to a closed ring.
        if (rectangle && ordinates.length >= startIdx + dims * 2) {
            double minX = toDouble(ordinates[idx]);
            double minY = toDouble(ordinates[idx + 1]);
            double maxX = toDouble(ordinates[idx + dims]);
            double maxY = toDouble(ordinates[idx + dims + 1]);
            list.add(new Coordinate(minX, minY));
            list.add(new Coordinate(maxX, minY));
            list.add(new Coordinate(maxX, maxY));
            list.add(new Coordinate(minX, maxY));
            list.add(new Coordinate(minX, minY));
            return list.toArray(new Coordinate[0]);
        }
        // Stops early when fewer than dims values remain, so the result can hold fewer than points
        // coordinates.
        for (int i = 0; i < points && idx + dims - 1 < ordinates.length; i++) {
            double x = toDouble(ordinates[idx]);
            double y = toDouble(ordinates[idx + 1]);
            if (dims >= 3) {
                double z = toDouble(ordinates[idx + 2]);
                list.add(new Coordinate(x, y, z));
                idx += 3;
            } else {
                list.add(new Coordinate(x, y));
                idx += 2;
            }
        }
        return list.toArray(new Coordinate[0]);
    }

    /**
     * The parameter holds the last gtype digit. Multi types wrap a single part; codes 0, 4 and
     * others fall back to the etype.
     */
    private static Geometry geometryForType(int gtype, Coordinate[] coords, int etype) {
        if (coords.length == 0) {
            return null;
        }
        switch (gtype) {
            case 1:
                return GF.createPoint(coords[0]);
            case 2:
                return GF.createLineString(coords);
            case 3:
                return polygonFromCoords(coords);
            case 5:
                return GF.createMultiPointFromCoords(coords);
            case 6:
                return GF.createMultiLineString(new LineString[]{GF.createLineString(coords)});
            case 7:
                Polygon poly = polygonFromCoords(coords);
                return poly == null ? null : GF.createMultiPolygon(new Polygon[]{poly});
            default:
                if (etype == 1) {
                    return GF.createPoint(coords[0]);
                }
                if (etype == 2) {
                    return GF.createLineString(coords);
                }
                return polygonFromCoords(coords);
        }
    }

    private static Polygon polygonFromCoords(Coordinate[] coords) {
        // A ring needs at least 4 points; with fewer it returns null. createLinearRing still
        // throws if the ring is not closed.
        if (coords.length < 4) {
            return null;
        }
        LinearRing ring = GF.createLinearRing(coords);
        return GF.createPolygon(ring, null);
    }

    /**
     * Returns null for unsupported inputs. A non-Number element in a JDBC array throws
     * ClassCastException.
     */
    private static Number[] toNumberArray(Object raw) throws SQLException {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number[]) {
            return (Number[]) raw;
        }
        if (raw instanceof BigDecimal[]) {
            BigDecimal[] bd = (BigDecimal[]) raw;
            Number[] out = new Number[bd.length];
            System.arraycopy(bd, 0, out, 0, bd.length);
            return out;
        }
        if (raw instanceof Array) {
            Object a = ((Array) raw).getArray();
            if (a instanceof BigDecimal[]) {
                BigDecimal[] bd = (BigDecimal[]) a;
                Number[] out = new Number[bd.length];
                System.arraycopy(bd, 0, out, 0, bd.length);
                return out;
            }
            if (a instanceof Object[]) {
                Object[] o = (Object[]) a;
                Number[] out = new Number[o.length];
                for (int i = 0; i < o.length; i++) {
                    out[i] = (Number) o[i];
                }
                return out;
            }
        }
        return null;
    }

    /**
     * Null and unparsable values become 0, so a bad gtype takes the default branch and a bad SRID
     * is not applied.
     */
    private static int toInt(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null and unparsable values become NaN, which pointFromStruct rejects.
     */
    private static double toDouble(Object o) {
        if (o == null) {
            return Double.NaN;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
