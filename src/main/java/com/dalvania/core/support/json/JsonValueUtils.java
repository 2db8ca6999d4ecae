/*
 * Reads typed values out of Gson trees without throwing: every reader turns absence, JSON null, a
 * mismatched kind and an out-of-range value into a null result. The public readers share three
 * private helpers. primitive unwraps an element, and stringValue or number then keeps only the
 * matching primitive kind. The integer and sign-limited readers filter number's result further.
 */
package com.dalvania.core.support.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.annotation.Nullable;

public final class JsonValueUtils {
    private JsonValueUtils() {
    }

    /**
     * Typed readers. Each returns null for a missing value, JSON null, a wrong type or a failed
     * constraint, and accepts a null parent. A numeric string such as "3" is not a number.
     */
    public static final class Read {
        private Read() {
        }

        @Nullable
        public static JsonObject object(@Nullable JsonObject parent, String key) {
            JsonElement value = parent != null ? parent.get(key) : null;
            // Only an object yields a result; an array or primitive under key reads as null, the
            // same as a missing key.
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }

        @Nullable
        public static String string(@Nullable JsonObject parent, String key) {
            return stringValue(parent != null ? parent.get(key) : null);
        }

        /** A string, or the first element of an array when that is a string. */
        @Nullable
        public static String stringOrFirst(@Nullable JsonObject parent, String key) {
            JsonElement value = parent != null ? parent.get(key) : null;
            if (value != null && value.isJsonArray()) {
                JsonArray array = value.getAsJsonArray();
                // Only index 0 is looked at: ["a", "b"] gives "a", while [] and [3, "a"] give
                // null.
                return array.isEmpty() ? null : stringValue(array.get(0));
            }
            return stringValue(value);
        }

        /** A string with content, trimmed. */
        @Nullable
        public static String nonBlankString(@Nullable JsonElement element) {
            String value = stringValue(element);
            // Blankness is tested before trimming, so "  " gives null while " ab " gives "ab".
            return value == null || value.isBlank() ? null : value.trim();
        }

        @Nullable
        public static Boolean bool(@Nullable JsonElement element) {
            JsonPrimitive primitive = primitive(element);
            return primitive != null && primitive.isBoolean() ? primitive.getAsBoolean() : null;
        }

        /** A whole number in int range, any sign. 2.5 is rejected, 2.0 reads as 2. */
        @Nullable
        public static Integer integer(@Nullable JsonElement element) {
            Double value = number(element);
            // Math.rint leaves whole numbers unchanged, so 2.0 passes and 2.5 (rint 2.0) fails;
            // 3e9 is whole but exceeds Integer.MAX_VALUE and is rejected before intValue could
            // clamp it.
            if (value == null || value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return null;
            }
            return value.intValue();
        }

        @Nullable
        public static Integer positiveInt(@Nullable JsonElement element) {
            Integer value = integer(element);
            // Zero is rejected here but accepted by nonNegativeInt.
            return value != null && value > 0 ? value : null;
        }

        @Nullable
        public static Integer nonNegativeInt(@Nullable JsonElement element) {
            Integer value = integer(element);
            return value != null && value >= 0 ? value : null;
        }

        @Nullable
        public static Double positiveDouble(@Nullable JsonElement element) {
            Double value = number(element);
            // The double readers skip integer's whole-number check, so 0.5 counts as positive
            // here.
            return value != null && value > 0D ? value : null;
        }

        @Nullable
        public static Double nonNegativeDouble(@Nullable JsonElement element) {
            Double value = number(element);
            return value != null && value >= 0D ? value : null;
        }

        @Nullable
        private static Double number(@Nullable JsonElement element) {
            JsonPrimitive primitive = primitive(element);
            if (primitive == null || !primitive.isNumber()) {
                return null;
            }
            double value = primitive.getAsDouble();
            // Non-finite values are turned away, so no reader ever hands out NaN or an infinity.
            return Double.isFinite(value) ? value : null;
        }

        @Nullable
        private static String stringValue(@Nullable JsonElement element) {
            JsonPrimitive primitive = primitive(element);
            // isString excludes numbers and booleans, so a JSON 3 is not read as the string "3".
            return primitive != null && primitive.isString() ? primitive.getAsString() : null;
        }

        @Nullable
        private static JsonPrimitive primitive(@Nullable JsonElement element) {
            return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
        }
    }
}
