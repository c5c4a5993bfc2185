/*
 * Holds the timings and metadata of one chart as mutable fields set directly by package code. When
 * PerformanceProfiler is enabled, log() writes them as a single INFO line of space-separated
 * key=value pairs.
 */
package com.meldavel.reports;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ChartPerfRecord
{
	private static final Logger LOG = Logger.getLogger(ChartPerfRecord.class.getName());

	String reportName = "";
	String chartKey = "";
	String chartType = "";
	String renderType = "";
	String evaluationTime = "";
	int evaluationCount;
	/**
	 * A value of -1 is logged as-is when the dataset size was never set.
	 */
	int datasetItemCount = -1;
	int width;
	int height;
	long createChartMs;
	long customizeMs;
	long factoryMs;
	long drawMs;
	long totalMs;
	/**
	 * Unlike the string fields above, phase is appended without nullToEmpty, so a null phase
	 * prints as "null".
	 */
	String phase = "fill";

	/**
	 * Returns before building the string when profiling is off, so a disabled profiler costs only
	 * one check.
	 */
	void log()
	{
		if (!PerformanceProfiler.isEnabled())
		{
			return;
		}
		StringBuilder sb = new StringBuilder(384);
		sb.append("chart_perf")
			.append(" report=").append(nullToEmpty(reportName))
			.append(" chart_key=").append(nullToEmpty(chartKey))
			.append(" chart_type=").append(nullToEmpty(chartType))
			.append(" render_type=").append(nullToEmpty(renderType))
			.append(" evaluation_time=").append(nullToEmpty(evaluationTime))
			.append(" evaluation_count=").append(evaluationCount)
			.append(" dataset_items=").append(datasetItemCount)
			.append(" width=").append(width)
			.append(" height=").append(height)
			.append(" phase=").append(phase)
			.append(" create_chart_ms=").append(createChartMs)
			.append(" customize_ms=").append(customizeMs)
			.append(" factory_ms=").append(factoryMs)
			.append(" draw_ms=").append(drawMs)
			.append(" total_ms=").append(totalMs);
		LOG.log(Level.INFO, sb.toString());
	}

	private static String nullToEmpty(final String s)
	{
		return s == null ? "" : s;
	}
}
