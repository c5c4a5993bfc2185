package com.meldavel.reports;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opt-in per-request stage profiler.
 *
 * <p>Enabling: set environment variable {@code MELDAVEL_PERF_DEBUG=true} (or
 * {@code JRS_PERF_DEBUG=true}), OR set {@code perf.debug=true} in the
 * application configuration, OR system property {@code perf.debug=true}.
 * When disabled every method is an immediate no-op.</p>
 *
 * <p>Usage pattern:</p>
 * <pre>
 *   PerformanceProfiler pp = new PerformanceProfiler("pipeline", reportName);
 *   PerformanceProfiler.Span s = pp.start("fill");  ...  s.done();
 *   pp.logSummary();
 * </pre>
 */
public final class PerformanceProfiler {

    private static final Logger LOG = Logger.getLogger(PerformanceProfiler.class.getName());
    private static final Object LOCK = new Object();
    /**
     * Tri-state cache: null means unresolved. Volatile so the unsynchronized fast path in
     * isEnabled sees a value published under LOCK.
     */
    private static volatile Boolean ENABLED = null;

    private final boolean enabled;
    private final String pipeline;
    private final String reportName;
    private final long startedAtNanos;
    private final Map<String, Long> stagesMs = new LinkedHashMap<>();
    private final Map<String, Object> attrs = new LinkedHashMap<>();

    /**
     * @param pipelineName short label for the pipeline; {@code "execute"} if {@code null}
     * @param reportLabel  report name or any caller-defined label
     */
    public PerformanceProfiler(final String pipelineName, final String reportLabel) {
        // Sampled once per instance, so resetting the cache affects only profilers created
        // afterwards.
        this.enabled = isEnabled();
        this.pipeline = pipelineName == null ? "execute" : pipelineName;
        this.reportName = reportLabel == null ? "" : reportLabel;
        this.startedAtNanos = System.nanoTime();
    }

    /**
     * Returns true when performance debugging is enabled. Resolution order:
     * {@code MELDAVEL_PERF_DEBUG} or {@code JRS_PERF_DEBUG} env var, then the
     * {@code perf.debug} config property, then JVM system property
     * {@code perf.debug}. The result is cached.
     */
    public static boolean isEnabled() {
        // Double-checked locking: read once into a local, then recheck under the lock so
        // resolveEnabled runs once per reset.
        Boolean v = ENABLED;
        if (v != null) return v;
        synchronized (LOCK) {
            if (ENABLED != null) return ENABLED;
            ENABLED = resolveEnabled();
            return ENABLED;
        }
    }

    /**
     * Resets the cached enablement flag.
     */
    public static void resetEnabledCache() {
        // Forces the next isEnabled call to re-read environment, configuration and system
        // property.
        synchronized (LOCK) {
            ENABLED = null;
        }
    }

    private static boolean resolveEnabled() {
        // Environment variables take precedence; any truthy source enables profiling, and no
        // source can force it off once another enables it.
        if (truthy(System.getenv("MELDAVEL_PERF_DEBUG"))
                || truthy(System.getenv("JRS_PERF_DEBUG"))) return true;
        try {
            // Any failure loading configuration is swallowed so profiling checks never break a
            // request.
            if (truthy(MeldavelConfig.get().get("perf.debug", ""))) return true;
        } catch (Throwable ignore) {
            // configuration unavailable; fall through to system property
        }
        return truthy(System.getProperty("perf.debug"));
    }

    private static boolean truthy(final String value) {
        if (value == null || value.trim().isEmpty()) return false;
        // Accepted values, ignoring case and surrounding whitespace: "1", "true", "yes", "on";
        // everything else is false.
        final String normalized = value.trim().toLowerCase();
        return "1".equals(normalized)
                || "true".equals(normalized)
                || "yes".equals(normalized)
                || "on".equals(normalized);
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Adds a free-form key/value pair to this request's summary log line.
     */
    public void attr(final String key, final Object value) {
        if (!enabled || key == null) return;
        attrs.put(key, value);
    }

    /**
     * Records an already-measured stage duration (ms).
     */
    public void record(final String stage, final long millis) {
        if (!enabled || stage == null) return;
        // Recording the same stage twice overwrites the earlier value but keeps its original
        // position in the summary order.
        stagesMs.put(stage, millis);
    }

    /**
     * Starts a span; finish it with {@link Span#done()}.
     */
    public Span start(final String stage) {
        // Spans are created even when disabled; their done() is then a no-op.
        return new Span(stage);
    }

    /**
     * Handle timing a single stage.
     */
    public final class Span {
        private final String stage;
        private final long startNanos;
        private final boolean active;

        private Span(final String stage) {
            this.stage = stage;
            // Captures the profiler's flag at creation so done() needs no further check.
            this.active = enabled;
            this.startNanos = System.nanoTime();
        }

        /**
         * Closes the span and writes its elapsed time into the parent profiler.
         */
        public void done() {
            if (!active) return;
            // Integer division truncates: a 1,999,999 ns stage logs as 1 ms.
            final long ms = (System.nanoTime() - startNanos) / 1_000_000L;
            record(stage, ms);
        }
    }

    /**
     * Writes a single grep-able summary line at {@link Level#INFO}.
     * No-op when profiling is disabled.
     */
    public void logSummary() {
        if (!enabled) return;
        // Total runs from construction, not from the first span, so it includes time outside
        // recorded stages.
        final long totalMs = (System.nanoTime() - startedAtNanos) / 1_000_000L;
        final StringBuilder sb = new StringBuilder(256);
        // Example output: "report_perf pipeline=execute report=r total_ms=42 stages_ms={fill=30,
        // export=10} rows=5".
        sb.append("report_perf pipeline=").append(pipeline)
          .append(" report=").append(reportName)
          .append(" total_ms=").append(totalMs)
          .append(" stages_ms={");
        boolean first = true;
        for (final Map.Entry<String, Long> e : stagesMs.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append('}');
        for (final Map.Entry<String, Object> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        LOG.log(Level.INFO, sb.toString());
    }
}
