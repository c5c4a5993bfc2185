package com.meldavel.reports;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Loads or compiles JRXML reports and binds HTTP request parameters
 * from servlet query/form fields into a {@code Map<String,Object>} suitable for Jasper.
 *
 * <p>Field names prefixed with {@code _} and the reserved names {@code SUBREPORT_DIR} / {@code REPORT_DIR}
 * are ignored. Single values stay {@link String} unless the JRXML declares
 * another class via {@link com.meldavel.reports.ReportParameterBinder#parameterValueClasses}.
 * Multi-valued fields and fields declared as a {@link java.util.Collection} subtype map to a {@link List} of
 * {@link String}.</p>
 *
 * <p>Compiled reports are cached via {@link com.meldavel.reports.CompiledReportCache}.</p>
 */
public final class ReportParameterBinder {

    private static final Logger LOG = Logger.getLogger(ReportParameterBinder.class.getName());

    private static final String[] RESERVED_PARAMS = {"SUBREPORT_DIR", "REPORT_DIR"};

    private ReportParameterBinder() { }

    /** A loaded report plus how it was obtained. */
    public static final class LoadResult {
        public final JasperReport report;
        /** Load strategy reported by {@link CompiledReportCache}. */
        public final String source;
        /** {@code true} when the report was compiled for this call. */
        public final boolean compiled;

        public LoadResult(JasperReport report, String source, boolean compiled) {
            this.report = report;
            this.source = source;
            this.compiled = compiled;
        }
    }

    // ------------------------------------------------------------------
    // Compile + cache (delegates to CompiledReportCache)
    // ------------------------------------------------------------------

    /**
     * Loads or compiles the report at {@code reportFile} via
     * {@link com.meldavel.reports.CompiledReportCache}.
     *
     * @throws JRException if loading or compilation fails
     */
    public static JasperReport loadOrCompileReport(File reportFile) throws JRException {
        return loadOrCompileReportDetailed(reportFile).report;
    }

    /**
     * Same as {@link #loadOrCompileReport(java.io.File)} but also exposes the load strategy.
     */
    public static LoadResult loadOrCompileReportDetailed(File reportFile) throws JRException {
        CompiledReportCache.LoadResult r = CompiledReportCache.getOrLoad(reportFile);
        return new LoadResult(r.report, r.source, r.compiled);
    }

    /** Drops the in-memory cache entry for the given file. */
    public static void invalidateMemoryCache(File reportFile) {
        CompiledReportCache.invalidate(reportFile);
    }

    /** Drops every in-memory cache entry. */
    public static void clearMemoryCache() {
        CompiledReportCache.clear();
    }

    /**
     * Names of non-system parameters whose Java type is assignable to {@link java.util.Collection}.
     */
    public static Set<String> collectionParameterNames(JasperReport report) {
        Set<String> out = new HashSet<String>();
        if (report == null) {
            return out;
        }
        JRParameter[] ps = report.getParameters();
        if (ps == null) {
            return out;
        }
        for (JRParameter p : ps) {
            if (p == null || p.isSystemDefined()) {
                continue;
            }
            Class<?> t = p.getValueClass();
            if (t != null && Collection.class.isAssignableFrom(t)) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /**
     * Declared Java types of the non-system parameters, by parameter name.
     *
     * @param report compiled JRXML from {@link #loadOrCompileReport(java.io.File)}
     */
    public static Map<String, Class<?>> parameterValueClasses(JasperReport report) {
        Map<String, Class<?>> out = new HashMap<String, Class<?>>();
        if (report == null) {
            return out;
        }
        JRParameter[] ps = report.getParameters();
        if (ps == null) {
            return out;
        }
        for (JRParameter p : ps) {
            if (p == null || p.isSystemDefined()) {
                continue;
            }
            Class<?> c = p.getValueClass();
            if (c != null) {
                out.put(p.getName(), c);
            }
        }
        return out;
    }

    /**
     * Builds the Jasper parameter map from {@code request}, using {@code report} to decide which fields are
     * collections. Fields listed in {@link #collectionParameterNames(JasperReport)} use {@code List<String>}.
     *
     * @return parameter map for Jasper {@code fillReport} / embed, never {@code null}
     */
    public static Map<String, Object> bindParameters(HttpServletRequest request, JasperReport report) {
        return bindParameters(request, report, true);
    }

    /**
     * Builds the Jasper parameter map from {@code request}, optionally resolving missing values
     * from {@code <defaultValueExpression>} entries in the report's JRXML.
     *
     * @param applyDefaults when {@code true}, missing parameters are filled with their JRXML default.
     */
    public static Map<String, Object> bindParameters(HttpServletRequest request,
            JasperReport report,
            boolean applyDefaults) {
        Map<String, Object> params = bindParameters(request,
                collectionParameterNames(report),
                parameterValueClasses(report));
        // Defaults run after binding so they only fill keys the request left absent.
        if (applyDefaults) {
            JRXMLDefaultValues.applyMissing(params, report);
        }
        return params;
    }

    /** Overload without type info — single values stay {@link String}. */
    public static Map<String, Object> bindParameters(HttpServletRequest request, Set<String> collectionFieldNames) {
        return bindParameters(request, collectionFieldNames, null);
    }

    /**
     * Builds the parameter map from an explicit collection set and declared value classes,
     * without inspecting a {@link JasperReport}.
     *
     * <p>Single-valued fields are converted to the parameter's declared value class from the given
     * {@code valueClasses} map (numeric/boolean types), falling back to {@link String} when the
     * class is missing or is {@code String}/{@code Object}. Fields named in {@code collectionFieldNames},
     * declared as a {@link java.util.Collection}, or sent with several values become a list.</p>
     */
    public static Map<String, Object> bindParameters(HttpServletRequest request,
            Set<String> collectionFieldNames,
            Map<String, Class<?>> valueClasses) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Request keys are unique, so each field is bound at most once; later overloads never
        // merge duplicates across keys.
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            String key = e.getKey();
            // Underscore-prefixed fields are skipped so form control fields never reach Jasper as
            // report parameters.
            if (key.startsWith("_")) {
                continue;
            }
            // SUBREPORT_DIR and REPORT_DIR are never taken from the request, so a client cannot
            // override them.
            if (isReserved(key)) {
                continue;
            }
            String[] values = e.getValue();
            // A field with no values is dropped entirely rather than bound to null or an empty
            // list.
            if (values == null || values.length == 0) {
                continue;
            }
            Class<?> declared = valueClasses != null ? valueClasses.get(key) : null;
            // A field becomes a list when the caller names it, when its declared type is a
            // Collection subtype, or when several values arrive, as in "a=1&a=2" giving ["1",
            // "2"].
            boolean asCollection = (collectionFieldNames != null && collectionFieldNames.contains(key))
                    || (declared != null && Collection.class.isAssignableFrom(declared));
            if (asCollection || values.length > 1) {
                // Collection elements stay trimmed Strings; the declared type is passed but the
                // shown element handling does no per-element conversion.
                List<Object> coll = coerceCollection(values, declared);
                // A null list means every value was blank and no clear was requested, so the key
                // stays absent and a JRXML default can still apply.
                if (coll == null) {
                    continue;
                }
                params.put(key, coll);
            } else {
                Object coerced = coerceValue(values[0], declared);
                // A blank value for a typed parameter coerces to null and is left out, so "count=
                // " does not bind an empty string to an Integer.
                if (coerced != null) {
                    params.put(key, coerced);
                }
            }
        }
        return params;
    }

    /**
     * Coerces a raw HTTP string into the parameter's declared Java type. Returns the raw {@link String}
     * for {@code null} class, {@code String}/{@code Object}/collection declarations, unsupported types,
     * or on parse failure (logged at {@code WARNING}); returns {@code null} for blank input of a typed parameter.
     */
    static Object coerceValue(String raw, Class<?> declared) {
        if (raw == null) {
            return null;
        }
        // Collection declarations pass the raw string through because list building happens in
        // coerceCollection, not here.
        if (declared == null || declared == String.class || declared == Object.class
                || Collection.class.isAssignableFrom(declared)) {
            return raw;
        }
        // Trimming happens only for typed parameters; String and Object parameters keep
        // surrounding spaces.
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            if (declared == Integer.class || declared == int.class) {
                // Integer.valueOf rejects values outside the int range with NumberFormatException,
                // so "3000000000" falls back to the raw String.
                return Integer.valueOf(trimmed);
            }
            if (declared == Long.class || declared == long.class) {
                return Long.valueOf(trimmed);
            }
            if (declared == Short.class || declared == short.class) {
                return Short.valueOf(trimmed);
            }
            if (declared == Byte.class || declared == byte.class) {
                return Byte.valueOf(trimmed);
            }
            if (declared == Double.class || declared == double.class) {
                return Double.valueOf(trimmed);
            }
            if (declared == Float.class || declared == float.class) {
                return Float.valueOf(trimmed);
            }
            if (declared == BigDecimal.class) {
                return new BigDecimal(trimmed);
            }
            if (declared == BigInteger.class) {
                return new BigInteger(trimmed);
            }
            if (declared == Boolean.class || declared == boolean.class) {
                // Accepts 1, true and yes, ignoring case for the words; "YES" becomes TRUE.
                if ("1".equals(trimmed) || "true".equalsIgnoreCase(trimmed) || "yes".equalsIgnoreCase(trimmed)) {
                    return Boolean.TRUE;
                }
                if ("0".equals(trimmed) || "false".equalsIgnoreCase(trimmed) || "no".equalsIgnoreCase(trimmed)) {
                    return Boolean.FALSE;
                }
                // Any other text becomes FALSE through Boolean.valueOf, so "maybe" is FALSE and no
                // warning is logged.
                return Boolean.valueOf(trimmed);
            }
        } catch (NumberFormatException ex) {
            LOG.log(Level.WARNING,
                    "Could not coerce parameter value \"" + raw + "\" to " + declared.getName() + "; passing as String",
                    ex);
        }
        // Types not listed above, such as dates, are returned as the raw String.
        return raw;
    }

    /**
     * Returns null when nothing usable remains, or an empty list only when the clear sentinel was
     * sent, so callers can tell "omit" from "empty".
     */
    private static List<Object> coerceCollection(String[] values, Class<?> elementType) {
        List<Object> coll = new ArrayList<Object>();
        if (values == null) {
            return null;
        }
        boolean clearRequested = false;
        for (String s : values) {
            if (s == null) {
                continue;
            }
            String t = s.trim();
            if (t.isEmpty()) {
                continue;
            }
            // The sentinel is matched after trimming and never added to the list.
            if (CLEAR_SENTINEL.equals(t)) {
                clearRequested = true;
            } else {
                coll.add(t);
            }
        }
        // Real values win over the sentinel: ["x", "__JRS_CLEAR__"] yields ["x"].
        if (!coll.isEmpty()) {
            return coll;
        }
        if (clearRequested) {
            return coll;
        }
        return null;
    }

    /** Field value that requests an empty list for a collection parameter. */
    static final String CLEAR_SENTINEL = "__JRS_CLEAR__";

    /**
     * Exact, case-sensitive match, so "report_dir" is not reserved.
     */
    private static boolean isReserved(String paramName) {
        for (String reserved : RESERVED_PARAMS) {
            if (paramName.equals(reserved)) {
                return true;
            }
        }
        return false;
    }
}
