/*
 * Extends the JasperReports file repository so that resource names are first looked up under a
 * separate resource root, optionally inside a per-report folder base. getFile and locateFile both
 * try resolveResourcePath first and fall back to the standard lookup only when that finds nothing.
 * The static helpers normalize slashes, drop leading slashes, reject "..", and check through
 * canonical paths that a candidate stays under the root. readResourceBaseFile reads a per-report
 * sidecar file whose normalized content is the kind of folder base the five-argument constructor
 * takes.
 */
package com.meldavel.reports;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.repo.FileRepositoryService;
import net.sf.jasperreports.repo.RepositoryContext;

/**
 * File repository that first looks up resources under a configured resource paths root.
 *
 * Resolution order:
 *  1. {@code <resourcePathsRoot>/<reportFolderBase>/<name>} when a report folder base is set
 *  2. {@code <resourcePathsRoot>/<name>}
 *  3. The standard file repository lookup under the configured root
 */
public class ReportsFileRepositoryService extends FileRepositoryService {

    /**
     * May be null. When it is null or not a directory, resolveResourcePath always returns null and
     * only the standard lookup applies.
     */
    private final File resourcePathsRoot;
    /** Normalized folder name under resourcePathsRoot, or null */
    private final String reportFolderBase;

    public ReportsFileRepositoryService(JasperReportsContext jasperReportsContext, String root, boolean recursive) {
        this(jasperReportsContext, root, recursive, null, null);
    }

    /**
     * @param resourcePathsRoot   configured resource paths root (may be null to disable nesting)
     * @param reportFolderBase    resource base folder for this report (may be null)
     */
    public ReportsFileRepositoryService(JasperReportsContext jasperReportsContext,
                                        String root, boolean recursive,
                                        File resourcePathsRoot, String reportFolderBase) {
        super(jasperReportsContext, root, recursive);
        this.resourcePathsRoot = resourcePathsRoot;
        // Normalized once here, so a blank value or one containing ".." turns into null and nested
        // lookup is skipped.
        this.reportFolderBase = normalizeBase(reportFolderBase);
    }

    @Override
    public File getFile(RepositoryContext context, String location) {
        File nested = resolveResourcePath(location);
        if (nested != null) {
            return nested;
        }
        return super.getFile(context, location);
    }

    @Override
    protected File locateFile(String location) {
        File nested = resolveResourcePath(location);
        if (nested != null) {
            return nested;
        }

        String loc = normalizeLocation(location);
        // For a leading-slash name such as "/img/logo.png", the lookup first tries "img/logo.png"
        // relative to the root. If that file does not exist, the original "/img/logo.png" is
        // passed to the standard lookup.
        if (loc != null && loc.startsWith("/")) {
            File absolute = super.locateFile(stripLeadingSlashes(loc));
            if (absolute != null && absolute.isFile()) {
                return absolute;
            }
        }
        return super.locateFile(loc);
    }

    /**
     * Looks under the configured resource paths root only, first inside the report
     * folder base and then at the root itself. URLs and paths containing ".." are ignored.
     */
    File resolveResourcePath(String location) {
        if (resourcePathsRoot == null || !resourcePathsRoot.isDirectory()) {
            return null;
        }

        String loc = normalizeLocation(location);
        // Anything containing "://" is treated as a URL and left to the standard lookup.
        if (loc == null || loc.isEmpty() || loc.indexOf("://") >= 0) {
            return null;
        }

        String requested = stripLeadingSlashes(loc);
        // Any ".." anywhere in the name, even inside a file name, rejects the lookup under the
        // resource root.
        if (requested.isEmpty() || requested.contains("..")) {
            return null;
        }

        // The folder-base path is tried before the root, so a file under the report's own folder
        // wins over a file with the same name at the root.
        if (reportFolderBase != null && !reportFolderBase.isEmpty()) {
            File nestedTarget = safeFile(resourcePathsRoot, reportFolderBase + "/" + requested);
            if (nestedTarget != null && nestedTarget.isFile()) {
                return nestedTarget;
            }
        }

        File rootTarget = safeFile(resourcePathsRoot, requested);
        if (rootTarget != null && rootTarget.isFile()) {
            return rootTarget;
        }
        return null;
    }

    /**
     * Null and empty values are returned unchanged, URLs keep their backslashes, and every other
     * backslash becomes a forward slash.
     */
    static String normalizeLocation(String location) {
        if (location == null || location.isEmpty()) {
            return location;
        }
        if (location.indexOf("://") >= 0) {
            return location;
        }
        return location.replace('\\', '/');
    }

    /**
     * Returns "" for null input. For example, "//a/b" becomes "a/b".
     */
    static String stripLeadingSlashes(String path) {
        if (path == null) {
            return "";
        }
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/') {
            i++;
        }
        return path.substring(i);
    }

    /**
     * Backslashes become slashes and surrounding spaces and leading slashes are removed. For
     * example, " \sales\q1 " becomes "sales/q1". An empty result or any ".." gives null.
     */
    static String normalizeBase(String rawBase) {
        if (rawBase == null) {
            return null;
        }
        String base = stripLeadingSlashes(rawBase.replace('\\', '/').trim());
        if (base.isEmpty() || base.contains("..")) {
            return null;
        }
        return base;
    }

    /**
     * Comparing canonical paths resolves symbolic links and dot segments, so a candidate that
     * resolves outside root returns null. The separator is appended so that a root of /res does
     * not accept /res2/x. An IOException also returns null.
     */
    static File safeFile(File root, String relativePath) {
        try {
            File candidate = new File(root, relativePath.replace('/', File.separatorChar));
            String rootPath = root.getCanonicalPath();
            String candidatePath = candidate.getCanonicalPath();
            if (candidatePath.equals(rootPath)
                    || candidatePath.startsWith(rootPath + File.separator)) {
                return candidate;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Example: reportsDir with "reports/Monthly.jrxml" reads reportsDir/Monthly.resource-base.
     * Only the last path segment is used, and one ".jasper" or ".jrxml" suffix is removed without
     * regard to case. A missing or unreadable sidecar gives null.
     */
    public static String readResourceBaseFile(File reportsDir, String reportLogicalName) {
        if (reportsDir == null || reportLogicalName == null || reportLogicalName.trim().isEmpty()) {
            return null;
        }
        String name = reportLogicalName.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.toLowerCase().endsWith(".jasper")) {
            name = name.substring(0, name.length() - ".jasper".length());
        } else if (name.toLowerCase().endsWith(".jrxml")) {
            name = name.substring(0, name.length() - ".jrxml".length());
        }
        File sidecar = new File(reportsDir, name + ".resource-base");
        if (!sidecar.isFile()) {
            return null;
        }
        try {
            String raw = new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8).trim();
            return normalizeBase(raw);
        } catch (IOException e) {
            return null;
        }
    }
}
