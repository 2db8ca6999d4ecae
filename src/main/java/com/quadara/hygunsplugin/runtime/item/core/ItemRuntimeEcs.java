package com.quadara.hygunsplugin.runtime.item.core;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.runtime.item.events.RuntimeItemTrackedEvent;
import com.dalvania.core.runtime.item.events.RuntimeItemUntrackedEvent;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.FireDelayComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponReloadComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponTooltipComponent;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeEntityTickingSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plug-in's item-runtime ECS: one entity per tracked item stack, keyed by the runtime id stamped
 * into the stack, holding per-weapon state that lives outside the stack.
 */
public final class ItemRuntimeEcs {
    private static final ItemRuntimeStore STORE = new ItemRuntimeStore();
    private static final List<RuntimeEntityTickingSystem<ItemRuntimeStore>> SYSTEMS = new CopyOnWriteArrayList<>();

    public static final RuntimeComponentType<ItemRuntimeStore, WeaponTooltipComponent> WEAPON_TOOLTIP_TYPE =
            type("WeaponTooltip", WeaponTooltipComponent::new);
    public static final RuntimeComponentType<ItemRuntimeStore, AmmoDataComponent> AMMO_DATA_TYPE =
            type("AmmoData", AmmoDataComponent::new);
    public static final RuntimeComponentType<ItemRuntimeStore, FireDelayComponent> FIRE_DELAY_TYPE =
            type("FireDelay", FireDelayComponent::new);
    public static final RuntimeComponentType<ItemRuntimeStore, WeaponReloadComponent> WEAPON_RELOAD_TYPE =
            type("WeaponReload", WeaponReloadComponent::new);

    private ItemRuntimeEcs() {
    }

    private static <T> RuntimeComponentType<ItemRuntimeStore, T> type(String name, Supplier<T> factory) {
        return new RuntimeComponentType<>(HygunsPluginMain.key(name), factory);
    }

    /** Null for a null ref, an untracked ref or a missing component. */
    @Nullable
    public static <T> T getComponent(@Nullable RuntimeItemRef ref, @Nonnull RuntimeComponentType<ItemRuntimeStore, T> type) {
        return STORE.getComponent(ref, type);
    }

    /** Returns the live component, creating a fresh one when absent. */
    @Nonnull
    public static <T> T ensureComponent(@Nonnull RuntimeItemRef ref, @Nonnull RuntimeComponentType<ItemRuntimeStore, T> type) {
        return STORE.ensureComponent(ref, type);
    }

    /**
     * Stamps or resolves the stack's runtime id and registers its item entity. Callers must keep the
     * returned stack, which carries the id. RuntimeItemTrackedEvent goes out the first time a ref is seen.
     */
    @Nonnull
    public static RuntimeItemIdentity.Assignment ensureTracked(@Nonnull ItemStack stack) {
        return ensureTracked(stack, null);
    }

    /** As ensureTracked(stack), recording the world the stack is in when the caller knows it. */
    @Nonnull
    public static RuntimeItemIdentity.Assignment ensureTracked(@Nonnull ItemStack stack, @Nullable String ownerWorldName) {
        RuntimeItemIdentity.Assignment assignment = RuntimeItemIdentity.assign(stack);
        String itemId = assignment.stack().getItemId();
        if (STORE.track(assignment.ref(), itemId, ownerWorldName)) {
            EventBus.global().publish(new RuntimeItemTrackedEvent(
                    assignment.ref(), assignment.stack(), itemId, ownerWorldName, assignment.created()));
        }
        return assignment;
    }

    /** Drops the item entity and its components; RuntimeItemUntrackedEvent goes out if it was tracked. */
    public static void untrack(@Nullable RuntimeItemRef ref) {
        if (ref == null || !STORE.contains(ref)) {
            return;
        }
        String itemId = STORE.itemId(ref);
        String worldName = STORE.ownerWorldName(ref);
        if (STORE.removeEntity(ref)) {
            EventBus.global().publish(new RuntimeItemUntrackedEvent(ref, itemId, worldName));
        }
    }

    public static void registerSystem(@Nonnull RuntimeEntityTickingSystem<ItemRuntimeStore> system) {
        SYSTEMS.add(system);
    }

    /** Runs every registered system over the item entities its query matches. */
    public static void tick(float deltaSeconds) {
        STORE.tick(deltaSeconds, SYSTEMS);
    }

    /** Drives the item-runtime systems once per world tick. */
    public static final class TickSystem extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            ItemRuntimeEcs.tick(dt);
        }
    }
}
