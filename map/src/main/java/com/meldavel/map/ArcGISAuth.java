package com.meldavel.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Registry of named ArcGIS REST authentication entries.
 *
 * <p><b>Credentials files:</b> each connection name X may have {@code X.url}
 * (or {@code X.baseurl}), {@code X.username} (or {@code X.user}), and
 * {@code X.password} (or {@code X.pass}) keys. The file path is taken from
 * {@link #setConnectionsFile(String)}, then the system property / environment
 * variable, then Tomcat {@code conf/arcgis-connections.properties}, then
 * {@code arcgis-connections.properties} in the working directory.
 * Entries are loaded lazily on {@link #get} and reloaded if the file's mtime
 * changes.</p>
 *
 * <p><b>Programmatic entries:</b> names registered with {@link #put} are
 * consulted before the file.</p>
 */
public final class ArcGISAuth {

    public static final String PROP_CONNECTIONS_FILE = "meldavel.arcgis.connections.file";
    public static final String ENV_CONNECTIONS_FILE = "MELDAVEL_ARCGIS_CONNECTIONS_FILE";

    /** Username, password, and optional ArcGIS REST base URL for a connection name. */
    public static final class Credentials {
        public final String username;
        public final String password;
        public final String baseUrl;

        public Credentials(String username, String password, String baseUrl) {
            // Null fields are normalized to "", so callers never see null. Only baseUrl is
            // trimmed, which keeps passwords that have significant spaces intact.
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        }

        public boolean hasUser() {
            return username != null && !username.trim().isEmpty();
        }
    }

    /**
     * Entries from put take precedence over file entries and are never reloaded. clear() removes
     * only these and leaves the file cache alone.
     */
    private static final Map<String, Credentials> BY_CONNECTION =
            Collections.synchronizedMap(new HashMap<String, Credentials>());

    /** Explicitly set path to the arcgis connections properties file. */
    private static volatile String connectionsFilePath = "";

    /** mtime of file last merged into {@link #FROM_FILE}. */
    private static volatile long fileLoadedMtime = -1L;
    private static final Map<String, Credentials> FROM_FILE =
            Collections.synchronizedMap(new HashMap<String, Credentials>());

    private ArcGISAuth() {
    }

    public static void clear() {
        BY_CONNECTION.clear();
    }

    /**
     * Set the path to {@code arcgis-connections.properties}. Clears the file cache
     * so the next {@link #get} reloads from disk.
     */
    public static void setConnectionsFile(String path) {
        // Resetting the mtime and clearing the cache forces the next get to reload, even when the
        // new file has the same mtime as the old one.
        connectionsFilePath = path == null ? "" : path.trim();
        fileLoadedMtime = -1L;
        FROM_FILE.clear();
    }

    /** Register credentials for a named ArcGIS auth entry with optional REST base URL. */
    public static void put(String connectionName, String username, String password, String baseUrl) {
        if (connectionName == null || connectionName.trim().isEmpty()) {
            return;
        }
        BY_CONNECTION.put(connectionName.trim(),
                new Credentials(username, password, baseUrl));
    }

    /**
     * Look up credentials by connection name. Checks {@link #put} registrations
     * first, then the connections properties file on disk (reloaded when mtime changes).
     */
    public static Credentials get(String connectionName) {
        if (connectionName == null || connectionName.trim().isEmpty()) {
            return null;
        }
        String key = connectionName.trim();
        Credentials inline = BY_CONNECTION.get(key);
        if (inline != null) {
            return inline;
        }
        reloadFileIfNeeded();
        return FROM_FILE.get(key);
    }

    private static void reloadFileIfNeeded() {
        String path = resolveConnectionsFile();
        if (path.isEmpty()) {
            return;
        }
        File f = new File(path);
        // If the file disappears, the previously loaded entries stay in FROM_FILE and go on being
        // served.
        if (!f.isFile()) {
            return;
        }
        long mtime = f.lastModified();
        // An empty cache always reloads, so a file with no usable entries is reread on every
        // lookup. The second check under the lock stops concurrent callers from reloading twice.
        if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
            return;
        }
        synchronized (FROM_FILE) {
            if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
                return;
            }
            Map<String, Credentials> loaded = loadPropertiesFile(f);
            // The new map is fully built before the swap. A failed read returns an empty map,
            // though, and that replaces previously loaded entries.
            FROM_FILE.clear();
            FROM_FILE.putAll(loaded);
            fileLoadedMtime = mtime;
        }
    }

    public static String resolveConnectionsFile() {
        if (connectionsFilePath != null && !connectionsFilePath.isEmpty()) {
            return connectionsFilePath;
        }
        String prop = System.getProperty(PROP_CONNECTIONS_FILE, "").trim();
        if (!prop.isEmpty()) {
            return prop;
        }
        String env = System.getenv(ENV_CONNECTIONS_FILE);
        if (env != null && !env.trim().isEmpty()) {
            return env.trim();
        }
        String catalina = System.getProperty("catalina.base", "");
        if (catalina != null && !catalina.isEmpty()) {
            // The Tomcat and working-directory locations are used only if the file exists. The
            // explicit path, system property and environment variable are returned even when no
            // file is there.
            File inConf = new File(new File(catalina, "conf"),
                    "arcgis-connections.properties");
            if (inConf.isFile()) {
                return inConf.getAbsolutePath();
            }
        }
        File cwd = new File("arcgis-connections.properties");
        if (cwd.isFile()) {
            return cwd.getAbsolutePath();
        }
        return "";
    }

    static Map<String, Credentials> loadPropertiesFile(File file) {
        Map<String, Credentials> out = new HashMap<String, Credentials>();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (Exception ex) {
            System.err.println("ArcGISAuth: failed to load " + file + ": " + ex.getMessage());
            return out;
        }
        Map<String, String> urls = new HashMap<String, String>();
        Map<String, String> users = new HashMap<String, String>();
        Map<String, String> passes = new HashMap<String, String>();
        for (String key : p.stringPropertyNames()) {
            if (key == null) {
                continue;
            }
            String field = null;
            String name = null;
            String k = key.trim();
            // The suffix tests run in order and each key matches at most one. ".username" is
            // tested before ".user" so the shorter suffix cannot claim it. A trimmed name like
            // "a." followed by a suffix yields an empty name and is skipped.
            if (k.endsWith(".url")) {
                name = k.substring(0, k.length() - 4).trim();
                field = "url";
            } else if (k.endsWith(".baseurl")) {
                name = k.substring(0, k.length() - 8).trim();
                field = "url";
            } else if (k.endsWith(".username")) {
                name = k.substring(0, k.length() - 9).trim();
                field = "username";
            } else if (k.endsWith(".user")) {
                name = k.substring(0, k.length() - 5).trim();
                field = "username";
            } else if (k.endsWith(".password")) {
                name = k.substring(0, k.length() - 9).trim();
                field = "password";
            } else if (k.endsWith(".pass")) {
                name = k.substring(0, k.length() - 5).trim();
                field = "password";
            }
            if (name == null || name.isEmpty() || field == null) {
                continue;
            }
            String value = p.getProperty(key, "");
            if ("url".equals(field)) {
                urls.put(name, value == null ? "" : value.trim());
            } else if ("username".equals(field)) {
                users.put(name, value == null ? "" : value.trim());
            } else if ("password".equals(field)) {
                // Passwords are kept untrimmed. URLs and usernames are trimmed.
                passes.put(name, value == null ? "" : value);
            }
        }
        // An entry is created only for names that have a url or a username. A name with only a
        // password is dropped.
        for (String name : urls.keySet()) {
            out.put(name, new Credentials(users.get(name), passes.get(name), urls.get(name)));
        }
        for (String name : users.keySet()) {
            if (!out.containsKey(name)) {
                out.put(name, new Credentials(users.get(name), passes.get(name), urls.get(name)));
            }
        }
        return out;
    }
}
