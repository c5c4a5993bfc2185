package com.meldavel.reports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Applies fallback parameter values from a compiled report template when
 * the caller did not provide a value for that parameter.
 *
 * <p>Only non-system parameters are considered. This class hand-parses a small
 * set of literal {@code defaultValueExpression} shapes instead of running a
 * general expression evaluator; unrecognized shapes yield no value.</p>
 */
final class JRXMLDefaultValues {

    /** Matches a Java string literal {@code "..."} or {@code '...'} inside a larger expression. */
    private static final Pattern QUOTED =
        Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|'((?:\\\\.|[^'\\\\])*)'");

    /** Detects {@code Arrays.asList(...)} / {@code List.of(...)} / {@code Collections.singletonList(...)} / {@code Collections.singleton(...)}. */
    private static final Pattern AS_LIST =
        Pattern.compile("(?i)(?:java\\.util\\.)?(?:Arrays\\.asList|List\\.of|Collections\\.singletonList|Collections\\.singleton)\\s*\\(");

    /**
     * Matches only the whole expression, with an optional java.util prefix and case ignored.
     */
    private static final Pattern EMPTY_LIST =
        Pattern.compile("(?i)(?:java\\.util\\.)?Collections\\.emptyList\\s*\\(\\s*\\)");

    /**
     * Only decimal literals with an optional minus sign match; an out-of-range value makes valueOf
     * throw from evaluate.
     */
    private static final Pattern INT_VALUE =
        Pattern.compile("(?i)(?:java\\.lang\\.)?Integer\\.valueOf\\s*\\(\\s*(-?\\d+)\\s*\\)");

    private static final Pattern LONG_VALUE =
        Pattern.compile("(?i)(?:java\\.lang\\.)?Long\\.valueOf\\s*\\(\\s*(-?\\d+)\\s*\\)");

    private JRXMLDefaultValues() { /* utility */ }

    /**
     * Adds any missing, non-system parameter defaults from {@code jasperReport}
     * into {@code parMap}. Never overwrites a caller-supplied value.
     */
    static void applyMissing(Map<String, Object> parMap, JasperReport jasperReport) {
        if (parMap == null || jasperReport == null) return;
        JRParameter[] declared = jasperReport.getParameters();
        if (declared == null) return;
        for (JRParameter p : declared) {
            if (p == null || p.isSystemDefined()) continue;
            String name = p.getName();
            // containsKey rather than get, so a caller key mapped to null still blocks the
            // default.
            if (name == null || parMap.containsKey(name)) continue;
            Object value = evaluate(p);
            if (value != null) {
                parMap.put(name, value);
            }
        }
    }

    /**
     * Computes defaults for parameters missing from {@code caller} without
     * mutating the caller map.
     */
    static Map<String, Object> missingDefaults(JasperReport jasperReport, Map<String, Object> caller) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (jasperReport == null) return out;
        JRParameter[] declared = jasperReport.getParameters();
        if (declared == null) return out;
        for (JRParameter p : declared) {
            if (p == null || p.isSystemDefined()) continue;
            String name = p.getName();
            if (name == null) continue;
            // A null caller map means every declared parameter is treated as missing.
            if (caller != null && caller.containsKey(name)) continue;
            Object value = evaluate(p);
            if (value != null) {
                out.put(name, value);
            }
        }
        return out;
    }

    /**
     * Evaluate a single parameter's declared default. Recognizes:
     * <ul>
     *   <li>Plain literal — {@code null}, {@code true}, {@code false}, integers, quoted strings.</li>
     *   <li>{@code Integer.valueOf(...)} / {@code Long.valueOf(...)}.</li>
     *   <li>{@code Arrays.asList(...)} / {@code List.of(...)} / {@code Collections.singletonList(...)}.</li>
     *   <li>{@code Collections.emptyList()}.</li>
     * </ul>
     *
     * <p>Unknown shapes, such as concatenations, return {@code null} rather
     * than throwing.</p>
     */
    static Object evaluate(JRParameter p) {
        if (p == null) return null;
        JRExpression expr = p.getDefaultValueExpression();
        if (expr == null) return null;
        String text = expr.getText();
        if (text == null) return null;
        String trimmed = text.trim();
        // Null and empty defaults return null, which both callers treat as "add nothing".
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;

        Class<?> declaredType = p.getValueClass();
        boolean wrapStringInList = declaredType != null
            && Collection.class.isAssignableFrom(declaredType);

        // The empty-list check must come before AS_LIST, which would otherwise not match it; both
        // return mutable lists.
        if (EMPTY_LIST.matcher(trimmed).matches()) {
            return new ArrayList<Object>();
        }
        // find rather than matches, so any expression containing the call is taken as a list; only
        // quoted elements are kept, and List.of(1, 2) gives an empty list.
        if (AS_LIST.matcher(trimmed).find()) {
            return extractQuotedStrings(trimmed);
        }
        Matcher im = INT_VALUE.matcher(trimmed);
        if (im.matches()) return Integer.valueOf(im.group(1));
        Matcher lm = LONG_VALUE.matcher(trimmed);
        if (lm.matches()) return Long.valueOf(lm.group(1));

        // Boolean literals are tested after the numeric forms and ignore case, so "TRUE" and
        // "boolean.true" are accepted too.
        if ("true".equalsIgnoreCase(trimmed) || "Boolean.TRUE".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed) || "Boolean.FALSE".equalsIgnoreCase(trimmed)) {
            return Boolean.FALSE;
        }

        String literal = unquote(trimmed);
        if (literal != null) {
            // A single string for a Collection-typed parameter is wrapped, for example "'A'"
            // becomes ["A"].
            if (wrapStringInList) {
                List<Object> single = new ArrayList<Object>(1);
                single.add(literal);
                return single;
            }
            return literal;
        }

        // Bare integer like "42" with no Integer.valueOf().
        if (trimmed.matches("-?\\d+")) {
            try {
                return Integer.valueOf(trimmed);
            } catch (NumberFormatException nfe) {
                // Out of int range: keep the raw text.
                return trimmed;
            }
        }
        // Unknown shape — leave the parameter null.
        return null;
    }

    private static List<Object> extractQuotedStrings(String expr) {
        List<Object> out = new ArrayList<Object>();
        Matcher m = QUOTED.matcher(expr);
        while (m.find()) {
            // Group 1 holds double-quoted content and group 2 single-quoted content; exactly one
            // is set on each match.
            String v = m.group(1) != null ? m.group(1) : m.group(2);
            out.add(unescape(v));
        }
        return out;
    }

    private static String unquote(String expr) {
        // Needs at least the two quote characters; a lone quote gives null.
        if (expr == null || expr.length() < 2) return null;
        char first = expr.charAt(0);
        if ((first == '"' || first == '\'')
            && expr.charAt(expr.length() - 1) == first) {
            String inner = expr.substring(1, expr.length() - 1);
            // An unescaped quote inside means several literals joined, such as "a" + "b".
            if (inner.replace("\\\\", "").replace("\\" + first, "").indexOf(first) >= 0) return null;
            return unescape(inner);
        }
        return null;
    }

    private static String unescape(String raw) {
        if (raw == null || raw.indexOf('\\') < 0) return raw;
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A trailing lone backslash is kept as is, because it has no following character.
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                switch (n) {
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case '\\': sb.append('\\'); break;
                    case '"':  sb.append('"');  break;
                    case '\'': sb.append('\''); break;
                    default:   sb.append(n);    break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
