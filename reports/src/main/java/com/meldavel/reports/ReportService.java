/*
 * Finds Jasper report files under a configured reports directory, loads or compiles them, fills
 * them with data and streams the result to a servlet response. A typical path runs getReportsDir,
 * then resolveReportFile (through loadReport), then a fillReport overload, then exportReport. Each
 * fill builds a fresh SimpleJasperReportsContext whose parent is the default context. It adds
 * chart instrumentation properties and a file repository from newResourceRepo, so these settings
 * stay scoped to that one fill. The fill overloads that take a compiled report begin a map session
 * and a chart session. They end the map session in a finally block, but the chart session stays
 * open until endChartRenderSession is called.
 */
package com.meldavel.reports;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.pdf.JRPdfExporter;
import net.sf.jasperreports.renderers.Renderable;
import net.sf.jasperreports.repo.FileRepositoryPersistenceServiceFactory;
import net.sf.jasperreports.repo.FileRepositoryService;
import net.sf.jasperreports.repo.PersistenceServiceFactory;
import net.sf.jasperreports.repo.RepositoryService;

/**
 * Central report execution service.
 */
public class ReportService {

    /**
     * Get reports directory from config/env/property/default, normalized to absolute path.
     */
    public static String getReportsDir() {
        // Any exception from the configuration lookup, not only a missing setting, drops through
        // to the fallback chain below.
        try {
            File f = MeldavelConfig.get().reportsDir();
            return f.getAbsolutePath();
        } catch (Exception ignore) {
            // The second variable is read only when the first is null or empty. Environment values
            // are used literally, while the system property below goes through
            // MeldavelConfig.expand first.
            String env = System.getenv("REPORTS_DIR");
            if (env == null || env.isEmpty()) env = System.getenv("MELDAVEL_REPORTS_DIR");
            if (env != null && !env.isEmpty()) {
                return new File(env).getAbsolutePath();
            }
            String prop = System.getProperty("reports.dir");
            if (prop != null && !prop.isEmpty()) {
                return new File(MeldavelConfig.expand(prop)).getAbsolutePath();
            }
            // Last resort when no configuration, environment variable or property gives a value.
            return new File(CatalinaPaths.meldavelRoot(), "reports").getAbsolutePath();
        }
    }

    /**
     * Resolve report file - returns File object pointing to the resolved report file.
     * Without an extension, .jasper is preferred unless the .jrxml is newer or the only one present.
     *
     * @param reportsDir The reports directory
     * @param reportName The report name (without extension, or with .jasper/.jrxml extension)
     * @return The resolved File object
     * @throws java.io.FileNotFoundException if the report file cannot be found
     */
    public static File resolveReportFile(File reportsDir, String reportName) throws java.io.FileNotFoundException {
        // A null name fails here with a NullPointerException. Backslashes become forward slashes
        // so that Windows-style names split the same way; for example "sub\\acres" and "sub/acres"
        // both give "acres".
        String rn = reportName.trim().replace("\\", "/");
        // Only the last path segment is kept, so any directories in the name are dropped and
        // lookups always stay directly inside reportsDir.
        String filename = rn.substring(rn.lastIndexOf('/') + 1);
        // Any name containing two dots in a row is rejected, including harmless ones such as
        // "a..b".
        if (filename.contains("..")) {
            throw new java.io.FileNotFoundException("Report name contains invalid path traversal: " + reportName);
        }

        // The extension check ignores case, but the file is still looked up under its original
        // spelling, so "Acres.JASPER" is searched as written.
        String lowerFilename = filename.toLowerCase();
        // An explicit extension means no fallback is tried; the file must exist exactly as named.
        if (lowerFilename.endsWith(".jasper") || lowerFilename.endsWith(".jrxml")) {
            File resolvedFile = new File(reportsDir, filename);
            if (resolvedFile.isFile()) {
                return resolvedFile;
            }
            throw new java.io.FileNotFoundException("Report file not found: " + resolvedFile.getAbsolutePath());
        }

        File jasperFile = new File(reportsDir, filename + ".jasper");
        File jrxmlFile = new File(reportsDir, filename + ".jrxml");

        boolean hasJasper = jasperFile.isFile();
        boolean hasJrxml = jrxmlFile.isFile();

        // When both files exist, the .jrxml wins only if it is strictly newer, so a template
        // edited after its last compile gets recompiled. On equal timestamps the .jasper is used.
        if (hasJrxml && hasJasper) {
            if (jrxmlFile.lastModified() > jasperFile.lastModified()) {
                return jrxmlFile;
            }
            return jasperFile;
        } else if (hasJasper) {
            return jasperFile;
        } else if (hasJrxml) {
            return jrxmlFile;
        } else {
            // Fallback to filename-as-is
            File asIsFile = new File(reportsDir, filename);
            if (asIsFile.isFile()) return asIsFile;
            throw new java.io.FileNotFoundException("Report file not found. Reports directory: " + reportsDir.getAbsolutePath() +
                    ". Attempted paths: " + jasperFile.getAbsolutePath() + ", " + jrxmlFile.getAbsolutePath());
        }
    }

    /**
     * Resolve and compile/load a JasperReport by name (accepts 'acres.jasper' or 'acres').
     */
    public static JasperReport loadReport(String reportName) throws JRException {
        // The directory is resolved again on every call, so configuration or environment changes
        // take effect without a restart of this class.
        File reportsDir = new File(getReportsDir());
        try {
            File file = resolveReportFile(reportsDir, reportName);
            return ReportParameterBinder.loadOrCompileReport(file);
        } catch (java.io.FileNotFoundException e) {
            // Converts the not-found case into a JRException, so callers only have to handle the
            // JasperReports exception type.
            throw new JRException(e.getMessage(), e);
        }
    }

    /**
     * Fill a report file with parameters and a JDBC connection.
     * Resources are resolved through a repository rooted at the report file's directory.
     *
     * @param reportFile Report file to fill
     * @param params JRParameter name/value pairs
     * @param conn Database connection
     * @return Filled JasperPrint
     */
    public static JasperPrint fillReport(File reportFile, Map<String, Object> params, java.sql.Connection conn) throws JRException {
        // The repository is rooted at the report's own folder, and the file name lets
        // newResourceRepo read a resource base stored for that report. This overload leaves params
        // untouched and sets neither SUBREPORT_DIR nor the map or chart sessions.
        File jasperDir = reportFile.getParentFile();
        String jasperName = reportFile.getName();

        // Simply create a context that has the repository service configured
        net.sf.jasperreports.engine.SimpleJasperReportsContext context =
                new net.sf.jasperreports.engine.SimpleJasperReportsContext();

        // With the default context as parent, global JasperReports settings and extensions stay
        // visible while the properties set below apply only to this fill.
        context.setParent(net.sf.jasperreports.engine.DefaultJasperReportsContext.getInstance());
        applyChartInstrumentationProperties(context);

        FileRepositoryService repo = newResourceRepo(context, jasperDir, jasperName, null);
        context.setExtensions(RepositoryService.class,
                java.util.Collections.singletonList(repo));

        try {
            net.sf.jasperreports.engine.JasperFillManager fillManager =
                    net.sf.jasperreports.engine.JasperFillManager.getInstance(context);

            // Fills by absolute path, so the fill manager loads the report itself using this
            // context.
            return fillManager.fill(reportFile.getAbsolutePath(), params, conn);
        } catch (Exception e) {
            // JRExceptions pass through unchanged, while any other exception, including runtime
            // ones, is wrapped with a generic message.
            if (e instanceof JRException) {
                throw (JRException) e;
            }
            throw new JRException("Error filling report", e);
        }
    }

    /**
     * Fill a compiled report with parameters, a JDBC connection, and a resolved reports directory.
     * This overload supports resolving nested subreports via SUBREPORT_DIR by building a fresh
     * Jasper context with a file-based resource repository rooted at the resolved directory.
     *
     * @param compiled Compiled report
     * @param params JRParameter name/value pairs
     * @param conn Database connection
     * @param reportsDir Resolved directory of the top-level report (contains .jasper; may contain .jrxml)
     * @return Filled JasperPrint
     */
    public static JasperPrint fillReport(JasperReport compiled, Map<String, Object> params, java.sql.Connection conn, File reportsDir) throws JRException {
        // Delegates with no report name and no resource-base override, so the repository reads the
        // base from the directory alone.
        return fillReport(compiled, params, conn, reportsDir, null, null);
    }

    /**
     * Resolves file names against a base directory; absolute names are returned as-is.
     */
    private static class SimpleFileResolver {
        private final File baseDir;

        public SimpleFileResolver(File baseDir) {
            this.baseDir = baseDir;
        }

        public File resolveFile(String name) {
            if (name == null) return null;
            File f = new File(name);
            if (f.isAbsolute()) return f;
            return new File(baseDir, name);
        }
    }

    /**
     * Mutates the caller's map, which must therefore be modifiable; an immutable map makes the
     * first remove throw UnsupportedOperationException.
     */
    public static JasperPrint fillReport(JasperReport compiled, Map<String, Object> params, java.sql.Connection conn, File reportsDir, String jasperName, String resourceBaseOverride) throws JRException {
        params.remove("SUBREPORT_DIR");
        params.remove("REPORT_DIR");
        String dir = reportsDir.getAbsolutePath();
        // The trailing separator lets report expressions append a file name directly. For example,
        // "/srv/reports" becomes "/srv/reports/", so SUBREPORT_DIR + "sub.jasper" gives
        // "/srv/reports/sub.jasper".
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        // Both keys get the same directory and replace whatever the caller passed, so nested
        // subreports resolve against the folder being filled from.
        params.put("SUBREPORT_DIR", dir);
        params.put("REPORT_DIR", dir);

        net.sf.jasperreports.engine.SimpleJasperReportsContext context =
                new net.sf.jasperreports.engine.SimpleJasperReportsContext();
        context.setParent(net.sf.jasperreports.engine.DefaultJasperReportsContext.getInstance());
        applyChartInstrumentationProperties(context);
        // The repository must be built before it is registered, because newResourceRepo also
        // registers the persistence factory on this same context.
        FileRepositoryService repo = newResourceRepo(context, reportsDir, jasperName, resourceBaseOverride);
        context.setExtensions(RepositoryService.class,
                java.util.Collections.singletonList(repo));
        // Registers the chart theme bundle next to the theme name set by
        // applyChartInstrumentationProperties, so the named theme can be found in this context.
        context.setExtensions(net.sf.jasperreports.charts.ChartThemeBundle.class,
                java.util.Collections.singletonList(MeldavelChartsExtensionsRegistryFactory.BUNDLE));

        String reportName = compiled == null ? "" : compiled.getName();
        // Both sessions start before filling. Only the map session is ended in the finally block
        // below, and the chart session stays open for endChartRenderSession.
        beginMapRenderSession(reportName);
        ChartRenderSession.begin(reportName);
        SqlTimingContext sqlTiming = null;
        java.sql.Connection effectiveConn = conn;
        // SQL timing is set up only when profiling is on and a connection exists. The wrapped
        // connection routes every query of this fill through the timing context installed on the
        // line before.
        if (PerformanceProfiler.isEnabled() && conn != null) {
            sqlTiming = SqlTimingContext.install();
            effectiveConn = SqlTimingContext.wrap(conn);
        }
        try {
            net.sf.jasperreports.engine.JasperFillManager fillManager =
                    net.sf.jasperreports.engine.JasperFillManager.getInstance(context);
            return fillManager.fill(compiled, params, effectiveConn);
        } finally {
            // Cleanup depends on whether timing was installed, not on the profiler flag. If
            // profiling is switched off mid-fill, the summary is skipped but the context is still
            // cleared.
            if (sqlTiming != null) {
                if (PerformanceProfiler.isEnabled()) {
                    System.out.println("fill_sql_summary report=" + reportName
                            + " sql_ms=" + sqlTiming.sqlMs()
                            + " fetch_ms=" + sqlTiming.fetchMs()
                            + " metadata_ms=" + sqlTiming.metadataMs()
                            + " queries=" + sqlTiming.queries()
                            + " rows=" + sqlTiming.rows());
                    java.util.List<SqlTimingContext.QuerySample> samples = sqlTiming.querySamples();
                    // Sorts the returned list in place, slowest execute time first.
                    samples.sort(Comparator.<SqlTimingContext.QuerySample>comparingLong(q -> q.executeMs).reversed());
                    // Caps the report at twenty queries; for example, 35 samples print ranks 1 to
                    // 20, while 5 samples print all five.
                    int top = Math.min(20, samples.size());
                    for (int i = 0; i < top; i++) {
                        SqlTimingContext.QuerySample s = samples.get(i);
                        System.out.println("fill_sql_query rank=" + (i + 1)
                                + " execute_ms=" + s.executeMs
                                + " sql=" + s.sql);
                    }
                }
                // Runs whether the fill succeeded or threw, so timing state from this fill does
                // not carry over to later work.
                SqlTimingContext.clear();
            }
            // Runs even when filling throws, so a failed fill still closes the map session it
            // opened.
            endMapRenderSession();
        }
    }

    /**
     * Fill using a data source and resolved reports dir (no DB params). Sets SUBREPORT_DIR on params.
     * Overwrites any pre-existing SUBREPORT_DIR/REPORT_DIR values so that nested subreports resolve
     * against the directory the caller is filling from.
     */
    public static JasperPrint fillReport(JasperReport compiled, Map<String, Object> params, JRDataSource ds, File reportsDir) throws JRException {
        // Same directory handling as the connection overload, with no report name and no
        // resource-base override.
        return fillReport(compiled, params, ds, reportsDir, null, null);
    }

    /**
     * Mirrors the connection overload, except that rows come from the data source and no SQL
     * timing is installed. It still changes the caller's params map and leaves the chart session
     * open.
     */
    public static JasperPrint fillReport(JasperReport compiled, Map<String, Object> params, JRDataSource ds, File reportsDir, String jasperName, String resourceBaseOverride) throws JRException {
        params.remove("SUBREPORT_DIR");
        params.remove("REPORT_DIR");
        String dir = reportsDir.getAbsolutePath();
        if (!dir.endsWith(File.separator)) dir = dir + File.separator;
        params.put("SUBREPORT_DIR", dir);
        params.put("REPORT_DIR", dir);

        net.sf.jasperreports.engine.SimpleJasperReportsContext context =
                new net.sf.jasperreports.engine.SimpleJasperReportsContext();
        context.setParent(net.sf.jasperreports.engine.DefaultJasperReportsContext.getInstance());
        applyChartInstrumentationProperties(context);
        FileRepositoryService repo = newResourceRepo(context, reportsDir, jasperName, resourceBaseOverride);
        context.setExtensions(RepositoryService.class,
                java.util.Collections.singletonList(repo));
        context.setExtensions(net.sf.jasperreports.charts.ChartThemeBundle.class,
                java.util.Collections.singletonList(MeldavelChartsExtensionsRegistryFactory.BUNDLE));

        String reportName = compiled == null ? "" : compiled.getName();
        beginMapRenderSession(reportName);
        ChartRenderSession.begin(reportName);
        try {
            net.sf.jasperreports.engine.JasperFillManager fillManager =
                    net.sf.jasperreports.engine.JasperFillManager.getInstance(context);
            return fillManager.fill(compiled, params, ds);
        } finally {
            endMapRenderSession();
        }
    }

    /**
     * Fill a File-based report with data source, correctly setting up subreport resolution.
     */
    public static JasperPrint fillReport(File reportFile, Map<String, Object> params, JRDataSource ds) throws JRException {
        File reportsDir = reportFile.getParentFile();

        // The report's parent folder doubles as the reports directory, so subreports next to the
        // file resolve through SUBREPORT_DIR.
        JasperReport compiled = ReportParameterBinder.loadOrCompileReport(reportFile);

        return fillReport(compiled, params, ds, reportsDir);
    }

    /**
     * Build a file repository rooted at the report directory, using the configured resource paths
     * directory and the override base or, failing that, the base read for the report.
     */
    private static FileRepositoryService newResourceRepo(
            net.sf.jasperreports.engine.SimpleJasperReportsContext context,
            File jasperDir,
            String jasperName,
            String resourceBaseOverride) {
        // Stays null when configuration cannot be read, and the repository is then built without
        // the configured resource paths directory.
        File meldavelResources = null;
        try {
            meldavelResources = MeldavelConfig.get().resourcePathsDir();
        } catch (Exception ignored) {
        }
        // A non-empty override, after normalizing, takes priority. Otherwise the base is read from
        // a file stored beside the report, with jasperName picking the report when it is given.
        String resourceBase = ReportsFileRepositoryService.normalizeBase(resourceBaseOverride);
        if (resourceBase == null || resourceBase.isEmpty()) {
            resourceBase = ReportsFileRepositoryService.readResourceBaseFile(jasperDir, jasperName);
        }
        // Without this factory the file repository's lookups for reports, images and other
        // resources all answer null.
        context.setExtensions(PersistenceServiceFactory.class,
                java.util.Collections.singletonList(FileRepositoryPersistenceServiceFactory.getInstance()));
        // The repository root is the report folder's absolute path, so relative image and
        // subreport names resolve from there.
        return new ReportsFileRepositoryService(context, jasperDir.getAbsolutePath(), true, meldavelResources, resourceBase);
    }

    /**
     * Sets the timing chart theme, a customizer and the draw, image and SVG renderer factories on
     * this fill's context only, so fills outside this service keep the default chart behaviour. A
     * null context is ignored.
     */
    private static void applyChartInstrumentationProperties(net.sf.jasperreports.engine.SimpleJasperReportsContext context) {
        if (context == null) {
            return;
        }
        context.setProperty("net.sf.jasperreports.chart.theme", TimingChartTheme.THEME_NAME);
        context.setProperty("net.sf.jasperreports.customizer.class.meldavel_perf", TimingChartCustomizer.class.getName());
        context.setProperty("net.sf.jasperreports.chart.renderer.factory.draw",
                TimingChartRenderableFactory.Draw.class.getName());
        context.setProperty("net.sf.jasperreports.chart.renderer.factory.image",
                TimingChartRenderableFactory.Image.class.getName());
        context.setProperty("net.sf.jasperreports.chart.renderer.factory.svg",
                TimingChartRenderableFactory.Svg.class.getName());
    }

    /**
     * Looks the map session class up by name, so fills still work when the map module is not on
     * the classpath. A missing class is ignored silently, while any other failure is logged and
     * the fill goes on.
     */
    private static void beginMapRenderSession(String reportName) {
        try {
            Class<?> cls = Class.forName("com.meldavel.map.MapRenderSession");
            cls.getMethod("begin", String.class).invoke(null, reportName);
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            System.err.println("MapRenderSession.begin failed: " + t.getMessage());
        }
    }

    /**
     * Uses the same name-based lookup as beginMapRenderSession, so a missing map module is silent
     * here too and other errors are only logged.
     */
    private static void endMapRenderSession() {
        try {
            Class<?> cls = Class.forName("com.meldavel.map.MapRenderSession");
            cls.getMethod("end").invoke(null);
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            System.err.println("MapRenderSession.end failed: " + t.getMessage());
        }
    }

    /**
     * The fill overloads that take a compiled report begin a chart session but never end it; this
     * method is the only place shown that does.
     */
    public static void endChartRenderSession() {
        ChartRenderSession.end();
    }

    /**
     * Export a filled JasperPrint to an arbitrary format and write to the response.
     * Supported formats: PDF, XLSX, DOCX, HTML.
     */
    public static void exportReport(JasperPrint jasperPrint, String format, HttpServletResponse response, HttpServletRequest request) throws JRException, IOException {
        // Format names are matched exactly and case-sensitively, so "pdf" throws
        // IllegalArgumentException and a null format throws NullPointerException. Only the
        // response body is written here; no content type or headers are set.
        switch (format) {
            case "PDF":
                exportToPdf(jasperPrint, response);
                break;
            case "XLSX":
                exportToXlsx(jasperPrint, response);
                break;
            case "DOCX":
                exportToDocx(jasperPrint, response);
                break;
            case "HTML":
                exportToHtml(jasperPrint, response, request);
                break;
            default:
                throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    /**
     * Export report to PDF format
     */
    private static void exportToPdf(JasperPrint jasperPrint, HttpServletResponse response) throws JRException, IOException {
        JRPdfExporter exporter = new JRPdfExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        // Takes the response's output stream. Under the servlet rules the same response can then
        // no longer hand out a writer, as exportToHtml needs.
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(response.getOutputStream()));
        exporter.exportReport();
    }

    /**
     * Export report to XLSX format using the JasperReports exporter.
     */
    private static void exportToXlsx(JasperPrint jasperPrint, HttpServletResponse response) throws JRException, IOException {
        JRXlsxExporter exporter = new JRXlsxExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(response.getOutputStream()));

        SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
        // Cell-type detection writes numeric and date values as typed Excel cells rather than
        // text.
        configuration.setDetectCellType(Boolean.TRUE);
        configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        configuration.setRemoveEmptySpaceBetweenColumns(Boolean.TRUE);
        // All pages go onto one sheet, and empty rows and columns are removed from the layout
        // grid.
        configuration.setOnePagePerSheet(Boolean.FALSE);

        exporter.setConfiguration(configuration);
        exporter.exportReport();
    }

    /**
     * Export report to DOCX format using reflection
     */
    private static void exportToDocx(JasperPrint jasperPrint, HttpServletResponse response) throws JRException {
        try {
            // The DOCX exporter is loaded by name, so this class does not need it at compile time.
            Class<?> docxExporterClass = Class.forName("net.sf.jasperreports.engine.export.ooxml.JRDocxExporter");
            Object exporter = docxExporterClass.getDeclaredConstructor().newInstance();

            java.lang.reflect.Method setInputMethod = exporter.getClass().getMethod("setExporterInput", net.sf.jasperreports.export.ExporterInput.class);
            java.lang.reflect.Method setOutputMethod = exporter.getClass().getMethod("setExporterOutput", net.sf.jasperreports.export.ExporterOutput.class);
            java.lang.reflect.Method exportReportMethod = exporter.getClass().getMethod("exportReport");

            setInputMethod.invoke(exporter, new SimpleExporterInput(jasperPrint));
            setOutputMethod.invoke(exporter, new SimpleOutputStreamExporterOutput(response.getOutputStream()));

            exportReportMethod.invoke(exporter);
        } catch (ClassNotFoundException e) {
            // Only a missing exporter class produces this message.
            throw new JRException("DOCX exporter not available in this version of JasperReports. " +
                    "Please use XLSX or PDF format instead.");
        } catch (Exception e) {
            // Any other failure is wrapped, including reflection errors and IOException from
            // getOutputStream.
            throw new JRException("Failed to export DOCX: " + e.getMessage(), e);
        }
    }

    /**
     * Export report to HTML format; image URLs follow the configured pattern and images are
     * captured by the resource handler.
     */
    private static void exportToHtml(JasperPrint jasperPrint, HttpServletResponse response,
            HttpServletRequest request) throws JRException, IOException {
        // A fresh UUID per export puts this response's images under their own URL path, so
        // concurrent exports do not overwrite each other's image names.
        String uuid = UUID.randomUUID().toString();
        Map<String, byte[]> cachedImages = new HashMap<>();

        HtmlExporter exporter = new HtmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));

        // Uses the response writer, not the output stream, because the HTML exporter writes
        // characters.
        PrintWriter out = response.getWriter();
        SimpleHtmlExporterOutput output = new SimpleHtmlExporterOutput(out);

        String contextPath = request.getContextPath();
        // Guards against a null context path so it is not written as the text "null"; the root
        // context gives an empty prefix.
        if (contextPath == null) contextPath = "";
        String patternTemplate = MeldavelConfig.get().htmlImageUriPattern();
        // Fills both placeholders in the configured pattern. For example,
        // "{contextPath}/img/{uuid}/" with context path "/app" becomes "/app/img/" followed by the
        // UUID and a slash.
        String pattern = patternTemplate.replace("{contextPath}", contextPath).replace("{uuid}", uuid);
        // The handler builds image URLs from the pattern and stores each image's bytes in the map
        // under this export's UUID.
        CapturingHtmlResourceHandler resourceHandler = new CapturingHtmlResourceHandler(pattern, uuid, cachedImages);
        output.setImageHandler(resourceHandler);
        SimpleHtmlReportConfiguration htmlConfiguration = new SimpleHtmlReportConfiguration();
        htmlConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        // Turning off the white page background lets the page's own styling show behind the
        // report.
        htmlConfiguration.setWhitePageBackground(Boolean.FALSE);

        exporter.setExporterOutput(output);
        exporter.setConfiguration(htmlConfiguration);
        exporter.exportReport();
    }

    /**
     * Extract image data from JasperPrint for caching.
     */
    private static Map<String, byte[]> extractImages(JasperPrint jasperPrint) {
        Map<String, byte[]> images = new HashMap<>();

        try {
            java.util.List<?> pages = jasperPrint.getPages();

            for (int pageIdx = 0; pageIdx < pages.size(); pageIdx++) {
                JRPrintPage page = (JRPrintPage) pages.get(pageIdx);
                java.util.List<JRPrintElement> elements = page.getElements();
                int imageIndex = 0;

                for (int elemIdx = 0; elemIdx < elements.size(); elemIdx++) {
                    JRPrintElement element = elements.get(elemIdx);

                    if (element instanceof JRPrintImage) {
                        JRPrintImage image = (JRPrintImage) element;

                        try {
                            Renderable renderable = image.getRenderer();

                            if (renderable != null) {
                                byte[] imageData = null;

                                try {
                                    java.lang.reflect.Method getImageDataMethod =
                                            renderable.getClass().getMethod("getImageData");
                                    Object result = getImageDataMethod.invoke(renderable);
                                    if (result instanceof byte[]) {
                                        imageData = (byte[]) result;
                                    }
                                } catch (IllegalAccessException | NoSuchMethodException |
                                        java.lang.reflect.InvocationTargetException e) {
                                    // Not an image renderer, skip
                                }

                                if (imageData == null) {
                                    try {
                                        java.lang.reflect.Method getDataMethod =
                                                renderable.getClass().getMethod("getData",
                                                        net.sf.jasperreports.engine.fonts.FontUtil.class);

                                        Object fontUtil = null;
                                        try {
                                            java.lang.reflect.Method getFontProviderMethod =
                                                    jasperPrint.getClass().getMethod("getDefaultFontProvider");
                                            fontUtil = getFontProviderMethod.invoke(jasperPrint);
                                        } catch (Exception e) {
                                            // Ignore
                                        }

                                        if (fontUtil != null) {
                                            Object result = getDataMethod.invoke(renderable, fontUtil);
                                            if (result instanceof byte[]) {
                                                imageData = (byte[]) result;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Fallback failed, skip this element
                                    }
                                }

                                if (imageData != null && imageData.length > 0) {
                                    String cacheKey = String.format("img_%d_%d_%d.png", pageIdx, elemIdx, imageIndex);
                                    images.put(cacheKey, imageData);
                                    imageIndex++;
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("[html] Failed to extract image at page " + pageIdx + ", element " + elemIdx + ": " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[html] Error extracting images: " + e.getMessage());
        }

        return images;
    }
}
