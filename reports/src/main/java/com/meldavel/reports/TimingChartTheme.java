/*
 * Wraps JasperReports' DefaultChartTheme so that each chart creation first begins a fresh fill
 * probe, fills it with the chart's key, type, render type, evaluation time, dataset size and
 * evaluation count, and then times the delegate's createChart.
 * TimingChartRenderableFactory.getRenderable later reads and clears that probe, so this theme must
 * create the chart before the factory runs for the chart's fill record to be complete.
 */
package com.meldavel.reports;

import net.sf.jasperreports.charts.ChartContext;
import net.sf.jasperreports.charts.ChartTheme;
import net.sf.jasperreports.charts.JRChart;
import net.sf.jasperreports.charts.fill.DefaultChartTheme;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Delegates chart creation to the default chart theme while recording dataset size and chart
 * creation timing for the current render pass.
 */
public final class TimingChartTheme implements ChartTheme {

    public static final String THEME_NAME = "meldavel_timing";

    private final ChartTheme delegate = new DefaultChartTheme();

    @Override
    public JFreeChart createChart(ChartContext chartContext) throws JRException {
        // The probe begun here is used below without a null check, so begin is expected to leave a
        // current probe.
        ChartFillProbe.begin();
        ChartFillProbe probe = ChartFillProbe.current();
        ChartRenderSession session = ChartRenderSession.currentOrBegin("");

        // With no chart in the context the probe keeps the values begin gave it, and only the
        // creation time is filled in.
        if (chartContext != null && chartContext.getChart() != null) {
            JRChart chart = chartContext.getChart();
            probe.chartKey = chart.getKey() == null ? "" : chart.getKey();
            probe.chartType = chart.getChartType() == null ? "" : String.valueOf(chart.getChartType());
            probe.renderType = chart.getRenderType() == null ? "" : chart.getRenderType();
            EvaluationTimeEnum evaluationTime = chart.getEvaluationTime();
            probe.evaluationTime = evaluationTime == null ? "" : String.valueOf(evaluationTime);
            probe.datasetItemCount = countDatasetItems(chartContext.getDataset());
            // The key joins chart key and type with "|", so charts that share a key but differ in
            // type are counted separately; the returned count is kept on the probe.
            probe.evaluationCount = session.noteEvaluation(probe.chartKey + "|" + probe.chartType);
        }

        long start = System.nanoTime();
        try {
            return delegate.createChart(chartContext);
        } finally {
            // Set in finally so the creation time is stored even when the delegate throws.
            probe.createChartMs = (System.nanoTime() - start) / 1_000_000L;
        }
    }

    /**
     * Returns -1 for a null dataset, an unrecognized dataset type or any failure while reading it,
     * so -1 means unknown while 0 is an empty dataset.
     */
    private static int countDatasetItems(Dataset dataset) {
        if (dataset == null) {
            return -1;
        }
        try {
            if (dataset instanceof CategoryDataset) {
                CategoryDataset categoryDataset = (CategoryDataset) dataset;
                int count = 0;
                // Category items are rows times columns, so 3 rows of 4 columns give 12; this type
                // is checked first, so a dataset that is also a pie or XY dataset counts as a
                // category dataset.
                for (int row = 0; row < categoryDataset.getRowCount(); row++) {
                    count += categoryDataset.getColumnCount();
                }
                return count;
            }
            if (dataset instanceof PieDataset) {
                return ((PieDataset) dataset).getItemCount();
            }
            if (dataset instanceof XYDataset) {
                XYDataset xyDataset = (XYDataset) dataset;
                int count = 0;
                // XY items are summed per series, so series of 10 and 5 items give 15.
                for (int series = 0; series < xyDataset.getSeriesCount(); series++) {
                    count += xyDataset.getItemCount(series);
                }
                return count;
            }
        } catch (Throwable ignored) {
            return -1;
        }
        return -1;
    }
}
