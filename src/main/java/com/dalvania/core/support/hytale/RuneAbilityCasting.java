/*
 * Lets a running interaction queue a follow-up Ability2 or Ability3 cast as a new interaction
 * chain, and re-checks that cast when the chain actually starts. queue resolves the cast root from
 * the entity's current held-item ability, checks world permission and cooldown, then builds the
 * new context from a copy of the source meta store. It also records which types were already
 * invoked in this line of casts, tags the context with a CastRequest, snapshots impact modifiers
 * and queues the chain. StartSystem listens for chain start events, reacts only to chains carrying
 * a CastRequest that matches the event, resolves the cast again and cancels the start if anything
 * differs. isExplicitRuneCast lets other code recognise such contexts.
 */
package com.dalvania.core.support.hytale;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.interaction.event.InteractionChainStartEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.util.AbilityCastUtil;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class RuneAbilityCasting {
    /**
     * Type and root id recorded at queue time; StartSystem only acts when both match the starting
     * chain.
     */
    private record CastRequest(InteractionType type, String rootId) {}

    public record Cast(InteractionContext context, RootInteraction root) {}

    /**
     * Defaults to an empty set and grows along a line of casts: an Ability2 cast that queues
     * Ability3 leaves {Ability2, Ability3}, after which neither type can be queued again from that
     * line.
     */
    private static final MetaKey<Set<InteractionType>> INVOKED_RUNES =
            Interaction.CONTEXT_META_REGISTRY.registerMetaObject(context -> Set.of());
    /**
     * Defaults to null, so only contexts that queue tagged count as queued rune casts.
     */
    private static final MetaKey<CastRequest> CAST_REQUEST =
            Interaction.CONTEXT_META_REGISTRY.registerMetaObject(context -> null);

    private RuneAbilityCasting() {}

    public static final class StartSystem extends EntityEventSystem<EntityStore, InteractionChainStartEvent> {
        public StartSystem() {
            super(InteractionChainStartEvent.class);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every entity; the filtering happens inside handle.
            return Query.any();
        }

        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> chunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull InteractionChainStartEvent event) {
            InteractionContext context = event.getContext();
            CastRequest request = context.getMetaStore().getIfPresentMetaObject(CAST_REQUEST);
            // Ignores starts already cancelled, chains not queued here, and chains whose type or
            // root id differ from the recorded request.
            if (event.isCancelled() || request == null
                    || request.type() != event.getType()
                    || !request.rootId().equals(event.getRootInteractionId())) {
                return;
            }

            // Re-validate the queued rune cast against the entity's current state before the chain starts.
            InteractionManager manager = context.getInteractionManager();
            // resolve builds a fresh context from the entity's current state, so comparing it with
            // the queued context catches a swapped item or slot between queue and start.
            Cast current = resolve(manager, chunk.getReferenceTo(index), event.getType(), commandBuffer);
            // Any failed check cancels the start: wrong entity, cast no longer resolvable, empty
            // hand, different root, different held slot or item id, root not allowed in this
            // world, or the manager's rules rejecting it.
            if (context.getEntity() != chunk.getReferenceTo(index)
                    || current == null
                    || ItemStack.isEmpty(context.getHeldItem())
                    || !event.getRootInteractionId().equals(current.root().getId())
                    || context.getHeldItemSlot() != current.context().getHeldItemSlot()
                    || !context.getHeldItem().getItemId().equals(current.context().getHeldItem().getItemId())
                    || !commandBuffer.getExternalData().getWorld().getGameplayConfig()
                            .getWorldConfig().isRootInteractionAllowed(current.root())
                    || !manager.applyRules(
                            context, event.getChain().getChainData(), event.getType(), current.root())) {
                event.setCancelled(true);
            }
        }
    }

    @Nullable
    public static Cast resolve(
            InteractionManager manager,
            Ref<EntityStore> ref,
            InteractionType type,
            ComponentAccessor<EntityStore> accessor) {
        // Any type other than Ability2 or Ability3 yields null.
        if (type != InteractionType.Ability2 && type != InteractionType.Ability3) {
            return null;
        }
        // The ability comes from AbilityCastUtil.castAbility on a context built for this entity
        // and type; a missing ability, cast root id or root asset each give null.
        InteractionContext context = InteractionContext.forInteraction(manager, ref, type, accessor);
        CoreItemAbility ability = AbilityCastUtil.castAbility(context);
        if (ability == null || ability.getCastRootId() == null) {
            return null;
        }
        RootInteraction root = RootInteraction.getAssetMap().getAsset(ability.getCastRootId());
        return root != null ? new Cast(context, root) : null;
    }

    /**
     * Returns true only when a chain was actually queued.
     */
    public static boolean queue(InteractionContext source, InteractionType type, CooldownHandler cooldownHandler) {
        InteractionManager manager = source.getInteractionManager();
        // The source chain is required because the new chain's data is copied from it.
        if (manager == null || source.getChain() == null) {
            return false;
        }
        CommandBuffer<EntityStore> commandBuffer = source.getCommandBuffer();
        Ref<EntityStore> ref = source.getEntity();
        // Only the entity that owns the source context may queue a cast for itself.
        if (commandBuffer == null || ref == null || !ref.isValid() || source.getOwningEntity() != ref) {
            return false;
        }

        Set<InteractionType> invoked = source.getMetaStore().getIfPresentMetaObject(INVOKED_RUNES);
        // Refusing a type already in the invoked set stops casts from queueing each other without
        // end.
        if (invoked != null && invoked.contains(type)) {
            return false;
        }

        Cast cast = resolve(manager, ref, type, commandBuffer);
        if (cast == null || !commandBuffer.getExternalData().getWorld().getGameplayConfig()
                .getWorldConfig().isRootInteractionAllowed(cast.root())) {
            return false;
        }

        // The cooldown is looked up by the root interaction id, so casts sharing a root share a
        // cooldown.
        CooldownHandler.Cooldown cooldown = cooldownHandler.getCooldown(cast.root().getId());
        if (cooldown != null && cooldown.hasCooldown(false)) {
            return false;
        }

        InteractionContext context = cast.context();
        // Copying first lets the puts below overwrite the inherited invoked set, cast request and
        // cast snapshot.
        context.getMetaStore().copyFrom(source.getMetaStore());
        EnumSet<InteractionType> nextInvoked = EnumSet.of(type);
        if (invoked != null) {
            nextInvoked.addAll(invoked);
        }
        // The merged set is stored as an immutable copy, so changes to the EnumSet afterwards
        // cannot reach the stored set.
        context.getMetaStore().putMetaObject(INVOKED_RUNES, Set.copyOf(nextInvoked));
        context.getMetaStore().putMetaObject(CAST_REQUEST, new CastRequest(type, cast.root().getId()));
        // Clears any snapshot inherited from the source before a new one is taken for this cast.
        context.getMetaStore().putMetaObject(ImpactModifiers.CAST_SNAPSHOT, null);
        ImpactModifiers.snapshotForCast(context, commandBuffer);

        // The new chain copies the source chain's data into a new InteractionChainData.
        InteractionChain chain = manager.initChain(
                new InteractionChainData(source.getChain().getChainData()), type, context, cast.root(), null, true);
        manager.queueExecuteChain(chain);
        return true;
    }

    public static boolean isExplicitRuneCast(InteractionContext context) {
        // Both conditions must hold: the held item section id must equal -11 and the context must
        // carry a CastRequest.
        return context.getHeldItemSectionId() == -11 && context.getMetaStore().getIfPresentMetaObject(CAST_REQUEST) != null;
    }
}
