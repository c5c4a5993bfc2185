/*
 * Checks the text of filter fragments built with inlined literals. MapSql builds IN, NOT IN and
 * equality SQL with doubled quotes and trimmed columns, and an empty scope becomes "0 = 0".
 * GeoServerCql.clause picks the CQL operator from the operator text and the value's shape, and
 * returns null when the column or the value is unusable. GeoServerCql.and joins only the parts
 * that are not blank.
 */
package com.meldavel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** MapSql (SQL fragments) and GeoServerCql (CQL fragments) with inlined, quoted literals. */
class FilterHelpersTest {

    @Test
    void mapSqlInAndNotIn() {
        final String expected = "owner IN ('O''Brien', 'x')";
        assertEquals(expected, MapSql.in(" owner ", List.of("O'Brien", "x")));
        assertEquals(expected, MapSql.in("owner", new String[] {"O'Brien", "x"}));
        // Null and blank entries are dropped; numbers and booleans stay unquoted, numeric text not.
        assertEquals("id IN (1, 2, true, '3')", MapSql.in("id", Arrays.asList(1, null, 2L, " ", true, "3")));
        assertEquals("code NOT IN ('a')", MapSql.notIn("code", " a "));
        // An empty scope filters nothing, IN or NOT IN.
        for (final Object empty : new Object[] {null, "  ", List.of(), new Object[] {null, ""}}) {
            assertEquals("0 = 0", MapSql.in("c", empty));
            assertEquals("0 = 0", MapSql.notIn("c", empty));
        }
    }

    @Test
    void mapSqlEqAndLiteral() {
        assertEquals("name = 'it''s'", MapSql.eq(" name ", "it's"));
        assertEquals("n = 2.5", MapSql.eq("n", 2.5));
        assertEquals("n IS NULL", MapSql.eq("n", null));
        // A blank column gives "1 = 1", whereas an empty scope in in or notIn gives "0 = 0".
        assertEquals("1 = 1", MapSql.eq(" ", "x"));
        assertEquals("NULL", MapSql.literal(null));
        assertEquals("false", MapSql.literal(false));
        assertEquals("'42'", MapSql.literal("42"));
    }

    @Test
    void geoServerCqlClause() {
        // The value is trimmed, its quote is doubled, and no spaces go around the operator.
        assertEquals("owner='O''Brien'", GeoServerCql.clause("owner", "=", " O'Brien "));
        // Numeric text is unquoted, unless it is a code with leading zeros.
        assertEquals("cod=6000107", GeoServerCql.clause("cod", null, "6000107"));
        assertEquals("cod='0601'", GeoServerCql.clause("cod", "=", "0601"));
        assertEquals("n>=5", GeoServerCql.clause("n", ">=", 5));
        // The third argument is the failure message: an operator outside the known set falls back
        // to "=".
        assertEquals("flag=true", GeoServerCql.clause("flag", "<>; DROP", true), "unknown operator -> =");

        final String in = "cod IN ('a','0601',7)";
        // A list with "=" or "in" gives IN, where the string "7" becomes unquoted 7 and a null
        // entry is dropped.
        assertEquals(in, GeoServerCql.clause("cod", "=", List.of("a", "0601", "7")));
        assertEquals(in, GeoServerCql.clause("cod", "in", new Object[] {"a", null, "0601", 7}));
        assertEquals("cod NOT IN ('a','b')", GeoServerCql.clause("cod", "<>", List.of("a", "b")));
        assertEquals("name ILIKE 'a%'", GeoServerCql.clause("name", "ilike", "a%"));
        // LIKE with a list becomes one LIKE per value joined by OR inside parentheses.
        assertEquals("(name LIKE 'a%' OR name LIKE 'b''%')",
                GeoServerCql.clause("name", "like", List.of("a%", "b'%")));

        // No usable column or value: no clause.
        assertNull(GeoServerCql.clause("bad col", "=", "x"));
        assertNull(GeoServerCql.clause("c", "=", null));
        assertNull(GeoServerCql.clause("c", "=", " "));
        assertNull(GeoServerCql.clause("c", "=", List.of()));
    }

    @Test
    void geoServerCqlAnd() {
        // Parts are trimmed and null or blank parts are skipped before being joined with AND.
        assertEquals("a=1 AND b IN ('x','y')",
                GeoServerCql.and(" a=1 ", null, " ", GeoServerCql.clause("b", "=", List.of("x", "y"))));
        assertNull(GeoServerCql.and());
        assertNull(GeoServerCql.and(null, "  ", GeoServerCql.clause("c", "=", null)));
    }
}
