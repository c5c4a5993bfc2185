package com.meldavel.reports;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fonts.FontUtil;

/**
 * Central font support wiring for MeldaVel.
 *
 * <ol>
 *   <li><b>Missing-font handling.</b> Sets the JR/AWT ignore-missing-font
 *       property (configurable, default {@code true}) both as a system
 *       property and on the global JasperReports context.</li>
 *   <li><b>Font name aliases.</b> Registers
 *       {@code net.sf.jasperreports.font.family.*} properties for every alias
 *       known to {@link FontNameAliaser}, unless already set.</li>
 *   <li><b>{@code fonts.xml} override.</b> If a {@code fonts.xml} exists in the
 *       configured fonts directory, points a simple font families extension
 *       property at it.</li>
 *   <li><b>Verification.</b> Checks the bundled font resources on the
 *       classpath and logs which bundled families JasperReports can see.</li>
 * </ol>
 */
public final class FontSupport {

    private static final Logger LOG = Logger.getLogger(FontSupport.class.getName());

    /** Font families bundled with the application. */
    private static final String[] BUNDLED_FAMILIES = {
        "DejaVu Sans", "DejaVu Serif", "DejaVu Sans Mono",
        "Liberation Sans", "Liberation Serif", "Liberation Mono",
        "Nimbus Sans", "Nimbus Roman", "Nimbus Mono PS",
        "Carlito", "Caladea", "Cousine",
        "Noto Sans", "Noto Serif"
    };

    /** Classpath resources expected under <i>fonts/</i>. */
    private static final String[] BUNDLED_FONT_FILES = {
        "fonts/dejavu/DejaVuSans.ttf",
        "fonts/liberation/LiberationSans-Regular.ttf",
        "fonts/liberation/LiberationSerif-Regular.ttf",
        "fonts/liberation/LiberationMono-Regular.ttf",
        "fonts/nimbus/NimbusSans-Regular.otf",
        "fonts/nimbus/NimbusRoman-Regular.otf",
        "fonts/nimbus/NimbusMonoPS-Regular.otf",
        "fonts/carlito/Carlito-Regular.ttf",
        "fonts/caladea/Caladea-Regular.ttf",
        "fonts/cousine/Cousine-Regular.ttf",
        "fonts/noto/NotoSans-Regular.ttf",
        "fonts/noto/NotoSerif-Regular.ttf",
        "fonts/fonts.xml"
    };

    /**
     * Snapshot of the font configuration results, returned by {@link #configure()}.
     */
    public static final class Result {
        /** Font family names registered with JasperReports. */
        public final List<String> availableFamilies;
        /** Bundled font families that JasperReports can resolve. */
        public final List<String> bundledFamilies;
        /** The configured fonts directory. */
        public final File fontsDir;
        /** What MeldaVel set {@code ignore.missing.font} to. */
        public final boolean ignoreMissingFont;
        /** Human-readable single-line summary. */
        public final String message;
        Result(List<String> availableFamilies, List<String> bundledFamilies, File fontsDir, boolean ignoreMissingFont, String message) {
            this.availableFamilies = availableFamilies;
            this.bundledFamilies = bundledFamilies;
            this.fontsDir = fontsDir;
            this.ignoreMissingFont = ignoreMissingFont;
            this.message = message;
        }
    }

    private FontSupport() { /* utility */ }

    /**
     * Wires {@code ignore.missing.font} on the global JR context, registers
     * font name aliases, points an extension property at an override
     * {@code fonts.xml} on disk (if present), and returns a snapshot of the
     * font families JasperReports knows about.
     *
     * <p>Font enumeration failures are logged and do not abort startup.</p>
     */
    public static Result configure() {
        MeldavelConfig cfg = MeldavelConfig.get();
        boolean ignoreMissingFont = Boolean.parseBoolean(cfg.get("ignore.missing.font", "true"));

        // The missing-font flag goes both to a system property and to the global context, so the
        // setting applies whichever of the two a later lookup consults.
        DefaultJasperReportsContext ctx = DefaultJasperReportsContext.getInstance();
        System.setProperty("net.sf.jasperreports.awt.ignore.missing.font",
                           String.valueOf(ignoreMissingFont));
        ctx.setProperty("net.sf.jasperreports.awt.ignore.missing.font",
                        String.valueOf(ignoreMissingFont));
        // Aliases are applied before FontUtil is queried below, so the alias lookups in the check
        // loop see the registered family properties.
        applyPropertyAliases(ctx);

        // Optional override: a fonts.xml in the fonts directory lets admins
        // register fonts beyond the bundled set.
        File fontsDir = cfg.fontsDir();
        // A failed mkdirs is not fatal; the isDirectory check below then skips the override and
        // the meldavel.fonts.dir property.
        if (!fontsDir.exists()) fontsDir.mkdirs();
        if (fontsDir.isDirectory()) {
            System.setProperty("meldavel.fonts.dir", fontsDir.getAbsolutePath());
            File fontsXml = new File(fontsDir, "fonts.xml");
            if (fontsXml.isFile()) {
                // Only honor the override if it actually exists on disk.
                System.setProperty("net.sf.jasperreports.extension.simple.font.families.meldavel.external",
                                   fontsXml.toURI().toString());
                // The same file URI is set at both scopes, so the extension registry finds it from
                // either the system properties or the context.
                ctx.setProperty("net.sf.jasperreports.extension.simple.font.families.meldavel.external",
                                fontsXml.toURI().toString());
            }
        }

        // Verify the bundled font resources are actually on the classpath.
        validateClasspathFonts();

        // Use JR's runtime FontUtil and cross-reference against the
        // bundled-family list.
        List<String> bundledAvailable = new ArrayList<>();
        List<String> jrFamilies       = new ArrayList<>();
        try {
            FontUtil fu = FontUtil.getInstance(ctx);
            Collection<String> names = fu.getFontFamilyNames();
            if (names != null) {
                // De-dupe while keeping first-seen order.
                Set<String> unique = new LinkedHashSet<>(names);
                // jrFamilies keeps the first-seen order of FontUtil's names with duplicates
                // dropped, so its size counts distinct families.
                jrFamilies.addAll(unique);
                for (String fam : BUNDLED_FAMILIES) {
                    // A family counts as bundled if it is either in the name list or resolvable by
                    // direct lookup; only when both fail is a warning logged.
                    boolean found =
                        unique.contains(fam)
                        // Fall back to a direct font lookup by family name.
                        || fu.getFontInfo(fam, null) != null;
                    if (found) bundledAvailable.add(fam);
                    else LOG.warning("Bundled font family not registered: " + fam);
                }
                // Surface aliased families that JasperReports cannot resolve.
                for (String alias : FontNameAliaser.ALIASES.keySet()) {
                    // Every alias's target is checked by direct lookup, so an alias whose target
                    // family is absent is reported here rather than failing later in a report.
                    boolean found = fu.getFontInfo(FontNameAliaser.resolve(alias), null) != null;
                    if (!found) {
                        LOG.warning("Font alias not available to JasperReports: " + alias
                            + " (expected \u2192 " + FontNameAliaser.resolve(alias) + ")");
                    }
                }
            }
            LOG.info("JasperReports font families loaded (" + jrFamilies.size() + "): " + jrFamilies);
            LOG.info("Bundled font families (" + bundledAvailable.size() + "/"
                + BUNDLED_FAMILIES.length + "): " + bundledAvailable);
            LOG.info("Font name aliases: " + FontNameAliaser.describeAliases());
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Unable to enumerate JasperReports font families; continuing startup", t);
        }

        // Also load the GraphicsEnvironment and report how many AWT font
        // families the JVM sees.
        try {
            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] awtFonts = ge.getAvailableFontFamilyNames();
            // The FINE check skips building the message when fine logging is off; the font scan
            // itself still runs.
            if (awtFonts != null && LOG.isLoggable(Level.FINE)) {
                LOG.fine("AWT font families available to JVM: " + awtFonts.length);
            }
        } catch (Throwable t) {
            // On a headless JVM or with no fonts this is logged only at FINE, since report output
            // does not depend on the AWT list.
            LOG.log(Level.FINE, "Unable to enumerate AWT font families (headless)", t);
        }

        String summary = "Fonts ready; bundled="
            + bundledAvailable.size() + "/" + BUNDLED_FAMILIES.length
            + "; jrFamilies=" + jrFamilies.size()
            + "; aliases=" + FontNameAliaser.ALIASES.size()
            + "; ignore.missing.font=" + ignoreMissingFont
            + "; fonts.dir=" + (fontsDir != null ? fontsDir.getAbsolutePath() : "(null)");
        return new Result(jrFamilies, bundledAvailable, fontsDir, ignoreMissingFont, summary);
    }

    /** Sets {@code net.sf.jasperreports.font.family.X} properties at both scopes. */
    private static void applyPropertyAliases(JasperReportsContext ctx) {
        for (MapEntry e : propertyAliasEntries()) {
            String key = "net.sf.jasperreports.font.family." + e.from;
            // An existing system property or context property wins, so a deployment can override
            // an alias at either scope independently.
            if (System.getProperty(key) == null) System.setProperty(key, e.to);
            if (ctx.getProperty(key) == null) ctx.setProperty(key, e.to);
        }
    }

    /**
     * Copies the aliases into a separate list so the loop in applyPropertyAliases does not iterate
     * the alias map directly.
     */
    private static List<MapEntry> propertyAliasEntries() {
        List<MapEntry> out = new ArrayList<>();
        for (Map.Entry<String, String> e : FontNameAliaser.ALIASES.entrySet()) {
            out.add(new MapEntry(e.getKey(), e.getValue()));
        }
        return out;
    }

    private static final class MapEntry {
        final String from, to;
        MapEntry(String f, String t) { from = f; to = t; }
    }

    /**
     * Opens each bundled font resource from the classpath and logs a WARNING
     * for any that is missing or cannot be opened.
     */
    private static void validateClasspathFonts() {
        ClassLoader cl = FontSupport.class.getClassLoader();
        for (String path : BUNDLED_FONT_FILES) {
            // With a null class loader the stream is null, so every bundled file is then reported
            // as missing instead of throwing.
            try (InputStream in = (cl != null) ? cl.getResourceAsStream(path) : null) {
                if (in == null) {
                    LOG.warning("Bundled font resource missing from classpath: " + path);
                }
            } catch (Throwable t) {
                // A failure to open or close one resource is logged and the loop goes on with the
                // next path.
                LOG.log(Level.WARNING, "Failed to open bundled font resource: " + path, t);
            }
        }
    }
}
