package com.quadara.hygunsplugin.content.attachments;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Data representation of a single attachment type asset.
 *
 * <p>The nullable fields may be absent, in which case the corresponding accessor
 * returns {@code null}. The {@code accepts} and {@code conflictsWith} lists are
 * never {@code null}.</p>
 */
public record AttachmentTypeDefinition(
        String type,
        @Nullable String icon,
        @Nullable String name,
        @Nullable String description,
        boolean anyAllowed,
        List<String> accepts,
        List<String> conflictsWith,
        @Nullable Integer maxCount,
        String sourceName
) {

    /**
     * Null lists become empty lists and given lists are copied, so later changes by the caller
     * cannot leak in. List.copyOf also throws on null elements.
     */
    public AttachmentTypeDefinition {
        accepts = accepts != null ? List.copyOf(accepts) : List.of();
        conflictsWith = conflictsWith != null ? List.copyOf(conflictsWith) : List.of();
    }

    /** @return {@code true} when this attachment type declares a non-blank type name. */
    public boolean hasAnyValue() {
        // Only type is checked, so a definition with an icon or name but a blank type still counts
        // as empty.
        return type != null && !type.isBlank();
    }

    /** @return {@code true} when a non-blank authored {@link #name} is declared. */
    public boolean hasName() {
        return name != null && !name.isBlank();
    }

    /** @return {@code true} when a non-blank authored {@link #description} is declared. */
    public boolean hasDescription() {
        return description != null && !description.isBlank();
    }

    @Override
    public String toString() {
        return "AttachmentTypeDefinition[type=" + type + ", icon=" + icon + ", name=" + name + ", description="
                + description + ", anyAllowed=" + anyAllowed + ", accepts=" + accepts + ", conflictsWith="
                + conflictsWith + ", maxCount=" + maxCount + ", sourceName=" + sourceName + "]";
    }
}
