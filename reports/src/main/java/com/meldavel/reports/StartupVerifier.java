/*
 * Runs when the web application starts. It loads MeldavelConfig, creates the configured
 * directories, configures fonts and the report compiler, scans for JDBC drivers, resolves the
 * license and probes the optional map and barcode classes, writing each result into one banner.
 * The banner is written to java.util.logging, the servlet container log and standard output. The
 * config, license, JDBC scan and font results are then stored as ServletContext attributes so
 * other components can read them without repeating the work; those attributes exist only after
 * this listener has run.
 */
package com.meldavel.reports;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.File;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Runs once at webapp startup: resolves config, prepares directories, configures fonts and the compiler,
 * scans JDBC drivers, resolves the license, checks map and barcode APIs, and prints a banner.
 */
@WebListener
public class StartupVerifier implements ServletContextListener {

    private static final Logger LOG = Logger.getLogger(StartupVerifier.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        // Every directory below is read from this config, so it has to be loaded first.
        MeldavelConfig cfg = MeldavelConfig.init(ctx.getClassLoader());

        StringBuilder banner = new StringBuilder();
        banner.append('\n');
        banner.append("======== MeldaVel Report Server startup ========\n");
        // A null or empty context path means the root application and is shown as "/".
        banner.append("contextPath         : ").append(ctx.getContextPath() == null || ctx.getContextPath().isEmpty() ? "/" : ctx.getContextPath()).append('\n');
        banner.append("catalina.base       : ").append(CatalinaPaths.catalinaBase()).append('\n');
        banner.append("catalina.home       : ").append(CatalinaPaths.catalinaHome()).append('\n');

        // Dirs
        File reports = ensureDir(cfg.reportsDir(), true);
        // Every directory except logs is created when absent. The result of mkdirs is not checked
        // here; the banner lines below show whether each directory exists.
        File uploadsDir = ensureDir(cfg.uploadsDir(), true);
        File tmp = ensureDir(cfg.tempDir(), true);
        File fontsDir = ensureDir(cfg.fontsDir(), true);
        File driversDir = ensureDir(cfg.driversDir(), true);
        File licDir = ensureDir(cfg.licensesDir(), true);
        // The logs directory is only looked up, never created, so a missing one shows [MISSING] in
        // the banner.
        File logDir = ensureDir(cfg.logsDir(), false);

        // Only the reports and temp directories are checked for write access; the others are
        // checked for existence only.
        banner.append("reports.dir         : ").append(describeWritable(reports)).append('\n');
        banner.append("uploads.dir         : ").append(describeExists(uploadsDir)).append('\n');
        banner.append("temp.dir            : ").append(describeWritable(tmp)).append('\n');
        banner.append("fonts.dir           : ").append(describeExists(fontsDir)).append('\n');
        banner.append("drivers.dir         : ").append(describeExists(driversDir)).append('\n');
        banner.append("licenses.dir        : ").append(describeExists(licDir)).append('\n');
        banner.append("logs.dir            : ").append(describeExists(logDir)).append('\n');

        // Fonts and compiler settings
        FontSupport.Result fonts = FontSupport.configure();
        CompilerSupport.configure();
        banner.append("fonts               : ").append(fonts.message).append('\n');
        // Bundled families are listed only when the font setup returned a non-empty list.
        if (fonts.bundledFamilies != null && !fonts.bundledFamilies.isEmpty()) {
            banner.append("bundled font families: ").append(String.join(", ", fonts.bundledFamilies)).append('\n');
        }

        // JDBC drivers
        String libPath = ctx.getRealPath("/WEB-INF/lib");
        // getRealPath can return null when the container cannot map the path to a disk location.
        // The scanner then receives null rather than a directory that does not exist.
        File webinfLib = libPath == null ? null : new File(libPath);
        JdbcDriverScanner.Report jdbc = JdbcDriverScanner.scan(webinfLib != null && webinfLib.isDirectory() ? webinfLib : null);
        banner.append("jdbc drivers found  : ").append(jdbc.foundVendors.size()).append(" vendor(s)\n");
        // Each finding shows the vendor, the jar, where it was found and whether its driver class
        // could be loaded.
        if (!jdbc.findings.isEmpty()) {
            for (JdbcDriverScanner.Finding f : jdbc.findings) {
                banner.append("  - ").append(f.vendor.label)
                        .append(" jar=").append(f.jarName)
                        .append(" loc=").append(f.location)
                        .append(" classLoadable=").append(f.classLoadable)
                        .append('\n');
            }
        } else {
            banner.append("  (none detected in WEB-INF/lib, tomcat/lib, or drivers.dir)\n");
        }

        // License
        File webinfLicense = null;
        // If getRealPath fails, the WEB-INF license file stays null, and resolution still runs
        // with null.
        try {
            String p = ctx.getRealPath("/WEB-INF/license");
            if (p != null) webinfLicense = new File(p);
        } catch (Exception ignore) {}
        LicenseResolver.Result lic = LicenseResolver.resolve(webinfLicense);
        banner.append("license             : ").append(lic.status).append(" \u2014 ").append(lic.message);
        if (lic.file != null) banner.append(" (").append(lic.file.getAbsolutePath()).append(')');
        banner.append('\n');

        // Compiler / report engine discovery
        boolean jasperLoaded = false;
        String jasperLoc = "(unavailable)";
        // Reading the code source location can fail, for example with a null code source. That
        // marks the compiler MISSING and puts the error message where the location would go.
        try {
            jasperLoc = String.valueOf(JasperCompileManager.class.getProtectionDomain()
                    .getCodeSource().getLocation());
            jasperLoaded = true;
        } catch (Throwable t) {
            // getMessage() can be null, in which case the banner shows the text null.
            jasperLoc = t.getMessage();
        }
        banner.append("report compiler     : ").append(jasperLoaded ? "OK" : "MISSING").append(" \u2014 ").append(jasperLoc).append('\n');

        banner.append("map expression API  : ")
                .append(describeClass("com.meldavel.map.MeldaVelFunctions", "rebuild WAR after sync-map-lib.ps1 (Expression Builder GIS)"))
                .append('\n');
        banner.append("map renderer API    : ")
                .append(describeClass("com.meldavel.map.MapRenderer", "rebuild WAR after sync-map-lib.ps1 (embedded maps)"))
                .append('\n');
        banner.append("barcode4j API       : ")
                .append(describeClass("net.sf.jasperreports.barcode4j.QRCodeComponent", "rebuild WAR after sync-barcode-lib.ps1 (QR/Barcode)"))
                .append('\n');
        banner.append("==============================================");

        // The same text goes to all three outputs, so the banner appears whichever log a
        // maintainer reads.
        String text = banner.toString();
        LOG.info(text);
        ctx.log(text);
        // Also stdout.
        System.out.println(text);

        // Stash results so other components can read them without re-scanning.
        ctx.setAttribute("meldavel.config", cfg);
        ctx.setAttribute("meldavel.license", lic);
        ctx.setAttribute("meldavel.jdbc", jdbc);
        ctx.setAttribute("meldavel.fonts", fonts);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // no-op
    }

    /**
     * Returns the directory whether or not creation succeeded; null input stays null.
     */
    private static File ensureDir(File d, boolean create) {
        if (d == null) return null;
        if (create && !d.exists()) d.mkdirs();
        return d;
    }

    /**
     * An absent directory is reported as MISSING; otherwise its write state is shown. For example,
     * an existing read-only temp directory gives "<path> [NOT WRITABLE]".
     */
    private static String describeWritable(File d) {
        if (d == null) return "(null)";
        boolean exists = d.exists();
        boolean writable = exists && d.canWrite();
        if (!exists) return d.getAbsolutePath() + " [MISSING]";
        return d.getAbsolutePath() + (writable ? " [writable]" : " [NOT WRITABLE]");
    }

    private static String describeExists(File d) {
        if (d == null) return "(null)";
        return d.getAbsolutePath() + (d.exists() ? " [ok]" : " [MISSING]");
    }

    /**
     * Any failure to load the class, linkage errors included, logs a warning and returns MISSING
     * with the hint. A class that loads but has no readable code source still counts as OK, with
     * "(unknown location)".
     */
    private static String describeClass(String binaryName, String hintWhenMissing) {
        try {
            Class<?> c = Class.forName(binaryName);
            String loc = "(unknown location)";
            try {
                loc = String.valueOf(c.getProtectionDomain().getCodeSource().getLocation());
            } catch (Throwable ignore) {}
            return "OK \u2014 " + loc;
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            LOG.warning(binaryName + " not on classpath (" + msg + "). " + hintWhenMissing);
            return "MISSING \u2014 " + hintWhenMissing;
        }
    }
}
