/*
 * Keeps WMS credentials and an optional base URL per connection name, from two sources: an
 * in-memory registry filled by put, and a properties file read lazily. get checks the registry
 * first and only then reloads the file map (when the file's modification time has changed) and
 * looks the name up there. Both maps are synchronized wrappers shared by all callers.
 * setConnectionsFile overrides where the file is found and resets the file cache, so the next
 * lookup rereads it.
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
 * Credentials for WMS layers, keyed by connection name.
 * <p>
 * Credentials are loaded from a Java properties file whose location is set by
 * {@code -Dmeldavel.wms.connections.file=...} or the {@code MELDAVEL_WMS_CONNECTIONS_FILE}
 * environment variable. If neither is set, {@code CATALINA_BASE/conf/wms-connections.properties}
 * is used when present.
 * <p>
 * Properties format, e.g. a connection named {@code sample}:
 * <pre>
 * sample.url=https://wms.example/wms
 * sample.username=USERNAME
 * sample.password=PASSWORD
 * </pre>
 * The WMS base URL may be taken from {@code <connection>.url}. Legacy keys {@code .user},
 * {@code .pass}, and {@code .baseurl} are also accepted.
 */
public final class WMSAuth {

    /**
     * Names of the system property and environment variable that resolveConnectionsFile reads, in
     * that order, after any path set by setConnectionsFile.
     */
    public static final String PROP_CONNECTIONS_FILE = "meldavel.wms.connections.file";
    public static final String ENV_CONNECTIONS_FILE = "MELDAVEL_WMS_CONNECTIONS_FILE";

    /**
     * Immutable value whose constructors turn null into "", so no field is ever null. Only baseUrl
     * is trimmed; username and password keep their whitespace.
     */
    public static final class Credentials {

        public final String username;
        public final String password;
        /**
         * Optional WMS endpoint from {@code <connection>.url}; may be empty.
         */
        public final String baseUrl;

        public Credentials(final String username, final String password) {
            this(username, password, "");
        }

        public Credentials(final String username, final String password, final String baseUrl) {
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        }

        /**
         * True only when the username has a non-whitespace character; WMSMapRenderer.httpGet sends
         * a Basic Authorization header only in that case.
         */
        public boolean hasUser() {
            return this.username != null && !this.username.trim().isEmpty();
        }
    }

    /**
     * Entries from put, keyed by trimmed name; they take precedence over file entries. clear
     * empties only this map, not FROM_FILE.
     */
    private static final Map<String, Credentials> BY_CONNECTION
            = Collections.synchronizedMap(new HashMap<String, Credentials>());

    private static volatile String connectionsFilePath = "";
    /**
     * -1 never equals a real lastModified value, so the first get that misses the registry always
     * parses the file.
     */
    private static volatile long fileLoadedMtime = -1L;
    /**
     * Replaced as a whole on each reload. Because synchronizedMap locks on the wrapper itself, the
     * synchronized(FROM_FILE) block also makes concurrent get calls on it wait until the swap is
     * done.
     */
    private static final Map<String, Credentials> FROM_FILE
            = Collections.synchronizedMap(new HashMap<String, Credentials>());

    private WMSAuth() {
    }

    public static void clear() {
        BY_CONNECTION.clear();
    }

    public static void setConnectionsFile(final String path) {
        connectionsFilePath = path == null ? "" : path.trim();
        // Resetting the mtime and cache forces a reread even if the new file has the same
        // modification time as the old one.
        fileLoadedMtime = -1L;
        FROM_FILE.clear();
    }

    public static void put(final String connection, final String username, final String password) {
        put(connection, username, password, "");
    }

    public static void put(final String connection, final String username, final String password, final String baseUrl) {
        // A null or blank name is ignored silently. Names are trimmed, so " wms1 " and "wms1"
        // share one entry, and a later put replaces the earlier one.
        if (connection == null || connection.trim().isEmpty()) {
            return;
        }
        BY_CONNECTION.put(connection.trim(), new Credentials(username, password, baseUrl));
    }

    /**
     * Returns credentials for the connection name, or {@code null}.
     */
    public static Credentials get(final String connection) {
        if (connection == null || connection.trim().isEmpty()) {
            return null;
        }
        final String key = connection.trim();
        final Credentials registered = BY_CONNECTION.get(key);
        if (registered != null) {
            return registered;
        }
        // The file is consulted only on a registry miss, so registered credentials always shadow
        // file entries with the same name.
        reloadFileIfNeeded();
        return FROM_FILE.get(key);
    }

    private static void reloadFileIfNeeded() {
        final String path = resolveConnectionsFile();
        if (path.isEmpty()) {
            return;
        }
        final File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        final long mtime = file.lastModified();
        // Unlocked fast path. An empty cache also triggers a reload, so a file with no usable
        // entries is parsed again on every registry miss.
        if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
            return;
        }
        synchronized (FROM_FILE) {
            // Checked again under the lock so that threads which passed the fast path together
            // parse the file only once.
            if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
                return;
            }
            final Map<String, Credentials> loaded = loadPropertiesFile(file);
            FROM_FILE.clear();
            FROM_FILE.putAll(loaded);
            fileLoadedMtime = mtime;
        }
    }

    /**
     * Resolves the connections properties file path, or empty if none is available.
     */
    public static String resolveConnectionsFile() {
        // Precedence: explicit path, system property, environment variable, CATALINA base conf
        // file, then wms-connections.properties in the working directory.
        if (connectionsFilePath != null && !connectionsFilePath.isEmpty()) {
            return connectionsFilePath;
        }
        final String prop = System.getProperty(PROP_CONNECTIONS_FILE, "").trim();
        if (!prop.isEmpty()) {
            return prop;
        }
        final String env = System.getenv(ENV_CONNECTIONS_FILE);
        if (env != null && !env.trim().isEmpty()) {
            return env.trim();
        }
        final String catalinaBase = System.getProperty("catalina.base", "");
        if (catalinaBase != null && !catalinaBase.isEmpty()) {
            final File conf = new File(new File(catalinaBase, "conf"), "wms-connections.properties");
            if (conf.isFile()) {
                return conf.getAbsolutePath();
            }
        }
        final File local = new File("wms-connections.properties");
        if (local.isFile()) {
            return local.getAbsolutePath();
        }
        return "";
    }

    /**
     * On a read error, returns an empty map after a stderr message; the caller then stores that
     * empty map and the new mtime.
     */
    static Map<String, Credentials> loadPropertiesFile(final File file) {
        final Map<String, Credentials> out = new HashMap<String, Credentials>();
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (Exception e) {
            System.err.println("WMSAuth: failed to load " + file + ": " + e.getMessage());
            return out;
        }

        final Map<String, String> urls = new HashMap<String, String>();
        final Map<String, String> users = new HashMap<String, String>();
        final Map<String, String> passes = new HashMap<String, String>();

        for (final String key : props.stringPropertyNames()) {
            if (key == null) {
                continue;
            }
            final String k = key.trim();
            String name = null;
            String kind = null;
            // The key's suffix gives the field and the rest is the name, e.g. "sample.username" is
            // 15 characters, minus 9 gives "sample". Keys without one of these suffixes are
            // skipped. If both .url and .baseurl exist, whichever the set iterates last wins.
            if (k.endsWith(".url")) {
                name = k.substring(0, k.length() - 4).trim();
                kind = "url";
            } else if (k.endsWith(".baseurl")) {
                name = k.substring(0, k.length() - 8).trim();
                kind = "url";
            } else if (k.endsWith(".username")) {
                name = k.substring(0, k.length() - 9).trim();
                kind = "username";
            } else if (k.endsWith(".user")) {
                name = k.substring(0, k.length() - 5).trim();
                kind = "username";
            } else if (k.endsWith(".password")) {
                name = k.substring(0, k.length() - 9).trim();
                kind = "password";
            } else if (k.endsWith(".pass")) {
                name = k.substring(0, k.length() - 5).trim();
                kind = "password";
            }
            if (name == null || name.isEmpty() || kind == null) {
                continue;
            }
            final String val = props.getProperty(key, "");
            if ("url".equals(kind)) {
                urls.put(name, val == null ? "" : val.trim());
            } else if ("username".equals(kind)) {
                users.put(name, val == null ? "" : val.trim());
            } else if ("password".equals(kind)) {
                // Passwords are not trimmed, so leading or trailing spaces in the file are sent
                // as-is.
                passes.put(name, val == null ? "" : val);
            }
        }

        // An entry is created for every name that has a url or a username; a name that has only a
        // password gets no entry. Missing parts become "" through the constructor.
        for (final String connection : urls.keySet()) {
            out.put(connection, new Credentials(
                    users.get(connection),
                    passes.get(connection),
                    urls.get(connection)));
        }
        for (final String connection : users.keySet()) {
            if (!out.containsKey(connection)) {
                out.put(connection, new Credentials(
                        users.get(connection),
                        passes.get(connection),
                        urls.get(connection)));
            }
        }
        return out;
    }
}
