package com.dalvania.core.runtime.item;

import javax.annotation.Nonnull;

/**
 * Value handle of one runtime item: the id stamped into its stack's metadata.
 */
public record RuntimeItemRef(@Nonnull String id) {
}
