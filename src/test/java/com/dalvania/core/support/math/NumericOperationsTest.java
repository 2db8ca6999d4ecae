/*
 * Checks parsing of operation strings, an operator followed by a number applied to a base value,
 * and of comparison strings. It also checks which inputs parse to null.
 */
package com.dalvania.core.support.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvania.core.support.math.NumericOperations.Comparison;
import com.dalvania.core.support.math.NumericOperations.Operation;

import org.junit.jupiter.api.Test;

class NumericOperationsTest {
    @Test
    void operationsParseAndApply() {
        // Leading spaces are allowed. With base 10, "-5" subtracts to 5, "+-5" adds minus five to
        // get 5, and "=7" replaces the value with 7.
        assertEquals(15.0, Operation.parse(" * 1.5").apply(10));
        assertEquals(5.0, Operation.parse("/2").apply(10));
        assertEquals(13.0, Operation.parse("+3").apply(10));
        assertEquals(5.0, Operation.parse("-5").apply(10));
        assertEquals(5.0, Operation.parse("+-5").apply(10));
        assertEquals(7.0, Operation.parse("=7").apply(10));
        // Rejected: a number with no operator, an operator with no number, division by zero, a
        // non-numeric operand, NaN, empty and null.
        for (String bad : new String[]{"5", "*", "/0", "*x", "+NaN", "", null}) {
            assertNull(Operation.parse(bad), String.valueOf(bad));
        }
    }

    @Test
    void comparisonsParseAndTest() {
        // ">=2" is inclusive, so 2 passes and 1.5 fails; a bare number with no operator does not
        // parse.
        Comparison atLeast = Comparison.parse(">=2");
        assertTrue(atLeast.test(2));
        assertFalse(atLeast.test(1.5));
        assertNull(Comparison.parse("2"));
    }
}
