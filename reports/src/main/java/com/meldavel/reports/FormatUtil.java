package com.meldavel.reports;

/**
 * Small static helpers that centralise MIME-type + extension mapping for the
 * four supported output formats (PDF, HTML, XLSX, DOCX).
 */
public class FormatUtil {

    /**
     * Upper-cases and trims the format and maps the aliases EXCEL and WORD to
     * XLSX and DOCX. Returns {@code null} if {@code format} is null.
     */
    public static String normalizeFormat(String format) {
        if (format == null) return null;
        // Upper-casing comes before the alias checks, so "excel", " Excel " and "EXCEL" all map to
        // XLSX.
        String f = format.toUpperCase().trim();
        if ("EXCEL".equals(f))      return "XLSX";
        if ("WORD".equals(f))       return "DOCX";
        // Unknown names come back upper-cased and trimmed but unchanged otherwise; isSupported
        // decides whether they are usable.
        return f;
    }

    /**
     * Expects an already normalized format; lower-case input such as "pdf" falls through to
     * octet-stream.
     */
    public static String getContentType(String format) {
        if (format == null) return "application/octet-stream";
        switch (format) {
            case "PDF":  return "application/pdf";
            case "HTML": return "text/html; charset=UTF-8";
            case "XLSX": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "DOCX": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default:     return "application/octet-stream";
        }
    }

    /**
     * Returns an empty string, never null, so callers can append the result to a file name
     * directly.
     */
    public static String getExtension(String format) {
        if (format == null) return "";
        switch (format) {
            case "PDF":  return ".pdf";
            case "HTML": return ".html";
            case "XLSX": return ".xlsx";
            case "DOCX": return ".docx";
            default:     return "";
        }
    }

    public static boolean isSupported(String format) {
        return format != null && (
            "PDF".equals(format) ||
            "HTML".equals(format) ||
            "XLSX".equals(format) ||
            "DOCX".equals(format)
        );
    }
}
