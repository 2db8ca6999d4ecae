/*
 * Reacts to each gun registry refresh by rebuilding the programmatic reload roots from the event's
 * settings, then reporting any generated assets that rebuild removed. Nothing happens until
 * register subscribes the handler to a bus.
 */
package com.quadara.hygunsplugin.content.registry;

import com.dalvania.core.content.asset.GeneratedAssetRefreshResult;
import com.dalvania.core.content.asset.events.GeneratedAssetsCleanedEvent;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.quadara.hygunsplugin.events.GunRegistryRefreshedEvent;

import javax.annotation.Nonnull;

/**
 * Wires HyGuns registry rebuild phases to generated-asset refresh and cleanup phases.
 */
public final class AssetRegistryLifecycleEventHandlers {
    private AssetRegistryLifecycleEventHandlers() {
    }

    public static void register(@Nonnull EventBus eventBus) {
        eventBus.subscribe(
                GunRegistryRefreshedEvent.class,
                EventPhase.MUTATION,
                EventPriority.NORMAL,
                "AssetRegistryLifecycleEventHandlers.refreshProgrammaticReloadRoots",
                AssetRegistryLifecycleEventHandlers::refreshProgrammaticReloadRoots
        );
    }

    private static void refreshProgrammaticReloadRoots(@Nonnull GunRegistryRefreshedEvent event) {
        GeneratedAssetRefreshResult result = ProgrammaticReloadRootRegistry.refresh(event.settings());

        // Only removals produce an event, which carries the refresh's source, cleanups and reason;
        // it goes to the global bus, which need not be the bus given to register.
        if (result.hasRemovedAssets()) {
            EventBus.global().publish(new GeneratedAssetsCleanedEvent(
                    result.source(),
                    result.cleanups(),
                    result.cleanupReason()
            ));
        }
    }
}
