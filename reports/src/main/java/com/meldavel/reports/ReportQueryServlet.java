/*
 * Runs a compiled JasperReports query against a container JNDI DataSource and writes the result
 * back as JSON. The request passes through these steps in order: parameter validation, report file
 * lookup, load-or-compile, parameter binding, connection acquisition and query execution. Each
 * step is timed as a span on one PerformanceProfiler, whose summary is logged in the outer finally
 * whatever the outcome. Every failure ends processing with a JSON error body and a matching status
 * code through sendError, which also writes any given exception's stack trace to the servlet
 * context log.
 */
package com.meldavel.reports;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.ServletException;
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

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Executes compiled JasperReports and returns query results as JSON.
 * 
 * Accepts GET and POST.
 * 
 * Required parameters:
 * - _repName: Report name
 * - _dataSource: Database JNDI name (jdbc/{value} - WITHOUT 'jdbc/' prefix)
 * 
 * Optional parameters:
 * - _maxRows: Maximum rows to return
 * - Any other query parameters matching report :parameters
 * 
 * Returns JSON with query results
 * 
 */
public class ReportQueryServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * GET is handed to doPost, so both methods behave the same and parameters may come from the
     * query string or a form body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String repName = request.getParameter("_repName");
        // The profiler is created before validation, so it is labelled with whatever _repName
        // arrived, possibly null.
        PerformanceProfiler profiler = new PerformanceProfiler("jasper_query", repName);

        try {
            String dsName = request.getParameter("_dataSource");

            // Trimming makes a value of only spaces count as missing.
            if (repName == null || repName.trim().isEmpty()) {
                sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: _repName");
                return;
            }

            if (dsName == null || dsName.trim().isEmpty()) {
                sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: _dataSource");
                return;
            }

            profiler.attr("datasource", dsName);

            Integer maxRows = null;
            String maxRowsStr = request.getParameter("_maxRows");
            // Example: " 50 " trims and parses to 50, while "abc" gives a 400 whose message echoes
            // the raw value; when absent or blank, null is passed on to ReportQueryRunner.execute.
            if (maxRowsStr != null && !maxRowsStr.trim().isEmpty()) {
                try {
                    maxRows = Integer.valueOf(maxRowsStr.trim());
                } catch (NumberFormatException e) {
                    sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid _maxRows: " + maxRowsStr);
                    return;
                }
            }

            File reportsDir = new File(ReportService.getReportsDir());
            PerformanceProfiler.Span reportLookup = profiler.start("report_lookup");
            File reportFile;
            try {
                // A FileNotFoundException from the lookup is mapped to 404; any other exception
                // falls through to the outer Throwable handler as a 500.
                reportFile = ReportService.resolveReportFile(reportsDir, repName);
            } catch (FileNotFoundException nfe) {
                // Each span is closed on both its failure and success paths so its timing is
                // recorded before the early return.
                reportLookup.done();
                sendError(response, HttpServletResponse.SC_NOT_FOUND, nfe, "Report not found");
                return;
            }
            reportLookup.done();

            PerformanceProfiler.Span compileSpan = profiler.start("report_compilation");
            ReportParameterBinder.LoadResult loaded;
            try {
                loaded = ReportParameterBinder.loadOrCompileReportDetailed(reportFile);
            } catch (JRException jre) {
                compileSpan.done();
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jre, "Failed to load report");
                return;
            }
            compileSpan.done();
            JasperReport jasperReport = loaded.report;
            // loaded.source is recorded so the profiler summary shows how the compiled report was
            // obtained.
            profiler.attr("compiled_report_cache", loaded.source);

            PerformanceProfiler.Span initSpan = profiler.start("parameter_initialization");
            Map<String, Object> params = ReportParameterBinder.bindParameters(request, jasperReport, false);
            initSpan.done();


            Connection conn = null;
            PerformanceProfiler.Span jdbcSpan = profiler.start("jdbc_acquisition");
            try {
                InitialContext ctx = new InitialContext();
                // The caller gives only the suffix, so "_dataSource=sales" looks up
                // java:comp/env/jdbc/sales; the untrimmed value is used here, while the trimmed
                // one is echoed in the response.
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + dsName);
                conn = ds.getConnection();
            } catch (NamingException ne) {
                jdbcSpan.done();
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ne, "Failed to lookup DataSource: jdbc/" + dsName);
                return;
            } catch (SQLException sqle) {
                jdbcSpan.done();
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, sqle, "Failed to obtain JDBC connection");
                return;
            }
            jdbcSpan.done();

            // This inner try owns the connection: its finally closes it on success and on query
            // failure, and a failing close is ignored so it cannot replace the response already
            // written.
            try {
                PerformanceProfiler.Span querySpan = profiler.start("dataset_query");
                ObjectNode result = ReportQueryRunner.execute(jasperReport, params, conn, maxRows);
                querySpan.done();

                // A rowCount field is preferred for the row_count attribute; without it the size
                // of a rows array is used, so {"rows":[a,b,c]} records 3.
                if (result != null && result.has("rowCount")) {
                    profiler.attr("row_count", result.get("rowCount").asLong());
                } else if (result != null && result.has("rows") && result.get("rows").isArray()) {
                    profiler.attr("row_count", result.get("rows").size());
                }

                // Trimmed names are added to the result so the client can see which report and
                // datasource produced it.
                result.put("report", repName.trim());
                result.put("datasource", dsName.trim());

                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/json; charset=UTF-8");
                response.setHeader("Cache-Control", "no-store");
                PrintWriter writer = response.getWriter();
                writer.write(result.toString());
                writer.flush();

            } catch (JRException jre) {
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jre, "Failed to execute report query");
            } catch (SQLException sqle) {
                sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, sqle, "Failed to read query result");
            } finally {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                }
            }

        } catch (Throwable t) {
            // Catches anything the specific handlers don't, including runtime errors from the
            // helper classes, and reports it as a 500.
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t, "Unexpected error");
        } finally {
            // Runs after every return above as well, so each request logs exactly one profiler
            // summary.
            profiler.logSummary();
        }
    }

    /**
     * With no exception, nothing is written to the server log.
     */
    private void sendError(HttpServletResponse response, int statusCode, String errorMessage) throws IOException {
        sendError(response, statusCode, null, errorMessage);
    }

    /**
     * Writes {"error":"message"} with the given status; a null message becomes "Unknown error".
     */
    private void sendError(HttpServletResponse response, int statusCode, Throwable ex, String fallbackMessage) throws IOException {
        if (ex != null) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            getServletContext().log("meldavel-report-query exception: " + sw);
        }

        response.setStatus(statusCode);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();

        StringBuilder json = new StringBuilder();
        json.append("{");
        // The exception itself goes to the server log only; the caller gets the descriptive message.
        json.append("\"error\":\"");
        if (fallbackMessage != null) {
            json.append(escapeJson(fallbackMessage));
        } else {
            json.append("Unknown error");
        }
        json.append("\"");
        json.append("}");
        writer.print(json.toString());
        writer.flush();
    }

    /**
     * Backslashes are escaped first; otherwise the backslashes added before quotes and control
     * characters would be doubled again. Only these five characters are replaced, so "a\"b"
     * becomes "a\\\"b".
     */
    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
