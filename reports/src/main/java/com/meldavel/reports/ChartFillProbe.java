/*
 * Holds one chart fill's timings and metadata in a per-thread slot. begin() replaces any existing
 * probe on the thread with a fresh one, and clear() removes it so later work on that thread does
 * not see stale values.
 */
package com.meldavel.reports;

final class ChartFillProbe
{
	private static final ThreadLocal<ChartFillProbe> CURRENT = new ThreadLocal<>();

	final long startedNanos = System.nanoTime();
	String chartKey = "";
	String chartType = "";
	String renderType = "";
	String evaluationTime = "";
	int datasetItemCount = -1;
	int evaluationCount;
	long createChartMs;
	long customizeMs;
	long factoryMs;

	static void begin()
	{
		CURRENT.set(new ChartFillProbe());
	}

	static ChartFillProbe current()
	{
		return CURRENT.get();
	}

	static void clear()
	{
		CURRENT.remove();
	}
}
