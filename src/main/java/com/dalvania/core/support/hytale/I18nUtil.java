/*
 * Translates a key to its en-US message through I18nModule, and falls back to a function of the
 * key otherwise.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.function.Function;

public class I18nUtil {

    public static String getTranslation(String translationKey) {
        return getTranslation(translationKey, Function.identity());
    }

    public static String getTranslation(String translationKey, Function<String, String> supplier) {
        I18nModule i18n = I18nModule.get();
        if (i18n == null) {
            return supplier.apply(translationKey);
        }

        String translated = i18n.getMessage("en-US", translationKey);
        // A blank message, or one equal to the key, counts as untranslated, so the one-argument
        // overload returns the key itself.
        if (translated == null || translated.isBlank() || translated.equals(translationKey)) {
            return supplier.apply(translationKey);
        }
        return translated;
    }
}
