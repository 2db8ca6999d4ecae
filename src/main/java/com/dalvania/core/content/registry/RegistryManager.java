package com.dalvania.core.content.registry;

import com.dalvania.core.EnsCoreContext;

import javax.annotation.Nonnull;

/**
 * Registry home of one core instance; holds the context the registries are loaded for.
 */
public final class RegistryManager {
    private final EnsCoreContext context;

    public RegistryManager(@Nonnull EnsCoreContext context) {
        this.context = context;
    }

    @Nonnull
    public EnsCoreContext context() {
        return context;
    }
}
