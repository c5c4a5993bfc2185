/*
 * Turns a JSON array of row objects into a JasperReports map data source for one collection. parse
 * reads the text, looks up each report field's declared value class, and passes every cell through
 * coerceCollectionValue. That method picks a toX helper by the target class and rewraps any
 * conversion failure with the field name. Keys the report does not declare, or declares as Object,
 * keep a plain JSON-derived value. The only shared state is the JSON mapper, which holds no
 * per-call data.
 */
package com.meldavel.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Report collections. Each {@code _collectionData[i]} is a row object whose keys
 * match JRXML {@code <field>} names. Values are coerced to each field's declared {@link JRField#getValueClass()}
 * (from the compiled report), not inferred from JSON alone.
 */
public final class CollectionFill {

    /**
     * One mapper serves every call; ObjectMapper can read trees concurrently once it is
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CollectionFill() {}

    /**
     * Returned by parse; rowCount always equals the number of row maps inside the data source,
     * including empty ones.
     */
    public static final class ParseResult {
        private final JRMapCollectionDataSource dataSource;
        private final int rowCount;

        ParseResult(JRMapCollectionDataSource dataSource, int rowCount) {
            this.dataSource = dataSource;
            this.rowCount = rowCount;
        }

        public JRMapCollectionDataSource getDataSource() {
            return dataSource;
        }

        public int getRowCount() {
            return rowCount;
        }
    }

    /**
     * Throws IOException for malformed JSON and IllegalArgumentException for a non-array root or a
     * value that cannot be coerced, so a single bad cell fails the whole collection.
     */
    public static ParseResult parse(String json, JasperReport report) throws IOException {
        // Null or blank input becomes an empty array, giving a data source with zero rows instead
        // of an error.
        if (json == null || json.trim().isEmpty()) {
            json = "[]";
        }
        JsonNode root = MAPPER.readTree(json);
        if (!root.isArray()) {
            throw new IllegalArgumentException("_collectionData must be a JSON array of row objects");
        }

        Map<String, Class<?>> fieldTypes = fieldValueClasses(report);
        List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();

        for (JsonNode node : root) {
            Map<String, Object> row = new HashMap<String, Object>();
            // Elements that are not objects still add an empty row; for example, an array holding
            // one object and the number 5 yields rowCount 2.
            if (node != null && node.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = node.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String field = e.getKey();
                    JsonNode cell = e.getValue();
                    // Null when the key is not a declared field, which makes coerceCollectionValue
                    // fall back to the JSON-derived value.
                    Class<?> target = fieldTypes.get(field);
                    row.put(field, coerceCollectionValue(field, target, cell));
                }
            }
            rows.add(row);
        }

        return new ParseResult(new JRMapCollectionDataSource(rows), rows.size());
    }

    /**
     * Maps field name to declared value class; with a null report or no fields the map is empty
     * and every cell gets its default JSON mapping. With duplicate names the later field wins.
     */
    private static Map<String, Class<?>> fieldValueClasses(JasperReport report) {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        if (report == null) {
            return map;
        }
        JRField[] fields = report.getFields();
        if (fields == null) {
            return map;
        }
        for (JRField f : fields) {
            if (f != null && f.getName() != null) {
                map.put(f.getName(), f.getValueClass());
            }
        }
        return map;
    }

    /**
     * JSON null yields null for every target class, so a primitive-typed field can still receive
     * null.
     */
    private static Object coerceCollectionValue(String fieldName, Class<?> valueClass, JsonNode cell) {
        if (cell == null || cell.isNull() || cell.isMissingNode()) {
            return null;
        }
        if (valueClass == null || valueClass == Object.class) {
            return defaultJsonValue(cell);
        }
        try {
            Object out;
            if (valueClass == BigDecimal.class) {
                out = toBigDecimal(cell);
            } else if (valueClass == BigInteger.class) {
                out = toBigInteger(cell);
            } else if (valueClass == Byte.class || valueClass == byte.class) {
                // Narrowing casts wrap silently: 300 becomes (byte) 44, since 300 minus 256 is 44.
                out = (byte) toLong(cell);
            } else if (valueClass == Short.class || valueClass == short.class) {
                out = (short) toLong(cell);
            } else if (valueClass == Integer.class || valueClass == int.class) {
                out = (int) toLong(cell);
            } else if (valueClass == Long.class || valueClass == long.class) {
                out = toLong(cell);
            } else if (valueClass == Float.class || valueClass == float.class) {
                out = (float) toDouble(cell);
            } else if (valueClass == Double.class || valueClass == double.class) {
                out = toDouble(cell);
            } else if (valueClass == Boolean.class || valueClass == boolean.class) {
                out = toBoolean(cell);
            } else if (valueClass == UUID.class) {
                // Text is trimmed, so padded UUID strings still parse; any other malformed input
                // throws and is rewrapped below.
                out = UUID.fromString(cell.asText().trim());
            } else if (valueClass == java.sql.Timestamp.class) {
                out = toTimestamp(cell);
            } else if (valueClass == java.sql.Date.class) {
                out = java.sql.Date.valueOf(toLocalDate(cell));
            } else if (valueClass == java.util.Date.class) {
                // Goes through toTimestamp, so it accepts the same epoch-number and text forms as
                // Timestamp fields.
                out = new java.util.Date(toTimestamp(cell).getTime());
            } else if (valueClass == LocalDate.class) {
                out = toLocalDate(cell);
            } else if (valueClass == LocalDateTime.class) {
                out = toTimestamp(cell).toLocalDateTime();
            } else if (valueClass == byte[].class) {
                // Uses the basic (non-URL, non-MIME) alphabet; illegal characters throw
                // IllegalArgumentException, which the catch below rewraps.
                out = Base64.getDecoder().decode(cell.asText());
            } else if (valueClass == String.class) {
                // Scalars give their text, so the number 7 becomes "7"; objects and arrays give
                // their JSON text.
                out = cell.isValueNode() ? cell.asText() : cell.toString();
            } else {
                out = defaultJsonValue(cell);
            }
            // Checked once for each coerced cell, so the environment is read again each time and
            // toggling needs no restart.
            if (collectionDebug()) {
                System.err.println("[meldavel-collection] field="
                        + fieldName
                        + " declared="
                        + valueClass.getName()
                        + " actual="
                        + (out == null ? "null" : out.getClass().getName()));
            }
            return out;
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(
                    "Cannot coerce field '"
                            + fieldName
                            + "' value to "
                            + valueClass.getName()
                            + ": "
                            + ex.getMessage(),
                    ex);
        }
    }

    /**
     * Either variable enables the log when it is trimmed and, ignoring case, equals 1, true or
     * yes; the first variable is tried first, and any other value falls through to the second.
     */
    private static boolean collectionDebug() {
        String v = System.getenv("MELDAVEL_CASSANDRA_DEBUG");
        if (v != null && !v.trim().isEmpty()) {
            String s = v.trim().toLowerCase(Locale.ROOT);
            if ("1".equals(s) || "true".equals(s) || "yes".equals(s)) {
                return true;
            }
        }
        v = System.getenv("MELDAVEL_DEBUG");
        if (v == null || v.trim().isEmpty()) {
            return false;
        }
        String s = v.trim().toLowerCase(Locale.ROOT);
        return "1".equals(s) || "true".equals(s) || "yes".equals(s);
    }

    /**
     * Integral numbers become Long and other numbers Double; objects and arrays become their JSON
     * text.
     */
    private static Object defaultJsonValue(JsonNode cell) {
        if (cell.isNumber()) {
            return cell.isIntegralNumber() ? cell.asLong() : cell.asDouble();
        }
        if (cell.isBoolean()) {
            return cell.asBoolean();
        }
        if (cell.isTextual()) {
            return cell.asText();
        }
        return cell.toString();
    }

    /**
     * Blank text yields null rather than an exception; numeric nodes keep their exact decimal
     * value.
     */
    private static BigDecimal toBigDecimal(JsonNode cell) {
        if (cell.isNumber()) {
            return cell.decimalValue();
        }
        String t = cell.asText().trim();
        if (t.isEmpty()) {
            return null;
        }
        return new BigDecimal(t);
    }

    /**
     * Only integral nodes take the direct path; 1.5 goes through its text "1.5", which BigInteger
     * rejects.
     */
    private static BigInteger toBigInteger(JsonNode cell) {
        if (cell.isIntegralNumber()) {
            return cell.bigIntegerValue();
        }
        String t = cell.asText().trim();
        if (t.isEmpty()) {
            return null;
        }
        return new BigInteger(t);
    }

    /**
     * Fractional text is truncated toward zero, so "12.9" gives 12 and "1e3" gives 1000; a numeric
     * node 12.9 also gives 12 through asLong.
     */
    private static long toLong(JsonNode cell) {
        if (cell.isNumber()) {
            return cell.asLong();
        }
        String t = cell.asText().trim();
        if (t.contains(".") || t.contains("e") || t.contains("E")) {
            return new BigDecimal(t).longValue();
        }
        return Long.parseLong(t);
    }

    /**
     * Non-numeric text throws NumberFormatException, which the caller rewraps with the field name.
     */
    private static double toDouble(JsonNode cell) {
        if (cell.isNumber()) {
            return cell.asDouble();
        }
        return Double.parseDouble(cell.asText().trim());
    }

    private static boolean toBoolean(JsonNode cell) {
        if (cell.isBoolean()) {
            return cell.asBoolean();
        }
        if (cell.isNumber()) {
            // asInt truncates, so 0.5 counts as 0 and becomes false.
            return cell.asInt() != 0;
        }
        // Accepted words are compared in lower case, so "YES" and "T" are true; anything outside
        // both lists throws.
        String t = cell.asText().trim().toLowerCase(Locale.ROOT);
        if ("true".equals(t) || "1".equals(t) || "yes".equals(t) || "y".equals(t) || "t".equals(t)) {
            return true;
        }
        if ("false".equals(t) || "0".equals(t) || "no".equals(t) || "n".equals(t) || "f".equals(t)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + t);
    }

    private static java.sql.Timestamp toTimestamp(JsonNode cell) {
        if (cell.isNumber()) {
            long n = cell.asLong();
            // Large values are epoch millis, smaller ones epoch seconds
            if (n > 100_000_000_000L) {
                return new java.sql.Timestamp(n);
            }
            // 1_700_000_000 is below the threshold, so it counts as seconds and becomes
            // 1_700_000_000_000 ms.
            return new java.sql.Timestamp(n * 1000L);
        }
        String t = cell.asText().trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            // Parsers run from strictest to loosest; each failure falls through to the next, and
            // only total failure throws.
            return java.sql.Timestamp.from(Instant.parse(t));
        } catch (DateTimeParseException ignored) {
            // try flexible fallbacks
        }
        try {
            // A zone-less ISO date-time is read in the JVM's default time zone by
            // Timestamp.valueOf.
            return java.sql.Timestamp.valueOf(LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        } catch (DateTimeParseException ignored) {
            // fall through
        }
        try {
            // A bare date is midnight UTC; date-time text goes on to the legacy patterns below.
            LocalDate ld = LocalDate.parse(t);
            return java.sql.Timestamp.from(ld.atStartOfDay().toInstant(ZoneOffset.UTC));
        } catch (RuntimeException ignored) {
            // fall through
        }
        // SimpleDateFormat.parse accepts a matching prefix, so longer patterns come first; if
        // "yyyy-MM-dd HH:mm:ss" came first, text with milliseconds would match it and lose the
        // milliseconds. These patterns use the default time zone unless the text carries an
        // offset.
        String[] patterns = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd",
        };
        for (String p : patterns) {
            try {
                java.util.Date d = new SimpleDateFormat(p, Locale.US).parse(t);
                return new java.sql.Timestamp(d.getTime());
            } catch (ParseException ignored) {
                // next
            }
        }
        throw new IllegalArgumentException("unrecognized timestamp: " + t);
    }

    /**
     * Unlike toTimestamp, a number is always read as epoch milliseconds in UTC, so 86_400_000
     * gives the day after the epoch.
     */
    private static LocalDate toLocalDate(JsonNode cell) {
        if (cell.isNumber()) {
            long epochMillis = cell.asLong();
            return Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate();
        }
        String t = cell.asText().trim();
        // Text shaped like yyyy-MM-dd followed by more characters keeps only the first ten, so a
        // date-time string gives its date part and drops time and offset.
        if (t.length() >= 10 && t.charAt(4) == '-' && t.charAt(7) == '-') {
            return LocalDate.parse(t.substring(0, 10));
        }
        return LocalDate.parse(t);
    }
}
