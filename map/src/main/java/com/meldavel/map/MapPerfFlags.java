/*
 * Lazily computes two debug flags from environment variables and JVM system properties and caches
 * each in a volatile field. Reads take a lock-free fast path once a value is cached; the first
 * evaluation is double-checked under a shared lock so it runs once.
 */
package com.meldavel.map;

/**
 * Cached perf-debug flags.
 *
 * <p>The flags are read once from environment variables and JVM system properties and then
 * cached. {@link #reset()} clears the cache so the flags are re-evaluated on the next check.
 */
final class MapPerfFlags {
    private static final Object LOCK = new Object();
    /**
     * Null means not yet evaluated; reset() puts both back to null.
     */
    private static volatile Boolean PERF;
    private static volatile Boolean GEOM_TRACE;

    private MapPerfFlags() {
    }

    static boolean perfEnabled() {
        Boolean cached = PERF;
        if (cached != null) return cached.booleanValue();
        synchronized (LOCK) {
            // Checked again under the lock in case another thread set the value after the unlocked
            // read.
            if (PERF != null) return PERF.booleanValue();
            // Environment variables are checked before system properties, and the first truthy one
            // ends the evaluation.
            PERF = truthyEnv("MELDAVEL_MAP_PERF")
                    || truthyEnv("JRS_MAP_PERF")
                    || truthyEnv("MELDAVEL_PERF_DEBUG")
                    || truthyEnv("JRS_PERF_DEBUG")
                    || truthyProp("map.perf")
                    || truthyProp("perf.debug");
            return PERF.booleanValue();
        }
    }

    static boolean geometryTraceEnabled() {
        Boolean cached = GEOM_TRACE;
        if (cached != null) return cached.booleanValue();
        synchronized (LOCK) {
            if (GEOM_TRACE != null) return GEOM_TRACE.booleanValue();
            GEOM_TRACE = truthyEnv("MELDAVEL_MAP_GEOMETRY_TRACE")
                    || truthyEnv("JRS_MAP_GEOMETRY_TRACE")
                    || truthyProp("map.geometry.trace");
            return GEOM_TRACE.booleanValue();
        }
    }

    static void reset() {
        synchronized (LOCK) {
            PERF = null;
            GEOM_TRACE = null;
        }
    }

    private static boolean truthyEnv(String name) {
        return truthy(System.getenv(name));
    }

    private static boolean truthyProp(String name) {
        return truthy(System.getProperty(name));
    }

    /**
     * Accepts 1, true, yes or on, ignoring case and surrounding spaces; everything else, including
     * null, is false.
     */
    private static boolean truthy(String v) {
        if (v == null) return false;
        String normalized = v.trim().toLowerCase();
        return normalized.equals("1") || normalized.equals("true") || normalized.equals("yes")
                || normalized.equals("on");
    }
}
