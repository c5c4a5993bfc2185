/*
 * Captures image resources produced during HTML export and builds the URLs the exported HTML uses
 * to fetch them. Each non-empty image is stored in the caller's map and in ReportImageStore under
 * the run id. When the thread has an active ChartRenderSession, the capture time and byte count
 * are added to it.
 */
package com.meldavel.reports;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.sf.jasperreports.engine.export.HtmlResourceHandler;

public class CapturingHtmlResourceHandler implements HtmlResourceHandler
{
	private final String resourcePattern;
	private final String runId;
	private final Map<String, byte[]> imagesMap;

	public CapturingHtmlResourceHandler(final String resourcePattern, final String runId, final Map<String, byte[]> imagesMap)
	{
		this.resourcePattern = resourcePattern;
		this.runId = runId;
		this.imagesMap = imagesMap;
	}

	@Override
	public void handleResource(final String id, final byte[] data)
	{
		if (id == null || id.trim().isEmpty())
		{
			return;
		}
		if (data == null || data.length == 0)
		{
			return;
		}
		final long t0 = System.nanoTime();
		imagesMap.put(id, data);
		ReportImageStore.put(runId, id, data);

		// Also store the image under the id without its ".png"/".svg" extension.
		final String lower = id.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".svg"))
		{
			// Both extensions are four characters long, so cutting four characters removes exactly
			// the suffix; "chart.PNG" is stored again as "chart".
			final String noExt = id.substring(0, id.length() - 4);
			ReportImageStore.put(runId, noExt, data);
		}

		// Integer division truncates, so a capture that takes under one millisecond records 0.
		final long captureMs = (System.nanoTime() - t0) / 1_000_000L;
		final ChartRenderSession session = ChartRenderSession.current();
		if (session != null)
		{
			session.recordHtmlCapture(captureMs, data.length);
		}
		if (PerformanceProfiler.isEnabled())
		{
			System.out.println("[html] handleResource stored id=" + id
				+ " bytes=" + data.length
				+ " capture_ms=" + captureMs
				+ " runId=" + runId);
		}
		else
		{
			System.out.println("[html] handleResource stored id=" + id + " bytes=" + data.length + " runId=" + runId);
		}
	}

	@Override
	public String getResourcePath(final String id)
	{
		try
		{
			String encodedId = URLEncoder.encode(id, "UTF-8");
			// For example, the pattern "/img?image={0}" with id "a b.png" gives
			// "/img?image=a+b.png", since URLEncoder encodes a space as '+'.
			return resourcePattern.replace("{0}", encodedId);
		}
		catch (final UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so in practice the raw, unencoded id is
			// inserted only if encoding somehow fails.
			return resourcePattern.replace("{0}", id);
		}
	}
}
