package com.quadara.hygunsplugin.ui.hud;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.ui.hud.core.HudScreenRuntime;
import com.dalvania.core.ui.hud.lifecycle.HudLifecycleCallbacks;
import com.dalvania.core.ui.hud.lifecycle.HudLifecycleCoordinator;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.events.AmmoHudInvalidatedEvent;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponPersistence;
import com.quadara.hygunsplugin.ui.hud.AmmoHudScreen.AmmoHudState;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plug-in's HUD: one core HudLifecycleCoordinator whose players see the ammo HUD of the gun in
 * their hand. Event handlers push updates; every HUD tick also re-reads the held gun, so changes
 * no event announces (an item put into or taken out of the active slot without a slot change) still show.
 */
public final class HudCoordinator {
    public static final AmmoHudScreen AMMO_SCREEN = new AmmoHudScreen();

    @Nullable
    private static volatile HudLifecycleCoordinator coordinator;

    private HudCoordinator() {
    }

    /** Creates the coordinator and registers the screens; later calls do nothing until shutdown. */
    public static synchronized void init(@Nonnull HytaleLogger logger) {
        if (coordinator == null) {
            HudLifecycleCoordinator created = new HudLifecycleCoordinator("HyGuns HUD", logger, new Callbacks());
            created.initRuntimeIfNeeded();
            coordinator = created;
        }
    }

    /** Attaches players when they are ready in a world and detaches them when they leave it. */
    public static void registerPlayerEvents(@Nonnull JavaPlugin plugin) {
        plugin.getEventRegistry().register(PlayerReadyEvent.class, HudCoordinator::onPlayerReady);
        plugin.getEventRegistry().register(DrainPlayerFromWorldEvent.class, HudCoordinator::onPlayerDrained);
    }

    /** Hides every HUD, forgets every player and stops the HUD tick. */
    public static synchronized void shutdown() {
        HudLifecycleCoordinator current = coordinator;
        coordinator = null;
        if (current != null) {
            current.shutdown();
        }
    }

    public static void attach(@Nullable PlayerRef playerRef, @Nullable Player player, @Nullable World world) {
        HudLifecycleCoordinator current = coordinator;
        if (current != null) {
            current.attachPlayer(playerRef, player, world);
        }
    }

    public static void detach(@Nullable UUID playerId) {
        HudLifecycleCoordinator current = coordinator;
        if (current != null) {
            current.detachPlayer(playerId);
        }
    }

    @Nullable
    public static HudScreenRuntime.Session getPlayerSession(@Nullable UUID playerId) {
        HudLifecycleCoordinator current = coordinator;
        return current != null ? current.getPlayerSession(playerId) : null;
    }

    public static void hideAmmo(@Nullable PlayerRef playerRef) {
        HudScreenRuntime.Session session = playerRef != null ? getPlayerSession(playerRef.getUuid()) : null;
        if (session != null) {
            session.runOnWorldThread(() -> session.hide(AMMO_SCREEN.id()));
        }
    }

    /**
     * For callers whose stack's ammo state may not exist yet: a stack that already carries a runtime
     * id gets its ammo component ensured (seeded from its persisted ammo or a full magazine) first.
     * A stack without an id is not stamped here, since the stamped copy could not be written back.
     */
    public static void updateAmmo(@Nullable PlayerRef playerRef, @Nullable ItemStack stack) {
        HudScreenRuntime.Session session = playerRef != null ? getPlayerSession(playerRef.getUuid()) : null;
        if (session != null) {
            show(session, resolveState(playerRef, stack, true));
        }
    }

    /**
     * For callers (shots, reloads, slot changes) whose runtime state is already current: reads it
     * without tracking or writing anything. A player without a session yet is attached first.
     */
    public static void updateAmmoRuntimeSafe(@Nullable PlayerRef playerRef, @Nullable Player player, @Nullable ItemStack stack) {
        if (playerRef == null) {
            return;
        }
        HudScreenRuntime.Session session = getPlayerSession(playerRef.getUuid());
        if (session == null && player != null && !player.wasRemoved()) {
            attach(playerRef, player, player.getWorld());
            session = getPlayerSession(playerRef.getUuid());
        }
        if (session != null) {
            show(session, resolveState(playerRef, stack, false));
        }
    }

    /** A null state (no gun) hides the ammo HUD. */
    private static void show(@Nonnull HudScreenRuntime.Session session, @Nullable AmmoHudState state) {
        session.runOnWorldThread(() -> {
            if (state == null) {
                session.hide(AMMO_SCREEN.id());
            } else {
                session.show(AMMO_SCREEN, state);
            }
        });
    }

    /**
     * The HUD state of the stack, or null when it is no gun. Prefers the live ammo component, then
     * the ammo persisted in the stack, then the full magazine a new gun is seeded with.
     */
    @Nullable
    static AmmoHudState resolveState(@Nullable PlayerRef playerRef, @Nullable ItemStack stack, boolean ensure) {
        GunSettings settings = GunRegistry.getSettings(stack);
        if (settings == null) {
            return null;
        }
        boolean reloading = ReloadManager.isReloading(playerRef);
        int capacity = RuntimeWeaponStateAccess.resolveMaxAmmo(settings);
        RuntimeItemRef ref = RuntimeItemIdentity.resolve(stack);
        AmmoDataComponent ammo = ensure && ref != null
                ? RuntimeWeaponStateAccess.ensureAmmoForInteraction(stack, capacity).ammo()
                : ItemRuntimeEcs.getComponent(ref, AmmoDataComponent.getComponentType());
        if (ammo != null) {
            synchronized (ammo) {
                if (ammo.initialized()) {
                    return new AmmoHudState(ammo.effectiveAmmo(), ammo.maxAmmo(), reloading, ammo.loadedAmmoItemId());
                }
            }
        }
        RuntimeWeaponPersistence.PersistedAmmoState persisted = RuntimeWeaponPersistence.readAmmo(stack);
        if (persisted != null) {
            int loaded = Math.max(0, Math.min(persisted.ammo(), persisted.maxAmmo()));
            return new AmmoHudState(loaded, persisted.maxAmmo(), reloading, persisted.loadedAmmoItemId());
        }
        return new AmmoHudState(capacity, capacity, reloading, null);
    }

    private static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getRef();
        Player player = event.getPlayer();
        if (ref == null || !ref.isValid() || player == null) {
            return;
        }
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        attach(playerRef, player, player.getWorld());
        // The gun held on joining may have no runtime state yet, so the update may create it.
        EventBus.global().publish(new AmmoHudInvalidatedEvent(null, ref, playerRef, player,
                PlayerInventoryAccess.getItemInHand(player), false, AmmoHudInvalidatedEvent.Reason.PLAYER_READY));
    }

    private static void onPlayerDrained(@Nonnull DrainPlayerFromWorldEvent event) {
        Holder<EntityStore> holder = event.getHolder();
        PlayerRef playerRef = holder != null ? holder.getComponent(PlayerRef.getComponentType()) : null;
        if (playerRef != null) {
            detach(playerRef.getUuid());
        }
    }

    private static final class Callbacks implements HudLifecycleCallbacks {
        @Override
        public void registerScreens(@Nonnull HudScreenRuntime runtime) {
            runtime.registerScreen(AMMO_SCREEN);
        }

        /** Runs on the world thread; sends nothing while the held gun's state is unchanged. */
        @Override
        public void tickPlayer(@Nonnull UUID playerId, @Nonnull HudScreenRuntime.Session session) {
            ItemStack held = PlayerInventoryAccess.getItemInHand(session.getPlayer());
            AmmoHudState state = resolveState(session.getPlayerRef(), held, false);
            if (state == null) {
                session.hide(AMMO_SCREEN.id());
            } else {
                session.show(AMMO_SCREEN, state);
            }
        }
    }
}
