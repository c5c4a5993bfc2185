package com.meldavel.map;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.locationtech.jts.geom.Geometry;

/**
 * Embedded-map entry point for report image expressions: loads the features of the report's own
 * SQL, fits them to the frame and paints them with the given symbology and basemap. The image is
 * handed to JasperReports unencoded.
 */
public final class MapRenderer {

    private MapRenderer() {
    }

    /** The same as {@link #render(Connection, String, int, int, String, String)} with no symbology or basemap. */
    public static BufferedImage render(final Connection connection,
            final String sql,
            final int width,
            final int height) {
        return render(connection, sql, width, height, null, null);
    }

    /**
     * Renders the features of {@code sql}. Inside a report the report's {@link MapRenderSession}
     * shares its image cache, so the same arguments give the same image; outside one a transient
     * session is opened and closed here. Any failure gives an error image of the asked size, so a
     * report is never failed by a map.
     *
     * @param symbology JSON read by {@code Symbology.fromJson}; null or blank gives the defaults
     * @param basemap   a value {@code BasemapTiles.normalize} knows, e.g. {@code none} or {@code osm}
     */
    public static BufferedImage render(final Connection connection,
            final String sql,
            final int width,
            final int height,
            final String symbology,
            final String basemap) {
        // Sizes are clamped to at least 1×1, as in WMSMapRenderer.
        final int w = Math.max(1, width);
        final int h = Math.max(1, height);
        final long start = System.nanoTime();
        // Joins the report's open session when there is one. Otherwise it begins a transient
        // session, which the finally block ends on every exit path, including a cache hit and an
        // error image.
        final MapRenderSession session = MapRenderSession.currentOrBegin("");
        try {
            final MapPerfRecord record = new MapPerfRecord();
            record.reportName = session.reportName();
            record.mapUuid = UUID.randomUUID().toString();
            record.mapSequence = session.nextSequence();
            // The key holds every argument that changes the image, after the size clamp. A null
            // symbology or basemap concatenates as the text null.
            final String key = sql + "|" + w + "x" + h + "|" + symbology + "|" + basemap;
            // The evaluation is counted before the cache lookup, so cache hits are counted too.
            record.evaluationCount = session.noteEvaluation(key);

            final BufferedImage cached = session.cacheGet(key);
            if (cached != null) {
                session.recordHit();
                record.cacheHit = true;
                record.width = w;
                record.height = h;
                // Milliseconds come from integer division of nanoseconds, so 1_999_999 ns records
                // as 1 ms.
                record.totalMs = (System.nanoTime() - start) / 1_000_000L;
                record.log();
                return cached;
            }
            session.recordMiss();

            final GeometryLoader.LoadResult load = GeometryLoader.loadFeaturesDetailed(connection, sql);
            final List<MapFeature> features = load.features;
            record.sqlPrepareMs = load.sqlPrepareMs;
            record.sqlExecutionMs = load.sqlExecutionMs;
            record.geometryDecodeMs = load.geometryDecodeMs;
            record.invalidSkipped = load.invalidSkipped;
            record.queryCount = load.queryCount;
            record.geometryType = load.geometryTypeSummary;
            record.datasourceType = connection.getMetaData().getDatabaseProductName();

            long t = System.nanoTime();
            final List<Geometry> geometries = new ArrayList<Geometry>(features.size());
            for (final MapFeature f : features) {
                geometries.add(f.geometry);
            }
            // Same padding as WMSMapRenderer; an empty map falls back to the viewport's unit frame.
            final MapViewport viewport = MapViewport.fromEnvelope(MapViewport.envelopeOf(geometries), w, h, 0.08d);
            record.extentMode = features.isEmpty() ? "empty" : "data";
            record.extentMs = (System.nanoTime() - t) / 1_000_000L;

            // With no SRID the CRS is null and BasemapTiles guesses it from the envelope.
            final int srid = features.isEmpty() ? 0 : features.get(0).geometry.getSRID();
            final String crs = srid > 0 ? "EPSG:" + srid : null;
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            final MapPainter.PaintTimings timings = MapPainter.paintTimed(img, features, viewport,
                    Symbology.fromJson(symbology), basemap, crs);
            record.basemapMs = timings.basemapMs;
            record.coordTransformMs = timings.coordTransformMs;
            record.featureRenderMs = timings.featureRenderMs;
            record.labelRenderMs = timings.labelRenderMs;
            record.legendRenderMs = timings.legendRenderMs;

            // pngEncodeMs and outputBytes stay 0: the image goes to JasperReports unencoded.
            record.totalMs = (System.nanoTime() - start) / 1_000_000L;
            record.featureCount = features.size();
            record.width = w;
            record.height = h;

            record.log();
            // The record and the cache entry are written only after a paint succeeds. Failures are
            // never cached, so an error image is rebuilt on each call.
            session.recordRender(record);
            session.cachePut(key, img);
            return img;
        } catch (Throwable e) {
            // Catching Throwable also turns Errors, such as running out of memory, into an error
            // image of the clamped size.
            return ErrorImage.create(w, h, e);
        } finally {
            MapRenderSession.endIfTransient();
        }
    }
}
