package com.dalvania.core.support.hytale;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A metadata write to the held stack looks like a held-item change to the server, which queues a
 * reset of the player's "signature" stats. This remembers, per player entity, the held stack such
 * a write produced, so a reset queued for that change can be skipped; a real slot change drops the
 * mark. Nothing on the stand-in server queues such a reset, so the marks are only kept.
 */
public final class SignatureStatsGuard {
    private static final Map<Ref<EntityStore>, ItemStack> PENDING = new ConcurrentHashMap<>();

    private SignatureStatsGuard() {
    }

    /** As preventQueuedResetForHeldMutation, the player entity falling back to the context's. */
    public static void preventQueuedResetForInteractionHeldMutation(@Nonnull InteractionContext context,
                                                                    @Nullable Ref<EntityStore> playerEntityRef,
                                                                    @Nonnull ItemStack previous,
                                                                    @Nonnull ItemStack updated) {
        preventQueuedResetForHeldMutation(playerEntityRef != null ? playerEntityRef : context.getEntity(), previous, updated);
    }

    public static void preventQueuedResetForHeldMutation(@Nullable Ref<EntityStore> playerEntityRef,
                                                         @Nonnull ItemStack previous,
                                                         @Nonnull ItemStack updated) {
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return;
        }
        // Marks of players that left go with the next mark.
        PENDING.keySet().removeIf(ref -> !ref.isValid());
        PENDING.put(playerEntityRef, updated);
    }

    public static void clearPendingHeldMutation(@Nullable Player player) {
        Ref<EntityStore> ref = player != null ? player.getReference() : null;
        if (ref != null) {
            PENDING.remove(ref);
        }
    }
}
