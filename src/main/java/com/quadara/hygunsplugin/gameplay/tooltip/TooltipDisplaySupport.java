/*
 * Filters an item's display description. It is handed back only when its root message has no id or
 * its id resolves to a translation; otherwise callers get null.
 */
package com.quadara.hygunsplugin.gameplay.tooltip;

import com.dalvania.core.support.hytale.I18nUtil;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether an asset provided a usable translated description.
 */
final class TooltipDisplaySupport {
    private TooltipDisplaySupport() {
    }

    @Nullable
    static Message translatedAssetDescription(@Nonnull ItemStack stack) {
        Message description = stack.getDisplayDescription();
        return description != null && hasTranslatedRoot(
                description) ? description : null;
    }

    private static boolean hasTranslatedRoot(@Nonnull Message message) {
        FormattedMessage formatted = message.getFormattedMessage();
        // A message without a usable id counts as literal text, so it is treated as usable.
        if (formatted == null || formatted.messageId == null
                || formatted.messageId.isBlank()) {
            return true;
        }
        // The fallback yields null, so a null result means the id has no translation.
        return I18nUtil.getTranslation(formatted.messageId, ignored -> null)
                != null;
    }
}
