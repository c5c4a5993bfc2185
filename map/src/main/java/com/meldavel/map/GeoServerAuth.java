/*
 * Looks up a username, password and optional base URL for a connection string. In-process
 * overrides are checked first, then a properties file located by resolveConnectionsFile. File
 * entries are parsed by loadPropertiesFile into a map keyed by label and cached in FROM_FILE along
 * with the file's modification time. get re-parses the file when that time changes or the cache is
 * empty, and setConnectionsFile resets the cache so the next get reads the new path. Both maps are
 * static and shared by every caller in the JVM.
 */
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
 * Per-connection GeoServer credentials.
 * <p>Format of the connections properties file:
 * <pre>
 * label.url=...
 * label.user=...
 * label.pass=...
 * </pre>
 * Labels match the <b>connection</b> string. The keys {@code .baseurl}, {@code .username} and {@code .password}
 * work as well.
 * <p>
 * Resolution order in {@link #get(String)}: in-memory {@link #put} → file set via {@link #setConnectionsFile} →
 * file pointed to by {@code meldavel.geoserver.connections.file} / {@code MELDAVEL_GEOSERVER_CONNECTIONS_FILE} →
 * {@code ${catalina.base}/conf/geoserver-connections.properties} → {@code geoserver-connections.properties} in the
 * working directory.
 */
public final class GeoServerAuth {

    /** JVM system property: absolute path to connections properties file. */
    public static final String PROP_CONNECTIONS_FILE = "meldavel.geoserver.connections.file";

    /** OS environment variable (same meaning as {@link #PROP_CONNECTIONS_FILE}). */
    public static final String ENV_CONNECTIONS_FILE = "MELDAVEL_GEOSERVER_CONNECTIONS_FILE";

    /**
     * Null arguments are stored as empty strings, so fields are never null. Only baseUrl is
     * trimmed; for example new Credentials(null, " x ") gives username "", password " x " and
     * baseUrl "".
     */
    public static final class Credentials {
        public final String username;
        public final String password;
        /** Optional {@code .url} / {@code .baseurl} from properties file; empty when not given. */
        public final String baseUrl;
        public Credentials(String username, String password) {
            this(username, password, "");
        }

        public Credentials(String username, String password, String baseUrl) {
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        }

        /**
         * The constructor already turns null into "", so the trim check decides: a username of
         * only spaces counts as no user.
         */
        public boolean hasUser() {
            return username != null && !username.trim().isEmpty();
        }
    }

    /** In-memory overrides. Cleared only on {@link #clear()}. */
    private static final Map<String, Credentials> BY_CONNECTION = Collections.synchronizedMap(new HashMap<String, Credentials>());
    /**
     * Empty means no explicit path, and resolveConnectionsFile falls back to the property, the
     * environment and then the default locations.
     */
    private static volatile String connectionsFilePath = "";
    /**
     * -1 marks that nothing has been loaded; otherwise holds File.lastModified of the file last
     * parsed into FROM_FILE.
     */
    private static volatile long fileLoadedMtime = -1L;
    /**
     * Replaced as a whole on each reload, under this map's own monitor.
     */
    private static final Map<String, Credentials> FROM_FILE = Collections.synchronizedMap(new HashMap<String, Credentials>());

    private GeoServerAuth() {
    }

    /** Clears only in-process overrides, not the properties file. */
    public static void clear() {
        BY_CONNECTION.clear();
    }

    /**
     * Sets the connections file path explicitly and drops the credentials cached from the file.
     */
    public static void setConnectionsFile(String path) {
        connectionsFilePath = path == null ? "" : path.trim();
        // Resetting the timestamp and clearing the cache forces the next get to parse, even if the
        // new file has the same modification time as the old one.
        fileLoadedMtime = -1L;
        FROM_FILE.clear();
    }


    public static void put(String connection, String username, String password) {
        put(connection, username, password, "");
    }

    public static void put(String connection, String username, String password, String baseUrl) {
        if (connection == null || connection.trim().isEmpty()) {
            return;
        }
        // The key is trimmed, so " a " and "a" share one entry, and a later put for the same key
        // replaces the earlier one.
        BY_CONNECTION.put(connection.trim(), new Credentials(username, password, baseUrl));
    }

    /**
     * Credentials for this exact connection string, or null for anonymous / unknown connection.
     */
    public static Credentials get(String connection) {
        if (connection == null || connection.trim().isEmpty()) {
            return null;
        }
        String key = connection.trim();
        // An override always wins; the file is consulted only when no override exists for the key.
        Credentials fromLive = BY_CONNECTION.get(key);
        if (fromLive != null) {
            return fromLive;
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
        // A missing path or a directory returns without touching the cache, so entries loaded
        // earlier keep being served.
        if (!f.isFile()) {
            return;
        }
        long mtime = f.lastModified();
        // Unlocked fast path. Because an empty cache always triggers a parse, a file with no
        // usable entries is re-read on every get.
        if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
            return;
        }
        synchronized (FROM_FILE) {
            // Checked again under the lock so that concurrent callers seeing a stale time parse
            // the file only once.
            if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
                return;
            }
            Map<String, Credentials> parsed = loadPropertiesFile(f);
            // The synchronized map locks on itself, so a FROM_FILE.get in get() waits until clear
            // and putAll finish and never sees a half-filled map.
            FROM_FILE.clear();
            FROM_FILE.putAll(parsed);
            fileLoadedMtime = mtime;
        }
    }

    /**
     * @return absolute path or "" if no file configured / found
     */
    public static String resolveConnectionsFile() {
        if (connectionsFilePath != null && !connectionsFilePath.isEmpty()) {
            return connectionsFilePath;
        }
        String fromProp = System.getProperty(PROP_CONNECTIONS_FILE, "").trim();
        if (!fromProp.isEmpty()) {
            return fromProp;
        }
        String fromEnv = System.getenv(ENV_CONNECTIONS_FILE);
        if (fromEnv != null && !fromEnv.trim().isEmpty()) {
            return fromEnv.trim();
        }
        // The Tomcat conf location is used only if the file actually exists there; otherwise the
        // lookup falls through to the working directory.
        String catalinaBase = System.getProperty("catalina.base", "");
        if (catalinaBase != null && !catalinaBase.isEmpty()) {
            File inConf = new File(new File(catalinaBase, "conf"), "geoserver-connections.properties");
            if (inConf.isFile()) {
                return inConf.getAbsolutePath();
            }
        }
        File cwd = new File("geoserver-connections.properties");
        if (cwd.isFile()) {
            return cwd.getAbsolutePath();
        }
        return "";
    }

    /**
     * Reads as UTF-8. Any failure to open or parse is logged to stderr and yields an empty map,
     * which get treats as no credentials.
     */
    static Map<String, Credentials> loadPropertiesFile(File file) {
        Map<String, Credentials> out = new HashMap<String, Credentials>();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (Exception ex) {
            System.err.println("GeoServerAuth: failed to load " + file + ": " + ex.getMessage());
            return out;
        }
        Map<String, String> user = new HashMap<String, String>();
        Map<String, String> pass = new HashMap<String, String>();
        Map<String, String> url = new HashMap<String, String>();
        for (String rawKey : p.stringPropertyNames()) {
            if (rawKey == null) {
                continue;
            }
            String key = rawKey.trim();
            String label = null;
            String kind = null;
            // Only the final suffix is stripped, so labels may contain dots: "geo.main.pass" gives
            // label "geo.main" and kind password.
            if (key.endsWith(".url")) {
                label = key.substring(0, key.length() - 4).trim();
                kind = "url";
            } else if (key.endsWith(".baseurl")) {
                label = key.substring(0, key.length() - 8).trim();
                kind = "url";
            } else if (key.endsWith(".username")) {
                label = key.substring(0, key.length() - 9).trim();
                kind = "username";
            } else if (key.endsWith(".user")) {
                label = key.substring(0, key.length() - 5).trim();
                kind = "username";
            } else if (key.endsWith(".password")) {
                label = key.substring(0, key.length() - 9).trim();
                kind = "password";
            } else if (key.endsWith(".pass")) {
                label = key.substring(0, key.length() - 5).trim();
                kind = "password";
            }
            // Keys without a recognised suffix, or with nothing before it, are ignored.
            if (label == null || label.isEmpty() || kind == null) {
                continue;
            }
            // If a label has both ".url" and ".baseurl" (or both user or pass forms), the one
            // handled last in stringPropertyNames order wins, and that order is not defined.
            String value = p.getProperty(rawKey, "");
            if ("url".equals(kind)) {
                url.put(label, value == null ? "" : value.trim());
            } else if ("username".equals(kind)) {
                user.put(label, value == null ? "" : value.trim());
            } else if ("password".equals(kind)) {
                // The password is kept untrimmed, so leading or trailing spaces are part of it.
                pass.put(label, value == null ? "" : value);
            }
        }
        // An entry is made for each label that has a url or a username, with missing parts
        // becoming "". A label with only a password gets no entry.
        for (String label : url.keySet()) {
            out.put(label, new Credentials(user.get(label), pass.get(label), url.get(label)));
        }
        for (String label : user.keySet()) {
            if (!out.containsKey(label)) {
                out.put(label, new Credentials(user.get(label), pass.get(label), url.get(label)));
            }
        }
        return out;
    }
}
