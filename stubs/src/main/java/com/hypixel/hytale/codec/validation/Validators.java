// Stand-in for the Hytale server API (not the real server): common validators.
package com.hypixel.hytale.codec.validation;

public final class Validators {
    private Validators() {
    }

    public static <T> Validator<T> nonNull() {
        return value -> value == null ? "must not be null" : null;
    }
}
