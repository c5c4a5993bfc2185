/*
 * Builds CQL filter text from a column, an operator and one or more values, and joins such
 * fragments with AND. clause flattens the value into a scalar list via filterValues and addScalar.
 * It then picks a plain comparison, an IN or NOT IN list, or OR-joined LIKE terms, and renders
 * each value with literal. clause returns null when nothing usable remains, and and skips null or
 * blank fragments, so clause results can be passed straight in.
 */
package com.meldavel.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds GeoServer CQL filter fragments such as:
 * {@code cod_hidroarea='6000107'}, {@code cod_hidroarea IN ('6000107','6200102')}.
 */
public final class GeoServerCql {

    private GeoServerCql() {
    }

    /**
     * For example, and("a=1", null, " ", "b='x'") gives "a=1 AND b='x'"; if nothing is left, the
     * result is null. Fragments are not parenthesised.
     */
    public static String and(String... clauses) {
        if (clauses == null || clauses.length == 0) {
            return null;
        }
        StringBuilder parts = new StringBuilder();
        for (String raw : clauses) {
            if (raw == null) {
                continue;
            }
            String c = raw.trim();
            if (c.isEmpty()) {
                continue;
            }
            if (parts.length() > 0) {
                parts.append(" AND ");
            }
            parts.append(c);
        }
        return parts.length() == 0 ? null : parts.toString();
    }

    public static String clause(String column, String operator, Object value) {
        String col = column == null ? "" : column.trim();
        // The column must be a plain identifier of letters, digits and underscores not starting
        // with a digit; anything else yields null.
        if (col.isEmpty() || !col.matches("^[A-Za-z_][A-Za-z0-9_]*$")) {
            return null;
        }
        List<Object> values = filterValues(value);
        if (values.isEmpty()) {
            return null;
        }
        String op = operator == null || operator.trim().isEmpty() ? "=" : operator.trim();
        String upperOp = op.toUpperCase();
        // Only LIKE, ILIKE and IN are case-normalised; any other unknown operator later falls back
        // to "=".
        if ("LIKE".equals(upperOp) || "ILIKE".equals(upperOp) || "IN".equals(upperOp)) {
            op = upperOp;
        }
        boolean multi = values.size() > 1;
        // Several values with "<>" exclude them all, as NOT IN.
        boolean notIn = multi && "<>".equals(op);
        // With several values, any operator except LIKE or ILIKE becomes a list: clause("c", ">",
        // [1, 2]) gives "c IN (1,2)", and "<>" gives "c NOT IN (1,2)".
        if (multi && !"LIKE".equals(op) && !"ILIKE".equals(op)) {
            op = "IN";
        }
        if ("IN".equals(op) || (multi && !"LIKE".equals(op) && !"ILIKE".equals(op))) {
            StringBuilder sb = new StringBuilder();
            sb.append(col).append(notIn ? " NOT IN (" : " IN (");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(literal(values.get(i)));
            }
            sb.append(')');
            return sb.toString();
        }
        // Several LIKE values are OR-ed in parentheses: ("c", "like", ["a%", "b%"]) gives "(c LIKE
        // 'a%' OR c LIKE 'b%')".
        if ("LIKE".equals(op) || "ILIKE".equals(op)) {
            if (!multi) {
                return col + " " + op + " " + literal(values.get(0));
            }
            StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                sb.append(col).append(' ').append(op).append(' ').append(literal(values.get(i)));
            }
            sb.append(')');
            return sb.toString();
        }
        if (!"=".equals(op) && !"<>".equals(op) && !">".equals(op)
                && !">=".equals(op) && !"<".equals(op) && !"<=".equals(op)) {
            op = "=";
        }
        // Comparisons are written without spaces, for example clause("n", ">=", 5) gives "n>=5".
        return col + op + literal(values.get(0));
    }

    private static List<Object> filterValues(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<Object>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addScalar(values, item);
            }
        } else if (value.getClass().isArray()) {
            // The cast needs an object array; a primitive array such as int[] does not pass it.
            for (Object item : (Object[]) value) {
                addScalar(values, item);
            }
        } else {
            addScalar(values, value);
        }
        return values;
    }

    private static void addScalar(List<Object> values, Object value) {
        if (value == null || value instanceof Collection) {
            return;
        }
        // Booleans and numbers keep their type for unquoted output. Other values are turned into
        // trimmed strings, and blank ones are dropped.
        if (value instanceof Boolean || value instanceof Number) {
            values.add(value);
        } else {
            String s = String.valueOf(value).trim();
            if (!s.isEmpty()) {
                values.add(s);
            }
        }
    }

    private static String literal(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "true" : "false";
        }
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        String s = String.valueOf(value);
        // Numeric-looking strings stay unquoted, except codes with leading zeros
        if (s.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?") && !s.matches("0\\d+")) {
            return s;
        }
        return "'" + s.replace("'", "''") + "'";
    }
}
