package com.meldavel.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Discovers JDBC drivers for the databases this product supports, by
 * looking in these locations:
 *
 * <ol>
 *   <li>The directory passed to {@link #scan(File)}, if any.</li>
 *   <li>Tomcat's {@code lib/} directory.</li>
 *   <li>The configured drivers directory.</li>
 * </ol>
 *
 * Drivers are detected both by known driver jar file names and by
 * attempting to actually load the driver class - the latter catches a
 * driver that is already available on the class loader, where no jar
 * file in the scanned directories matches.
 */
public final class JdbcDriverScanner {

    /**
     * A JDBC vendor the scanner knows about.
     */
    public enum Vendor {
        /**
         * Enum order is scan order: each vendor claims the first jar, in scan order, whose
         * lower-cased name contains one of its hints.
         */
        POSTGRESQL("PostgreSQL", new String[]{"postgresql"}, "org.postgresql.Driver"),
        /**
         * Hints are plain substrings, so the bare "mysql" also matches any jar whose name merely
         * contains it; the more specific hints come first in this array.
         */
        MYSQL("MySQL", new String[]{"mysql-connector", "mysql-jdbc", "mysql"}, "com.mysql.cj.jdbc.Driver"),
        MARIADB("MariaDB", new String[]{"mariadb"}, "org.mariadb.jdbc.Driver"),
        SQLSERVER("SQL Server", new String[]{"mssql-jdbc", "sqljdbc"}, "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
        ORACLE("Oracle", new String[]{"ojdbc"}, "oracle.jdbc.OracleDriver"),
        SQLITE("SQLite", new String[]{"sqlite-jdbc", "sqlite"}, "org.sqlite.JDBC"),
        SNOWFLAKE("Snowflake", new String[]{"snowflake-jdbc", "snowflake"}, "net.snowflake.client.jdbc.SnowflakeDriver"),
        /**
         * The short hints "jcc" and "db2" match any jar name containing those letters, so an
         * unrelated jar can be reported as a Db2 driver.
         */
        DB2("IBM Db2", new String[]{"db2jcc", "jcc", "db2"}, "com.ibm.db2.jcc.DB2Driver");

        public final String label;
        /**
         * Compared case-insensitively against the lower-cased jar file name by substring
         * containment, not by prefix.
         */
        public final String[] nameHints;
        public final String driverClass;

        Vendor(final String label, final String[] nameHints, final String driverClass) {
            this.label = label;
            this.nameHints = nameHints;
            this.driverClass = driverClass;
        }
    }

    /**
     * One driver jar (or loadable driver class) found during a scan.
     */
    public static final class Finding {
        public final Vendor vendor;
        public final String location;
        public final String jarName;
        public final boolean classLoadable;

        Finding(final Vendor vendor, final String location, final String jarName,
                final boolean classLoadable) {
            this.vendor = vendor;
            this.location = location;
            this.jarName = jarName;
            this.classLoadable = classLoadable;
        }
    }

    /**
     * The outcome of a full {@link #scan(File)} call.
     */
    public static final class Report {
        public final List<Finding> findings;
        public final Set<Vendor> foundVendors;
        public final List<String> scannedDirs;

        Report(final List<Finding> findings, final Set<Vendor> foundVendors,
               final List<String> scannedDirs) {
            this.findings = findings;
            this.foundVendors = foundVendors;
            this.scannedDirs = scannedDirs;
        }
    }

    private JdbcDriverScanner() {
    }

    /**
     * Scans the given directory plus Tomcat's lib directory and the
     * configured drivers directory, deduplicating jars by jar name (so the
     * same driver jar present in several locations is only reported once).
     *
     * @param reportDir an additional directory to scan first; may be
     *                  {@code null}, in which case only the other
     *                  directories are scanned.
     */
    public static Report scan(final File reportDir) {
        // Records every non-null location considered, including ones that turn out not to be
        // directories.
        final List<String> scannedDirs = new ArrayList<>();
        final List<Finding> findings = new ArrayList<>();
        final Set<Vendor> foundVendors = new LinkedHashSet<>();

        final List<File> dirs = new ArrayList<>();
        if (reportDir != null) {
            dirs.add(reportDir);
        }
        // Either configured location may be null; the loop below skips null entries rather than
        // failing.
        dirs.add(CatalinaPaths.tomcatLibDir());
        dirs.add(MeldavelConfig.get().driversDir());

        // Collect candidate jars across all locations, deduplicated by
        // jar name so the same driver jar present in several places is only
        // reported once.
        final Map<String, File> jarsByName = new LinkedHashMap<>();
        for (final File dir : dirs) {
            if (dir == null) continue;
            scannedDirs.add(dir.getAbsolutePath());
            if (!dir.isDirectory()) continue;
            // Lists only the directory's direct children; jars in subdirectories are never seen.
            final File[] jars = dir.listFiles((d, n) ->
                    n != null && n.toLowerCase(Locale.ROOT).endsWith(".jar"));
            // listFiles returns null on an I/O error, which is treated like an empty directory.
            if (jars == null) continue;
            for (final File jar : jars) {
                // Keyed by lower-cased name, so "PostgreSQL.jar" and "postgresql.jar" collide; the
                // first directory in scan order wins.
                jarsByName.putIfAbsent(jar.getName().toLowerCase(Locale.ROOT), jar);
            }
        }

        // At most one Finding per vendor: the jar loop stops at the first match.
        for (final Vendor vendor : Vendor.values()) {
            boolean found = false;
            for (final File jar : jarsByName.values()) {
                final String name = jar.getName().toLowerCase(Locale.ROOT);
                for (final String hint : vendor.nameHints) {
                    if (name.contains(hint.toLowerCase(Locale.ROOT))) {
                        // Loadability reflects this class's own class loader, not the matched jar,
                        // so a jar in a directory outside the classpath can still report false.
                        final boolean loadable = canLoad(vendor.driverClass);
                        // A jar from listFiles always has a parent, so getParentFile is non-null
                        // here.
                        findings.add(new Finding(vendor, jar.getParentFile().getAbsolutePath(),
                                jar.getName(), loadable));
                        foundVendors.add(vendor);
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
            // No recognizable jar file found in any scanned directory,
            // but the driver class may still be available via the class
            // loader.
            if (!found && canLoad(vendor.driverClass)) {
                findings.add(new Finding(vendor, "(classpath)", "(classloader)", true));
                foundVendors.add(vendor);
            }
        }

        // All three collections are wrapped read-only; findings keep vendor enum order.
        return new Report(
                Collections.unmodifiableList(findings),
                Collections.unmodifiableSet(foundVendors),
                Collections.unmodifiableList(scannedDirs));
    }

    private static boolean canLoad(final String driverClass) {
        try {
            // Initializes the class, which for JDBC drivers normally registers them with
            // DriverManager as a side effect.
            Class.forName(driverClass);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }
}
