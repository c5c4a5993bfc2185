/*
 * Opens DuckDB JDBC connections described by a JSON session object and, in the remote-file mode,
 * prepares them to query data over HTTP. open parses the JSON, gathers password-derived strings
 * for later redaction, loads the driver and builds the URL with buildJdbcUrl. It then calls
 * configure, which for mode files loads httpfs, optionally creates one HTTP secret from the auth
 * fields and defines one view per listed remote file. Any other mode opens an existing database
 * file and skips configuration. If configuration fails, the connection is closed and every
 * collected secret is masked in the exception message before it is rethrown.
 */
package com.meldavel.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configures a DuckDB JDBC connection for Running Reports.
 *
 * <p>Supported modes (JSON field {@code mode} in {@code _duckdbSession}):</p>
 * <ul>
 *   <li>{@code database} — open a local DuckDB database file by path</li>
 *   <li>{@code files} — load httpfs and create views over HTTP/HTTPS Parquet, CSV, or JSON files</li>
 * </ul>
 */
public final class DuckDBSession {

    /**
     * Shared parser for the session JSON and for passwords that hold a JSON object of header
     * values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Every secret is created under this one fixed name, so a later configureAuth on the same
     * connection replaces the earlier secret.
     */
    private static final String SECRET_NAME = "meldavel_http";

    private DuckDBSession() {}

    /**
     * Opens a DuckDB connection for the given policy {@code _duckdbSession} value.
     *
     * @param sessionJson JSON object with at least {@code mode}
     * @return open JDBC connection (caller must close)
     */
    public static Connection open(String sessionJson) throws Exception {
        // Whitespace-only input counts as missing and is rejected before any parsing.
        if (sessionJson == null || sessionJson.trim().isEmpty()) {
            throw new IllegalArgumentException("_duckdbSession is required");
        }

        JsonNode session = MAPPER.readTree(sessionJson);
        // The list is filled before configuration starts so that failures inside configure can be
        // redacted; configureAuth appends further derived values to the same list.
        List<String> secrets = new ArrayList<String>();
        collectSecrets(session, secrets);

        try {
            // Loading the class by name registers the driver with DriverManager and turns a
            // missing jar into a clear error before the URL is used.
            Class.forName("org.duckdb.DuckDBDriver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                "DuckDB JDBC driver not found (org.duckdb.DuckDBDriver). "
                    + "Install duckdb_jdbc-*-{platform}.jar into CATALINA_HOME/lib "
                    + "(see stand-alone-tomcat-10/sync-duckdb-jdbc.ps1).",
                e
            );
        }

        String jdbcUrl = buildJdbcUrl(session);
        // Until it is returned, this method owns the connection and must close it on any failure.
        Connection conn = DriverManager.getConnection(jdbcUrl);
        try {
            configure(conn, session, secrets);
            return conn;
        } catch (Exception e) {
            // A failure while closing is swallowed so that the configuration error, not the close
            // error, reaches the caller.
            try { conn.close(); } catch (Exception ignore) {}
            throw redactException(e, secrets);
        }
    }

    /** Applies remote-file configuration to an already-open connection. */
    public static void configure(Connection conn, JsonNode session, List<String> secrets) throws Exception {
        // A null connection, a missing session or a JSON null leaves the connection untouched.
        if (conn == null || session == null || session.isNull()) {
            return;
        }

        // Mode is compared case-insensitively, and an absent mode is treated like database, which
        // needs no extra setup.
        String mode = text(session, "mode").toLowerCase(Locale.ROOT);
        if (mode.isEmpty()) {
            mode = "database";
        }

        if (!"files".equals(mode)) {
            return;
        }

        // httpfs is loaded first because the HTTP secret type and the remote readers used by the
        // later steps come from that extension.
        loadHttpfs(conn, session);
        configureAuth(conn, session, secrets);
        registerFileViews(conn, session);
    }

    /**
     * Adds the trimmed password field to secrets and, when the password parses as a JSON object,
     * also adds each non-empty string value in it; a missing or empty password adds nothing.
     */
    public static void collectSecrets(JsonNode session, List<String> secrets) {
        if (session == null || secrets == null) {
            return;
        }
        String password = text(session, "password");
        if (password.isEmpty()) {
            return;
        }
        secrets.add(password);

        try {
            // A number or array parses as JSON too, but only objects contribute values; a plain
            // string fails to parse and keeps just the whole password.
            JsonNode maybeJson = MAPPER.readTree(password);
            if (maybeJson != null && maybeJson.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = maybeJson.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    if (entry.getValue() != null && entry.getValue().isTextual()) {
                        String value = entry.getValue().asText();
                        if (value != null && !value.isEmpty()) {
                            secrets.add(value);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
            // Plain-string Bearer tokens are not JSON
        }
    }

    /**
     * Mode files yields an in-memory URL; every other mode needs databasePath to name an existing
     * regular file.
     */
    public static String buildJdbcUrl(JsonNode session) {
        String mode = text(session, "mode").toLowerCase(Locale.ROOT);
        if ("files".equals(mode)) {
            // In-memory database; httpfs virtual files provide the data source.
            return "jdbc:duckdb:";
        }

        String databasePath = text(session, "databasePath");
        if (databasePath.isEmpty()) {
            throw new IllegalStateException("DuckDB database file is required");
        }

        Path dbPath = Paths.get(databasePath);
        if (!Files.isRegularFile(dbPath)) {
            throw new IllegalStateException("DuckDB database not found: " + dbPath.toAbsolutePath());
        }
        // Backslashes become forward slashes, so a path such as C:\data\r.duckdb yields
        // jdbc:duckdb:C:/data/r.duckdb.
        String normalized = dbPath.toAbsolutePath().toString().replace('\\', '/');
        return "jdbc:duckdb:" + normalized;
    }

    /**
     * An explicit extension file path takes precedence and is loaded directly, skipping the
     * home-directory setup and any install attempt.
     */
    private static void loadHttpfs(Connection conn, JsonNode session) throws Exception {
        String extensionPath = text(session, "httpfsExtensionPath");
        if (!extensionPath.isEmpty()) {
            Path extension = Paths.get(extensionPath);
            if (!Files.isRegularFile(extension)) {
                throw new IllegalStateException("httpfs extension not found at " + extension.toAbsolutePath());
            }
            // The absolute path is embedded as a quoted SQL literal, so single quotes in it are
            // doubled.
            String loadSql = "LOAD '" + escapeSql(extension.toAbsolutePath().toString().replace('\\', '/')) + "'";
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(loadSql);
            }
            return;
        }

        // The home directory is set before LOAD or INSTALL so that the extension is looked up in,
        // and installed into, a directory that exists and is writable.
        ensureHomeDirectory(conn, session);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("LOAD httpfs");
        } catch (Exception notLoaded) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("INSTALL httpfs");
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("LOAD httpfs");
            }
        }
    }

    /**
     * Picks a home directory, creates it and any missing parents, and sets it as DuckDB's
     * home_directory on this connection.
     */
    private static void ensureHomeDirectory(Connection conn, JsonNode session) throws Exception {
        // The home directory is chosen in this order: the session field, then MELDAVEL_DUCKDB_HOME,
        // then DUCKDB_HOME, then ~/.meldavel/duckdb, then <tmpdir>/meldavel-duckdb.
        String homeDirectory = text(session, "homeDirectory");
        if (homeDirectory.isEmpty()) {
            String configured = System.getenv("MELDAVEL_DUCKDB_HOME");
            // A blank MELDAVEL_DUCKDB_HOME falls through to DUCKDB_HOME, and whichever value is
            // chosen is trimmed.
            if (configured == null || configured.trim().isEmpty()) {
                configured = System.getenv("DUCKDB_HOME");
            }
            if (configured != null && !configured.trim().isEmpty()) {
                homeDirectory = configured.trim();
            } else {
                String userHome = System.getProperty("user.home");
                if (userHome != null && !userHome.trim().isEmpty()) {
                    homeDirectory = Paths.get(userHome, ".meldavel", "duckdb").toString();
                } else {
                    homeDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "meldavel-duckdb").toString();
                }
            }
        }

        Path dir = Paths.get(homeDirectory);
        // createDirectories succeeds when the directory already exists, so repeated sessions can
        // reuse it.
        Files.createDirectories(dir);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET home_directory='" + escapeSql(dir.toAbsolutePath().toString().replace('\\', '/')) + "'");
        }
    }

    /**
     * Builds one CREATE SECRET statement from authType (case-insensitive) plus password, username
     * or header fields; an empty authType or none, anonymous or public creates no secret, and any
     * unknown type throws.
     */
    private static void configureAuth(Connection conn, JsonNode session, List<String> secrets) throws Exception {
        String authType = text(session, "authType").toLowerCase(Locale.ROOT);
        if (authType.isEmpty() || "none".equals(authType) || "anonymous".equals(authType) || "public".equals(authType)) {
            return;
        }

        // The scope limits the secret to URLs under the first file's scheme and authority; with an
        // empty scope the clause is omitted.
        String scope = firstScope(session);
        String createSecretSql;

        if ("bearer".equals(authType) || "token".equals(authType) || "bearer_token".equals(authType)) {
            String token = text(session, "password");
            if (token.isEmpty()) {
                throw new IllegalStateException("Bearer Token is required");
            }
            // The token is added again here because it ends up verbatim inside the SQL text.
            secrets.add(token);
            createSecretSql = "CREATE OR REPLACE SECRET " + SECRET_NAME
                + " (TYPE HTTP, BEARER_TOKEN '" + escapeSql(token) + "'"
                + (scope.isEmpty() ? "" : ", SCOPE '" + escapeSql(scope) + "'")
                + ")";
        } else if ("basic".equals(authType) || "basic_auth".equals(authType)) {
            String username = text(session, "username");
            String password = text(session, "password");
            if (username.isEmpty() || password.isEmpty()) {
                throw new IllegalStateException("Basic Auth requires a username and password");
            }
            secrets.add(password);
            String encoded = Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8)
            );
            // The Base64 form also appears verbatim in the SQL, so it is masked too; for user a
            // and password b it is YWE6Yg==, derived from the bytes of a:b.
            secrets.add(encoded);
            createSecretSql = "CREATE OR REPLACE SECRET " + SECRET_NAME
                + " (TYPE HTTP, EXTRA_HTTP_HEADERS MAP {'Authorization': 'Basic " + encoded + "'}"
                + (scope.isEmpty() ? "" : ", SCOPE '" + escapeSql(scope) + "'")
                + ")";
        } else if ("headers".equals(authType) || "custom".equals(authType) || "custom_headers".equals(authType)) {
            Map<String, String> headerSecrets = parseHeaderSecrets(session);
            if (headerSecrets.isEmpty()) {
                throw new IllegalStateException("at least one custom HTTP header is required");
            }

            StringBuilder headersMap = new StringBuilder();
            boolean first = true;
            List<String> names = new ArrayList<String>(headerSecrets.keySet());
            // Sorting the header names makes the generated MAP, and so the SQL, independent of the
            // order of httpHeaderKeys.
            Collections.sort(names);
            for (String name : names) {
                String value = headerSecrets.get(name);
                secrets.add(value);
                if (!first) {
                    headersMap.append(", ");
                }
                first = false;
                headersMap.append("'").append(escapeSql(name)).append("': '")
                    .append(escapeSql(value)).append("'");
            }
            createSecretSql = "CREATE OR REPLACE SECRET " + SECRET_NAME
                + " (TYPE HTTP, EXTRA_HTTP_HEADERS MAP {" + headersMap + "}"
                + (scope.isEmpty() ? "" : ", SCOPE '" + escapeSql(scope) + "'")
                + ")";
        } else {
            throw new IllegalStateException("unsupported DuckDB authType: " + authType);
        }

        try (Statement stmt = conn.createStatement()) {
            // The existing secret is dropped before the new one is created, and both run on one
            // statement in that order.
            stmt.execute("DROP SECRET IF EXISTS " + SECRET_NAME);
            stmt.execute(createSecretSql);
        }
    }

    /**
     * Header names come from the httpHeaderKeys array (trimmed, blanks skipped), and their values
     * come from the password parsed as a JSON object of name to string value.
     */
    private static Map<String, String> parseHeaderSecrets(JsonNode session) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        JsonNode keysNode = session.get("httpHeaderKeys");
        List<String> keys = new ArrayList<String>();
        if (keysNode != null && keysNode.isArray()) {
            for (JsonNode k : keysNode) {
                if (k != null && k.isTextual() && !k.asText().trim().isEmpty()) {
                    keys.add(k.asText().trim());
                }
            }
        }

        String password = text(session, "password");
        Map<String, String> secretMap = new LinkedHashMap<String, String>();
        if (!password.isEmpty()) {
            try {
                JsonNode node = MAPPER.readTree(password);
                if (node != null && node.isObject()) {
                    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> entry = fields.next();
                        if (entry.getValue() != null && entry.getValue().isTextual()) {
                            secretMap.put(entry.getKey(), entry.getValue().asText());
                        }
                    }
                }
            } catch (Exception ignore) {
                // not a JSON object; no header secrets available
            }
        }

        // Each key is looked up exactly first, then case-insensitively, so key x-api-key matches a
        // password field named X-Api-Key.
        for (String key : keys) {
            String secret = secretMap.get(key);
            if (secret == null) {
                for (Map.Entry<String, String> e : secretMap.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(key)) {
                        secret = e.getValue();
                        break;
                    }
                }
            }
            if (secret == null || secret.trim().isEmpty()) {
                // A name without a non-blank value aborts the whole auth setup; a password that is
                // not a JSON object makes every listed name fail here.
                throw new IllegalStateException("missing secret value for header(s): " + key);
            }
            headers.put(key, secret);
        }
        return headers;
    }

    /**
     * Each entry needs alias and source (path is the fallback); an entry lacking either is skipped
     * silently, but an empty or missing files array throws.
     */
    private static void registerFileViews(Connection conn, JsonNode session) throws Exception {
        JsonNode files = session.get("files");
        if (files == null || !files.isArray() || files.size() == 0) {
            throw new IllegalStateException("remote source URL is required");
        }

        for (JsonNode fileNode : files) {
            String alias = text(fileNode, "alias");
            String source = text(fileNode, "source");
            if (source.isEmpty()) {
                source = text(fileNode, "path");
            }
            String format = text(fileNode, "format");
            if (alias.isEmpty() || source.isEmpty()) {
                continue;
            }
            if (!source.toLowerCase(Locale.ROOT).startsWith("http://")
                && !source.toLowerCase(Locale.ROOT).startsWith("https://")) {
                throw new IllegalStateException(
                    "Data Files requires an HTTP or HTTPS URL (local paths are not supported in this phase)");
            }

            String reader = readerFor(source, format);
            // For alias sales and a .csv source this builds CREATE OR REPLACE VIEW "sales" AS
            // SELECT * FROM read_csv_auto('<source>').
            String createViewSql = "CREATE OR REPLACE VIEW " + quoteIdent(alias) + " AS SELECT * FROM "
                + reader + "('" + escapeSql(source) + "')";
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(createViewSql);
            }
        }
    }

    /**
     * Derives the secret scope from the first file entry only, using the same source-then-path
     * fallback as registerFileViews.
     */
    private static String firstScope(JsonNode session) {
        JsonNode files = session.get("files");
        if (files == null || !files.isArray() || files.size() == 0) {
            return "";
        }
        String source = text(files.get(0), "source");
        if (source.isEmpty()) {
            source = text(files.get(0), "path");
        }
        try {
            URI uri = URI.create(source);
            // A value without a scheme or authority, or one URI.create rejects, yields an empty
            // scope.
            if (uri.getScheme() == null || uri.getAuthority() == null) {
                return "";
            }
            // The scheme is lowercased and the path is dropped, while the authority keeps its port
            // and any user info.
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getAuthority() + "/";
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Maps the resolved format to a DuckDB table function; anything other than csv or json,
     * including an unrecognised format, falls back to read_parquet.
     */
    static String readerFor(String source, String format) {
        String normalized = resolvedFormat(source, format);
        if ("csv".equals(normalized)) {
            return "read_csv_auto";
        }
        if ("json".equals(normalized)) {
            return "read_json_auto";
        }
        return "read_parquet";
    }

    /**
     * Resolves {@code auto}/{@code detect} to a concrete format from the file extension of the URL.
     */
    static String resolvedFormat(String source, String format) {
        String normalized = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || "auto".equals(normalized) || "detect".equals(normalized)
            || "autodetect".equals(normalized)) {
            // Detection ignores the query string: data.CSV?x=1 is lowercased to data.csv?x=1, cut
            // at the question mark and resolved to csv.
            String path = source.toLowerCase(Locale.ROOT);
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            if (path.endsWith(".csv") || path.endsWith(".tsv") || path.endsWith(".txt")) {
                return "csv";
            }
            if (path.endsWith(".json") || path.endsWith(".jsonl") || path.endsWith(".ndjson")) {
                return "json";
            }
            return "parquet";
        }
        // Short parquet spellings are normalised; any other explicit value is returned lowercased
        // and trimmed, for readerFor to interpret.
        if ("parq".equals(normalized) || "pq".equals(normalized)) {
            return "parquet";
        }
        return normalized;
    }

    /**
     * Wraps an identifier in double quotes and doubles any embedded ones, so a"b becomes "a""b".
     */
    static String quoteIdent(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, so O'Brien becomes O''Brien.
     */
    static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    /**
     * Never returns null: a missing node, missing field or JSON null gives an empty string.
     */
    static String text(JsonNode node, String field) {
        if (node == null) {
            return "";
        }
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) {
            return "";
        }
        // Scalars give their text trimmed, so a numeric field 5 reads as "5"; objects and arrays
        // give an empty string.
        return child.asText("").trim();
    }

    /**
     * Masks every non-empty collected secret in the exception message; with no message or no
     * secrets the exception is returned as is.
     */
    private static Exception redactException(Exception e, List<String> secrets) {
        if (e == null) {
            return null;
        }
        String message = e.getMessage();
        if (message == null || secrets == null || secrets.isEmpty()) {
            return e;
        }
        String sanitized = message;
        // Replacement is literal substring matching, so a message containing token abc turns each
        // abc into ***.
        for (String secret : secrets) {
            if (secret != null && secret.length() > 0) {
                sanitized = sanitized.replace(secret, "***");
            }
        }
        // The original exception is kept when nothing was replaced; otherwise it is replaced by one
        // with the redacted message and the original stack, and without the original as its cause.
        if (sanitized.equals(message)) {
            return e;
        }
        IllegalStateException redacted = new IllegalStateException(sanitized);
        redacted.setStackTrace(e.getStackTrace());
        return redacted;
    }
}
