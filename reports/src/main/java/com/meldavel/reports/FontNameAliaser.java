package com.meldavel.reports;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Font-name compatibility shim: walks a loaded {@link JasperReport} and
 * rewrites common proprietary or logical font family names on styles and
 * text elements to substitute families listed in {@link #ALIASES}.
 */
public final class FontNameAliaser {

    private static final Logger LOG = Logger.getLogger(FontNameAliaser.class.getName());

    /**
     * Map of source font family (exact match first, then case-insensitive)
     * &rarr; substitute family.
     */
    public static final Map<String, String> ALIASES;

    static {
        // A LinkedHashMap keeps insertion order, which decides which entry wins a case-insensitive
        // match and also sets the order of describeAliases.
        LinkedHashMap<String,String> m = new LinkedHashMap<String,String>();

        m.put("Arial",          "Liberation Sans");
        m.put("Helvetica",      "Nimbus Sans");
        m.put("Helvetica Neue", "Nimbus Sans");
        m.put("Verdana",        "DejaVu Sans");
        m.put("Tahoma",         "Liberation Sans");
        m.put("Calibri",        "Carlito");
        m.put("Aptos",          "Carlito");

        // Java logical families and other common serif / monospace names
        m.put("SansSerif",      "DejaVu Sans");
        m.put("Dialog",         "DejaVu Sans");
        m.put("Times",          "Nimbus Roman");
        m.put("Times New Roman","Liberation Serif");
        m.put("Georgia",        "Liberation Serif");
        m.put("Cambria",        "Caladea");
        m.put("Serif",          "DejaVu Serif");
        m.put("Courier",        "Liberation Mono");
        m.put("Courier New",    "Liberation Mono");
        m.put("Consolas",       "Cousine");
        m.put("Monospaced",     "DejaVu Sans Mono");
        m.put("DialogInput",    "DejaVu Sans Mono");

        ALIASES = Collections.unmodifiableMap(m);
    }

    private FontNameAliaser() {/* utility */}

    /**
     * Resolves an incoming font family name to its substitute,
     * or returns the original name unchanged.
     */
    public static String resolve(String fontName) {
        // Null and empty names are returned as they are, so callers can pass unset font names
        // through unchanged.
        if (fontName == null || fontName.isEmpty()) return fontName;
        String hit = ALIASES.get(fontName);
        if (hit != null) return hit;
        // The case-insensitive fallback is a linear scan; for example, "arial" resolves to
        // Liberation Sans.
        for (Map.Entry<String,String> e : ALIASES.entrySet()) {
            if (e.getKey().equalsIgnoreCase(fontName)) return e.getValue();
        }
        return fontName;
    }

    /**
     * Walks {@code report} in-place, rewriting aliased font names on the
     * report styles, the default style, and every text field and static
     * text element.
     *
     * <p>Returns the number of remapped font names (for the log signal).
     */
    public static int apply(JasperReport report) {
        if (report == null) return 0;
        // A one-element array lets the anonymous visitor increment a counter that must be
        // effectively final.
        int[] hits = new int[] {0};
        // Throwable is caught so that any failure, including linkage errors from the JasperReports
        // classes, leaves the report usable. Font names remapped before the failure stay changed.
        try {
            JRStyle[] styles = report.getStyles();
            if (styles != null) {
                for (JRStyle st : styles) hits[0] += remapStyle(st);
            }
            JRStyle def = report.getDefaultStyle();
            if (def != null) hits[0] += remapStyle(def);

            JRElementsVisitor.visitReport(report, new JRVisitorSupport() {
                @Override public void visitTextField(JRTextField e) {
                    hits[0] += remapFont(e);
                }
                @Override public void visitStaticText(JRStaticText e) {
                    hits[0] += remapFont(e);
                }
            });
        } catch (Throwable t) {
            // Best-effort: a failure here must not prevent the report from rendering.
            LOG.log(Level.WARNING,
                    "Font name aliasing failed; continuing with extension aliases only", t);
        }
        if (hits[0] > 0 && LOG.isLoggable(Level.FINE)) {
            LOG.fine("Remapped " + hits[0] + " font name(s) on report "
                    + (report.getName() != null ? report.getName() : "(unnamed)"));
        }
        return hits[0];
    }

    /** Remaps one style's fontName; returns 1 if changed, 0 otherwise. */
    private static int remapStyle(JRStyle s) {
        if (s == null) return 0;
        // Read OWN font name (not the resolved one) so inherited names are left alone.
        String own = s.getOwnFontName();
        return remap(own, s::setFontName);
    }

    /** Remaps one text element's own font name; returns 1 if changed, 0 otherwise. */
    private static int remapFont(JRFont e) {
        if (e == null) return 0;
        String own = e.getOwnFontName();
        return remap(own, e::setFontName);
    }

    /** Applies the alias for {@code own} through {@code setter}; returns 1 if changed, 0 otherwise. */
    private static int remap(String own, Consumer<String> setter) {
        if (own == null || own.isEmpty()) return 0;
        String resolved = resolve(own);
        // An unchanged result (no alias) counts as zero hits and never calls the setter.
        if (own.equals(resolved)) return 0;
        try {
            setter.accept(resolved);
            return 1;
        } catch (UnsupportedOperationException | IllegalStateException ex) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Could not set fontName '" + own + "' \u2192 '" + resolved
                        + "': " + ex.getMessage());
            }
            return 0;
        }
    }

    /** For diagnostics: returns the alias map as a comma-separated list. */
    public static String describeAliases() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : ALIASES.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append("\u2192").append(e.getValue());
        }
        return sb.toString();
    }
}
