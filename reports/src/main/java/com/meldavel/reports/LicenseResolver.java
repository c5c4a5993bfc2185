package com.meldavel.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the license state for the product by looking in this order:
 *
 * <ol>
 *   <li>The configured/environment-pointed {@code license.file}.</li>
 *   <li>The standard licenses directory (see {@link MeldavelConfig#licensesDir()}).</li>
 *   <li>The given directory or file, if any.</li>
 * </ol>
 *
 * <p>This classifier only detects whether a license file exists where it
 * should; it does not validate its contents.</p>
 */
public final class LicenseResolver {

    /**
     * The license state.
     */
    public enum Status {
        /** A license file was found in one of the checked locations. */
        LICENSED,
        /** No license file found - running in evaluation mode. */
        EVALUATION,
        MISSING
    }

    /**
     * The outcome of a full {@link #resolve(File)} call.
     */
    public static final class Result {
        public final Status status;
        public final File file;
        public final String message;
        public final List<String> searched;

        Result(final Status status, final File file, final String message, final List<String> searched) {
            this.status = status;
            this.file = file;
            this.message = message;
            this.searched = searched;
        }
    }

    private LicenseResolver() {
    }

    /**
     * @param reportDir a directory to check for a license file, or a
     *                  license file itself; may be {@code null}.
     */
    public static Result resolve(final File reportDir) {
        final List<String> searched = new ArrayList<>();
        final MeldavelConfig config = MeldavelConfig.get();

        // 1. Explicitly configured/environment-pointed file.
        final String configured = config.get("license.file", "");
        // An empty value means not configured; a configured path that is not a regular file falls
        // through to the next source.
        if (!configured.isEmpty()) {
            final File f = new File(MeldavelConfig.expand(configured));
            searched.add(f.getAbsolutePath());
            if (f.isFile()) {
                return new Result(Status.LICENSED, f,
                        "License file from configuration/environment", searched);
            }
        }

        // 2. Standard licenses directory (or a single file pointed to
        //    directly by licenses.dir itself).
        final File licensesDir = config.licensesDir();
        // Fixed names are checked first, then licensesDir itself; only when licensesDir is a
        // directory is it listed for matching extensions.
        final File[] directCandidates = new File[]{
                new File(licensesDir, "meldavel.license"),
                new File(licensesDir, "license.lic"),
                new File(licensesDir, "license.key"),
                licensesDir // licenses.dir could itself be a specific file path
        };
        for (final File c : directCandidates) {
            searched.add(c.getAbsolutePath());
            if (c.isFile()) {
                return new Result(Status.LICENSED, c, "License file from licenses.dir", searched);
            }
            // For the three fixed names this branch only triggers if such a path is itself a
            // directory, whose contents are then listed too.
            if (c.isDirectory()) {
                final File[] found = c.listFiles((d, n) ->
                        n != null && (n.endsWith(".license") || n.endsWith(".lic") || n.endsWith(".key")));
                if (found != null) {
                    for (final File f : found) {
                        searched.add(f.getAbsolutePath());
                        if (f.isFile()) {
                            return new Result(Status.LICENSED, f, "License file from licenses.dir", searched);
                        }
                    }
                }
            }
        }

        // 3. The given directory (or file), if any.
        if (reportDir != null) {
            searched.add(reportDir.getAbsolutePath());
            if (reportDir.isDirectory()) {
                // Skips dot-files; the bare name "license" is matched ignoring case, the suffixes
                // are not.
                final File[] found = reportDir.listFiles((d, n) ->
                        n != null && !n.startsWith(".") &&
                        (n.endsWith(".license") || n.endsWith(".lic") || n.endsWith(".key")
                                || n.equalsIgnoreCase("license")));
                if (found != null) {
                    for (final File f : found) {
                        searched.add(f.getAbsolutePath());
                        // Only in the report directory is an empty file rejected; the other
                        // sources accept any existing file.
                        if (f.isFile() && f.length() > 0) {
                            return new Result(Status.LICENSED, f,
                                    "License file from WEB-INF/license", searched);
                        }
                    }
                }
            } else if (reportDir.isFile()) {
                return new Result(Status.LICENSED, reportDir,
                        "License file from WEB-INF/license", searched);
            }
        }

        // MISSING is never returned by this method; absence of a license always yields EVALUATION.
        return new Result(Status.EVALUATION, null,
                "No license file found \u2014 running in evaluation mode", searched);
    }
}
