package com.dalvania.core.support.text;

import javax.annotation.Nullable;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The trimmed value, or null for null or blank input. Case is kept; callers lower-case.
     */
    @Nullable
    public static String normalize(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
