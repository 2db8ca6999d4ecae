/*
 * Checks the JsonValueUtils.Read helpers against one parsed Gson object. Each reader returns the
 * value only when the element has the expected JSON type and passes the reader's constraint, and
 * null otherwise, with no conversion between strings and numbers.
 */
package com.dalvania.core.support.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvania.core.support.json.JsonValueUtils.Read;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JsonValueUtilsTest {
    /**
     * By index, nums holds 3, 0, -2, 2.5, "4", JSON null, true and a blank string; num(i) reads
     * from it.
     */
    private final JsonObject json = JsonParser.parseString(
            "{\"o\":{}, \"s\":\" x \", \"arr\":[\"a\",\"b\"], \"nums\":[3, 0, -2, 2.5, \"4\", null, true, \"  \"]}")
            .getAsJsonObject();

    private com.google.gson.JsonElement num(int i) {
        return json.getAsJsonArray("nums").get(i);
    }

    @Test
    void readsMatchingTypes() {
        assertEquals(new JsonObject(), Read.object(json, "o"));
        assertEquals(" x ", Read.string(json, "s"));
        // nonBlankString trims, so " x " gives "x", while string keeps the padding.
        assertEquals("x", Read.nonBlankString(json.get("s")));
        // stringOrFirst takes an array's first element or a plain string as is. For nums, whose
        // first element is a number, it gives null.
        assertEquals("a", Read.stringOrFirst(json, "arr"));
        assertEquals(" x ", Read.stringOrFirst(json, "s"));
        // 0 passes nonNegativeInt and nonNegativeDouble but fails positiveInt; -2 passes integer
        // but fails nonNegativeInt.
        assertEquals(3, Read.positiveInt(num(0)));
        assertEquals(0, Read.nonNegativeInt(num(1)));
        assertEquals(-2, Read.integer(num(2)));
        assertEquals(2.5, Read.positiveDouble(num(3)));
        assertEquals(0.0, Read.nonNegativeDouble(num(1)));
        assertEquals(true, Read.bool(num(6)));
    }

    @Test
    void nullForMissingJsonNullWrongTypeOrFailedConstraint() {
        assertNull(Read.object(null, "o"));
        assertNull(Read.object(json, "missing"));
        assertNull(Read.object(json, "s"));
        assertNull(Read.string(json, "o"));
        assertNull(Read.stringOrFirst(json, "nums"));
        assertNull(Read.positiveInt(num(1)));
        assertNull(Read.nonNegativeInt(num(2)));
        // 2.5 is not truncated; integer rejects it.
        assertNull(Read.integer(num(3)));
        assertNull(Read.integer(num(4)), "a numeric string is not a number");
        assertNull(Read.positiveDouble(num(4)));
        assertNull(Read.nonNegativeDouble(num(2)));
        assertNull(Read.integer(num(5)), "JSON null");
        assertNull(Read.bool(num(0)));
        assertNull(Read.nonBlankString(num(7)));
        assertNull(Read.nonBlankString(null));
    }
}
