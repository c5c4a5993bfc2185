/*
 * Holds the measurements of one map render as plain mutable fields that the caller fills in one by
 * one, then writes them out as a single space-separated key=value line at INFO level through
 * java.util.logging. MapRenderSession.recordRender reads the same record to add its counts and
 * timings into the per-session totals.
 */
package com.meldavel.map;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One structured row of per-map rendering metrics ({@code map_perf}).
 */
final class MapPerfRecord {

    private static final Logger LOG = Logger.getLogger(MapPerfRecord.class.getName());

    /**
     * String fields start as "" so an unset value prints as an empty value rather than "null";
     * log() still passes each one through nullToEmpty because callers can assign null.
     */
    String reportName = "";
    String mapUuid = "";
    int mapSequence;
    String groupValue = "";
    String datasourceType = "";
    String extentMode = "";
    int evaluationCount;
    boolean cacheHit;

    /**
     * Stage durations are logged with an _ms suffix; totalMs is logged as given and is not
     * computed from the other stages here.
     */
    long jdbcAcquisitionMs;
    long sqlPrepareMs;
    long sqlExecutionMs;
    long geometryDecodeMs;
    long coordTransformMs;
    long extentMs;
    long basemapMs;
    long featureRenderMs;
    long labelRenderMs;
    long legendRenderMs;
    long pngEncodeMs;
    long totalMs;

    int featureCount;
    int invalidSkipped;
    int queryCount;
    String geometryType = "";
    int width;
    int height;
    int outputBytes;

    /**
     * Returns before any string building when MapPerfFlags.perfEnabled() is false, so formatting
     * costs nothing unless the flag is on. Some keys differ from the field names (groupValue
     * becomes group, sqlPrepareMs becomes sql_preparation_ms, cacheHit becomes cache=hit or
     * cache=miss), so log searches must use the key names.
     */
    void log() {
        if (!MapPerfFlags.perfEnabled()) {
            return;
        }
        // 384 is only an initial capacity hint; the builder grows if the line is longer.
        StringBuilder sb = new StringBuilder(384);
        sb.append("map_perf")
                .append(" report=").append(nullToEmpty(reportName))
                .append(" map_uuid=").append(nullToEmpty(mapUuid))
                .append(" map_sequence=").append(mapSequence)
                .append(" group=").append(nullToEmpty(groupValue))
                .append(" datasource_type=").append(nullToEmpty(datasourceType))
                .append(" extent_mode=").append(nullToEmpty(extentMode))
                .append(" evaluation_count=").append(evaluationCount)
                .append(" cache=").append(cacheHit ? "hit" : "miss")
                .append(" features=").append(featureCount)
                .append(" invalid_skipped=").append(invalidSkipped)
                .append(" query_count=").append(queryCount)
                .append(" geometry_type=").append(nullToEmpty(geometryType))
                .append(" width=").append(width)
                .append(" height=").append(height)
                .append(" output_bytes=").append(outputBytes)
                .append(" jdbc_acquisition_ms=").append(jdbcAcquisitionMs)
                .append(" sql_preparation_ms=").append(sqlPrepareMs)
                .append(" sql_execution_ms=").append(sqlExecutionMs)
                .append(" geometry_decode_ms=").append(geometryDecodeMs)
                .append(" coord_transform_ms=").append(coordTransformMs)
                .append(" extent_ms=").append(extentMs)
                .append(" basemap_ms=").append(basemapMs)
                .append(" feature_render_ms=").append(featureRenderMs)
                .append(" label_render_ms=").append(labelRenderMs)
                .append(" legend_render_ms=").append(legendRenderMs)
                .append(" png_encode_ms=").append(pngEncodeMs)
                .append(" total_ms=").append(totalMs);
        LOG.log(Level.INFO, sb.toString());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
