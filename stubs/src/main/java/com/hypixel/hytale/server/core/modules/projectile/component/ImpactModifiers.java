// Stand-in for the Hytale server API (not the real server): impact modifiers of projectiles; a cast keeps a snapshot of them in its context meta.
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ImpactModifiers {
    public static final MetaKey<ImpactModifiers> CAST_SNAPSHOT = Interaction.CONTEXT_META_REGISTRY.registerMetaObject(context -> null);

    /** Keeps the context's snapshot, or takes one (the stand-in has no modifiers, so it is empty). */
    public static ImpactModifiers snapshotForCast(InteractionContext context, CommandBuffer<EntityStore> commandBuffer) {
        ImpactModifiers snapshot = context.getMetaStore().getIfPresentMetaObject(CAST_SNAPSHOT);
        if (snapshot == null) {
            snapshot = new ImpactModifiers();
            context.getMetaStore().putMetaObject(CAST_SNAPSHOT, snapshot);
        }
        return snapshot;
    }
}
