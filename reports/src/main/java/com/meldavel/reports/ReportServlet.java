/*
 * Serves report requests by checking the request parameters, finding the report file, loading or
 * compiling it, binding parameters, filling it and exporting it in the requested format. The fill
 * takes one of three paths: a DuckDB connection opened from `_duckdbSession`, rows parsed from
 * `_collectionData`, or a JDBC connection from a JNDI DataSource named by `_dataSource`. Each
 * stage is timed as a span on one PerformanceProfiler. Every failure goes through sendError, which
 * writes a JSON body with a status code. The finally block ends the chart-render session and logs
 * the timing summary however the request ends.
 */
package com.meldavel.reports;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Caps each uploaded part and the whole multipart request at 64 MiB (1024 * 1024 * 64 = 67,108,864
 * bytes).
 */
@MultipartConfig(
    maxFileSize = 1024 * 1024 * 64,
    maxRequestSize = 1024 * 1024 * 64
)
public class ReportServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        // Runs once per servlet instance, before any request is handled, so the font, compiler and
        // query-executer settings below are in place for every fill.
        super.init();

        // Log which JasperReports jar is being used
        System.out.println("JasperReports loaded from: " +
            JasperCompileManager.class
                .getProtectionDomain().getCodeSource().getLocation());

        // Fonts and the report compiler are set up here, before any request can compile or fill a
        // report.
        FontSupport.configure();
        CompilerSupport.configure();

        // Set DuckDB JDBC query executer factory explicitly
        DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.query.executer.factory.duckdb", "net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory");
        // Both spellings are registered so that a report declaring its query language as "duckdb"
        // or "DuckDB" is routed to the plain JDBC query executer in either case.
        DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.query.executer.factory.DuckDB", "net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory");
        // Log which auth connections files the engine will use
        logAuthConnectionsFile("com.meldavel.map.GeoServerAuth", "GeoServer");
        // Each provider is checked on its own, so one missing class does not stop the others from
        // being logged.
        logAuthConnectionsFile("com.meldavel.map.QGISAuth", "QGIS");
        logAuthConnectionsFile("com.meldavel.map.ArcGISAuth", "ArcGIS");
    }

    /**
     * Resolve the active connections file for {@code authClass} (via reflection; any
     * failure is skipped) and log its path and whether it exists.
     */
    private void logAuthConnectionsFile(String authClass, String label) {
        try {
            // The class is loaded by name, so this servlet has no compile-time dependency on the
            // auth providers.
            Class<?> auth = Class.forName(authClass);
            // Passing null as the receiver means resolveConnectionsFile is called as a static
            // method that takes no arguments.
            Object rawPath = auth.getMethod("resolveConnectionsFile").invoke(null);
            // Treats a null result and a blank path the same way: both produce the "anonymous
            // only" message.
            String path = rawPath == null ? "" : String.valueOf(rawPath).trim();
            if (path.isEmpty()) {
                System.out.println(label + "Auth: no connections file resolved (anonymous only)");
            } else {
                File f = new File(path);
                System.out.println(label + "Auth: connections file=" + path
                        + (f.isFile() ? " (ok)" : " (MISSING)"));
            }
        } catch (Throwable ignore) {
            // Provider not available — skip silently.
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST share one code path, so the parameters can come from either the query
        // string or the form body.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String repName = req.getParameter("_repName");
        // The profiler is created before validation, with repName possibly null, so the finally
        // block can log a summary even for rejected requests.
        PerformanceProfiler perf = new PerformanceProfiler("jasper_execute", repName);
        try {
            String repFormat = req.getParameter("_repFormat");
            String dataSourceName = req.getParameter("_dataSource");
            String outFilename = req.getParameter("_outFilename");

            // Validate required parameters
            if (repName == null || repName.trim().isEmpty()) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: _repName");
                return;
            }
            if (repFormat == null || repFormat.trim().isEmpty()) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: _repFormat");
                return;
            }
            if (dataSourceName == null || dataSourceName.trim().isEmpty()) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: _dataSource");
                return;
            }

            // The format is normalized before the support check. The error message still echoes
            // the raw `_repFormat` value the caller sent.
            String format = FormatUtil.normalizeFormat(repFormat);
            if (!FormatUtil.isSupported(format)) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Unsupported format: " + repFormat + ". Supported: PDF, HTML, XLSX, DOCX");
                return;
            }
            perf.attr("format", format);
            perf.attr("datasource", dataSourceName);

            String reportsDir = ReportService.getReportsDir();
            getServletContext().log("meldavel-report-server reportsDir=" + reportsDir + " contextPath=" + req.getContextPath());
            getServletContext().log("meldavel-report-server repName(raw)=" + repName);

            File reportsDirFile = new File(reportsDir);
            File repFile;
            PerformanceProfiler.Span sReportLookup = perf.start("report_lookup");
            try {
                // A report that cannot be found becomes a 404. Each span is closed on both the
                // error path and the normal path, so the lookup time is always recorded.
                repFile = ReportService.resolveReportFile(reportsDirFile, repName);
            } catch (FileNotFoundException e) {
                sReportLookup.done();
                sendError(resp, HttpServletResponse.SC_NOT_FOUND, e, "Report not found");
                return;
            }
            sReportLookup.done();

            PerformanceProfiler.Span sCompile = perf.start("report_compilation");
            ReportParameterBinder.LoadResult loaded;
            try {
                // On success this returns the compiled report together with a source label that
                // says where it came from.
                loaded = ReportParameterBinder.loadOrCompileReportDetailed(repFile);
            } catch (JRException e) {
                sCompile.done();
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to load report");
                return;
            }
            sCompile.done();
            JasperReport report = loaded.report;
            perf.attr("compiled_report_cache", loaded.source);
            // jrxml_load is only recorded when the label is "memory_hit" or "jasper_file".
            if ("memory_hit".equals(loaded.source) || "jasper_file".equals(loaded.source)) {
                perf.attr("jrxml_load", loaded.source);
            }

            PerformanceProfiler.Span sParams = perf.start("parameter_initialization");
            // Parameters are bound from the request against the loaded report. The number of bound
            // entries is recorded below.
            Map<String, Object> params = ReportParameterBinder.bindParameters(req, report);
            sParams.done();
            perf.attr("param_count", params.size());

            String duckdbSession = req.getParameter("_duckdbSession");
            String collectionData = req.getParameter("_collectionData");
            JasperPrint jasperPrint;
            // A non-blank `_duckdbSession` takes priority over `_collectionData`. If both are
            // sent, the DuckDB path runs and the collection data is ignored.
            if (duckdbSession != null && !duckdbSession.trim().isEmpty()) {
                perf.attr("fill_mode", "duckdb-jdbc");
                getServletContext().log("meldavel-report-server fill mode=duckdb-jdbc datasource=" + dataSourceName);
                Connection conn = null;
                PerformanceProfiler.Span sAcquire = perf.start("duckdb_jdbc_acquisition");
                try {
                    // Any exception while opening the connection becomes a 500, and the connection
                    // is not closed here because it was never assigned.
                    conn = DuckDBSession.open(duckdbSession);
                } catch (Exception e) {
                    sAcquire.done();
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to open DuckDB JDBC connection");
                    return;
                }
                sAcquire.done();
                PerformanceProfiler.Span sFill = perf.start("jasper_fill");
                try {
                    // The report file's parent directory and the optional `_meldavelResourceBase`
                    // are passed along with the data for this fill.
                    jasperPrint = ReportService.fillReport(report, params, conn, repFile.getParentFile(), repName,
                            req.getParameter("_meldavelResourceBase"));
                } catch (JRException e) {
                    sFill.done();
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to fill report");
                    return;
                } finally {
                    // The connection is closed whether the fill succeeds or fails. Because
                    // sFill.done() comes after this finally block, the close time is counted in
                    // the fill span.
                    closeConnection(conn);
                }
                sFill.done();
            } else if (collectionData != null && !collectionData.trim().isEmpty()) {
                // Collection fill mode
                PerformanceProfiler.Span sParse = perf.start("collection_parse");
                CollectionFill.ParseResult parsed;
                try {
                    // A parse failure is returned as 400 instead of 500 because the problem lies
                    // in the data the caller supplied.
                    parsed = CollectionFill.parse(collectionData, report);
                } catch (Exception e) {
                    sParse.done();
                    sendError(resp, HttpServletResponse.SC_BAD_REQUEST, e, "Failed to parse _collectionData");
                    return;
                }
                sParse.done();
                perf.attr("fill_mode", "collection");
                perf.attr("row_count", parsed.getRowCount());
                getServletContext().log("meldavel-report-server fill mode=collection datasource=" + dataSourceName
                        + " rows=" + parsed.getRowCount());
                PerformanceProfiler.Span sFill = perf.start("jasper_fill");
                try {
                    jasperPrint = ReportService.fillReport(report, params, parsed.getDataSource(), repFile.getParentFile(), repName,
                            req.getParameter("_meldavelResourceBase"));
                } catch (JRException e) {
                    sFill.done();
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to fill report");
                    return;
                }
                sFill.done();
            } else {
                perf.attr("fill_mode", "jdbc");
                getServletContext().log("meldavel-report-server fill mode=jdbc datasource=" + dataSourceName);
                Connection conn = null;

                PerformanceProfiler.Span sAcquire = perf.start("jdbc_acquisition");
                try {
                    InitialContext ctx = new InitialContext();
                    // The datasource name is appended to the JNDI prefix. For example,
                    // `_dataSource` "sales" is looked up as "java:comp/env/jdbc/sales".
                    DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + dataSourceName);
                    conn = ds.getConnection();
                } catch (NamingException e) {
                    sAcquire.done();
                    // The longer message explains which datasource types cannot be reached through
                    // JNDI and must use the collection or DuckDB paths instead.
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e,
                            "Failed to lookup DataSource: jdbc/" + dataSourceName
                                    + ". If this is Apache Cassandra / DataStax Astra or Google BigQuery, it must run through Report Server collection fill "
                                    + "(not context.xml). Set the datasource Database Type accordingly, restart the Go Report Server, "
                                    + "and re-run the report \u2014 do not rely on Generate Context XML for collection providers."
                                    + " If this is DuckDB, the Go gateway must attach _duckdbSession (DuckDB JDBC fill).");
                    return;
                } catch (SQLException e) {
                    sAcquire.done();
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to get database connection");
                    return;
                }
                sAcquire.done();

                PerformanceProfiler.Span sFill = perf.start("jasper_fill");
                try {
                    jasperPrint = ReportService.fillReport(report, params, conn, repFile.getParentFile(), repName,
                            req.getParameter("_meldavelResourceBase"));
                } catch (JRException e) {
                    sFill.done();
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to fill report");
                    return;
                } finally {
                    closeConnection(conn);
                }
                sFill.done();
            }

            if (jasperPrint != null) {
                // A null page list is recorded as a page count of 0.
                perf.attr("page_count", jasperPrint.getPages() == null ? 0 : jasperPrint.getPages().size());
            }

            // Determine filename
            String filename;
            // When no `_outFilename` is given, the name is the report name plus the format's
            // extension.
            if (outFilename == null || outFilename.trim().isEmpty()) {
                String ext = FormatUtil.getExtension(format);
                filename = repName + ext;
            } else {
                filename = outFilename;
                // Strict: ensure ends with correct extension
                String ext = FormatUtil.getExtension(format);
                // The extension check ignores case. If ext is ".pdf", then "Q1.PDF" is kept as it
                // is and "Q1" becomes "Q1.pdf".
                if (!filename.toLowerCase().endsWith(ext.toLowerCase())) {
                    filename = filename + ext;
                }
            }

            // Set content type and headers
            resp.setContentType(FormatUtil.getContentType(format));
            // HTML is shown inline in the browser, and every other format is sent as a download.
            String disposition = "HTML".equals(format) ? "inline" : "attachment";
            // Strip characters that would break out of the quoted filename
            String safeFilename = filename.replace("\"", "").replace("\r", "").replace("\n", "");
            resp.setHeader("Content-Disposition", disposition + "; filename=\"" + safeFilename + "\"");

            // Disable caching for HTML exports so back/refresh doesn't show stale report
            if ("HTML".equals(format)) {
                resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
                resp.setHeader("Pragma", "no-cache");
                // An Expires date of 0 is the epoch, which marks the response as already expired.
                resp.setDateHeader("Expires", 0L);
            }

            // Export the report
            PerformanceProfiler.Span sExport = perf.start("export_" + format.toLowerCase());
            try {
                // The request is passed to the export as well as the response.
                ReportService.exportReport(jasperPrint, format, resp, req);
            } catch (JRException e) {
                sExport.done();
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Failed to export report");
                return;
            }
            sExport.done();

        } catch (Exception e) {
            // This catches any Exception not handled above, including RuntimeException, and turns
            // it into a 500. An Error is not caught here, but the finally block still runs for it.
            sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, "Unexpected error");
        } finally {
            // Always end the chart-render session and log the timing summary.
            ReportService.endChartRenderSession();
            // The summary is logged after the chart session ends, so it covers the whole request,
            // including rejected ones.
            perf.logSummary();
        }
    }

    private void sendError(HttpServletResponse resp, int status, String message) throws IOException {
        // Passes a null exception and a null request to the full overload.
        sendError(resp, status, null, message, null);
    }

    private void sendError(HttpServletResponse resp, int status, Throwable e, String message) throws IOException {
        // Passes a null request to the full overload.
        sendError(resp, status, e, message, null);
    }

    /**
     * Writes a JSON body of the form {"fillMode":"…","error":"…"} after setting the status. A null
     * message is sent as "Unknown error".
     */
    private void sendError(HttpServletResponse resp, int status, Throwable e, String message, HttpServletRequest req) throws IOException {
        // If an exception was provided, print it to container logs
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The full stack trace only reaches the container log. The client sees only the
            // descriptive message.
            getServletContext().log("meldavel-report-server exception: " + sw);
        }

        // Determine fill mode for diagnostics
        String fillMode = "unknown";
        if (req != null) {
            String duckdbSession = req.getParameter("_duckdbSession");
            String collectionData = req.getParameter("_collectionData");
            if (duckdbSession != null && !duckdbSession.trim().isEmpty()) {
                fillMode = "duckdb-jdbc";
            } else if (collectionData != null && !collectionData.trim().isEmpty()) {
                fillMode = "collection";
            } else {
                fillMode = "jdbc";
            }
        }

        // Set status and write descriptive error as JSON
        resp.setStatus(status);
        // The status and content type are set before getWriter is called, which is the order the
        // servlet API requires for them to take effect.
        resp.setContentType("application/json");
        PrintWriter w = resp.getWriter();

        // Build a descriptive JSON error message
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"fillMode\":\"").append(escapeJson(fillMode)).append("\",");

        // The exception itself goes to the server log only; the caller gets the descriptive message.
        json.append("\"error\":\"");
        if (message != null) {
            json.append(escapeJson(message));
        } else {
            json.append("Unknown error");
        }
        json.append("\"");

        json.append("}");
        w.print(json.toString());
        w.flush();
    }

    // Helper to escape strings for JSON
    private String escapeJson(String str) {
        if (str == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes and control
        // characters are not doubled. For example, `a"b` becomes `a\"b`.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }

    /**
     * Does nothing for a null connection. A failure while closing is printed and not rethrown, so
     * it cannot replace the result of the fill.
     */
    private void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
