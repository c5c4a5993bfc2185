/*
 * Resolves the Tomcat base and home directories from system properties and environment variables,
 * and derives the conf, logs, temp, lib and meldavel directories under them. The base lookup
 * prefers the catalina.base sources and the home lookup prefers the catalina.home sources; each
 * falls back to the other's. Every call recomputes the paths, so a later change to a system
 * property takes effect at once.
 */
package com.meldavel.reports;

import java.io.File;

public final class CatalinaPaths
{
	private CatalinaPaths()
	{
	}

	public static String catalinaBase()
	{
		final String base = firstNonBlank(
			System.getProperty("catalina.base"),
			System.getenv("CATALINA_BASE"),
			System.getProperty("catalina.home"),
			System.getenv("CATALINA_HOME"));
		if (base != null)
		{
			return new File(base).getAbsolutePath();
		}
		// With no source set, paths resolve against the process's current working directory.
		return new File(".").getAbsolutePath();
	}

	public static String catalinaHome()
	{
		final String home = firstNonBlank(
			System.getProperty("catalina.home"),
			System.getenv("CATALINA_HOME"),
			System.getProperty("catalina.base"),
			System.getenv("CATALINA_BASE"));
		if (home != null)
		{
			return new File(home).getAbsolutePath();
		}
		return catalinaBase();
	}

	public static File meldavelRoot()
	{
		return new File(catalinaBase(), "meldavel");
	}

	public static File confDir()
	{
		return new File(catalinaBase(), "conf");
	}

	public static File logsDir()
	{
		return new File(catalinaBase(), "logs");
	}

	/**
	 * A missing temp directory under the base falls back to java.io.tmpdir.
	 */
	public static File tempDir()
	{
		File temp = new File(catalinaBase(), "temp");
		if (temp.isDirectory())
		{
			return temp;
		}
		String tmp = System.getProperty("java.io.tmpdir");
		if (tmp != null && !tmp.trim().isEmpty())
		{
			return new File(tmp);
		}
		// This path is reached only when java.io.tmpdir is also blank, and it is returned even
		// though it is not a directory.
		return temp;
	}

	/** Tomcat {@code lib/} under catalina.base, falling back to the one under catalina.home. */
	public static File tomcatLibDir()
	{
		File lib = new File(catalinaBase(), "lib");
		if (lib.isDirectory())
		{
			return lib;
		}
		return new File(catalinaHome(), "lib");
	}

	/**
	 * Returns the first value that is neither null nor whitespace-only, trimmed; for example, ("
	 * ", "/opt/t ") yields "/opt/t".
	 */
	private static String firstNonBlank(final String... values)
	{
		if (values == null)
		{
			return null;
		}
		for (String v : values)
		{
			if (v != null && !v.trim().isEmpty())
			{
				return v.trim();
			}
		}
		return null;
	}
}
