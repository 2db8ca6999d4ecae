package com.dalvania.core.support.text;

import javax.annotation.Nullable;

public final class ValueUtils {
    private ValueUtils() {
    }

    public static final class Checks {
        private Checks() {
        }

        /**
         * The trimmed value, or null for null or blank input.
         */
        @Nullable
        public static String nonBlankOrNull(@Nullable String value) {
            return StringUtil.normalize(value);
        }
    }
}
