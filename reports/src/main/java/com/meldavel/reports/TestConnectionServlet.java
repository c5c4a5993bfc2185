/*
 * Handles a POST describing a JDBC connection and replies with a small JSON object whose ok field
 * says whether a connection opened and the validation query ran. The input is checked in steps:
 * required fields, driver class listed in JdbcDriverScanner.Vendor, class loadable, URL accepted
 * by that driver. Each failed step returns 400 with a message before any connection is attempted.
 * Any exception while connecting or querying also becomes a 400 carrying the exception's message.
 * The result set, statement and connection are then closed in that order whichever way the try
 * block ends.
 */
package com.meldavel.reports;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Tests a JDBC connection from posted driver, URL, credentials, validation query and
 * connection properties, and answers with a JSON result.
 */
public class TestConnectionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.setHeader("Cache-Control", "no-store");

        String driverClassName = text(req, "driverClassName");
        String url             = text(req, "url");
        String username        = text(req, "username");
        String password        = req.getParameter("password"); // raw - may contain spaces
        if (password == null) password = "";
        String validationQuery = text(req, "validationQuery");
        // An empty validation query is replaced with SELECT 1.
        if (validationQuery.isEmpty()) validationQuery = "SELECT 1";
        String connectionProperties = text(req, "connectionProperties");

        PrintWriter out = resp.getWriter();

        if (driverClassName.isEmpty() || url.isEmpty()) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.print("{\"ok\":false,\"message\":\"driverClassName and url are required\"}");
            return;
        }

        // Only the JDBC drivers of the supported databases are loaded.
        boolean supported = false;
        // The driver name must exactly equal one vendor's driver class, case included. The loop
        // checks every vendor without stopping at the first match.
        for (JdbcDriverScanner.Vendor vendor : JdbcDriverScanner.Vendor.values()) {
            supported |= vendor.driverClass.equals(driverClassName);
        }
        if (!supported) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.print(jsonError("Unsupported JDBC driver: " + driverClassName));
            return;
        }

        // Load the driver class and log where it was loaded from.
        Class<?> driverCls;
        try {
            driverCls = Class.forName(driverClassName);
            // Failures while reading the loader or location for the log line are ignored, and the
            // driver still counts as loaded.
            try {
                ClassLoader cl = driverCls.getClassLoader();
                String loaderName = cl == null ? "bootstrap" : cl.getClass().getName();
                String loc = "(unknown)";
                if (driverCls.getProtectionDomain() != null
                        && driverCls.getProtectionDomain().getCodeSource() != null
                        && driverCls.getProtectionDomain().getCodeSource().getLocation() != null) {
                    loc = String.valueOf(driverCls.getProtectionDomain()
                            .getCodeSource().getLocation());
                }
                getServletContext().log("testConnection driver OK: " + driverClassName
                        + " classLoader=" + loaderName + " location=" + loc);
            } catch (Throwable ignore) {}
        } catch (ClassNotFoundException cnf) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.print(jsonError("JDBC driver failed to load: " + driverClassName
                    + " (" + cnf.getMessage() + ")"));
            return;
        }

        Properties props = new Properties();
        // An empty username or password is left out of the properties instead of being sent as an
        // empty string. connectionProperties are applied afterwards, so user or password keys
        // there override the posted fields.
        if (!username.isEmpty()) props.setProperty("user", username);
        if (!password.isEmpty()) props.setProperty("password", password);
        applyConnectionProperties(props, connectionProperties);

        Connection con = null;
        Statement  st  = null;
        ResultSet  rs  = null;
        try {
            // The URL must be one the posted driver itself accepts, so no other driver gets it.
            if (!((Driver) driverCls.getDeclaredConstructor().newInstance()).acceptsURL(url)) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.print(jsonError("The URL is not one that " + driverClassName + " accepts"));
                return;
            }
            // DriverManager's login timeout is a JVM-wide setting, so the 15 seconds also apply to
            // other connections opened through DriverManager in this process.
            DriverManager.setLoginTimeout(15);
            // SQLite URLs connect without the properties.
            if (url.startsWith("jdbc:sqlite:")) {
                con = DriverManager.getConnection(url);
            } else {
                con = DriverManager.getConnection(url, props);
            }
            if (con == null) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.print(jsonError("Driver returned a null connection"));
                return;
            }
            st = con.createStatement();
            rs = st.executeQuery(validationQuery);
            // Moves to the first row so the query result is actually read. Its return value is not
            // checked, so an empty result still counts as success.
            if (rs != null) rs.next();
            out.print("{\"ok\":true,\"message\":\"Connection successful. Driver loaded and database is reachable.\"}");
        } catch (Exception e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.print(jsonError(e.getMessage() == null ? e.toString() : e.getMessage()));
        } finally {
            closeQuietly(rs);
            closeQuietly(st);
            closeQuietly(con);
        }
    }

    // Parses "key=value;key2=value2" into the given properties.
    private static void applyConnectionProperties(Properties props, String spec) {
        if (spec == null || spec.trim().isEmpty()) return;
        String[] parts = spec.split(";");
        for (String raw : parts) {
            String s = raw.trim();
            if (s.isEmpty()) continue;
            // Entries with no '=' or starting with '=' are skipped, and only the first '=' splits.
            // For example, " user = x ;; a=b=c" sets user to x and a to b=c.
            int eq = s.indexOf('=');
            if (eq <= 0) continue;
            String k = s.substring(0, eq).trim();
            String v = s.substring(eq + 1).trim();
            if (!k.isEmpty()) props.setProperty(k, v);
        }
    }

    private static String text(HttpServletRequest req, String name) {
        String v = req.getParameter(name);
        return v == null ? "" : v.trim();
    }

    /**
     * A null message becomes Connection failed. For example, the message bad "x" is sent as bad
     * \"x\" inside the JSON string.
     */
    private static String jsonError(String msg) {
        if (msg == null) msg = "Connection failed";
        // Minimal JSON escaping.
        String escaped = msg.replace("\\", "\\\\")
                            .replace("\"", "\\\"")
                            .replace("\r", "\\r")
                            .replace("\n", "\\n");
        return "{\"ok\":false,\"message\":\"" + escaped + "\"}";
    }

    /**
     * Exceptions from close are ignored so the remaining resources are still closed.
     */
    private static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }
}
