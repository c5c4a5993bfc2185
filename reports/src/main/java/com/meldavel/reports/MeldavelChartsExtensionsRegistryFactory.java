/*
 * Plugs one chart theme into the JasperReports extension mechanism. The shared registry answers a
 * request for ChartThemeBundle, or a subtype of it, with the single bundle. Any other extension
 * type gets an empty list. createRegistry ignores its id and properties and always returns that
 * same registry.
 */
package com.meldavel.reports;

import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.charts.ChartTheme;
import net.sf.jasperreports.charts.ChartThemeBundle;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;

public final class MeldavelChartsExtensionsRegistryFactory implements ExtensionsRegistryFactory
{
	public static final ChartThemeBundle BUNDLE = new ChartThemeBundle()
	{
		@Override
		public String[] getChartThemeNames()
		{
			// The bundle advertises exactly one theme name, and getChartTheme below accepts only
			// that name.
			return new String[] {TimingChartTheme.THEME_NAME};
		}

		@Override
		public ChartTheme getChartTheme(final String chartThemeName)
		{
			// Any name other than "meldavel_timing", including null, yields null; each match builds
			// a new theme instance.
			if (TimingChartTheme.THEME_NAME.equals(chartThemeName))
			{
				return new TimingChartTheme();
			}
			return null;
		}
	};

	private static final ExtensionsRegistry REGISTRY = new ExtensionsRegistry()
	{
		@Override
		@SuppressWarnings("unchecked")
		public <T> List<T> getExtensions(final Class<T> extensionType)
		{
			// A null type falls through to the empty list rather than throwing.
			if (extensionType != null && ChartThemeBundle.class.isAssignableFrom(extensionType))
			{
				return Collections.singletonList((T) BUNDLE);
			}
			return Collections.emptyList();
		}
	};

	@Override
	public ExtensionsRegistry createRegistry(final String registryId, final JRPropertiesMap properties)
	{
		return REGISTRY;
	}
}
