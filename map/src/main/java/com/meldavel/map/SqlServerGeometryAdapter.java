package com.meldavel.map;

import java.sql.SQLException;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Converts SQL Server's native spatial serialization into JTS geometries through the SQL Server
 * JDBC driver's own {@code com.microsoft.sqlserver.jdbc.Geometry}, which a deployment reading SQL
 * Server has on its classpath.
 */
final class SqlServerGeometryAdapter {

    private SqlServerGeometryAdapter() {
    }

    /**
     * Exact, lower-case match on the type names SQL Server's driver reports, so MySQL's
     * {@code GEOMETRY} never takes this path.
     */
    static boolean isSqlServerSpatialTypeName(String typeName) {
        return "geometry".equals(typeName) || "geography".equals(typeName);
    }

    /** The driver's WKT keeps no SRID, so it is set on the result from the deserialized value. */
    static Geometry toGeometry(byte[] bytes, WKTReader wkt) throws SQLException, ParseException {
        // Null or empty input returns null and never reaches deserialize.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        com.microsoft.sqlserver.jdbc.Geometry decoded = com.microsoft.sqlserver.jdbc.Geometry.deserialize(bytes);
        // Text the WKT reader rejects propagates as ParseException.
        Geometry g = wkt.read(decoded.STAsText());
        g.setSRID(decoded.getSrid());
        return g;
    }
}
