/*
 * Holds image bytes in memory in a two-level concurrent map, first by execution id and then by
 * image name, so one thread can store images while others read them.
 */
package com.meldavel.reports;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared static store for report image bytes.
 *
 * Keyed by executionUuid → imageFileName → image bytes.
 * Read by ReportImageServlet when images are requested.
 */
public final class ReportImageStore {

    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, byte[]>> IMAGES =
            new ConcurrentHashMap<>();

    private ReportImageStore() {}

    public static void put(final String executionUuid,
                           final String imageName,
                           final byte[] imageBytes) {
        // computeIfAbsent creates each inner map atomically, so two first puts for the same id
        // share one map; a repeated name replaces the earlier bytes.
        IMAGES.computeIfAbsent(executionUuid, k -> new ConcurrentHashMap<>())
              .put(imageName, imageBytes);
    }

    public static byte[] get(final String executionUuid, final String imageName) {
        final ConcurrentHashMap<String, byte[]> m = IMAGES.get(executionUuid);
        return (m == null) ? null : m.get(imageName);
    }

    public static int countFor(final String executionUuid) {
        final ConcurrentHashMap<String, byte[]> m = IMAGES.get(executionUuid);
        return (m == null) ? 0 : m.size();
    }
}
