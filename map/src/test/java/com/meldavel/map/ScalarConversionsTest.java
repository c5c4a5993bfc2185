/*
 * Checks how MeldaVelFunctions turns loose values into Integer, Long, Double, BigDecimal, Boolean,
 * Date, Timestamp and String, with padded text, numbers and values already of the target type as
 * input. Text that does not parse gives null instead of throwing, and values already of the target
 * type come back as the same instance. Dates are read back through the local helper, so the
 * expected values can be written as calendar fields.
 */
package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** The scalar conversions of MeldaVelFunctions as report expressions call them. */
class ScalarConversionsTest {

    /**
     * Reads a Date back as wall-clock fields in the JVM's default zone, so the expected values can
     * be written as LocalDateTime.
     */
    private static LocalDateTime local(final Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Surrounding spaces are trimmed before parsing, and a fractional Double passed to toInteger
     * is cut to its integer part: 5.7 gives 5.
     */
    @Test
    void numericText() {
        assertEquals(42, MeldaVelFunctions.toInteger(" 42 "));
        assertEquals(3, MeldaVelFunctions.toInteger("3.9"), "decimal text is truncated");
        assertEquals(5, MeldaVelFunctions.toInteger(5.7d));
        assertNull(MeldaVelFunctions.toInteger("abc"));
        // 9,000,000,000 is beyond the int range of 2,147,483,647, and toLong still holds it
        // exactly.
        assertEquals(9_000_000_000L, MeldaVelFunctions.toLong("9000000000"));
        // Truncation goes toward zero: -2.5 gives -2, where flooring would give -3.
        assertEquals(-2L, MeldaVelFunctions.toLong("-2.5"));
        assertNull(MeldaVelFunctions.toLong("12a"));
        // Scientific notation is accepted, but a comma as the decimal separator is not, so "1,5"
        // gives null.
        assertEquals(1000.0, MeldaVelFunctions.toDouble("1e3"));
        assertEquals(3.0, MeldaVelFunctions.toDouble(3));
        assertNull(MeldaVelFunctions.toDouble("1,5"));
    }

    @Test
    void decimalText() {
        final BigDecimal same = new BigDecimal("7.25");
        // A BigDecimal passes through as the very same object, not a copy.
        assertSame(same, MeldaVelFunctions.toDecimal(same));
        assertEquals(new BigDecimal("1.50"), MeldaVelFunctions.toDecimal(" 1.50 "), "scale is kept");
        // BigDecimal.equals compares scale, so the integer 2 must come back as 2.0 with scale one;
        // "2" would fail this check.
        assertEquals(new BigDecimal("2.0"), MeldaVelFunctions.toDecimal(2));
        assertNull(MeldaVelFunctions.toDecimal("1,5"));
    }

    @Test
    void booleans() {
        assertEquals(Boolean.TRUE, MeldaVelFunctions.toBoolean(" TRUE "));
        assertEquals(Boolean.TRUE, MeldaVelFunctions.toBoolean(Boolean.TRUE));
        // Numbers are true when they are non-zero, so 2 and 0.5 give true and 0 gives false.
        assertEquals(Boolean.TRUE, MeldaVelFunctions.toBoolean(2));
        assertEquals(Boolean.TRUE, MeldaVelFunctions.toBoolean(0.5));
        assertEquals(Boolean.FALSE, MeldaVelFunctions.toBoolean(0));
        // Only "true" (any case) is true; other text is false, not null.
        assertEquals(Boolean.FALSE, MeldaVelFunctions.toBoolean("yes"));
        assertEquals(Boolean.FALSE, MeldaVelFunctions.toBoolean("1"));
    }

    @Test
    void datesAndTimestamps() {
        assertEquals(LocalDateTime.of(2024, 5, 6, 13, 45, 10), local(MeldaVelFunctions.toDate("2024-05-06 13:45:10")));
        assertEquals(LocalDateTime.of(2024, 5, 6, 0, 0), local(MeldaVelFunctions.toDate("2024-05-06")));
        // Month first, then day first when month first is impossible.
        assertEquals(LocalDateTime.of(2024, 5, 6, 0, 0), local(MeldaVelFunctions.toDate("05/06/2024")));
        // 25 cannot be a month, so this text falls through to the day-first reading.
        assertEquals(LocalDateTime.of(2024, 12, 25, 0, 0), local(MeldaVelFunctions.toDate("25/12/2024")));
        assertNull(MeldaVelFunctions.toDate("2024-02-30"), "not lenient");
        assertNull(MeldaVelFunctions.toDate("6 May 2024"));
        final Date now = new Date();
        // A Date input is returned as the same instance.
        assertSame(now, MeldaVelFunctions.toDate(now));

        // The fraction .25 becomes 250,000,000 nanoseconds in the Timestamp.
        final Timestamp ts = MeldaVelFunctions.toTimestamp(" 2024-05-06 13:45:10.25 ");
        assertEquals(LocalDateTime.of(2024, 5, 6, 13, 45, 10, 250_000_000), ts.toLocalDateTime());
        assertEquals(LocalDateTime.of(2024, 12, 25, 0, 0), MeldaVelFunctions.toTimestamp("25/12/2024").toLocalDateTime());
        // A Date becomes a Timestamp with the same millisecond instant.
        assertEquals(now.getTime(), MeldaVelFunctions.toTimestamp(now).getTime());
        assertSame(ts, MeldaVelFunctions.toTimestamp(ts));
        assertNull(MeldaVelFunctions.toTimestamp("soon"));
    }

    @Test
    void nullAndBlankGiveNull() {
        // Typing each conversion as Function<Object, Object> lets one loop apply all seven to the
        // same inputs.
        final List<Function<Object, Object>> all = List.of(
                MeldaVelFunctions::toInteger, MeldaVelFunctions::toLong, MeldaVelFunctions::toDouble,
                MeldaVelFunctions::toDecimal, MeldaVelFunctions::toBoolean, MeldaVelFunctions::toDate,
                MeldaVelFunctions::toTimestamp);
        for (final Function<Object, Object> f : all) {
            assertNull(f.apply(null));
            assertNull(f.apply("   "));
        }
        // toStringValue also gives null for null, but it keeps whitespace and turns a number into
        // its decimal text.
        assertNull(MeldaVelFunctions.toStringValue(null));
        assertEquals(" 12 ", MeldaVelFunctions.toStringValue(" 12 "), "the raw text, untrimmed");
        assertEquals("12", MeldaVelFunctions.toStringValue(12));
    }
}
