/*
 * Wraps one of the three stock JasperReports chart renderer factories (draw, image or SVG), chosen
 * once at construction, and times each call to it. getRenderable reads the per-chart probe that
 * TimingChartTheme.createChart began, adds the factory time, records creation timings in the
 * render session, logs a fill-phase record and then clears the probe. A Graphics2DRenderable
 * result is wrapped so that each later render call is timed and logged as a draw-phase record,
 * with area-hyperlink queries passed through to the wrapped renderable. The nested Draw, Image and
 * Svg classes fix the kind behind a no-argument constructor.
 */
package com.meldavel.reports;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.charts.util.ChartHyperlinkProvider;
import net.sf.jasperreports.charts.util.ChartRenderableFactory;
import net.sf.jasperreports.charts.util.DrawChartRendererFactory;
import net.sf.jasperreports.charts.util.ImageChartRendererFactory;
import net.sf.jasperreports.charts.util.SvgChartRendererFactory;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintImageAreaHyperlink;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.renderers.AbstractRenderer;
import net.sf.jasperreports.renderers.AreaHyperlinksRenderable;
import net.sf.jasperreports.renderers.Graphics2DRenderable;
import net.sf.jasperreports.renderers.Renderable;

import org.jfree.chart.JFreeChart;

/**
 * Wraps the standard chart renderer factories and records fill and draw timing for each chart.
 */
public class TimingChartRenderableFactory implements ChartRenderableFactory {

    /**
     * The stock factory whose renderable is returned or wrapped; it is fixed at construction and
     * matches kind.
     */
    private final ChartRenderableFactory delegate;
    /**
     * Never null; its lowercase name becomes the probe's renderType, so IMAGE is recorded as
     * "image".
     */
    private final Kind kind;

    public enum Kind {
        DRAW,
        IMAGE,
        SVG
    }

    public TimingChartRenderableFactory() {
        this(Kind.DRAW);
    }

    public TimingChartRenderableFactory(Kind kind) {
        // A null kind falls back to DRAW, the same as the no-argument constructor, so neither the
        // switch nor the later kind.name() call sees null.
        this.kind = kind == null ? Kind.DRAW : kind;
        switch (this.kind) {
            case IMAGE:
                this.delegate = new ImageChartRendererFactory();
                break;
            case SVG:
                this.delegate = new SvgChartRendererFactory();
                break;
            case DRAW:
            default:
                this.delegate = new DrawChartRendererFactory();
                break;
        }
    }

    @Override
    public Renderable getRenderable(JasperReportsContext jasperReportsContext, JFreeChart chart, ChartHyperlinkProvider hyperlinkProvider, Rectangle2D area) {
        // Read before the delegate runs; it is null when no probe was begun for this chart, and
        // then no creation timings or fill record are written.
        ChartFillProbe probe = ChartFillProbe.current();
        long factoryStart = System.nanoTime();
        Renderable renderable = delegate.getRenderable(jasperReportsContext, chart, hyperlinkProvider, area);
        // Integer division truncates to whole milliseconds, so 2,700,000 ns becomes 2 ms and
        // anything under 1 ms becomes 0.
        long factoryMs = (System.nanoTime() - factoryStart) / 1_000_000L;

        if (probe != null) {
            probe.factoryMs = factoryMs;
            // Replaces the renderType the theme copied from the chart definition with the factory
            // kind actually in use.
            probe.renderType = kind.name().toLowerCase(Locale.ROOT);
        }

        // Rounds the area to whole pixels, so a width of 199.6 becomes 200; a null area gives 0 by
        // 0.
        int width = area == null ? 0 : (int) Math.round(area.getWidth());
        int height = area == null ? 0 : (int) Math.round(area.getHeight());

        // Joins the current session or begins one with an empty report name, so session is never
        // null below.
        ChartRenderSession session = ChartRenderSession.currentOrBegin("");
        if (probe != null) {
            // Measured from the probe's startedNanos to now, so it covers chart creation,
            // customization and the factory call as well as any time between them.
            long fillTotalMs = (System.nanoTime() - probe.startedNanos) / 1_000_000L;
            session.recordCreate(probe.createChartMs, probe.customizeMs, probe.factoryMs, fillTotalMs);

            ChartPerfRecord record = new ChartPerfRecord();
            record.reportName = session.reportName();
            record.chartKey = probe.chartKey;
            record.chartType = probe.chartType;
            record.renderType = probe.renderType;
            record.evaluationTime = probe.evaluationTime;
            record.evaluationCount = probe.evaluationCount;
            record.datasetItemCount = probe.datasetItemCount;
            record.width = width;
            record.height = height;
            record.createChartMs = probe.createChartMs;
            record.customizeMs = probe.customizeMs;
            record.factoryMs = probe.factoryMs;
            record.totalMs = fillTotalMs;
            // Marks this as the creation-time record, apart from the draw records the wrapper logs
            // when the chart is painted.
            record.phase = "fill";
            record.log();
        }

        // Only Graphics2D renderables are wrapped for draw timing; image and other results are
        // returned unchanged.
        if (renderable instanceof Graphics2DRenderable) {
            // The fields the wrapper needs are copied out before the probe is cleared, because
            // drawing happens later; with no probe they default to empty strings and 0.
            String chartKey = probe == null ? "" : probe.chartKey;
            String chartType = probe == null ? "" : probe.chartType;
            int evaluationCount = probe == null ? 0 : probe.evaluationCount;
            // Cleared on both return paths so the next chart does not inherit this chart's probe
            // data.
            ChartFillProbe.clear();
            return new TimingGraphics2DRenderable((Graphics2DRenderable) renderable, chartKey, chartType, evaluationCount, width, height);
        }

        ChartFillProbe.clear();
        return renderable;
    }

    /**
     * Decorates a Graphics2DRenderable so each render call is timed, keeping the chart's identity
     * and pixel size captured at fill time for the draw record.
     */
    private static final class TimingGraphics2DRenderable extends AbstractRenderer implements Graphics2DRenderable, AreaHyperlinksRenderable {

        private final Graphics2DRenderable delegate;
        private final AreaHyperlinksRenderable hyperlinks;
        private final String chartKey;
        private final String chartType;
        private final int evaluationCount;
        private final int width;
        private final int height;

        TimingGraphics2DRenderable(Graphics2DRenderable delegate, String chartKey, String chartType, int evaluationCount, int width, int height) {
            this.delegate = delegate;
            // Null when the wrapped renderable has no area-hyperlink support; both hyperlink
            // methods then report none.
            this.hyperlinks = delegate instanceof AreaHyperlinksRenderable ? (AreaHyperlinksRenderable) delegate : null;
            this.chartKey = chartKey == null ? "" : chartKey;
            this.chartType = chartType == null ? "" : chartType;
            this.evaluationCount = evaluationCount;
            this.width = width;
            this.height = height;
        }

        @Override
        public void render(JasperReportsContext jasperReportsContext, Graphics2D grx, Rectangle2D rectangle) throws JRException {
            long renderStart = System.nanoTime();
            try {
                delegate.render(jasperReportsContext, grx, rectangle);
            } finally {
                // Runs in finally so the draw time is recorded even when the delegate throws
                // JRException, which still propagates to the caller.
                long drawMs = (System.nanoTime() - renderStart) / 1_000_000L;
                // May be null when drawing happens with no current session; then the time is not
                // added to any session and the record carries no report name.
                ChartRenderSession session = ChartRenderSession.current();
                if (session != null) {
                    session.recordDraw(drawMs);
                }

                // Written only while PerformanceProfiler.isEnabled() returns true, whereas the
                // fill path logs whenever a probe exists.
                if (PerformanceProfiler.isEnabled()) {
                    ChartPerfRecord record = new ChartPerfRecord();
                    if (session != null) {
                        record.reportName = session.reportName();
                    }
                    record.chartKey = chartKey;
                    record.chartType = chartType;
                    record.evaluationCount = evaluationCount;
                    record.width = width;
                    record.height = height;
                    record.drawMs = drawMs;
                    // Only the render call is timed here, so the total equals the draw time.
                    record.totalMs = drawMs;
                    record.phase = "draw";
                    record.log();
                }
            }
        }

        @Override
        public List<JRPrintImageAreaHyperlink> getImageAreaHyperlinks(Rectangle2D rectangle) throws JRException {
            // Returns null rather than an empty list when the wrapped renderable has no hyperlink
            // support.
            if (hyperlinks == null) {
                return null;
            }
            return hyperlinks.getImageAreaHyperlinks(rectangle);
        }

        @Override
        public boolean hasImageAreaHyperlinks() {
            return hyperlinks != null && hyperlinks.hasImageAreaHyperlinks();
        }
    }

    /**
     * Gives each kind a no-argument constructor; Image and Svg follow the same pattern.
     */
    public static final class Draw extends TimingChartRenderableFactory {
        public Draw() {
            super(Kind.DRAW);
        }
    }

    public static final class Image extends TimingChartRenderableFactory {
        public Image() {
            super(Kind.IMAGE);
        }
    }

    public static final class Svg extends TimingChartRenderableFactory {
        public Svg() {
            super(Kind.SVG);
        }
    }
}
