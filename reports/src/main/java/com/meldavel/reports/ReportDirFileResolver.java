/*
 * Turns a location string into an existing file, taking an existing absolute path as given and
 * otherwise looking under the base directory.
 */
package com.meldavel.reports;

import java.io.File;

/**
 * Resolves file locations either as existing absolute paths or relative
 * to a base directory.
 */
public class ReportDirFileResolver {

    private final File baseDir;

    public ReportDirFileResolver(final File baseDir) {
        this.baseDir = baseDir;
    }

    public File resolveFile(final String location) {
        if (location == null || location.trim().isEmpty()) return null;
        final String normalized = ReportsFileRepositoryService.normalizeLocation(location);
        File candidate = new File(normalized);
        if (candidate.isAbsolute() && candidate.exists()) {
            return candidate;
        }
        // Relative paths and missing absolute paths land here; null means no file exists at either
        // spot.
        candidate = new File(baseDir, normalized);
        return candidate.exists() ? candidate : null;
    }
}
