/*
 * Tests the rules the report jobs rest on: typed binding of request parameters, choosing a report
 * file inside a directory, CompiledReportCache's sources driven by file modification times,
 * masking of a password in DuckDB setup errors, and callable statements through SqlTimingContext's
 * wrapped connection. The file tests work in a fresh JUnit temporary directory, setting
 * modification times explicitly through touch. The two database tests read the connection settings
 * from the environment, with local defaults.
 */
package com.meldavel.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the report jobs rest on: parameter binding, report file resolution, the compiled-report cache. */
class ReportRulesTest {

    /**
     * JUnit injects a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** Typed coercions, lists, the clear sentinel, and the fields the binder never passes on. */
    @Test
    void binderCoercesListsAndClears() {
        // Values arrive as a servlet's getParameterMap gives them: each name maps to an array of
        // strings.
        final Map<String, String[]> in = new HashMap<>();
        in.put("count", new String[] {" 42 "});
        in.put("tooBig", new String[] {"3000000000"});
        in.put("blankCount", new String[] {"  "});
        in.put("ratio", new String[] {"2.50"});
        in.put("flag", new String[] {"YES"});
        in.put("label", new String[] {" as sent "});
        in.put("multi", new String[] {"a", " b ", ""});
        in.put("ids", new String[] {"7"});
        in.put("cleared", new String[] {" __JRS_CLEAR__ "});
        in.put("valueWins", new String[] {"x", "__JRS_CLEAR__"});
        in.put("blankList", new String[] {" ", ""});
        in.put("_repName", new String[] {"r"});
        in.put("SUBREPORT_DIR", new String[] {"/etc"});
        final Map<String, Class<?>> types = new HashMap<>();
        types.put("count", Integer.class);
        types.put("tooBig", Integer.class);
        types.put("blankCount", Integer.class);
        types.put("ratio", BigDecimal.class);
        types.put("flag", Boolean.class);
        types.put("label", String.class);
        types.put("ids", List.class);
        types.put("blankList", List.class);
        // "cleared" and "valueWins" are lists because the caller names them, not by type.
        final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameterMap".equals(method.getName()) ? in : null);

        // The proxy answers only getParameterMap and returns null for every other method, so the
        // binder must work from that map alone.
        final Map<String, Object> out = ReportParameterBinder.bindParameters(req, Set.of("cleared", "valueWins"), types);

        assertEquals(42, out.get("count"));
        // 3000000000 exceeds the int maximum of 2147483647, so the Integer coercion fails and the
        // text is passed on unchanged.
        assertEquals("3000000000", out.get("tooBig"));
        assertEquals(new BigDecimal("2.50"), out.get("ratio"));
        // Unlike MeldaVelFunctions.toBoolean, the binder turns "YES" into true for a Boolean
        // parameter.
        assertEquals(Boolean.TRUE, out.get("flag"));
        assertEquals(" as sent ", out.get("label"));
        // An untyped name with several values becomes a list of trimmed values, with the empty
        // string dropped.
        assertEquals(List.of("a", "b"), out.get("multi"));
        assertEquals(List.of("7"), out.get("ids"));
        // The clear sentinel, even with spaces around it, yields an empty list; next to a real
        // value it is ignored.
        assertEquals(List.of(), out.get("cleared"));
        assertEquals(List.of("x"), out.get("valueWins"));
        // Blank values for a typed or list parameter drop the name entirely, and the two internal
        // names are never passed on.
        for (String absent : new String[] {"blankCount", "blankList", "_repName", "SUBREPORT_DIR"}) {
            assertFalse(out.containsKey(absent), absent);
        }
    }

    /** Without an extension the newer of .jrxml/.jasper wins (a tie goes to .jasper); names never leave the dir. */
    @Test
    void resolveTakesNewestAndRefusesTraversal() throws Exception {
        // a.jrxml is stamped later than a.jasper, so the .jrxml wins the first lookup.
        final File reports = Files.createDirectories(dir.resolve("reports")).toFile();
        final File jrxml = touch(new File(reports, "a.jrxml"), 2_000_000_000_000L);
        final File jasper = touch(new File(reports, "a.jasper"), 1_000_000_000_000L);
        final File onlyJrxml = touch(new File(reports, "b.jrxml"), 1_000_000_000_000L);
        // This file lies outside the reports directory and is only reachable through "..".
        touch(new File(dir.toFile(), "secret.jrxml"), 1_000_000_000_000L);

        assertEquals(jrxml, ReportService.resolveReportFile(reports, "a"));
        // With equal stamps the tie goes to .jasper, and the name's spaces are trimmed.
        jasper.setLastModified(jrxml.lastModified());
        assertEquals(jasper, ReportService.resolveReportFile(reports, " a "));
        assertEquals(jrxml, ReportService.resolveReportFile(reports, "a.jrxml"));
        // The backslash prefix is not followed as a directory: "sub\b" resolves to b.jrxml in the
        // reports directory itself.
        assertEquals(onlyJrxml, ReportService.resolveReportFile(reports, "sub\\b"));
        assertThrows(FileNotFoundException.class, () -> ReportService.resolveReportFile(reports, "../secret"));
        assertThrows(FileNotFoundException.class, () -> ReportService.resolveReportFile(reports, ".."));
        assertThrows(FileNotFoundException.class, () -> ReportService.resolveReportFile(reports, "missing"));
    }

    /** A JRXML compiles once and its .jasper is written beside it; later loads reuse it until the JRXML is newer. */
    @Test
    void cacheWritesTheJasperOnce() throws Exception {
        // A real JRXML from the test resources is copied in so the cache can compile it and write
        // the .jasper beside it.
        final File jrxml = dir.resolve("wt_collection.jrxml").toFile();
        try (InputStream in = getClass().getResourceAsStream("/webapp-reports/wt_collection.jrxml")) {
            Files.copy(in, jrxml.toPath());
        }
        final File jasper = dir.resolve("wt_collection.jasper").toFile();

        // The first load compiles the JRXML and writes wt_collection.jasper next to it.
        final CompiledReportCache.LoadResult first = CompiledReportCache.getOrLoad(jrxml);
        assertEquals("compiled", first.source);
        assertTrue(jasper.isFile());

        // Both stamps move back in time: the memory entry goes stale, the .jasper is still current.
        final long t0 = System.currentTimeMillis() - 60_000L;
        touch(jrxml, t0);
        touch(jasper, t0 + 1_000L);
        assertEquals("jasper_file", CompiledReportCache.getOrLoad(jrxml).source);
        // Loading through the .jasper path right after the reload hits memory, and the unchanged
        // stamp shows the file was not rewritten.
        final CompiledReportCache.LoadResult again = CompiledReportCache.getOrLoad(new File(dir.toFile(), "wt_collection.jasper"));
        assertEquals("memory_hit", again.source);
        assertEquals(t0 + 1_000L, jasper.lastModified());

        // The JRXML is now 4 seconds newer than the .jasper, so the cache recompiles and rewrites
        // the file.
        touch(jrxml, t0 + 5_000L);
        final CompiledReportCache.LoadResult recompiled = CompiledReportCache.getOrLoad(jrxml);
        assertEquals("compiled", recompiled.source);
        assertNotEquals(t0 + 1_000L, jasper.lastModified());
        // A second call with nothing changed returns the same report object from memory.
        assertSame(recompiled.report, CompiledReportCache.getOrLoad(jrxml).report);
    }

    /** A DuckDB setup error that names a secret keeps no trace of it, in its message or any cause. */
    @Test
    void duckdbSetupErrorsHideTheSecret() throws Exception {
        // The extension file is named after the password, so an error quoting its path would also
        // carry it; its content is not a valid extension, so open fails.
        final Path extension = Files.writeString(dir.resolve("tok-s3cr3t.duckdb_extension"), "not an extension");
        final Exception e = assertThrows(Exception.class, () -> DuckDBSession.open("{\"mode\":\"files\","
                + "\"authType\":\"bearer\",\"password\":\"tok-s3cr3t\",\"httpfsExtensionPath\":\"" + extension + "\"}"));
        // Every message along the cause chain is checked; String.valueOf turns a null message into
        // "null".
        for (Throwable t = e; t != null; t = t.getCause()) {
            assertFalse(String.valueOf(t.getMessage()).contains("tok-s3cr3t"), t.toString());
        }
        assertTrue(e.getMessage().contains("***"), e.getMessage());
    }

    /** A stored-function call through the timed connection keeps its CallableStatement. */
    @Test
    void timedConnectionPreparesCalls() throws Exception {
        // Try-with-resources closes the statement first, then the wrapped connection.
        try (Connection con = SqlTimingContext.wrap(DriverManager.getConnection(
                env("MELDAVEL_TEST_DB_URL", "jdbc:postgresql://localhost:5432/meldavel"),
                env("MELDAVEL_TEST_DB_USER", "meldavel"), env("MELDAVEL_TEST_DB_PASSWORD", "meldavel")));
                CallableStatement call = con.prepareCall("{? = call upper(?)}")) {
            // Parameter 1 receives upper's result, which turns "abc" into "ABC".
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, "abc");
            call.execute();
            assertEquals("ABC", call.getString(1));
        }
    }

    private static String env(final String name, final String fallback) {
        final String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /**
     * Creates an empty file if needed; setLastModified reports failure only by returning false, so
     * its result is asserted.
     */
    private static File touch(final File f, final long mtime) throws Exception {
        if (!f.exists()) {
            Files.createFile(f.toPath());
        }
        assertTrue(f.setLastModified(mtime));
        return f;
    }
}
