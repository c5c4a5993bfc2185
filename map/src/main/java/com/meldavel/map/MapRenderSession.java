/*
 * Keeps at most one render session per thread in a ThreadLocal; a session gathers an image cache,
 * per-group evaluation counts and summed per-map metrics for one report, then logs a single
 * summary line when it ends. There are two lifetimes: begin/end create and close an owned session,
 * while currentOrBegin/endIfTransient create and close a transient one only when the thread has
 * none. Each end method closes only its own kind, so an inner transient pair cannot end an outer
 * owned session. Counters are atomic and the maps concurrent, so the session can be updated
 * without locks once a reference to it is shared.
 */
package com.meldavel.map;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MapRenderSession {

    private static final Logger LOG = Logger.getLogger(MapRenderSession.class.getName());
    /**
     * Neither begin nor currentOrBegin replaces a session that is already set, so nested calls
     * always reuse the outer session.
     */
    private static final ThreadLocal<MapRenderSession> CURRENT = new ThreadLocal<>();

    private final String reportName;
    private final boolean owned;
    /**
     * Entries stay until the session is dropped; nothing here evicts them.
     */
    private final ConcurrentHashMap<String, BufferedImage> imageCache = new ConcurrentHashMap<>();
    /**
     * Counts noteEvaluation calls per group key; keys with a count above 1 feed the duplicate
     * figures in the summary.
     */
    private final ConcurrentHashMap<String, AtomicInteger> evaluationCounts = new ConcurrentHashMap<>();
    private final AtomicInteger mapSeq = new AtomicInteger();
    private final AtomicInteger mapCount = new AtomicInteger();
    private final AtomicInteger queryCount = new AtomicInteger();
    private final AtomicInteger cacheHits = new AtomicInteger();
    private final AtomicInteger cacheMisses = new AtomicInteger();
    private final AtomicLong totalFeatures = new AtomicLong();
    private final AtomicLong sqlMs = new AtomicLong();
    private final AtomicLong geometryDecodeMs = new AtomicLong();
    private final AtomicLong extentMs = new AtomicLong();
    private final AtomicLong basemapMs = new AtomicLong();
    private final AtomicLong featureRenderMs = new AtomicLong();
    private final AtomicLong labelRenderMs = new AtomicLong();
    private final AtomicLong legendRenderMs = new AtomicLong();
    private final AtomicLong pngEncodeMs = new AtomicLong();
    private final AtomicLong totalMapMs = new AtomicLong();
    private final AtomicLong coordTransformMs = new AtomicLong();

    /**
     * A null report name is stored as "" so the summary never prints "null".
     */
    private MapRenderSession(String reportName, boolean owned) {
        this.reportName = reportName == null ? "" : reportName;
        this.owned = owned;
    }

    /**
     * Does nothing if any session is already set, including a transient one; in that case the
     * later end() also returns without removing it, because that session is not owned.
     */
    public static void begin(String reportName) {
        if (CURRENT.get() != null) {
            return;
        }
        CURRENT.set(new MapRenderSession(reportName, true));
    }

    /**
     * Clears the thread before logging, so the ThreadLocal is already empty even if logSummary
     * throws.
     */
    public static void end() {
        MapRenderSession s = CURRENT.get();
        if (s == null || !s.owned) {
            return;
        }
        CURRENT.remove();
        s.logSummary();
    }

    static MapRenderSession current() {
        return CURRENT.get();
    }

    static boolean isOwned(MapRenderSession session) {
        return session != null && session.owned;
    }

    /**
     * Returns an existing owned or transient session unchanged and creates a transient one only
     * when the thread has none; a matching endIfTransient then does nothing if the session was
     * owned.
     */
    static MapRenderSession currentOrBegin(String reportName) {
        MapRenderSession existing = CURRENT.get();
        if (existing != null) {
            return existing;
        }
        MapRenderSession transientSession = new MapRenderSession(reportName, false);
        CURRENT.set(transientSession);
        return transientSession;
    }

    static void endIfTransient() {
        MapRenderSession s = CURRENT.get();
        if (s == null || s.owned) {
            return;
        }
        CURRENT.remove();
        s.logSummary();
    }

    String reportName() {
        return reportName;
    }

    /**
     * Numbering is per session and starts at 1 on the first call.
     */
    int nextSequence() {
        return mapSeq.incrementAndGet();
    }

    /**
     * The get-then-putIfAbsent sequence makes concurrent first calls for the same key share one
     * counter. The result includes this call (1 the first time, 2 the second). A null key throws
     * NullPointerException from ConcurrentHashMap.
     */
    int noteEvaluation(String groupKey) {
        AtomicInteger counter = evaluationCounts.get(groupKey);
        if (counter == null) {
            AtomicInteger created = new AtomicInteger(0);
            AtomicInteger existing = evaluationCounts.putIfAbsent(groupKey, created);
            counter = existing == null ? created : existing;
        }
        return counter.incrementAndGet();
    }

    /**
     * Returns null on a miss; hit and miss counts are kept only through recordHit and recordMiss.
     */
    BufferedImage cacheGet(String key) {
        return imageCache.get(key);
    }

    /**
     * Null keys and images are skipped because ConcurrentHashMap rejects nulls; a second put for
     * the same key replaces the first image.
     */
    void cachePut(String key, BufferedImage image) {
        if (key == null || image == null) {
            return;
        }
        imageCache.put(key, image);
    }

    void recordHit() {
        cacheHits.incrementAndGet();
    }

    void recordMiss() {
        cacheMisses.incrementAndGet();
    }

    /**
     * A negative queryCount or featureCount adds nothing, while timings are added as given. sqlMs
     * combines prepare and execution time. jdbcAcquisitionMs, width, height and outputBytes are
     * not aggregated.
     */
    void recordRender(MapPerfRecord record) {
        mapCount.incrementAndGet();
        if (record.queryCount > 0) {
            queryCount.addAndGet(record.queryCount);
        }
        totalFeatures.addAndGet(Math.max(0, record.featureCount));
        sqlMs.addAndGet(record.sqlPrepareMs + record.sqlExecutionMs);
        geometryDecodeMs.addAndGet(record.geometryDecodeMs);
        extentMs.addAndGet(record.extentMs);
        coordTransformMs.addAndGet(record.coordTransformMs);
        basemapMs.addAndGet(record.basemapMs);
        featureRenderMs.addAndGet(record.featureRenderMs);
        labelRenderMs.addAndGet(record.labelRenderMs);
        legendRenderMs.addAndGet(record.legendRenderMs);
        pngEncodeMs.addAndGet(record.pngEncodeMs);
        totalMapMs.addAndGet(record.totalMs);
    }

    /**
     * render_ms is the sum of the feature, label and legend times; the three are also printed
     * separately.
     */
    private void logSummary() {
        if (!MapPerfFlags.perfEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(384);
        sb.append("map_render_summary")
                .append(" report=").append(reportName)
                .append(" map_count=").append(mapCount.get())
                .append(" map_query_count=").append(queryCount.get())
                .append(" total_features=").append(totalFeatures.get())
                .append(" map_render_cache_hit=").append(cacheHits.get())
                .append(" map_render_cache_miss=").append(cacheMisses.get())
                .append(" sql_ms=").append(sqlMs.get())
                .append(" geometry_decode_ms=").append(geometryDecodeMs.get())
                .append(" extent_ms=").append(extentMs.get())
                .append(" coord_transform_ms=").append(coordTransformMs.get())
                .append(" basemap_ms=").append(basemapMs.get())
                .append(" render_ms=").append(
                        featureRenderMs.get() + labelRenderMs.get() + legendRenderMs.get())
                .append(" feature_render_ms=").append(featureRenderMs.get())
                .append(" label_render_ms=").append(labelRenderMs.get())
                .append(" legend_render_ms=").append(legendRenderMs.get())
                .append(" png_encode_ms=").append(pngEncodeMs.get())
                .append(" total_map_ms=").append(totalMapMs.get());
        // For counts {a:1, b:3, c:2}, duplicate_eval_keys is 2 and duplicate_eval_total is 5,
        // because the total includes the first evaluation of each repeated key.
        int dupKeys = 0;
        int dupCount = 0;
        for (Map.Entry<String, AtomicInteger> entry : evaluationCounts.entrySet()) {
            int count = entry.getValue().get();
            if (count > 1) {
                dupKeys++;
                dupCount += count;
            }
        }
        sb.append(" duplicate_eval_keys=").append(dupKeys)
                .append(" duplicate_eval_total=").append(dupCount);
        LOG.log(Level.INFO, sb.toString());
    }
}
