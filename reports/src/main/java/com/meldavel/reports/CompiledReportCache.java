package com.meldavel.reports;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Compiled JasperReport cache keyed by report path (JRXML and {@code .jasper} share a key).
 *
 * <p>A {@code .jasper} that is not older than its JRXML is loaded directly. Otherwise the JRXML
 * is compiled once via {@code JasperCompileManager.compileReport}, the result is written as a
 * {@code .jasper} beside it, and later {@link #getOrLoad(File)} calls are memory hits until the
 * JRXML changes or {@link #invalidate(File)} is called.
 */
public final class CompiledReportCache {

    private static final Logger LOG = Logger.getLogger(CompiledReportCache.class.getName());

    /**
     * Shared across the JVM. Keys are absolute paths without a .jrxml or .jasper suffix, so both
     * forms of a report hit the same entry.
     */
    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<String, Entry>();

    private CompiledReportCache() {}

    private static final class Entry {
        final JasperReport report;
        /**
         * This is 0 when no JRXML exists. A cached entry stays valid only while this matches the
         * JRXML's current lastModified.
         */
        final long jrxmlMtime;
        Entry(JasperReport report, long jrxmlMtime) {
            this.report = report;
            this.jrxmlMtime = jrxmlMtime;
        }
    }

    public static final class LoadResult {
        public final JasperReport report;
        /**
         * {@code memory_hit}, {@code jasper_file} or {@code compiled}.
         */
        public final String source;
        public final boolean compiled;

        public LoadResult(JasperReport report, String source, boolean compiled) {
            this.report = report;
            this.source = source;
            this.compiled = compiled;
        }
    }

    /**
     * Concurrent misses for the same key are not serialized, so two threads may each compile and
     * save the same report, with the last put winning.
     */
    public static LoadResult getOrLoad(File reportFile) throws JRException {
        if (reportFile == null) {
            throw new JRException("report file is null");
        }
        File jrxml = companion(reportFile, ".jrxml");
        File jasper = companion(reportFile, ".jasper");
        String key = cacheKey(reportFile);
        long stamp = (jrxml != null && jrxml.isFile()) ? jrxml.lastModified() : 0L;

        Entry cached = CACHE.get(key);
        if (cached != null && cached.report != null && cached.jrxmlMtime == stamp) {
            return new LoadResult(cached.report, "memory_hit", false);
        }

        // 1) Pre-built .jasper wins when it is not older than JRXML.
        if (jasper != null && jasper.isFile()) {
            // A .jasper with the same timestamp as the JRXML counts as current. Without a JRXML,
            // any .jasper is used as-is.
            boolean jasperCurrent = jrxml == null || !jrxml.isFile() || jasper.lastModified() >= jrxml.lastModified();
            if (jasperCurrent) {
                // The loaded .jasper is font-aliased on every load, not only on compile.
                JasperReport report = prepare(JRLoader.loadObject(jasper));
                CACHE.put(key, new Entry(report, stamp));
                return new LoadResult(report, "jasper_file", false);
            }
        }

        // 2) Compile JRXML once per cache key (first use, or after invalidate / JRXML change).
        if (jrxml != null && jrxml.isFile()) {
            LOG.info("Compiling JRXML once: " + jrxml.getName());
            JasperReport report = prepare(JasperCompileManager.compileReport(jrxml.getAbsolutePath()));
            // A failed save only logs, so the same JRXML is compiled again after restart.
            persistJasper(jrxml, jasper, report);
            // The entry and the .jasper keep the stamp read before compiling, so a JRXML edited
            // during compilation is compiled again on the next call.
            if (jasper != null) {
                jasper.setLastModified(stamp);
            }
            CACHE.put(key, new Entry(report, stamp));
            return new LoadResult(report, "compiled", true);
        }

        // 3) Report file itself, with neither companion present
        if (reportFile.isFile()) {
            // This branch is reached for a path with an unrelated extension when neither companion
            // file exists. The cast in prepare throws if the object is not a JasperReport.
            JasperReport report = prepare(JRLoader.loadObject(reportFile));
            CACHE.put(key, new Entry(report, stamp));
            return new LoadResult(report, "jasper_file", false);
        }

        throw new JRException("Report file not found: " + reportFile.getAbsolutePath());
    }

    /** Drop one cached report. */
    public static void invalidate(File reportFile) {
        if (reportFile == null) {
            return;
        }
        CACHE.remove(cacheKey(reportFile));
        File jrxml = companion(reportFile, ".jrxml");
        File jasper = companion(reportFile, ".jasper");
        if (jrxml != null) {
            CACHE.remove(cacheKey(jrxml));
        }
        if (jasper != null) {
            CACHE.remove(cacheKey(jasper));
        }
    }

    public static void invalidateByName(File reportsDir, String reportFileName) {
        if (reportsDir == null || reportFileName == null) {
            return;
        }
        String base = reportFileName.trim();
        // Only the final path segment is kept, on either separator, so callers cannot point
        // outside reportsDir. Names still containing ".." are ignored.
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) {
            base = base.substring(slash + 1);
        }
        String lower = base.toLowerCase();
        if (lower.endsWith(".jrxml") || lower.endsWith(".jasper")) {
            base = base.substring(0, base.lastIndexOf('.'));
        }
        if (base.isEmpty() || base.contains("..")) {
            return;
        }
        // Invalidating via the .jrxml path clears the shared key for both file forms.
        invalidate(new File(reportsDir, base + ".jrxml"));
    }

    /** Drop all cached reports. */
    public static void clear() {
        CACHE.clear();
        LOG.info("Compiled report memory cache cleared (all entries)");
    }

    public static int size() {
        return CACHE.size();
    }

    private static void persistJasper(File jrxml, File jasperTarget, JasperReport report) {
        File target = jasperTarget;
        if (target == null) {
            String path = jrxml.getAbsolutePath();
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                return;
            }
            target = new File(path.substring(0, dot) + ".jasper");
        }
        try {
            JRSaver.saveObject(report, target);
        } catch (Throwable e) {
            LOG.log(Level.WARNING,
                    "Could not write compiled .jasper beside " + jrxml.getName()
                            + "; in-memory cache still avoids recompile until restart/invalidate",
                    e);
        }
    }

    /** Same key whether callers use JRXML or JASPER path. */
    static String cacheKey(File reportFile) {
        // The suffix check ignores case but the key keeps the original case, so paths differing
        // only in case get separate entries.
        String abs = reportFile.getAbsoluteFile().getPath();
        String lower = abs.toLowerCase();
        if (lower.endsWith(".jrxml")) {
            return abs.substring(0, abs.length() - ".jrxml".length());
        }
        if (lower.endsWith(".jasper")) {
            return abs.substring(0, abs.length() - ".jasper".length());
        }
        return abs;
    }

    private static File companion(File reportFile, String extension) {
        if (reportFile == null) {
            return null;
        }
        String abs = reportFile.getAbsolutePath();
        String lower = abs.toLowerCase();
        String base = abs;
        if (lower.endsWith(".jrxml")) {
            base = abs.substring(0, abs.length() - ".jrxml".length());
        } else if (lower.endsWith(".jasper")) {
            base = abs.substring(0, abs.length() - ".jasper".length());
        }
        return new File(base + extension);
    }

    private static JasperReport prepare(Object loaded) {
        JasperReport report = (JasperReport) loaded;
        FontNameAliaser.apply(report);
        return report;
    }
}
