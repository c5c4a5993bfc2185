/*
 * Keeps each setting in two maps that every writer updates together, and get() consults resolved
 * first. The static get() lazily builds an instance holding only the built-in defaults. init()
 * builds the full layered configuration and replaces any existing instance, so it must run before
 * code that depends on file or environment values. After layering, init() expands placeholders in
 * the directory keys and makes them absolute.
 */
package com.meldavel.reports;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Layered configuration: built-in defaults, then classpath application.properties, then
 * conf/meldavel.properties, then system properties and environment variables, each later layer
 * overwriting earlier keys.
 */
public final class MeldavelConfig
{
	private static final Logger LOG = Logger.getLogger(MeldavelConfig.class.getName());

	private static final Object LOCK = new Object();
	/**
	 * Volatile so that the double-checked locking in get() sees a fully loaded instance; init
	 * replaces it under the same lock.
	 */
	private static volatile MeldavelConfig INSTANCE;

	/**
	 * Both maps always receive the same values; resolved is a LinkedHashMap, so snapshot lists
	 * keys in the order they were first set, with defaults first.
	 */
	private final Properties properties = new Properties();
	private final Map<String, String> resolved = new LinkedHashMap<>();

	private MeldavelConfig()
	{
	}

	/**
	 * Without a prior init, this caches a defaults-only instance. A later init replaces it, but
	 * callers already holding the old reference keep the defaults.
	 */
	public static MeldavelConfig get()
	{
		MeldavelConfig inst = INSTANCE;
		if (inst == null)
		{
			synchronized (LOCK)
			{
				inst = INSTANCE;
				if (inst == null)
				{
					inst = new MeldavelConfig();
					inst.loadDefaults();
					INSTANCE = inst;
				}
			}
		}
		return inst;
	}

	public static MeldavelConfig init(final ClassLoader appClassLoader)
	{
		synchronized (LOCK)
		{
			MeldavelConfig inst = new MeldavelConfig();
			inst.loadDefaults();
			inst.loadClasspath(appClassLoader);
			inst.loadExternalFile();
			inst.applyEnvironmentOverrides();
			inst.resolveDirectories();
			INSTANCE = inst;
			return inst;
		}
	}

	/**
	 * Returns null for an unknown key and does not trim the value.
	 */
	public String get(final String key)
	{
		if (resolved.containsKey(key))
		{
			return resolved.get(key);
		}
		return properties.getProperty(key);
	}

	/**
	 * For example, a stored "  /data  " returns "/data", while a missing or whitespace-only value
	 * returns defaultValue.
	 */
	public String get(final String key, final String defaultValue)
	{
		final String v = get(key);
		return (v == null || v.trim().isEmpty()) ? defaultValue : v.trim();
	}

	/**
	 * Placeholders such as ${catalina.base} are expanded, but the directory is not checked for
	 * existence.
	 */
	public File getDir(final String key)
	{
		final String path = get(key);
		if (path == null || path.trim().isEmpty())
		{
			return null;
		}
		return new File(expand(path.trim()));
	}

	public Map<String, String> snapshot()
	{
		// Returns a read-only copy, so callers can neither change the live map nor see later
		// writes to it.
		return Collections.unmodifiableMap(new LinkedHashMap<>(resolved));
	}

	public File reportsDir()
	{
		return requireDir("reports.dir");
	}

	public File uploadsDir()
	{
		return requireDir("uploads.dir");
	}

	public File logsDir()
	{
		return requireDir("logs.dir");
	}

	public File tempDir()
	{
		return requireDir("temp.dir");
	}

	public File fontsDir()
	{
		return requireDir("fonts.dir");
	}

	public File driversDir()
	{
		return requireDir("drivers.dir");
	}

	public File licensesDir()
	{
		return requireDir("licenses.dir");
	}

	/**
	 * The fallback matches the built-in default and applies when the key has been set blank by a
	 * later layer, for example an empty value in meldavel.properties.
	 */
	public String htmlImageUriPattern()
	{
		return get("html.image.uri.pattern",
			"{contextPath}/meldavel_report_image?image={0}&uuid={uuid}");
	}

	/**
	 * Unlike requireDir, a missing or blank value falls back to resource-paths under the meldavel
	 * root instead of throwing.
	 */
	public File resourcePathsDir()
	{
		File dir = getDir("resource.paths.dir");
		if (dir == null)
		{
			dir = new File(CatalinaPaths.meldavelRoot(), "resource-paths");
		}
		return dir;
	}

	/**
	 * Throws when the key is missing or whitespace-only, for example reports.dir set to spaces in
	 * a properties file.
	 */
	private File requireDir(final String key)
	{
		File d = getDir(key);
		if (d == null)
		{
			throw new IllegalStateException("Missing configuration for " + key);
		}
		return d;
	}

	private void loadDefaults()
	{
		// Defaults are computed from the Catalina paths as they stand at load time.
		File root = CatalinaPaths.meldavelRoot();
		putDefault("reports.dir", new File(root, "reports").getAbsolutePath());
		putDefault("uploads.dir", new File(root, "uploads").getAbsolutePath());
		putDefault("logs.dir", CatalinaPaths.logsDir().getAbsolutePath());
		putDefault("temp.dir", CatalinaPaths.tempDir().getAbsolutePath());
		putDefault("fonts.dir", new File(root, "fonts").getAbsolutePath());
		putDefault("drivers.dir", new File(root, "drivers").getAbsolutePath());
		putDefault("licenses.dir", new File(root, "licenses").getAbsolutePath());
		putDefault("resource.paths.dir", new File(root, "resource-paths").getAbsolutePath());
		putDefault("html.image.uri.pattern", "{contextPath}/meldavel_report_image?image={0}&uuid={uuid}");
		putDefault("license.file", "");
		putDefault("ignore.missing.font", "true");
		putDefault("perf.debug", "false");
	}

	private void putDefault(final String key, final String value)
	{
		properties.setProperty(key, value);
		resolved.put(key, value);
	}

	private void loadClasspath(final ClassLoader appClassLoader)
	{
		// A null argument falls back to the thread's context loader; if that is null too, the
		// classpath layer is skipped.
		ClassLoader cl = appClassLoader != null
			? appClassLoader
			: Thread.currentThread().getContextClassLoader();
		if (cl == null)
		{
			return;
		}
		try (InputStream in = cl.getResourceAsStream("application.properties"))
		{
			if (in != null)
			{
				Properties p = new Properties();
				p.load(in);
				merge(p);
				LOG.info("Loaded classpath application.properties");
			}
		}
		catch (Exception ex)
		{
			// A read or parse failure happens before merge, so the file contributes nothing and
			// the earlier layers stay as they were.
			LOG.log(Level.WARNING, "Failed to load application.properties from classpath", ex);
		}
	}

	private void loadExternalFile()
	{
		File conf = new File(CatalinaPaths.confDir(), "meldavel.properties");
		if (!conf.isFile())
		{
			return;
		}
		try (InputStream in = new FileInputStream(conf))
		{
			Properties p = new Properties();
			p.load(in);
			merge(p);
			LOG.info("Loaded external config: " + conf.getAbsolutePath());
		}
		catch (Exception ex)
		{
			LOG.log(Level.WARNING, "Failed to load " + conf.getAbsolutePath(), ex);
		}
	}

	private void applyEnvironmentOverrides()
	{
		// The loop below reapplies each MELDAVEL_ variable last. Across all overlays, a MELDAVEL_
		// variable wins, then the system property, then the last other name set. For example,
		// JRS_PERF_DEBUG counts only when neither perf.debug nor MELDAVEL_PERF_DEBUG is set.
		overlayEnv("REPORTS_DIR", "reports.dir");
		// Within each pair the MELDAVEL_ name is applied second, so it wins when both are set.
		overlayEnv("MELDAVEL_REPORTS_DIR", "reports.dir");
		overlayEnv("UPLOADS_DIR", "uploads.dir");
		overlayEnv("MELDAVEL_UPLOADS_DIR", "uploads.dir");
		overlayEnv("LOGS_DIR", "logs.dir");
		overlayEnv("MELDAVEL_LOGS_DIR", "logs.dir");
		overlayEnv("TEMP_DIR", "temp.dir");
		overlayEnv("MELDAVEL_TEMP_DIR", "temp.dir");
		overlayEnv("FONTS_DIR", "fonts.dir");
		overlayEnv("MELDAVEL_FONTS_DIR", "fonts.dir");
		overlayEnv("DRIVERS_DIR", "drivers.dir");
		overlayEnv("MELDAVEL_DRIVERS_DIR", "drivers.dir");
		overlayEnv("LICENSES_DIR", "licenses.dir");
		overlayEnv("MELDAVEL_LICENSES_DIR", "licenses.dir");
		overlayEnv("RESOURCE_PATHS_DIR", "resource.paths.dir");
		overlayEnv("MELDAVEL_RESOURCE_PATHS_DIR", "resource.paths.dir");
		overlayEnv("JRS_RESOURCE_PATHS_DIR", "resource.paths.dir");
		overlayEnv("MELDAVEL_LICENSE_FILE", "license.file");
		overlayEnv("LICENSE_FILE", "license.file");
		overlayEnv("MELDAVEL_HTML_IMAGE_URI_PATTERN", "html.image.uri.pattern");
		overlayEnv("MELDAVEL_PERF_DEBUG", "perf.debug");
		overlayEnv("JRS_PERF_DEBUG", "perf.debug");

		// For each key the system property is applied first and the MELDAVEL_ variable second, so
		// the variable wins; "reports.dir" maps to MELDAVEL_REPORTS_DIR.
		for (String key : new String[] {
			"reports.dir", "uploads.dir", "logs.dir", "temp.dir", "fonts.dir",
			"drivers.dir", "licenses.dir", "resource.paths.dir", "license.file",
			"html.image.uri.pattern", "ignore.missing.font", "perf.debug" })
		{
			String sysVal = System.getProperty(key);
			if (sysVal != null && !sysVal.trim().isEmpty())
			{
				resolved.put(key, sysVal.trim());
				properties.setProperty(key, sysVal.trim());
			}
			// For example, "html.image.uri.pattern" becomes "MELDAVEL_HTML_IMAGE_URI_PATTERN".
			String envKey = "MELDAVEL_" + key.toUpperCase().replace('.', '_');
			overlayEnv(envKey, key);
		}
	}

	private void overlayEnv(final String envName, final String prop)
	{
		String v = System.getenv(envName);
		// Blank variables are ignored, so setting one to empty cannot clear a value from a lower
		// layer.
		if (v != null && !v.trim().isEmpty())
		{
			resolved.put(prop, v.trim());
			properties.setProperty(prop, v.trim());
		}
	}

	private void merge(final Properties src)
	{
		for (String key : src.stringPropertyNames())
		{
			String v = src.getProperty(key);
			// File values are stored untrimmed, whereas the overrides trim; get(key, default)
			// trims on read.
			if (v != null)
			{
				properties.setProperty(key, v);
				resolved.put(key, v);
			}
		}
	}

	/**
	 * Runs last so that values from every layer are expanded. For example, "${catalina.base}/data"
	 * with base /srv/tomcat becomes /srv/tomcat/data, and a relative path resolves against the
	 * working directory. Blank values are left untouched, so requireDir later throws for them.
	 */
	private void resolveDirectories()
	{
		for (String key : new String[] {
			"reports.dir", "uploads.dir", "logs.dir", "temp.dir", "fonts.dir",
			"drivers.dir", "licenses.dir", "resource.paths.dir" })
		{
			String v = get(key, "");
			if (!v.isEmpty())
			{
				String expanded = expand(v);
				resolved.put(key, new File(expanded).getAbsolutePath());
				properties.setProperty(key, resolved.get(key));
			}
		}
	}

	/**
	 * Replaces only these three literal placeholders, so any other ${...} text stays unchanged.
	 * The tmpdir placeholder uses CatalinaPaths.tempDir only when the java.io.tmpdir property is
	 * absent.
	 */
	static String expand(final String value)
	{
		if (value == null)
		{
			return null;
		}
		return value
			.replace("${catalina.base}", CatalinaPaths.catalinaBase())
			.replace("${catalina.home}", CatalinaPaths.catalinaHome())
			.replace("${java.io.tmpdir}", System.getProperty("java.io.tmpdir",
				CatalinaPaths.tempDir().getAbsolutePath()));
	}
}
