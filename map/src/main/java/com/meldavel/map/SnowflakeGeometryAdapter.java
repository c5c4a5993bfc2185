package com.meldavel.map;

import java.sql.SQLException;
import java.util.Locale;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * Converts Snowflake GEOGRAPHY / GEOMETRY values into JTS geometries. Snowflake's default output
 * is GeoJSON text; WKT, EWKT, hex WKB and WKB go to {@link MySQLGeometryAdapter}.
 */
final class SnowflakeGeometryAdapter {

    private SnowflakeGeometryAdapter() {
    }

    /**
     * Matching ignores case, so the lower-case names SQL Server reports also match here.
     */
    static boolean isSnowflakeSpatialTypeName(String typeName) {
        return "GEOGRAPHY".equalsIgnoreCase(typeName) || "GEOMETRY".equalsIgnoreCase(typeName);
    }

    /** Labels that name a column a map SQL selects as GeoJSON. */
    static boolean isSnowflakeGeometryAlias(String columnLabel) {
        if (columnLabel == null) {
            return false;
        }
        String label = columnLabel.toLowerCase(Locale.US);
        return label.equals("geometry_geojson")
                || label.equals("geom_geojson")
                || label.equals("__meldavel_geometry_geojson");
    }

    static Geometry toGeometry(Object value, WKBReader wkb, WKTReader wkt) throws ParseException, SQLException {
        // Only a string whose first non-blank character is '{' is read as GeoJSON. Every other
        // value, null included, goes to the MySQL adapter.
        if (value instanceof String text && text.trim().startsWith("{")) {
            return new GeoJsonReader().read(text);
        }
        return MySQLGeometryAdapter.toGeometry(value, wkb, wkt);
    }
}
