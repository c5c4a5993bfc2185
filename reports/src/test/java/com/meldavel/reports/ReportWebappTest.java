/*
 * Runs end-to-end HTTP tests against the webapp deployed in an embedded Tomcat. They check that
 * report requests in PDF, HTML, XLSX and DOCX return the expected rows, status codes, headers and
 * JSON errors. The @BeforeAll method seeds a PostgreSQL table and a DuckDB file, copies the JRXML
 * reports from the test class path into the temp directory and points reports.dir at them. It then
 * starts Tomcat and keeps its console output and base URL in static fields that every test reads.
 * Tests go through the report, post and get helpers, and text, imageSrc and zipText turn the raw
 * response bytes into searchable text. @AfterAll stops Tomcat, restores the saved system
 * properties and drops the table, and the last two steps run even if stopping throws.
 */
package com.meldavel.reports;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The real webapp (src/main/webapp with its web.xml, target/classes as WEB-INF/classes) in embedded
 * Tomcat on 127.0.0.1, started once for the class, with {@code jdbc/demo} on the test database and
 * {@code reports.dir} on the reports under src/test/resources/webapp-reports.
 */
class ReportWebappTest {

    /**
     * The table is dropped before it is created and again on teardown, so a table left behind by
     * an earlier run does not break setup.
     */
    private static final String TABLE = "report_webapp_test_cities";
    /**
     * Each connection setting comes from an environment variable and falls back to the local
     * default when the variable is unset or empty (see env).
     */
    private static final String DB_URL = env("MELDAVEL_TEST_DB_URL", "jdbc:postgresql://localhost:5432/meldavel");
    private static final String DB_USER = env("MELDAVEL_TEST_DB_USER", "meldavel");
    private static final String DB_PASSWORD = env("MELDAVEL_TEST_DB_PASSWORD", "meldavel");
    /**
     * These are the properties that setup or Tomcat overwrites; savedProps holds their earlier
     * values in this same order, and stopServer restores them by index.
     */
    private static final String[] PROPS = {"reports.dir", "catalina.base", "catalina.home"};
    /**
     * Group 1 is the src value of the first img tag, still holding any &amp; entities, which
     * imageSrc then undoes.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*src=\"([^\"]+)\"");
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One client with default settings is shared by all tests; it follows no redirects and keeps
     * no cookies, so each asserted status and header is the server's own.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Because the field is static, JUnit makes one directory for the whole class; it holds the
     * DuckDB file, the report copies and the Tomcat base directory.
     */
    @TempDir
    static Path tmp;

    /**
     * A null entry means the property was unset before the tests, so teardown clears it instead of
     * setting it.
     */
    private static final String[] savedProps = new String[PROPS.length];
    /**
     * Stays null if setup fails before Tomcat is built, which stopServer checks.
     */
    private static Tomcat tomcat;
    /**
     * Has no trailing slash, so every path handed to post and get starts with "/".
     */
    private static String base;
    /**
     * Everything Tomcat printed to System.out while starting; the banner test searches it.
     */
    private static String startOutput;
    private static Path duckFile;

    @BeforeAll
    static void startServer() throws Throwable {
        try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
                Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + TABLE);
            st.execute("CREATE TABLE " + TABLE + " (name text, population integer)");
            // The tests depend on these numbers: minPop 1000 keeps only Alpha (1200), the default
            // 100 keeps Alpha and Bravo (800), and Charlie (50) is always below the threshold.
            st.execute("INSERT INTO " + TABLE + " VALUES ('Alpha', 1200), ('Bravo', 800), ('Charlie', 50)");
        }
        duckFile = tmp.resolve("webtests.duckdb");
        // DuckDB creates the file on first connect. Echo is inserted before Delta, so
        // duckdbDatabaseMode, which expects Delta first, cannot pass on insertion order alone.
        try (Connection c = DriverManager.getConnection("jdbc:duckdb:" + duckFile);
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE wt_duck (name VARCHAR)");
            st.execute("INSERT INTO wt_duck VALUES ('Echo'), ('Delta')");
        }
        final Path reports = Files.createDirectories(tmp.resolve("reports"));
        // Each name must exist as a .jrxml resource; a missing one makes getResourceAsStream
        // return null, and Files.copy then throws, failing setup.
        for (String name : new String[] {"wt_cities", "wt_collection", "wt_duck", "wt_parks", "wt_trails"}) {
            try (InputStream in = ReportWebappTest.class.getResourceAsStream("/webapp-reports/" + name + ".jrxml")) {
                Files.copy(in, reports.resolve(name + ".jrxml"));
            }
        }
        // The old values are saved before any property is changed, including the catalina ones
        // that Tomcat sets from the base directory.
        for (int i = 0; i < PROPS.length; i++) {
            savedProps[i] = System.getProperty(PROPS[i]);
        }
        // Set before Tomcat starts, so the value is in place when the webapp comes up.
        System.setProperty("reports.dir", reports.toString());

        tomcat = new Tomcat();
        // Tomcat sets catalina.base/home to this, so MeldavelConfig's directories land under tmp.
        tomcat.setBaseDir(tmp.resolve("tomcat").toString());
        // Port 0 lets the OS pick a free port; the real port is read back after start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Tomcat's default web.xml is not merged in, so only the webapp's own web.xml declares
        // servlets and mappings.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // Naming must be on for the jdbc/demo resource below to be bound in JNDI; without it the
        // webapp's DataSource lookup fails.
        tomcat.enableNaming();
        // The paths are relative to the working directory, so the tests must run from the reports
        // module directory.
        final Context ctx = tomcat.addWebapp("/meldavel", new File("src/main/webapp").getAbsolutePath());
        // Pre-resources are searched before the docBase, so the compiled classes in target/classes
        // appear as /WEB-INF/classes without being copied.
        final WebResourceRoot root = new StandardRoot(ctx);
        root.addPreResources(new DirResourceSet(root, "/WEB-INF/classes",
                new File("target/classes").getAbsolutePath(), "/"));
        ctx.setResources(root);
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        // Tomcat's DBCP factory builds a pool from these properties; a request's _dataSource value
        // "demo" is looked up as jdbc/demo.
        final ContextResource ds = new ContextResource();
        ds.setName("jdbc/demo");
        ds.setType(DataSource.class.getName());
        ds.setProperty("factory", "org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory");
        ds.setProperty("driverClassName", "org.postgresql.Driver");
        ds.setProperty("url", DB_URL);
        ds.setProperty("username", DB_USER);
        ds.setProperty("password", DB_PASSWORD);
        ctx.getNamingResources().addResource(ds);
        startOutput = captureOut(tomcat::start);
        // The port is read only after start, because port 0 is resolved when the connector binds.
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/meldavel";
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Stopping is wrapped so that restoring properties and dropping the table still run if
        // stop or destroy throws.
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        } finally {
            for (int i = 0; i < PROPS.length; i++) {
                // System.setProperty rejects a null value, so a property that was absent before is
                // cleared instead.
                if (savedProps[i] == null) {
                    System.clearProperty(PROPS[i]);
                } else {
                    System.setProperty(PROPS[i], savedProps[i]);
                }
            }
            try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
                    Statement st = c.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + TABLE);
            }
        }
    }

    /** StartupVerifier's banner finds the report compiler, the map renderer and the barcode components. */
    @Test
    void startBannerFindsCompilerAndMapRenderer() {
        // \s+ allows any padding before the colon, and startOutput is the failure message, so a
        // failed match shows the whole banner.
        assertTrue(Pattern.compile("report compiler\\s+: OK").matcher(startOutput).find(), startOutput);
        assertTrue(Pattern.compile("map renderer API\\s+: OK").matcher(startOutput).find(), startOutput);
        assertTrue(Pattern.compile("barcode4j API\\s+: OK").matcher(startOutput).find(), startOutput);
    }

    /** PDF over jdbc/demo; the JRXML default minPop=100 leaves out Charlie. */
    @Test
    void pdfHoldsTheRows() throws Exception {
        final HttpResponse<byte[]> r = report("wt_cities", "PDF");
        assertEquals(200, r.statusCode(), text(r));
        // orElse("") turns a missing header into a plain equality failure instead of an exception.
        assertEquals("attachment; filename=\"wt_cities.pdf\"", r.headers().firstValue("Content-Disposition").orElse(""));
        // Only page 1 is read, so the rows must land on the first page.
        final String text = new PdfTextExtractor(new PdfReader(r.body())).getTextFromPage(1);
        assertTrue(text.contains("Alpha") && text.contains("1200") && text.contains("Bravo"), text);
        assertFalse(text.contains("Charlie"), text);
    }

    /** HTML holds the rows, and its image comes back through /meldavel_report_image. */
    @Test
    void htmlImageIsServed() throws Exception {
        final HttpResponse<byte[]> r = report("wt_cities", "HTML");
        assertEquals(200, r.statusCode(), text(r));
        assertTrue(text(r).contains("Bravo"), text(r));
        final String src = imageSrc(text(r));
        // The src is absolute and includes the context path; base already ends in /meldavel, so
        // that prefix is cut off before calling get.
        assertTrue(src.startsWith("/meldavel/meldavel_report_image?image="), src);
        final HttpResponse<byte[]> img = get(src.substring("/meldavel".length()));
        assertEquals(200, img.statusCode());
        assertEquals("image/png", img.headers().firstValue("Content-Type").orElse(""));
        // These are the first four bytes of the PNG signature; Arrays.copyOf pads a shorter body
        // with zeros, so a short body fails the check instead of throwing.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(img.body(), 4));
        // The SVG image asked for without its suffix is still SVG.
        final Matcher svg = Pattern.compile("image=(img_[0-9_]+)\\.svg&amp;uuid=([^\"]+)").matcher(text(r));
        // The pattern runs on the raw HTML, where & is still &amp;; group 1 is the name without
        // .svg and group 2 is the uuid.
        assertTrue(svg.find(), text(r));
        final HttpResponse<byte[]> bare = get("/meldavel_report_image?image=" + svg.group(1) + "&uuid=" + svg.group(2));
        assertEquals(200, bare.statusCode());
        assertEquals("image/svg+xml", bare.headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void xlsxHoldsTheRows() throws Exception {
        final HttpResponse<byte[]> r = report("wt_cities", "XLSX");
        assertEquals(200, r.statusCode(), text(r));
        assertTrue(zipText(r.body()).contains("Bravo"));
    }

    @Test
    void docxHoldsTheRows() throws Exception {
        final HttpResponse<byte[]> r = report("wt_cities", "DOCX");
        assertEquals(200, r.statusCode(), text(r));
        assertTrue(zipText(r.body()).contains("Bravo"));
    }

    /** A sent minPop is coerced to the declared Integer; without it the JRXML default applies. */
    @Test
    void typedParameterAndJrxmlDefault() throws Exception {
        // The spaces test trimming before Integer coercion; 1000 keeps Alpha (1200) and drops
        // Bravo (800).
        final String sent = text(report("wt_cities", "HTML", "minPop", " 1000 "));
        assertTrue(sent.contains("min=1000") && sent.contains("Alpha"), sent);
        assertFalse(sent.contains("Bravo"), sent);
        final String absent = text(report("wt_cities", "HTML"));
        // The trailing "<" pins the value to exactly 100, so a prefix such as 1000 cannot match.
        assertTrue(absent.contains("min=100<") && absent.contains("Bravo"), absent);
        assertFalse(absent.contains("Charlie"), absent);
    }

    @Test
    void missingRepNameIs400AndUnknownReportIs404() throws Exception {
        final HttpResponse<byte[]> missing = post("/report", "_repFormat", "PDF", "_dataSource", "demo");
        assertEquals(400, missing.statusCode());
        // path() returns a missing node whose text is "", so an absent error key fails as a
        // mismatch rather than a NullPointerException.
        assertEquals("Missing required parameter: _repName", JSON.readTree(missing.body()).path("error").asText());
        final HttpResponse<byte[]> unknown = report("no_such_report", "PDF");
        assertEquals(404, unknown.statusCode());
        // The descriptive message reaches the caller; the exception itself stays in the server log.
        assertEquals("{\"fillMode\":\"unknown\",\"error\":\"Report not found\"}", text(unknown));
        // "nope" is looked up as jdbc/nope, which is not bound, and that yields 500 rather than
        // 404.
        final HttpResponse<byte[]> noSource = post("/report_query", "_repName", "wt_cities", "_dataSource", "nope");
        assertEquals(500, noSource.statusCode());
        assertEquals("{\"error\":\"Failed to lookup DataSource: jdbc/nope\"}", text(noSource));
    }

    /** Rows from _collectionData, coerced to the declared field types (population + 1, seen). */
    @Test
    void collectionFill() throws Exception {
        final String html = text(report("wt_collection", "HTML", "_collectionData",
                "[{\"name\":\"Foxtrot\",\"population\":\"41\",\"seen\":\"2024-05-06 13:45:10\"},{\"name\":\"Golf\",\"population\":7}]"));
        // The string "41" and the number 7 both become numbers and get 1 added (42, 8); the
        // timestamp prints with Timestamp's ".0" fraction.
        assertTrue(html.contains("Foxtrot 42 2024-05-06 13:45:10.0") && html.contains("Golf 8"), html);
    }

    /** _duckdbSession in database mode opens the file this class made; the report's language is duckdb. */
    @Test
    void duckdbDatabaseMode() throws Exception {
        // Building the JSON with ObjectMapper escapes the file path, such as backslashes on
        // Windows.
        final String session = JSON.createObjectNode().put("mode", "database")
                .put("databasePath", duckFile.toString()).toString();
        final HttpResponse<byte[]> r = report("wt_duck", "PDF", "_duckdbSession", session);
        assertEquals(200, r.statusCode(), text(r));
        final String text = new PdfTextExtractor(new PdfReader(r.body())).getTextFromPage(1);
        // If Echo were missing, its index would be -1 and the second comparison would fail, so
        // both names must be present.
        assertTrue(text.indexOf("Delta") >= 0 && text.indexOf("Delta") < text.indexOf("Echo"), text);
    }

    /** A subreport through $P{SUBREPORT_DIR}, and an image found through a .resource-base file under the resource paths. */
    @Test
    void subreportAndImageFromTheRepository() throws Exception {
        // wt_trails needs no .resource-base file; the file for wt_parks is written only
        // afterwards.
        assertEquals(200, report("wt_trails", "PDF").statusCode());
        // The file's text names the subdirectory under resource-paths where the image is looked
        // for.
        Files.writeString(tmp.resolve("reports/wt_parks.resource-base"), "parks");
        // The resource-paths directory sits under the Tomcat base directory; it is filled after
        // startup, so the lookup must happen per request.
        final Path logo = Files.createDirectories(tmp.resolve("tomcat/meldavel/resource-paths/parks")).resolve("wt_logo.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        final HttpResponse<byte[]> r = report("wt_parks", "PDF");
        assertEquals(200, r.statusCode(), text(r));
        final String text = new PdfTextExtractor(new PdfReader(r.body())).getTextFromPage(1);
        assertTrue(text.contains("Ridge trail"), text);
        // ISO-8859-1 maps every byte to one char, so the raw PDF can be searched for the image
        // marker without decoding errors.
        assertTrue(new String(r.body(), ISO_8859_1).contains("/Subtype/Image"));
    }

    /** /report_query returns the query rows as JSON, capped by _maxRows. */
    @Test
    void reportQueryReturnsRows() throws Exception {
        // minPop 0 admits all three rows, and _maxRows 2 cuts them to two, so truncated must be
        // true.
        final HttpResponse<byte[]> r = post("/report_query",
                "_repName", "wt_cities", "_dataSource", "demo", "minPop", "0", "_maxRows", "2");
        assertEquals(200, r.statusCode(), text(r));
        final JsonNode json = JSON.readTree(r.body());
        assertEquals(2, json.path("rows").size(), text(r));
        // The checks assume the query returns Alpha first and Bravo (population 800) second.
        assertEquals("Alpha", json.path("rows").get(0).path("name").asText());
        assertEquals(800, json.path("rows").get(1).path("population").asInt());
        assertTrue(json.path("truncated").asBoolean());
    }

    @Test
    void testConnectionGoodAndBadPassword() throws Exception {
        final HttpResponse<byte[]> good = post("/testConnection", "driverClassName", "org.postgresql.Driver",
                "url", DB_URL, "username", DB_USER, "password", DB_PASSWORD);
        assertEquals(200, good.statusCode(), text(good));
        assertTrue(JSON.readTree(good.body()).path("ok").asBoolean());
        final HttpResponse<byte[]> bad = post("/testConnection", "driverClassName", "org.postgresql.Driver",
                "url", DB_URL, "username", DB_USER, "password", DB_PASSWORD + "-wrong");
        assertEquals(400, bad.statusCode());
        // asBoolean(true) gives true when ok is missing or not boolean, so a missing field fails
        // the check instead of passing it.
        assertFalse(JSON.readTree(bad.body()).path("ok").asBoolean(true));
        // Only a supported database's driver is loaded, and only with a URL that driver accepts.
        final HttpResponse<byte[]> notDriver = post("/testConnection", "driverClassName", "java.lang.String",
                "url", DB_URL, "username", DB_USER, "password", DB_PASSWORD);
        assertEquals(400, notDriver.statusCode(), text(notDriver));
        final HttpResponse<byte[]> otherUrl = post("/testConnection", "driverClassName", "org.postgresql.Driver",
                "url", "jdbc:duckdb:");
        assertEquals(400, otherUrl.statusCode(), text(otherUrl));
    }

    /** The ping echoes the Cookie header and finds no session behind an unknown id. */
    @Test
    void sessionPing() throws Exception {
        // The Cookie header is set by hand; the client has no cookie handler, so nothing else is
        // sent.
        final HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/sessionPing"))
                .header("Cookie", "JSESSIONID=unknown").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        assertTrue(text(r).startsWith("Cookie header: JSESSIONID=unknown"), text(r));
        assertTrue(text(r).contains("No session found"), text(r));
    }

    /** /report_image with a .png name passes ImageServletDebugFilter, which strips the suffix. */
    @Test
    void reportImageThroughTheFilter() throws Throwable {
        final Matcher m = Pattern.compile("image=([^&]+)&uuid=(.+)")
                .matcher(imageSrc(text(report("wt_cities", "HTML"))));
        assertTrue(m.find() && m.group(1).endsWith(".png"));
        // A one-element array holds the response, since the lambda cannot assign a local variable.
        final HttpResponse<?>[] img = new HttpResponse<?>[1];
        final String log = captureOut(() -> img[0] = get("/report_image?image=" + m.group(1) + "&uuid=" + m.group(2)));
        assertEquals(200, img[0].statusCode());
        assertEquals("image/png", img[0].headers().firstValue("Content-Type").orElse(""));
        assertTrue(log.contains("Stripping .png extension"), log);
        // The uuid is the same, but the unknown image name must give 404.
        assertEquals(404, get("/report_image?image=none.png&uuid=" + m.group(2)).statusCode());
    }

    private static HttpResponse<byte[]> report(final String name, final String format, final String... extra)
            throws Exception {
        // copyOf grows the six fixed entries to 6 + extra.length with null slots, which arraycopy
        // then fills; extra must hold key/value pairs, or post reads past the end of the array.
        final String[] kv = Arrays.copyOf(new String[] {"_repName", name, "_repFormat", format, "_dataSource", "demo"},
                6 + extra.length);
        System.arraycopy(extra, 0, kv, 6, extra.length);
        return post("/report", kv);
    }

    private static HttpResponse<byte[]> post(final String path, final String... kv) throws Exception {
        final StringBuilder form = new StringBuilder();
        // Pairs are taken two at a time, with "&" only between them; each key and value is
        // URL-encoded, so " 1000 " is sent as "+1000+".
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], UTF_8))
                    .append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
        }
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * URI.create throws on characters that are illegal in a URI, so pathAndQuery must already be
     * encoded.
     */
    private static HttpResponse<byte[]> get(final String pathAndQuery) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(final HttpResponse<byte[]> r) {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(r.body(), UTF_8);
    }

    /** The first img src of an HTML export, with the HTML entity for & undone. */
    private static String imageSrc(final String html) {
        final Matcher m = IMG_SRC.matcher(html);
        assertTrue(m.find(), html);
        return m.group(1).replace("&amp;", "&");
    }

    /** All entries of a zip (XLSX, DOCX) as one text. */
    private static String zipText(final byte[] zip) throws Exception {
        final StringBuilder sb = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // readAllBytes reads only the current entry; entries, binary ones included, are
                // joined without separators.
                sb.append(new String(in.readAllBytes(), UTF_8));
            }
        }
        return sb.toString();
    }

    /** Runs the action with System.out captured, echoes what it printed, and returns it. */
    private static String captureOut(final Executable action) throws Throwable {
        final PrintStream old = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so each println lands in buf at once.
        System.setOut(new PrintStream(buf, true, UTF_8));
        try {
            action.execute();
        } finally {
            // Restored in finally, so a throwing action never leaves System.out redirected; the
            // captured text is echoed so it still shows in the test log.
            System.setOut(old);
            old.print(buf.toString(UTF_8));
        }
        // The captured text is returned only when the action succeeds; when it throws, the text is
        // echoed but not returned.
        return buf.toString(UTF_8);
    }

    private static String env(final String name, final String def) {
        final String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }
}
