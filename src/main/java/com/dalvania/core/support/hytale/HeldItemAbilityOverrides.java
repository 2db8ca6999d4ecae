/*
 * Overrides a player's Ability2 and Ability3 interaction ids with those of the held item whenever
 * the acceptsItem predicate accepts that item. On each tick, UpdateSystem picks the main-hand or
 * offhand active item and writes the item's ids into the entity's Interactions component through
 * apply. It records in a State component both the ids it applied and the ids that were there
 * before, so restore can put the earlier ids back once the item no longer qualifies. When an
 * interaction chain starts with an applied id, StartSystem rebuilds the held-item context and then
 * either cancels the chain or copies that context into the chain's own context. When the player
 * leaves the world, the ids are restored and State is dropped.
 */
package com.dalvania.core.support.hytale;

import com.dalvania.core.gameplay.player.CorePlayerRemovedFromWorldEvent;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.PrioritySlot;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.components.CarriedBlock;
import com.hypixel.hytale.server.core.modules.interaction.event.InteractionChainStartEvent;
import com.hypixel.hytale.server.core.modules.interaction.system.InteractionSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class HeldItemAbilityOverrides {

    /**
     * Only these two interaction types are ever overridden; forHeldItem passes any other type
     * straight through, and StartSystem ignores it.
     */
    private static final List<InteractionType> TYPES = List.of(InteractionType.Ability2, InteractionType.Ability3);
    // Private InteractionContext fields, copied over from the held-item context in bindHeldContext.
    private static final Field HELD_SECTION = contextField("heldItemSectionId");
    private static final Field HELD_CONTAINER = contextField("heldItemContainer");
    private static final Field HELD_SLOT = contextField("heldItemSlot");
    private static final Field ORIGINAL_ITEM = contextField("originalItemType");

    /**
     * Component type of State, registered in the constructor. StartSystem's query also requires
     * it, so chain-start handling only runs for players that currently carry State.
     */
    private final ComponentType<EntityStore, State> stateType;
    /**
     * Decides which held stacks may supply override ids. It is checked in update when applying,
     * and again by StartSystem when a chain starts.
     */
    private final Predicate<ItemStack> acceptsItem;

    /**
     * Registers State with its codec under a fixed component name. The systems are added
     * separately through registerSystems.
     */
    public HeldItemAbilityOverrides(ComponentRegistryProxy<EntityStore> registry, Predicate<ItemStack> acceptsItem) {
        this.acceptsItem = acceptsItem;
        this.stateType = registry.registerComponent(State.class, "EnsCoreHeldItemAbilityOverrides", State.CODEC);
    }

    /**
     * Adds the per-tick UpdateSystem and the chain-start StartSystem. Both read stateType, which
     * the constructor has already set.
     */
    public void registerSystems(ComponentRegistryProxy<EntityStore> registry) {
        registry.registerSystem(new UpdateSystem());
        registry.registerSystem(new StartSystem());
    }

    /**
     * Builds the context an ability interaction should run with for the player ref. Types outside
     * TYPES, and players using a tools item or carrying a block, get the ordinary forInteraction
     * context for the requested type.
     */
    @Nonnull
    public static InteractionContext forHeldItem(InteractionManager manager, Ref<EntityStore> ref, InteractionType type,
                                                 ComponentAccessor<EntityStore> accessor) {
        if (!TYPES.contains(type)) {
            return InteractionContext.forInteraction(manager, ref, type, accessor);
        }

        InventoryComponent.Tool tool = accessor.getComponent(ref, InventoryComponent.Tool.getComponentType());
        CarriedBlock carried = accessor.getComponent(ref, CarriedBlock.getComponentType());
        if (tool != null && tool.isUsingToolsItem() || carried != null && carried.getCarriedItemId() != null) {
            return InteractionContext.forInteraction(manager, ref, type, accessor);
        }

        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Utility utility = accessor.getComponent(ref, InventoryComponent.Utility.getComponentType());
        ItemStack primary = hotbar != null ? hotbar.getActiveItem() : null;
        ItemStack secondary = utility != null ? utility.getActiveItem() : null;
        // When the offhand item wins the priority check in useOffhand, the context is built for
        // HeldOffhand instead of the requested type.
        if (useOffhand(primary, secondary, type)) {
            return InteractionContext.forInteraction(manager, ref, InteractionType.HeldOffhand, accessor);
        }
        // In the main-hand case the context comes from forProxyEntity, with the player ref passed
        // as both entity arguments.
        return InteractionContext.forProxyEntity(manager, ref, ref, accessor);
    }

    /**
     * Works on the removed entity's holder rather than a store. It puts back any ids that still
     * hold an applied override and deletes the Interactions component only if canRemove allows it.
     * State is then dropped in every case.
     */
    public void onPlayerRemovedFromWorld(CorePlayerRemovedFromWorldEvent event) {
        State state = event.holder().getComponent(this.stateType);
        Interactions interactions = event.holder().getComponent(Interactions.getComponentType());
        if (state != null && interactions != null) {
            restore(interactions, state);
            if (canRemove(interactions, state)) {
                event.holder().removeComponent(Interactions.getComponentType());
            }
        }
        event.holder().tryRemoveComponent(this.stateType);
    }

    /**
     * Reconciles one player's overrides for this tick through the command buffer. For each type it
     * computes the desired id, which is null when the player uses a tools item or carries a block,
     * the chosen stack is empty, or acceptsItem rejects the stack. A null or blank id means
     * restore; any other id means apply. State and Interactions are only created when some
     * override is needed.
     */
    private void update(Ref<EntityStore> ref, CommandBuffer<EntityStore> accessor) {
        State state = accessor.getComponent(ref, this.stateType);
        Interactions interactions = accessor.getComponent(ref, Interactions.getComponentType());
        InventoryComponent.Tool tool = accessor.getComponent(ref, InventoryComponent.Tool.getComponentType());
        CarriedBlock carried = accessor.getComponent(ref, CarriedBlock.getComponentType());
        boolean usesOtherInventory = tool != null && tool.isUsingToolsItem() || carried != null && carried.getCarriedItemId() != null;

        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Utility utility = accessor.getComponent(ref, InventoryComponent.Utility.getComponentType());
        ItemStack primary = hotbar != null ? hotbar.getActiveItem() : null;
        ItemStack secondary = utility != null ? utility.getActiveItem() : null;

        for (InteractionType type : TYPES) {
            // Uses the same hand choice as forHeldItem, so the stack supplying the id here matches
            // the one StartSystem later re-checks.
            ItemStack stack = useOffhand(primary, secondary, type) ? secondary : primary;
            String desired = usesOtherInventory || ItemStack.isEmpty(stack) || !this.acceptsItem.test(stack)
                    ? null
                    : stack.getItem().getInteractions().get(type);

            // A blank id is treated like a missing one, so an empty interaction id is never
            // installed.
            if (desired == null || desired.isBlank()) {
                if (state != null) {
                    if (interactions != null) {
                        restore(interactions, state, type);
                    } else {
                        // Without an Interactions component there is nothing to revert, so only
                        // this type's bookkeeping is cleared.
                        state.applied.remove(type);
                        state.previous.remove(type);
                    }
                }
                continue;
            }

            if (state == null) {
                state = accessor.ensureAndGetComponent(ref, this.stateType);
            }
            // If the player has no Interactions component, one is created and flagged in
            // createdComponent so that canRemove may later delete it.
            if (interactions == null) {
                interactions = new Interactions();
                state.createdComponent = true;
                accessor.putComponent(ref, Interactions.getComponentType(), interactions);
            }
            apply(interactions, state, type, desired);
        }

        // Once neither type is overridden, State is dropped, and Interactions goes with it when
        // canRemove allows. A later tick re-creates both if an override is needed again.
        if (state != null && state.applied.isEmpty()) {
            if (interactions != null && canRemove(interactions, state)) {
                accessor.tryRemoveComponent(ref, Interactions.getComponentType());
            }
            accessor.tryRemoveComponent(ref, this.stateType);
        }
    }

    /**
     * The offhand wins only when it holds a stack and either the main hand is empty or the main
     * hand's MainHand priority for this type is strictly lower than the offhand's OffHand
     * priority. For example, main-hand priority 2 against offhand priority 5 picks the offhand,
     * while equal priorities keep the main hand.
     */
    private static boolean useOffhand(@Nullable ItemStack primary, @Nullable ItemStack secondary, InteractionType type) {
        return !ItemStack.isEmpty(secondary) && (ItemStack.isEmpty(primary) || primary.getItem().getInteractionConfig()
                .getPriorityFor(type, PrioritySlot.MainHand) < secondary.getItem().getInteractionConfig()
                        .getPriorityFor(type, PrioritySlot.OffHand));
    }

    private static void apply(Interactions interactions, State state, InteractionType type, String desired) {
        String current = interactions.getInteractionId(type);
        // The current id is saved as previous only on the first apply, or when current no longer
        // equals what was last applied, meaning something else changed it since. For example,
        // current "A" with nothing applied stores previous "A" and sets "B". On the next tick
        // current "B" matches applied "B", so previous stays "A". A null current clears previous,
        // so restore will remove the id instead.
        if (!state.applied.containsKey(type) || !Objects.equals(current, state.applied.get(type))) {
            if (current != null) {
                state.previous.put(type, current);
            } else {
                state.previous.remove(type);
            }
        }
        state.applied.put(type, desired);
        // Skipping the write when the id is already in place leaves the component untouched on
        // ticks where nothing changes.
        if (!desired.equals(current)) {
            interactions.setInteractionId(type, desired);
        }
    }

    private static void restore(Interactions interactions, State state) {
        for (InteractionType type : TYPES) {
            restore(interactions, state, type);
        }
    }

    /**
     * Clears both bookkeeping entries for the type. It reverts the live id only if it still equals
     * the applied one, so an id that other code installed in the meantime is left alone. If there
     * is no previous id, the entry is removed.
     */
    private static void restore(Interactions interactions, State state, InteractionType type) {
        String applied = state.applied.remove(type);
        String previous = state.previous.remove(type);
        if (applied != null && applied.equals(interactions.getInteractionId(type))) {
            if (previous != null) {
                interactions.setInteractionId(type, previous);
            } else {
                interactions.removeInteractionId(type);
            }
        }
    }

    /**
     * Interactions may be deleted only when this class created it, it holds no ids, and it has no
     * interaction hint.
     */
    private static boolean canRemove(Interactions interactions, State state) {
        return state.createdComponent && interactions.isEmpty() && interactions.getInteractionHint() == null;
    }

    /**
     * Copies the held-item section, container, slot, original item type, held stack and
     * interaction vars getter from held into the running chain's context. An access failure
     * becomes an IllegalStateException.
     */
    private static void bindHeldContext(InteractionContext context, InteractionContext held) {
        try {
            HELD_SECTION.setInt(context, held.getHeldItemSectionId());
            HELD_CONTAINER.set(context, held.getHeldItemContainer());
            HELD_SLOT.setByte(context, held.getHeldItemSlot());
            ORIGINAL_ITEM.set(context, held.getOriginalItemType());
            context.setHeldItem(held.getHeldItem());
            context.setInteractionVarsGetter(held.getInteractionVarsGetter());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot bind held-item ability context", exception);
        }
    }

    /**
     * Looks up a declared field of InteractionContext and makes it accessible. This runs during
     * static initialisation, so a missing field fails class loading with
     * ExceptionInInitializerError.
     */
    private static Field contextField(String name) {
        try {
            Field field = InteractionContext.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Per-player bookkeeping: applied holds the id installed for each type, previous holds the id
     * it replaced, and createdComponent marks that this class added the Interactions component.
     */
    public static final class State implements Component<EntityStore> {

        private static final EnumMapCodec<InteractionType, String> MAP_CODEC =
                new EnumMapCodec<>(InteractionType.class, Codec.STRING, false);

        /**
         * Previous and Applied carry non-null validators; CreatedComponent has none.
         */
        public static final BuilderCodec<State> CODEC = BuilderCodec.<State>builder(State.class, State::new)
                .append(new KeyedCodec<>("Previous", MAP_CODEC), (state, value) -> state.previous = value, state -> state.previous)
                .addValidator(Validators.nonNull()).add()
                .append(new KeyedCodec<>("Applied", MAP_CODEC), (state, value) -> state.applied = value, state -> state.applied)
                .addValidator(Validators.nonNull()).add()
                .append(new KeyedCodec<>("CreatedComponent", Codec.BOOLEAN),
                        (state, value) -> state.createdComponent = value, state -> state.createdComponent)
                .add()
                .build();

        private Map<InteractionType, String> previous = new EnumMap<>(InteractionType.class);
        private Map<InteractionType, String> applied = new EnumMap<>(InteractionType.class);
        private boolean createdComponent;

        /**
         * Copies entries into the new State's own EnumMaps instead of sharing this instance's
         * maps, so later changes to either copy's bookkeeping stay separate.
         */
        @Override
        @Nonnull
        public State clone() {
            State copy = new State();
            copy.previous.putAll(this.previous);
            copy.applied.putAll(this.applied);
            copy.createdComponent = this.createdComponent;
            return copy;
        }
    }

    /**
     * Runs update on every tick for each entity with a Player component.
     */
    private final class UpdateSystem extends EntityTickingSystem<EntityStore> {

        @Override
        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            // Ordered before the interaction manager tick and the tracker tick, so the overridden
            // ids are already in Interactions when those systems run in the same tick.
            return Set.of(
                    new SystemDependency(Order.BEFORE, InteractionSystems.TickInteractionManagerSystem.class),
                    new SystemDependency(Order.BEFORE, InteractionSystems.TrackerTickSystem.class));
        }

        @Override
        @Nonnull
        public Query<EntityStore> getQuery() {
            return Player.getComponentType();
        }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                         @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            HeldItemAbilityOverrides.this.update(chunk.getReferenceTo(index), commandBuffer);
        }
    }

    /**
     * Decides, when an interaction chain starts for a player with State, whether a chain started
     * from an applied override may proceed.
     */
    private final class StartSystem extends EntityEventSystem<EntityStore, InteractionChainStartEvent> {

        private StartSystem() {
            super(InteractionChainStartEvent.class);
        }

        @Override
        @Nonnull
        public Query<EntityStore> getQuery() {
            return Query.and(Player.getComponentType(), HeldItemAbilityOverrides.this.stateType);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionChainStartEvent event) {
            State state = chunk.getComponent(index, HeldItemAbilityOverrides.this.stateType);
            // Leaves alone chains that are already cancelled, types outside TYPES, and chains
            // whose root id differs from the id applied for that type.
            if (event.isCancelled() || state == null || !TYPES.contains(event.getType())
                    || !event.getRootInteractionId().equals(state.applied.get(event.getType()))) {
                return;
            }

            InteractionContext context = event.getContext();
            if (RuneAbilityCasting.isExplicitRuneCast(context)) {
                return;
            }
            // Only chains where this player is both the entity and the owning entity are handled.
            // The comparison is by reference identity.
            if (context.getEntity() != chunk.getReferenceTo(index) || context.getOwningEntity() != chunk.getReferenceTo(index)) {
                return;
            }

            // Recomputes the held-item context from the current inventory, because the held item
            // may have changed since update applied the id.
            InteractionContext held = forHeldItem(context.getInteractionManager(), chunk.getReferenceTo(index),
                    event.getType(), commandBuffer);
            ItemStack stack = held.getHeldItem();
            // If the held stack is now empty, is rejected by acceptsItem, or maps this type to an
            // id other than the chain's root, the chain is cancelled rather than run with an id
            // the held item no longer supplies.
            if (ItemStack.isEmpty(stack) || !HeldItemAbilityOverrides.this.acceptsItem.test(stack)
                    || !event.getRootInteractionId().equals(stack.getItem().getInteractions().get(event.getType()))) {
                event.setCancelled(true);
                return;
            }

            // Otherwise the chain keeps its own context object but takes its held-item details
            // from the recomputed one.
            bindHeldContext(context, held);
        }
    }
}
