/*
 * Sets up JRXML compilation and rendering once, through JVM system properties and the shared
 * default JasperReports context. configure creates the configured temp directory and points the
 * compiler at it. It then selects the JDT compiler when that class loads and forces raster barcode
 * output. Last, configureChartInstrumentation registers the timing chart theme, customizer and
 * renderer factories. Only properties read after configure runs see these values.
 */
package com.meldavel.reports;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;

/**
 * JRXML compile configuration for Tomcat: compiler temp dir, JDT compiler,
 * raster Barcode4J output and chart timing instrumentation.
 */
public final class CompilerSupport {

    private static final Logger LOG = Logger.getLogger(CompilerSupport.class.getName());

    /** Barcode4J image producer property key. */
    private static final String BARCODE_IMAGE_PRODUCER =
            "net.sf.jasperreports.components.barcode4j.image.producer";

    private CompilerSupport() {}

    public static void configure() {
        MeldavelConfig cfg = MeldavelConfig.get();
        File tmpDir = cfg.tempDir();
        if (tmpDir != null) {
            // mkdirs can fail without throwing, so the directory is checked again before the
            // property is set.
            if (!tmpDir.isDirectory()) {
                tmpDir.mkdirs();
            }
            if (tmpDir.isDirectory()) {
                System.setProperty("net.sf.jasperreports.compiler.temp.dir", tmpDir.getAbsolutePath());
            }
        }

        try {
            // Class.forName only checks that the class is present; if it is absent the compiler
            // property stays unset and only a warning is logged.
            Class.forName("net.sf.jasperreports.jdt.JRJdtCompiler");
            System.setProperty("net.sf.jasperreports.compiler.class",
                    "net.sf.jasperreports.jdt.JRJdtCompiler");
            LOG.info("JasperReports JDT compiler available (jasperreports-jdt)");
        } catch (ClassNotFoundException e) {
            LOG.log(Level.WARNING, "jasperreports-jdt not on classpath \u2014 JRXML compile will use JDK javac and usually fail inside Tomcat. Rebuild the WAR with jasperreports-jdt.", e);
        }

        // Render Barcode4J / QR components as raster PNG.
        System.setProperty(BARCODE_IMAGE_PRODUCER, "image");
        // The same value goes to system properties and to the default context, so lookups through
        // either source see raster output.
        DefaultJasperReportsContext.getInstance()
                .setProperty(BARCODE_IMAGE_PRODUCER, "image");
        LOG.info("Barcode4J/QR image producer set to raster PNG (image)");

        // Chart timing theme, customizer and renderer factories.
        configureChartInstrumentation();
    }

    /**
     * Each property is written to both the shared context and system properties, matching the
     * barcode setting above.
     */
    private static void configureChartInstrumentation() {
        DefaultJasperReportsContext ctx = DefaultJasperReportsContext.getInstance();
        String theme = TimingChartTheme.THEME_NAME;
        ctx.setProperty("net.sf.jasperreports.chart.theme", theme);
        System.setProperty("net.sf.jasperreports.chart.theme", theme);

        // The meldavel_perf suffix names this customizer. Other customizer.class.* keys can coexist
        // with it.
        String customizerKey = "net.sf.jasperreports.customizer.class.meldavel_perf";
        String customizerCls = TimingChartCustomizer.class.getName();
        ctx.setProperty(customizerKey, customizerCls);
        System.setProperty(customizerKey, customizerCls);

        // One factory per chart render type, all wrapped by the nested timing classes.
        setFactory(ctx, "draw", TimingChartRenderableFactory.Draw.class.getName());
        setFactory(ctx, "image", TimingChartRenderableFactory.Image.class.getName());
        setFactory(ctx, "svg", TimingChartRenderableFactory.Svg.class.getName());

        LOG.info("Chart instrumentation enabled (theme="
                + theme
                + ", timing factories for draw/image/svg)");
    }

    /**
     * The key is built from the render type, so "svg" sets
     * net.sf.jasperreports.chart.renderer.factory.svg.
     */
    private static void setFactory(DefaultJasperReportsContext ctx, String type, String className) {
        String key = "net.sf.jasperreports.chart.renderer.factory." + type;
        ctx.setProperty(key, className);
        System.setProperty(key, className);
    }
}
