/*
 * Turns spatial values read from JDBC into JTS geometries. Values that are already geometries come
 * back unchanged, WKB bytes and WKT text go to the JTS readers, and SDO_GEOMETRY structs are taken
 * apart by attribute. A struct's element-info triplets are walked in order: each triplet picks a
 * slice of the ordinate array, that slice becomes coordinates, and the coordinates become a point,
 * line or polygon part. The parts are then merged into one geometry, and interior rings are
 * attached as holes of the polygon before them. All geometries are built by a single shared
 * factory.
 */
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
     * Shared by every builder here, so all results come from one factory and start with its
     * default SRID unless fromStruct sets one.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    private OracleGeometryAdapter() {}

    /**
     * Checks a JDBC Struct by its SQL type name. Any other object is matched only by its class
     * name, so no driver class is needed at compile time.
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
     * The input forms are tried in a fixed order. Null, blank text and any unrecognised type all
     * give null rather than an error.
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
            // Text is parsed by a new reader built on the shared factory.
            return new WKTReader(GF).read(text);
        }
        // An object whose class name contains STRUCT but which does not implement Struct fails the
        // cast below and gives null.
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
     * Reads the attributes in SDO_GEOMETRY order: gtype, SRID, point, element info, ordinates.
     * Missing trailing attributes count as absent, and a null or non-numeric gtype or SRID reads
     * as 0.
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
        if (elemInfo != null && elemInfo.length != 0) {
            geom = fromElemInfo(gtype, elemInfo, ordinates);
        } else {
            geom = pointFromStruct(point);
        }
        // If the element walk builds nothing, the point attribute is tried as a fallback.
        if (geom == null) {
            geom = pointFromStruct(point);
        }
        if (geom == null) {
            return null;
        }
        // An SRID of 0 or below, which includes a null SRID, leaves the factory's default on the
        // result.
        if (srid > 0) {
            geom.setSRID(srid);
        }
        return geom;
    }

    /**
     * Reads X and Y, and Z only when present and non-null. A null X or Y reads as NaN, and that
     * rejects the point.
     */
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
        if (coords.length > 2 && coords[2] != null) {
            double z = toDouble(coords[2]);
            return GF.createPoint(new Coordinate(x, y, z));
        }
        return GF.createPoint(new Coordinate(x, y));
    }

    /**
     * Walks elem info in triplets (offset, etype, interpretation); each element's ordinates run
     * from its 1-based offset to the next triplet's offset.
     */
    private static Geometry fromElemInfo(int gtype, Number[] elemInfo, Number[] ordinates) {
        // At least one full triplet and an ordinate array are required.
        if (elemInfo == null || ordinates == null || elemInfo.length < 3) {
            return null;
        }
        // Last digit of SDO_GTYPE is the geometry kind.
        int typeCode = gtype % 10;
        // The first SDO_GTYPE digit is the dimension count.
        int dims = dimension(gtype);
        List<Geometry> parts = new ArrayList<>();
        // Any trailing group of fewer than three numbers is ignored.
        for (int i = 0; i + 2 < elemInfo.length; i += 3) {
            // The etype sits in the second slot of each triplet, 1003 and 2003 (exterior and
            // interior ring) counting as 3; an element is kept only when it is 1, 2 or 3, and all
            // others are skipped. Interpretation 3 on a ring is a rectangle.
            int etype = elemInfo[i + 1].intValue() % 1000;
            boolean rectangle = etype == 3 && elemInfo[i + 2].intValue() == 3;
            // Offsets are 1-based, so offset 1 means ordinate index 0.
            int ordIdx = elemInfo[i].intValue() - 1;
            // A point element's interpretation is its point count (0 is an orientation vector).
            int points = (etype == 1) ? elemInfo[i + 2].intValue() : 0;
            if (etype == 2 || etype == 3) {
                // A line or ring takes the ordinates up to the next element's offset.
                points = countPairs(elemInfo, i, ordinates, dims);
            }
            // Two corners are read and then expanded by readOrdinates, whatever the ordinate count
            // says.
            if (rectangle) {
                points = 2;
            }
            // Point elements with an interpretation of 0 or less are dropped here.
            if (points <= 0) {
                continue;
            }
            Coordinate[] coords = readOrdinates(ordinates, ordIdx, points, rectangle, dims);
            if (coords.length == 0) {
                continue;
            }
            Geometry part = geometryForType(typeCode, coords, etype);
            // An interior ring (2003) becomes a hole of the polygon before it.
            if (part instanceof Polygon && elemInfo[i + 1].intValue() == 2003 && !parts.isEmpty()
                    && parts.get(parts.size() - 1) instanceof Polygon) {
                // The holes array is rebuilt with one more slot. For example, a shell with one
                // hole followed by a 2003 ring gives the existing hole plus the new ring as the
                // second hole.
                Polygon shell = (Polygon) parts.remove(parts.size() - 1);
                LinearRing[] holes = new LinearRing[shell.getNumInteriorRing() + 1];
                for (int h = 0; h < holes.length - 1; h++) {
                    holes[h] = shell.getInteriorRingN(h);
                }
                holes[holes.length - 1] = ((Polygon) part).getExteriorRing();
                part = GF.createPolygon(shell.getExteriorRing(), holes);
            }
            // polygonFromCoords gives null for fewer than four coordinates, so such rings are
            // dropped.
            if (part != null) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        // Multi line and multi polygon gtypes gather their parts into one multi geometry.
        if (typeCode == 6) {
            // Parts are gathered into the multi type whatever their count, including when there is
            // only one.
            return GF.createMultiLineString(parts.toArray(new LineString[0]));
        }
        if (typeCode == 7) {
            return GF.createMultiPolygon(parts.toArray(new Polygon[0]));
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        // Several parts of any other gtype come back as a plain GeometryCollection.
        return GF.createGeometryCollection(parts.toArray(new Geometry[0]));
    }

    /**
     * Gives the number of whole coordinates between this element's offset and the next triplet's
     * offset, or the array end for the last element. For example, elemInfo [1,2,1, 7,2,1] with 10
     * ordinates and dims 2 gives 3 points, then 2 points. Integer division drops leftover
     * ordinates, and a negative span clamps to 0.
     */
    private static int countPairs(Number[] elemInfo, int triplet, Number[] ordinates, int dims) {
        int startIdx = elemInfo[triplet].intValue() - 1;
        int endIdx = triplet + 3 < elemInfo.length ? elemInfo[triplet + 3].intValue() - 1 : ordinates.length;
        int remaining = Math.min(endIdx, ordinates.length) - startIdx;
        return Math.max(0, remaining / dims);
    }

    /**
     * Reads the dimension from the SDO_GTYPE thousands digit (2001 is 2D, 3002 is 3D); a gtype
     * without it counts as 2D.
     */
    private static int dimension(int gtype) {
        // For example, 4001 gives 4, and readOrdinates still keeps only X, Y and Z while stepping
        // 4 ordinates per point.
        return Math.max(2, gtype / 1000);
    }

    /**
     * Reads up to the requested number of points, stepping dims ordinates at a time.
     */
    private static Coordinate[] readOrdinates(Number[] ordinates, int startIdx, int points, boolean rectangle, int dims) {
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
        // Stops early when a full coordinate no longer fits, so the result may be shorter than
        // points.
        for (int i = 0; i < points && idx + dims - 1 < ordinates.length; i++) {
            double x = toDouble(ordinates[idx]);
            double y = toDouble(ordinates[idx + 1]);
            if (dims >= 3) {
                double z = toDouble(ordinates[idx + 2]);
                list.add(new Coordinate(x, y, z));
            } else {
                list.add(new Coordinate(x, y));
            }
            idx += dims;
        }
        return list.toArray(new Coordinate[0]);
    }

    /**
     * The parameter holds the last gtype digit. Multi line and multi polygon give a single part,
     * which fromElemInfo gathers; codes 0, 4 and others fall back to the etype.
     */
    private static Geometry geometryForType(int typeCode, Coordinate[] coords, int etype) {
        if (coords.length == 0) {
            return null;
        }
        switch (typeCode) {
            case 1:
                return GF.createPoint(coords[0]);
            case 2:
                return GF.createLineString(coords);
            case 3:
                return polygonFromCoords(coords);
            case 5:
                // A multipoint takes every coordinate of the element.
                return GF.createMultiPointFromCoords(coords);
            case 6:
                return GF.createLineString(coords);
            case 7:
                return polygonFromCoords(coords);
            default:
                // Other gtype codes use the element type: 1 is a point, 2 is a line, and anything
                // else is a polygon.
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
        // A closed ring needs at least four coordinates, since its first and last are the same.
        if (coords.length < 4) {
            return null;
        }
        LinearRing ring = GF.createLinearRing(coords);
        // A null hole array gives a polygon without holes.
        return GF.createPolygon(ring, null);
    }

    private static Number[] toNumberArray(Object raw) throws SQLException {
        if (raw == null) {
            return null;
        }
        // Arrays whose runtime type is a Number subtype, such as BigDecimal[], are returned as
        // they are.
        if (raw instanceof Number[]) {
            return (Number[]) raw;
        }
        if (raw instanceof BigDecimal[]) {
            BigDecimal[] bd = (BigDecimal[]) raw;
            Number[] out = new Number[bd.length];
            System.arraycopy(bd, 0, out, 0, bd.length);
            return out;
        }
        // A JDBC Array is materialised with getArray. Each element of an Object[] is then cast to
        // Number.
        if (raw instanceof Array) {
            Object elements = ((Array) raw).getArray();
            if (elements instanceof BigDecimal[]) {
                BigDecimal[] bd = (BigDecimal[]) elements;
                Number[] out = new Number[bd.length];
                System.arraycopy(bd, 0, out, 0, bd.length);
                return out;
            }
            if (elements instanceof Object[]) {
                Object[] o = (Object[]) elements;
                Number[] out = new Number[o.length];
                for (int i = 0; i < o.length; i++) {
                    out[i] = (Number) o[i];
                }
                return out;
            }
        }
        // Any other type counts as absent.
        return null;
    }

    /**
     * Null and unparseable values both give 0.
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
     * NaN marks a missing or unreadable value, and callers test for it.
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
