/*
 * Aggregates chart rendering statistics for one report run and keeps them in a ThreadLocal, so
 * code on the rendering thread can reach them through current(). begin or currentOrBegin opens a
 * session, and the record methods add counts and millisecond totals. end removes the session and,
 * when profiling is enabled, logs one summary line. The counters are atomic and the evaluation map
 * is concurrent, so a session reference passed to other threads can be updated safely. current()
 * only finds the session on the thread that opened it.
 */
package com.meldavel.reports;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ChartRenderSession
{
	private static final Logger LOG = Logger.getLogger(ChartRenderSession.class.getName());
	private static final ThreadLocal<ChartRenderSession> CURRENT = new ThreadLocal<>();

	private final String reportName;
	/**
	 * Counts how often each dedupe key was evaluated; keys with a count above 1 appear in the
	 * summary as duplicates.
	 */
	private final ConcurrentHashMap<String, AtomicInteger> evaluationCounts = new ConcurrentHashMap<>();
	private final AtomicInteger chartCount = new AtomicInteger();
	private final AtomicInteger createCount = new AtomicInteger();
	private final AtomicInteger drawCount = new AtomicInteger();
	private final AtomicInteger htmlImageCount = new AtomicInteger();
	private final AtomicLong createChartMs = new AtomicLong();
	private final AtomicLong customizeMs = new AtomicLong();
	private final AtomicLong factoryMs = new AtomicLong();
	private final AtomicLong drawMs = new AtomicLong();
	private final AtomicLong htmlCaptureMs = new AtomicLong();
	private final AtomicLong htmlBytes = new AtomicLong();
	private final AtomicLong totalChartMs = new AtomicLong();

	private ChartRenderSession(final String reportName)
	{
		this.reportName = reportName == null ? "" : reportName;
	}

	/**
	 * Does nothing if the thread already has a session, so a nested begin keeps the outer session
	 * and its report name.
	 */
	public static void begin(final String reportName)
	{
		if (CURRENT.get() != null)
		{
			return;
		}
		CURRENT.set(new ChartRenderSession(reportName));
	}

	/**
	 * The session is removed before the summary is written, so a later begin on this thread starts
	 * fresh. Calling end with no session is a no-op.
	 */
	public static void end()
	{
		final ChartRenderSession s = CURRENT.get();
		if (s == null)
		{
			return;
		}
		CURRENT.remove();
		s.logSummary();
	}

	public static ChartRenderSession current()
	{
		return CURRENT.get();
	}

	/**
	 * Unlike begin, this returns a session, so callers can record without a null check. A session
	 * created here still needs end() to be removed and logged.
	 */
	public static ChartRenderSession currentOrBegin(final String reportName)
	{
		ChartRenderSession s = CURRENT.get();
		if (s != null)
		{
			return s;
		}
		s = new ChartRenderSession(reportName);
		CURRENT.set(s);
		return s;
	}

	String reportName()
	{
		return reportName;
	}

	/**
	 * Returns the count including this call: the first evaluation of a key returns 1 and the
	 * second returns 2.
	 */
	int noteEvaluation(final String dedupeKey)
	{
		AtomicInteger counter = evaluationCounts.get(dedupeKey);
		if (counter == null)
		{
			final AtomicInteger created = new AtomicInteger(0);
			// If two threads race to create a counter, both end up using whichever one entered the
			// map first, so no increment is lost.
			final AtomicInteger existing = evaluationCounts.putIfAbsent(dedupeKey, created);
			counter = existing != null ? existing : created;
		}
		return counter.incrementAndGet();
	}

	void recordCreate(
		final long createMs,
		final long customizeMs,
		final long factoryMs,
		final long totalChartMs)
	{
		// These two counters advance only here, so chart_count and create_count are always equal
		// in the summary.
		chartCount.incrementAndGet();
		createCount.incrementAndGet();
		// Negative inputs are clamped, so a createMs of -3 adds 0 rather than reducing the total.
		this.createChartMs.addAndGet(Math.max(0L, createMs));
		this.customizeMs.addAndGet(Math.max(0L, customizeMs));
		this.factoryMs.addAndGet(Math.max(0L, factoryMs));
		this.totalChartMs.addAndGet(Math.max(0L, totalChartMs));
	}

	void recordDraw(final long drawMs)
	{
		drawCount.incrementAndGet();
		this.drawMs.addAndGet(Math.max(0L, drawMs));
	}

	void recordHtmlCapture(final long captureMs, final int bytes)
	{
		htmlImageCount.incrementAndGet();
		htmlCaptureMs.addAndGet(Math.max(0L, captureMs));
		htmlBytes.addAndGet(Math.max(0, bytes));
	}

	private void logSummary()
	{
		if (!PerformanceProfiler.isEnabled())
		{
			return;
		}
		// For example, counts {a:1, b:3, c:2} give duplicate_eval_keys=2 and
		// duplicate_eval_total=5; the total includes each duplicated key's first evaluation.
		int dupes = 0;
		int dupTotal = 0;
		for (Map.Entry<String, AtomicInteger> e : evaluationCounts.entrySet())
		{
			int c = e.getValue().get();
			if (c > 1)
			{
				dupes++;
				dupTotal += c;
			}
		}
		StringBuilder sb = new StringBuilder(384);
		sb.append("chart_render_summary")
			.append(" report=").append(reportName)
			.append(" chart_count=").append(chartCount.get())
			.append(" create_count=").append(createCount.get())
			.append(" draw_count=").append(drawCount.get())
			.append(" html_image_count=").append(htmlImageCount.get())
			.append(" create_chart_ms=").append(createChartMs.get())
			.append(" customize_ms=").append(customizeMs.get())
			.append(" factory_ms=").append(factoryMs.get())
			.append(" draw_ms=").append(drawMs.get())
			.append(" html_capture_ms=").append(htmlCaptureMs.get())
			.append(" html_bytes=").append(htmlBytes.get())
			.append(" total_chart_ms=").append(totalChartMs.get())
			.append(" duplicate_eval_keys=").append(dupes)
			.append(" duplicate_eval_total=").append(dupTotal);
		LOG.log(Level.INFO, sb.toString());
	}
}
