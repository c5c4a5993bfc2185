package com.meldavel.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Builds SQL predicate fragments with inlined, quote-escaped literals
 * ({@code col IN ('a', 'b')}, {@code col = 'x'}).
 */
public final class MapSql {

    private MapSql() {
    }

    /** {@code col IN (...)}; an empty / null scope yields the always-true {@code 0 = 0}. */
    public static String in(String column, Object values) {
        // A null or blank scope returns "0 = 0", so the predicate does not filter; an empty IN
        // list would be invalid SQL.
        return clause(column, values, true);
    }

    /** {@code col NOT IN (...)}; an empty / null scope yields the always-true {@code 0 = 0}. */
    public static String notIn(String column, Object values) {
        // An empty scope also returns "0 = 0" here, so NOT IN over nothing keeps every row.
        return clause(column, values, false);
    }

    /** {@code col = literal}; a {@code null} value becomes {@code col IS NULL}. */
    public static String eq(String column, Object value) {
        // A blank column yields "1 = 1", so the predicate does not filter.
        String col = column == null ? "" : column.trim();
        if (col.isEmpty()) {
            return "1 = 1";
        }
        if (value == null) {
            return col + " IS NULL";
        }
        return col + " = " + literal(value);
    }

    /** Inline SQL literal; numbers and booleans unquoted, everything else quoted. */
    public static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Numbers and booleans are written with String.valueOf. Any other value is quoted, with
        // each single quote doubled, for example O'Brien becomes 'O''Brien'.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private static String clause(String column, Object values, boolean positive) {
        Collection<?> coll = asCollection(values);
        if (coll == null || coll.isEmpty()) {
            // An empty scope applies no filter; never emit an empty (invalid) IN list.
            return "0 = 0";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(column == null ? "" : column.trim());
        sb.append(positive ? " IN (" : " NOT IN (");
        boolean first = true;
        for (Object v : coll) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(literal(v));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Normalizes the scope to a non-empty collection or null. Strings are trimmed, and null or
     * blank collection entries are dropped.
     */
    private static Collection<?> asCollection(Object values) {
        if (values == null) {
            return null;
        }
        if (values instanceof String s) {
            return s.trim().isEmpty() ? null : Collections.singletonList(s.trim());
        }
        if (values instanceof Collection<?> c) {
            // Drop null / blank entries.
            ArrayList<Object> out = new ArrayList<>();
            for (Object o : c) {
                if (o == null || (o instanceof String s && s.trim().isEmpty())) {
                    continue;
                }
                out.add(o);
            }
            return out.isEmpty() ? null : out;
        }
        if (values.getClass().isArray()) {
            // The cast accepts only object arrays; a primitive array such as int[] throws
            // ClassCastException here.
            Object[] arr = (Object[]) values;
            ArrayList<Object> list = new ArrayList<>(arr.length);
            Collections.addAll(list, arr);
            return asCollection(list);
        }
        return Collections.singletonList(values);
    }
}
