package com.meldavel.map;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import net.postgis.jdbc.PGgeometry;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;
import org.postgresql.util.PGobject;

/**
 * The one decoding pipeline for geometry values: hands each kind of value on to the adapter that
 * reads it. Used per row by {@link GeometryLoader} and per call by {@link MeldaVelFunctions}.
 */
final class GeometryCodec {
    /**
     * Shared factory for the readers that toGeometry builds; readers passed straight to parse keep
     * their caller's factory.
     */
    private static final GeometryFactory GF = new GeometryFactory();

    private GeometryCodec() {}

    /**
     * Decodes one value; the dialect flags come from the column's metadata. Returns null when no
     * adapter reads the value.
     */
    static Geometry parse(Object value, Connection con, boolean db2, boolean sqlServer, boolean snowflake,
                          WKBReader wkb, WKTReader wkt) throws SQLException, ParseException {
        if (value == null) {
            return null;
        }
        if (value instanceof Geometry g) {
            return g;
        }
        // PostGIS columns are named geometry/geography too, so these come before the flags.
        if (value instanceof PGgeometry pg) {
            // Its text form goes to the same adapter that handles plain bytes and strings at the
            // end of the chain.
            return MySQLGeometryAdapter.toGeometry(pg.getValue(), wkb, wkt);
        }
        if (value instanceof PGobject pg && isPostgisType(pg.getType())) {
            String hex = pg.getValue();
            // The text is read as hex-encoded WKB; null or empty text yields null instead of a
            // parse error.
            return hex == null || hex.isEmpty() ? null : wkb.read(WKBReader.hexToBytes(hex));
        }
        if (OracleGeometryAdapter.isOracleGeometry(value)) {
            return OracleGeometryAdapter.toGeometry(value, wkb, wkt);
        }
        // A true db2 flag sends every value here, bytes and strings included, so no later branch
        // sees them.
        if (db2 || Db2GeometryAdapter.isDb2Geometry(value)) {
            return Db2GeometryAdapter.toGeometry(value, con, wkb, wkt);
        }
        // SQL Server bytes are taken before the GeoPackage check, so they are never probed for a
        // GeoPackage header.
        if (sqlServer && value instanceof byte[] bytes) {
            return SqlServerGeometryAdapter.toGeometry(bytes, wkt);
        }
        if (value instanceof byte[] bytes && GeoPackageGeometryAdapter.isGeoPackageBinary(bytes)) {
            return GeoPackageGeometryAdapter.toGeometry(bytes, wkb);
        }
        // The snowflake flag claims every value still unmatched, so the generic fallback below
        // never runs for that dialect.
        if (snowflake) {
            return SnowflakeGeometryAdapter.toGeometry(value, wkb, wkt);
        }
        if (value instanceof byte[] || value instanceof String) {
            return MySQLGeometryAdapter.toGeometry(value, wkb, wkt);
        }
        return null;
    }

    /** Decodes a value from an expression; {@code con} may be null. */
    static Geometry toGeometry(Object value, Connection con) throws SQLException {
        try {
            // All dialect flags are false here, so only the value's own type picks the adapter;
            // fresh readers are made per call.
            return parse(value, con, false, false, false, new WKBReader(GF), new WKTReader(GF));
        } catch (ParseException ex) {
            // ParseException is wrapped so callers of this entry point handle only SQLException.
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    private static boolean isPostgisType(String type) {
        // A null type matches neither name; Locale.US keeps the lower-casing independent of the
        // default locale, so "GEOMETRY" matches too.
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        return t.equals("geometry") || t.equals("geography");
    }
}
