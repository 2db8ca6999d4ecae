// Stand-in for the Hytale server API (not the real server): checks a decoded value.
package com.hypixel.hytale.codec.validation;

import javax.annotation.Nullable;

@FunctionalInterface
public interface Validator<T> {
    /** Returns an error message, or null when the value is valid. */
    @Nullable
    String validate(@Nullable T value);
}
