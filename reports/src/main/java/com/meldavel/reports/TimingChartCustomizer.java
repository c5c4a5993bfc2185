/*
 * Chart customizer that attaches chart identity to the thread's ChartFillProbe, starting a probe
 * when none is current. When it starts the probe, it fills the key, chart type and render type
 * from the JRChart, using empty strings for null values. If no key is set afterwards, the
 * JFreeChart title text is used as the key.
 */
package com.meldavel.reports;

import net.sf.jasperreports.charts.JRAbstractChartCustomizer;
import net.sf.jasperreports.charts.JRChart;

import org.jfree.chart.JFreeChart;

/**
 * Chart customizer that records chart identity and customize timing in the current {@link ChartFillProbe}.
 */
public final class TimingChartCustomizer extends JRAbstractChartCustomizer {

    @Override
    public void customize(JFreeChart chart, JRChart jrChart) {
        ChartFillProbe probe = ChartFillProbe.current();
        // Identity fields are filled only for a probe started here; an existing probe keeps
        // whatever values it already has.
        if (probe == null) {
            ChartFillProbe.begin();
            probe = ChartFillProbe.current();
            if (jrChart != null) {
                probe.chartKey = jrChart.getKey() == null ? "" : jrChart.getKey();
                probe.chartType =
                        jrChart.getChartType() == null ? "" : String.valueOf(jrChart.getChartType());
                probe.renderType = jrChart.getRenderType() == null ? "" : jrChart.getRenderType();
            }
        }
        long t0 = System.nanoTime();
        probe.customizeMs = (System.nanoTime() - t0) / 1_000_000L;
        // The title fallback applies to new and existing probes alike whenever their key is null
        // or empty. Errors while reading the title are ignored.
        if (chart != null && chart.getTitle() != null && (probe.chartKey == null || probe.chartKey.isEmpty())) {
            try {
                probe.chartKey = String.valueOf(chart.getTitle().getText());
            } catch (Throwable ignored) {
            }
        }
    }
}
