package com.quadara.hygunsplugin.gameplay.reload;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.events.WeaponReloadCancelledEvent;
import com.quadara.hygunsplugin.events.WeaponReloadCompletedEvent;
import com.quadara.hygunsplugin.events.WeaponReloadStartedEvent;
import com.quadara.hygunsplugin.gameplay.ammo.AmmoService;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponReloadComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeArchetypeChunk;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeCommandBuffer;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeEntityTickingSystem;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeQuery;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeStore;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponMetadataCommit;
import com.quadara.hygunsplugin.support.interaction.WeaponInteractionContext;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Timed reloads, at most one per player (keyed by UUID) or NPC (keyed by entity ref). A reload is
 * started by ReloadInteraction once ReloadEligibility allowed it; the weapon's
 * WeaponReloadComponent holds the timer. When it runs out, CompletionSystem (an item-runtime
 * system) hands the reload to the owner's world thread, which moves the rounds from the
 * inventory into the magazine and persists them into the weapon stack.
 */
public final class ReloadManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Map<Object, Running> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicBoolean SYSTEM_REGISTERED = new AtomicBoolean();

    public enum CancelReason {
        /** The weapon was fired. */
        SHOOT,
        /** The active slot changed, or the weapon is no longer held when the timer ends. */
        SWITCHED_ITEM,
        /** The entity left the world or was removed before the timer ended. */
        ENTITY_REMOVED
    }

    private record Running(
            @Nonnull Object key,
            @Nonnull Ref<EntityStore> entityRef,
            @Nullable World world,
            @Nullable Player player,
            @Nullable PlayerRef playerRef,
            @Nonnull ItemContainer container,
            short slot,
            @Nonnull ItemStack weaponStack,
            @Nonnull RuntimeItemRef weaponRef,
            @Nonnull AmmoDataComponent ammo,
            @Nonnull WeaponReloadComponent reload,
            @Nonnull String ammoItemId,
            @Nullable String ammoIcon,
            int amount,
            @Nonnull ReloadEligibility.Source source
    ) {
    }

    private ReloadManager() {
    }

    /**
     * Adds the completion system to the item-runtime ECS; later calls do nothing.
     */
    public static void registerSystem() {
        if (SYSTEM_REGISTERED.compareAndSet(false, true)) {
            ItemRuntimeEcs.registerSystem(new CompletionSystem());
        }
    }

    public static boolean isReloading(@Nullable PlayerRef playerRef) {
        return playerRef != null && playerRef.getUuid() != null && current(playerRef.getUuid()) != null;
    }

    /** Whether the NPC or player entity has a running reload. */
    public static boolean isReloading(@Nullable Ref<EntityStore> entityRef) {
        if (entityRef == null) {
            return false;
        }
        for (Running running : RUNNING.values()) {
            if (running.entityRef().equals(entityRef) && current(running.key()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the reload an allowed eligibility result describes, for the interaction's entity and
     * held slot, and publishes WeaponReloadStartedEvent. False when the result is not allowed, the
     * weapon has no runtime id or the entity is already reloading.
     */
    public static boolean start(@Nonnull WeaponInteractionContext weaponContext, @Nonnull ReloadEligibility.Result result) {
        InteractionContext context = weaponContext.interactionContext();
        ItemStack weaponStack = result.weaponStack();
        RuntimeItemRef weaponRef = RuntimeItemIdentity.resolve(weaponStack);
        ItemContainer container = context.getHeldItemContainer();
        if (!result.allowed() || weaponStack == null || weaponRef == null || result.ammoData() == null
                || result.ammoItemId() == null || container == null) {
            return false;
        }
        PlayerRef playerRef = weaponContext.playerRef();
        Object key = playerRef != null ? playerRef.getUuid() : weaponContext.ref();
        if (current(key) != null) {
            return false;
        }
        WeaponReloadComponent reload = ItemRuntimeEcs.ensureComponent(weaponRef, WeaponReloadComponent.getComponentType());
        EntityStore entityStore = weaponContext.commandBuffer().getExternalData();
        Running running = new Running(
                key,
                weaponContext.ref(),
                entityStore != null ? entityStore.getWorld() : null,
                weaponContext.player(),
                playerRef,
                container,
                context.getHeldItemSlot(),
                weaponStack,
                weaponRef,
                result.ammoData(),
                reload,
                result.ammoItemId(),
                result.ammoIcon(),
                result.reloadAmount(),
                result.source());
        synchronized (reload) {
            reload.start(System.currentTimeMillis(), result.reloadDurationMs());
        }
        RUNNING.put(key, running);
        EventBus.global().publish(new WeaponReloadStartedEvent(
                context,
                weaponContext.commandBuffer(),
                weaponContext.ref(),
                playerRef,
                weaponContext.player(),
                weaponStack,
                weaponRef,
                result.ammoData(),
                reload));
        return true;
    }

    /** Stops the player's reload without taking ammo; true when one was running. */
    public static boolean cancel(@Nullable PlayerRef playerRef, @Nonnull CancelReason reason) {
        if (playerRef == null || playerRef.getUuid() == null) {
            return false;
        }
        Running running = RUNNING.remove(playerRef.getUuid());
        return running != null && cancelled(running, reason);
    }

    /** As cancel(PlayerRef, reason), for a shooter known only by its Player component. */
    public static boolean cancel(@Nullable Player player, @Nonnull CancelReason reason) {
        if (player == null) {
            return false;
        }
        for (Running running : RUNNING.values()) {
            if (running.player() == player && RUNNING.remove(running.key(), running)) {
                return cancelled(running, reason);
            }
        }
        return false;
    }

    /** The entry under key while its timer component is still the weapon's live one; stale entries are dropped. */
    @Nullable
    private static Running current(@Nonnull Object key) {
        Running running = RUNNING.get(key);
        if (running == null) {
            return null;
        }
        WeaponReloadComponent live = ItemRuntimeEcs.getComponent(running.weaponRef(), WeaponReloadComponent.getComponentType());
        if (live == running.reload() && live.active()) {
            return running;
        }
        RUNNING.remove(key, running);
        return null;
    }

    private static boolean cancelled(@Nonnull Running running, @Nonnull CancelReason reason) {
        running.reload().cancel();
        ItemStack weaponStack = running.container().getItemStack(running.slot());
        if (!running.weaponRef().equals(RuntimeItemIdentity.resolve(weaponStack))) {
            weaponStack = running.weaponStack();
        }
        EventBus.global().publish(new WeaponReloadCancelledEvent(
                running.playerRef() != null ? running.playerRef().getUuid() : null,
                running.playerRef(),
                running.player(),
                weaponStack,
                running.weaponRef(),
                reason));
        return true;
    }

    /** Hands a reload whose timer ran out to its world thread (or runs it here when already there). */
    private static void dispatchCompletion(@Nonnull Running running) {
        World world = running.world();
        if (world == null || world.isInThread()) {
            complete(running);
            return;
        }
        try {
            world.execute(() -> complete(running));
        } catch (RuntimeException rejected) {
            // The world is shutting down: the reload ends without loading.
            if (RUNNING.remove(running.key(), running)) {
                running.reload().cancel();
            }
        }
    }

    /**
     * Loads min(reload amount, max - current) rounds: taken from the player's inventory (as many as
     * are there), or free for an NPC. The weapon must still be held at the slot the reload started
     * from; otherwise the reload is cancelled with SWITCHED_ITEM and nothing is taken.
     */
    private static void complete(@Nonnull Running running) {
        if (!RUNNING.remove(running.key(), running)) {
            return;
        }
        if (!running.entityRef().isValid() || running.player() != null && running.player().wasRemoved()) {
            cancelled(running, CancelReason.ENTITY_REMOVED);
            return;
        }
        ItemStack current = running.container().getItemStack(running.slot());
        boolean held = running.player() == null
                || PlayerInventoryAccess.isHeldSlot(running.player(), running.container(), running.slot());
        if (!held || !running.weaponRef().equals(RuntimeItemIdentity.resolve(current))) {
            cancelled(running, CancelReason.SWITCHED_ITEM);
            return;
        }
        AmmoDataComponent ammo = Objects.requireNonNullElse(
                ItemRuntimeEcs.getComponent(running.weaponRef(), AmmoDataComponent.getComponentType()), running.ammo());
        int loaded;
        synchronized (ammo) {
            int wanted = Math.max(0, Math.min(running.amount(), ammo.maxAmmo() - ammo.ammo()));
            loaded = running.source() == ReloadEligibility.Source.NPC_INFINITE
                    ? wanted
                    : AmmoService.removeAmmo(AmmoService.getAmmoContainer(running.player()), running.ammoItemId(), wanted);
            if (loaded > 0) {
                ammo.setAmmo(ammo.ammo() + loaded);
                ammo.setLoadedAmmoItemId(running.ammoItemId());
                ammo.setLoadedAmmoIcon(running.ammoIcon());
            }
        }
        running.reload().finish();
        // The inventory change may have moved nothing in the weapon's slot, but read it again anyway.
        current = running.container().getItemStack(running.slot());
        ItemStack weaponStack = current;
        if (current != null && ammo.dirty()) {
            RuntimeWeaponMetadataCommit.commitContainerAmmo(
                    running.entityRef(), running.container(), running.slot(), current, current, ammo);
            ItemStack after = running.container().getItemStack(running.slot());
            weaponStack = after != null ? after : current;
        }
        EventBus.global().publish(new WeaponReloadCompletedEvent(
                running.playerRef(),
                running.player(),
                weaponStack,
                running.weaponRef(),
                ammo,
                running.ammoItemId(),
                loaded));
    }

    /** Finishes the reloads whose timers ran out; runs on every item-runtime tick. */
    public static final class CompletionSystem extends RuntimeEntityTickingSystem<ItemRuntimeStore> {
        private final RuntimeQuery<ItemRuntimeStore> query = RuntimeQuery.of(WeaponReloadComponent.getComponentType());

        @Nonnull
        @Override
        public RuntimeQuery<ItemRuntimeStore> getQuery() {
            return query;
        }

        @Override
        public void tick(float deltaSeconds,
                         int entityIndex,
                         @Nonnull RuntimeArchetypeChunk<ItemRuntimeStore> archetypeChunk,
                         @Nonnull RuntimeStore<ItemRuntimeStore> store,
                         @Nonnull RuntimeCommandBuffer<ItemRuntimeStore> commandBuffer) {
            WeaponReloadComponent reload = archetypeChunk.getComponent(entityIndex, WeaponReloadComponent.getComponentType());
            if (reload == null || !reload.readyAt(System.currentTimeMillis())) {
                return;
            }
            RuntimeItemRef weaponRef = archetypeChunk.getReferenceTo(entityIndex);
            for (Running running : RUNNING.values()) {
                if (running.reload() == reload && running.weaponRef().equals(weaponRef)) {
                    try {
                        dispatchCompletion(running);
                    } catch (RuntimeException exception) {
                        LOGGER.atWarning().withCause(exception).log("Reload completion failed for " + weaponRef.id());
                    }
                    return;
                }
            }
            // A timer nobody waits for (its reload was dropped): stop it.
            reload.cancel();
        }
    }
}
