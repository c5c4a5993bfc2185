/*
 * Holds QGIS Server connection details keyed by a trimmed connection name. Entries registered in
 * code win, and lookups fall back to a properties file. The file is found through a chain of
 * settings and read again only when its modification time changes. The file cache, its timestamp
 * and the map prefix are static and shared across threads. The file is reparsed under the cache
 * map's lock, so readers never see it half loaded.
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

/** Stores QGIS Server credentials per connection name, set in memory or read from a properties file. */
public final class QGISAuth {

  /** System property naming the connections properties file. */
  public static final String PROP_CONNECTIONS_FILE = "meldavel.qgis.connections.file";
  /** Environment variable path to properties file. */
  public static final String ENV_CONNECTIONS_FILE = "MELDAVEL_QGIS_CONNECTIONS_FILE";

  /**
   * Null fields become empty strings. The URL and project are trimmed, while username and password
   * keep their whitespace.
   */
  public static final class Credentials {
    public final String username;
    public final String password;
    public final String baseUrl;
    public final String project;

    public Credentials(String username, String password) {
      this(username, password, "", "");
    }

    public Credentials(String username, String password, String baseUrl) {
      this(username, password, baseUrl, "");
    }

    public Credentials(String username, String password, String baseUrl, String project) {
      this.username = username == null ? "" : username;
      this.password = password == null ? "" : password;
      this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
      this.project = project == null ? "" : project.trim();
    }

    /**
     * A username made only of whitespace counts as no user.
     */
    public boolean hasUser() {
      return username != null && !username.trim().isEmpty();
    }
  }

  /**
   * Connections registered with put; get checks them before the file.
   */
  private static final Map<String, Credentials> BY_CONNECTION =
      Collections.synchronizedMap(new HashMap<>());

  private static volatile String connectionsFilePath = "";
  /**
   * -1 means nothing has been loaded from the file yet.
   */
  private static volatile long fileLoadedMtime = -1L;
  private static final Map<String, Credentials> FROM_FILE =
      Collections.synchronizedMap(new HashMap<String, Credentials>());
  private static volatile String fileMapPrefix = "";

  private QGISAuth() {}

  /**
   * Only clears connections registered with put; the file cache stays.
   */
  public static void clear() {
    BY_CONNECTION.clear();
  }

  /** Sets the path of the connections properties file and drops the cached file contents. */
  public static void setConnectionsFile(String path) {
    connectionsFilePath = path == null ? "" : path.trim();
    fileLoadedMtime = -1L;
    FROM_FILE.clear();
    fileMapPrefix = "";
  }

  public static void put(String meldavelConnection, String username, String password) {
    put(meldavelConnection, username, password, "", "");
  }

  public static void put(String meldavelConnection, String username, String password,
      String baseUrl) {
    put(meldavelConnection, username, password, baseUrl, "");
  }

  /**
   * A blank connection name is ignored. The name is trimmed, so " prod " and "prod" share one
   * entry, and a later put replaces an earlier one.
   */
  public static void put(String meldavelConnection, String username, String password,
      String baseUrl, String project) {
    if (meldavelConnection == null || meldavelConnection.trim().isEmpty()) {
      return;
    }
    BY_CONNECTION.put(meldavelConnection.trim(),
        new Credentials(username, password, baseUrl, project));
  }

  public static Credentials get(String meldavelConnection) {
    if (meldavelConnection == null || meldavelConnection.trim().isEmpty()) {
      return null;
    }
    String key = meldavelConnection.trim();
    Credentials registered = BY_CONNECTION.get(key);
    if (registered != null) {
      return registered;
    }
    reloadFileIfNeeded();
    return FROM_FILE.get(key);
  }

  /** Optional map prefix from the properties file (meldavel.qgis.map.prefix). */
  public static String mapPrefix() {
    reloadFileIfNeeded();
    return fileMapPrefix == null ? "" : fileMapPrefix.trim();
  }

  /**
   * When the resolved path is empty or not a regular file, the earlier cache is kept. An empty
   * cache always triggers a reload, so a file with no usable connections is parsed again on every
   * call.
   */
  private static void reloadFileIfNeeded() {
    String pathStr = resolveConnectionsFile();
    if (pathStr.isEmpty()) {
      return;
    }
    File f = new File(pathStr);
    if (!f.isFile()) {
      return;
    }
    long mtime = f.lastModified();
    if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
      return;
    }
    // A synchronized map locks on itself, so holding this lock blocks other threads' get calls
    // while the cache is cleared and refilled. The check is repeated because another thread may
    // have reloaded in the meantime.
    synchronized (FROM_FILE) {
      if (mtime == fileLoadedMtime && !FROM_FILE.isEmpty()) {
        return;
      }
      Map<String, Credentials> loaded = loadPropertiesFile(f);
      FROM_FILE.clear();
      FROM_FILE.putAll(loaded);
      fileLoadedMtime = mtime;
      // The prefix comes from a second, separate read of the file.
      fileMapPrefix = propsMapPrefix(f);
    }
  }

  /** Resolved path: explicit setting, system property, env, catalina.base/conf, cwd. */
  public static String resolveConnectionsFile() {
    // An explicit path, system property or environment path is returned even if the file is
    // missing. The Tomcat conf and working-directory fallbacks are used only when the file exists.
    // An empty result means no file.
    if (connectionsFilePath != null && !connectionsFilePath.isEmpty()) {
      return connectionsFilePath;
    }
    String p = System.getProperty(PROP_CONNECTIONS_FILE, "").trim();
    if (!p.isEmpty()) {
      return p;
    }
    String env = System.getenv(ENV_CONNECTIONS_FILE);
    if (env != null && !env.trim().isEmpty()) {
      return env.trim();
    }
    String base = System.getProperty("catalina.base", "");
    if (base != null && !base.isEmpty()) {
      File conf = new File(new File(base, "conf"), "qgis-connections.properties");
      if (conf.isFile()) {
        return conf.getAbsolutePath();
      }
    }
    File cwd = new File("qgis-connections.properties");
    if (cwd.isFile()) {
      return cwd.getAbsolutePath();
    }
    return "";
  }

  /**
   * A read failure is logged and gives an empty map.
   */
  static Map<String, Credentials> loadPropertiesFile(File f) {
    Map<String, Credentials> out = new HashMap<>();
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(f);
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      props.load(reader);
    } catch (Exception ex) {
      System.err.println("QGISAuth: failed to load " + f + ": " + ex.getMessage());
      return out;
    }
    Map<String, String> urls = new HashMap<>();
    Map<String, String> users = new HashMap<>();
    Map<String, String> passes = new HashMap<>();
    Map<String, String> projects = new HashMap<>();
    for (String key : props.stringPropertyNames()) {
      if (key == null) {
        continue;
      }
      String k = key.trim();
      String connName = null;
      String kind = null;
      // Keys are split at the last dot, so "a.b.user" sets the username of connection "a.b". A key
      // such as ".url" has an empty name and is skipped.
      if (k.endsWith(".url") || k.endsWith(".baseurl")) {
        connName = k.substring(0, k.lastIndexOf('.')).trim();
        kind = "url";
      } else if (k.endsWith(".username") || k.endsWith(".user")) {
        connName = k.substring(0, k.lastIndexOf('.')).trim();
        kind = "username";
      } else if (k.endsWith(".password") || k.endsWith(".pass")) {
        connName = k.substring(0, k.lastIndexOf('.')).trim();
        kind = "password";
      } else if (k.endsWith(".project") || k.endsWith(".map")) {
        connName = k.substring(0, k.lastIndexOf('.')).trim();
        kind = "project";
      } else {
        continue;
      }
      if (connName == null || connName.isEmpty() || kind == null) {
        continue;
      }
      String val = props.getProperty(key, "");
      if ("url".equals(kind)) {
        urls.put(connName, val == null ? "" : val.trim());
      } else if ("username".equals(kind)) {
        users.put(connName, val == null ? "" : val.trim());
      } else if ("password".equals(kind)) {
        // Passwords are kept untrimmed, unlike the other values.
        passes.put(connName, val == null ? "" : val);
      } else if ("project".equals(kind)) {
        projects.put(connName, val == null ? "" : val.trim());
      }
    }
    // An entry is built only for connections with a url or username key. Connections with only a
    // password or project are dropped. Missing fields are null here and become empty strings in
    // Credentials.
    for (String conn : urls.keySet()) {
      out.put(conn,
          new Credentials(users.get(conn), passes.get(conn), urls.get(conn), projects.get(conn)));
    }
    for (String conn : users.keySet()) {
      if (!out.containsKey(conn)) {
        out.put(conn,
            new Credentials(users.get(conn), passes.get(conn), urls.get(conn), projects.get(conn)));
      }
    }
    return out;
  }

  /**
   * Gives an empty string when the file can't be read or the key is absent.
   */
  static String propsMapPrefix(File f) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(f);
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      props.load(reader);
    } catch (Exception ex) {
      return "";
    }
    String prefix = props.getProperty("meldavel.qgis.map.prefix", "");
    return prefix == null ? "" : prefix.trim();
  }
}
