/*
 * Builds the core runtime from a context. The constructor creates a registry manager, wires a
 * player event bridge to the process-wide EventBus, installs that bridge into the context's
 * plugin, and registers item stack mutation handlers on the same bus. The accessors hand these
 * pieces back, and events() reads the global bus each time rather than keeping a field.
 */
package com.dalvania.core;

import com.dalvania.core.content.registry.RegistryManager;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.gameplay.player.PlayerEventBridge;
import com.dalvania.core.support.hytale.ItemStackMutationEventHandlers;

import javax.annotation.Nonnull;

public final class EnsCore {
    private final EnsCoreContext context;
    private final RegistryManager registries;
    private final PlayerEventBridge playerEvents;

    private EnsCore(@Nonnull EnsCoreContext context) {
        this.context = context;
        this.registries = new RegistryManager(context);
        // The bridge is bound to EventBus.global(), the same bus that events() returns and
        // registerEventHandlers() uses.
        this.playerEvents = new PlayerEventBridge(EventBus.global());
        this.playerEvents.install(context.plugin());
        registerEventHandlers();
    }

    @Nonnull
    public static EnsCore create(@Nonnull EnsCoreContext context) {
        return new EnsCore(context);
    }

    @Nonnull
    public EnsCoreContext context() {
        return context;
    }

    @Nonnull
    public EventBus events() {
        return EventBus.global();
    }

    /**
     * The constructor already calls this once, so any later call passes the global bus to the
     * handler registration again.
     */
    public void registerEventHandlers() {
        ItemStackMutationEventHandlers.register(EventBus.global());
    }

    @Nonnull
    public RegistryManager registries() {
        return registries;
    }

    @Nonnull
    public PlayerEventBridge playerEvents() {
        return playerEvents;
    }
}
