package com.quadara.hygunsplugin.content.attachments;

import com.quadara.hygunsplugin.content.settings.AttachmentItemSettings;

import javax.annotation.Nullable;

/**
 * Data representation of a single attachment entry declared on an attachment
 * item, together with its optional attachment settings.
 */
public record AttachmentDefinition(
        String itemId,
        @Nullable AttachmentItemSettings settings
) {

    /** @return {@code true} when this attachment declares settings with any value. */
    public boolean hasAnyValue() {
        // Null settings count as no value, so an entry carrying only an item id reports false.
        return settings != null && settings.hasAnyValue();
    }
}
