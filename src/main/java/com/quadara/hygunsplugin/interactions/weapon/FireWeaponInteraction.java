/*
 * A server-side instant interaction whose firstRun runs one shot as a fixed sequence. It resolves
 * the weapon context, makes sure the held stack is tracked and has ammo, publishes
 * BeforeWeaponFireEvent and runs check. It then spawns the projectiles and takes a round under a
 * lock on the ammo component. Finally it publishes the ammo-consumed, projectiles-spawned,
 * stack-committed and fired events in that order and syncs the held item. Failures after the
 * runtime item is resolved go through fail, and any projectiles already spawned are removed so a
 * failed shot leaves none behind. The projectile id and camera shake come from the two
 * InteractionValue fields the codec fills.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.content.registry.ItemStateIdResolver;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.runtime.item.RuntimeItemIdentity;
import com.dalvania.core.runtime.item.RuntimeItemRef;
import com.dalvania.core.support.hytale.HeldItemSync;
import com.dalvania.core.support.hytale.ItemStackUtils;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.dalvania.core.support.interaction.InteractionValue;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.content.settings.GunSettings;
import com.quadara.hygunsplugin.content.settings.WeaponProjectileSettings;
import com.quadara.hygunsplugin.events.BeforeWeaponFireEvent;
import com.quadara.hygunsplugin.events.WeaponAmmoConsumedEvent;
import com.quadara.hygunsplugin.events.WeaponFireFailedEvent;
import com.quadara.hygunsplugin.events.WeaponFiredEvent;
import com.quadara.hygunsplugin.events.WeaponProjectilesSpawnedEvent;
import com.quadara.hygunsplugin.events.WeaponStackCommittedEvent;
import com.quadara.hygunsplugin.gameplay.attachments.WeaponEffectiveSettingsResolver;
import com.quadara.hygunsplugin.gameplay.durability.ItemDurability;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.runtime.api.RuntimeWeaponStateAccess;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;
import com.quadara.hygunsplugin.runtime.components.FireDelayComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.persistence.RuntimeWeaponMetadataCommit;
import com.quadara.hygunsplugin.support.interaction.WCHudInteractionBridge;
import com.quadara.hygunsplugin.support.interaction.WeaponInteractionContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Fires the held gun once: checks it may fire (in the order of WeaponFireFailedEvent.Reason), spawns
 * its projectiles through the server, takes one round and commits the ammo into the held stack,
 * publishing the weapon fire events along the way. Flight, hits and damage belong to the server.
 */
public class FireWeaponInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("FireWeapon");
    /**
     * Keeps SimpleInstantInteraction's codec fields and adds Projectile as a string and
     * CameraShake as a float, each bound to the matching InteractionValue field below.
     */
    public static final BuilderCodec<FireWeaponInteraction> CODEC = InteractionChain.of(
                    FireWeaponInteraction.class,
                    FireWeaponInteraction::new,
                    BuilderCodec.builder(FireWeaponInteraction.class, FireWeaponInteraction::new, SimpleInstantInteraction.CODEC))
            .inheritedField("Projectile", Codec.STRING, interaction -> interaction.projectileValue)
            .inheritedField("CameraShake", Codec.FLOAT, interaction -> interaction.cameraShakeValue)
            .documentation("Fires the held gun: spawns its projectiles and takes one round.")
            .build();

    /** The server projectile asset to spawn; blank means the gun's own item id. */
    private final InteractionValue<String> projectileValue = new InteractionValue<String>("");
    /** Passed on as WeaponFiredEvent.cameraShakeIntensity (scoped recoil); 0 for none. */
    private final InteractionValue<Float> cameraShakeValue = new InteractionValue<Float>(0.0f);

    public FireWeaponInteraction(String id) {
        super(id);
    }

    protected FireWeaponInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // The outcome is decided here on the server: projectiles, the ammo count and the committed
        // stack are all produced in firstRun.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        WeaponInteractionContext weapon = WeaponInteractionContext.resolve(context);
        // No acting player or NPC, no command buffer or nothing held: there is no shot to announce.
        if (weapon == null) {
            WCHudInteractionBridge.fail(context);
            return;
        }
        CommandBuffer<EntityStore> commandBuffer = weapon.commandBuffer();
        Ref<EntityStore> ref = weapon.ref();
        // The held stack must be tracked as a runtime weapon before settings, ammo or runtime
        // components are read from it.
        weapon.ensureTrackedHeldWeapon();
        // Base settings come from the registry by stack; the magazine size and the effective
        // settings are both derived from them.
        GunSettings baseSettings = GunRegistry.getSettings(weapon.itemStack());
        // Creates the ammo component if missing, sized by the base settings' max ammo; this
        // component is the shared state that the decrement below locks on.
        AmmoDataComponent ammo = weapon.ensureAmmoForReloadApply(RuntimeWeaponStateAccess.resolveMaxAmmo(baseSettings)).ammo();
        // Both ensure calls may re-stamp the stack; from here on the kept stack is the shot's weapon.
        ItemStack weaponStack = weapon.itemStack();
        RuntimeItemRef runtimeRef = RuntimeItemIdentity.resolve(weaponStack);
        // Without a runtime identity there is no fire-delay component to read or item to name in
        // the events, so it fails without a WeaponFireFailedEvent.
        if (runtimeRef == null) {
            WCHudInteractionBridge.fail(context);
            return;
        }
        // The effective settings drive the projectile count, spread and damage in
        // spawnProjectiles, and they are the settings every later event reports.
        GunSettings effectiveSettings = WeaponEffectiveSettingsResolver.resolve(context, baseSettings, ammo, null);

        // Published before check runs: a listener of this event may cancel a player's reload,
        // which check then no longer sees as blocking.
        BeforeWeaponFireEvent before = new BeforeWeaponFireEvent(context, commandBuffer, ref, weapon.player(),
                weapon.playerRef(), weaponStack, runtimeRef, baseSettings, effectiveSettings, ammo);
        EventBus.global().publish(before);
        // Cancellation wins over every other reason, so a cancelled shot reports
        // BEFORE_FIRE_CANCELLED even with an empty magazine.
        WeaponFireFailedEvent.Reason failure = before.isCancelled() ? WeaponFireFailedEvent.Reason.BEFORE_FIRE_CANCELLED
                : check(weapon, weaponStack, runtimeRef, ammo);
        if (failure != null) {
            fail(context, weapon, weaponStack, effectiveSettings, ammo, failure);
            return;
        }

        // Projectiles are spawned before the round is taken, so a failed spawn costs no ammo.
        List<Ref<EntityStore>> projectiles = spawnProjectiles(ref, commandBuffer, weaponStack, effectiveSettings);
        if (projectiles == null) {
            fail(context, weapon, weaponStack, effectiveSettings, ammo, WeaponFireFailedEvent.Reason.PROJECTILE_SPAWN_FAILED);
            return;
        }
        int ammoBefore;
        // Read and decrement happen under the component's monitor, so two shots on the same
        // component cannot both take the last round. With 1 round, the first shot sees 1 and
        // writes 0; a second shot locking after it sees 0 and takes the AMMO_CONSUME_FAILED path.
        synchronized (ammo) {
            ammoBefore = ammo.ammo();
            if (ammoBefore > 0) {
                ammo.setAmmo(ammoBefore - 1);
            }
        }
        // Something emptied the magazine since the check: the shot did not happen, so its projectiles go.
        if (ammoBefore <= 0) {
            projectiles.forEach(projectile -> removeProjectile(commandBuffer, projectile));
            fail(context, weapon, weaponStack, effectiveSettings, ammo, WeaponFireFailedEvent.Reason.AMMO_CONSUME_FAILED);
            return;
        }
        // Reports exactly one round with the counts around it, for example 12 before and 11 after.
        EventBus.global().publish(new WeaponAmmoConsumedEvent(context, commandBuffer, ref, weapon.playerRef(), weaponStack,
                effectiveSettings, ammo, 1, ammoBefore, ammoBefore - 1));
        EventBus.global().publish(new WeaponProjectilesSpawnedEvent(context, commandBuffer, ref, weapon.playerRef(),
                weaponStack, effectiveSettings, ammo, projectiles));

        // The weapon stack is passed as both source and target; the returned stack holds the new
        // ammo and is what fired.weaponAfter is compared against later.
        ItemStack committed = RuntimeWeaponMetadataCommit.commitHeldAmmo(context, ref, weaponStack, weaponStack, ammo);
        EventBus.global().publish(new WeaponStackCommittedEvent(context, commandBuffer, ref, weapon.playerRef(),
                weaponStack, committed, effectiveSettings, ammo));

        // A null value is reported as 0, meaning no shake.
        Float cameraShake = cameraShakeValue.get();
        WeaponFiredEvent fired = new WeaponFiredEvent(context, commandBuffer, ref, weapon.playerRef(), runtimeRef,
                weaponStack, committed, effectiveSettings, ammo, projectiles, cameraShake != null ? cameraShake : 0.0f);
        EventBus.global().publish(fired);
        // Listeners may have replaced weaponAfter (and committed it themselves); the held stack ends as the last one.
        ItemStack held = context.getHeldItem() != null ? context.getHeldItem() : committed;
        if (ItemStackUtils.changed(held, fired.weaponAfter())) {
            HeldItemSync.updateHeldItem(context, ref, held, fired.weaponAfter());
        }
        // Only the success path finishes the interaction here; the failure paths end through
        // WCHudInteractionBridge.fail instead.
        InteractionStateSupport.finish(context);
    }

    /** The first failing check in Reason order after BEFORE_FIRE_CANCELLED, up to NO_AMMO; null when all pass. */
    private static WeaponFireFailedEvent.Reason check(WeaponInteractionContext weapon, ItemStack weaponStack,
                                                      RuntimeItemRef runtimeRef, AmmoDataComponent ammo) {
        // Fire delay is kept per runtime item and compared against the wall clock in milliseconds.
        FireDelayComponent fireDelay = ItemRuntimeEcs.getComponent(runtimeRef, FireDelayComponent.getComponentType());
        if (fireDelay != null && fireDelay.blocksAt(System.currentTimeMillis())) {
            return WeaponFireFailedEvent.Reason.FIRE_DELAY_BLOCKED;
        }
        // A player's reload was cancelled by the BeforeWeaponFireEvent handler; an NPC's still blocks the shot.
        if (weapon.playerRef() != null ? ReloadManager.isReloading(weapon.playerRef()) : ReloadManager.isReloading(weapon.ref())) {
            return WeaponFireFailedEvent.Reason.RELOADING;
        }
        // Checked before durability and ammo count, and fail then leaves the ammo out of the event
        // for this reason.
        if (!ammo.initialized()) {
            return WeaponFireFailedEvent.Reason.AMMO_NOT_INITIALIZED;
        }
        if (ItemDurability.isBroken(weaponStack)) {
            return WeaponFireFailedEvent.Reason.WEAPON_DURABILITY_DEPLETED;
        }
        // NO_AMMO is decided by effectiveAmmo: 0 or less returns NO_AMMO, while 1 or more passes
        // with null.
        return ammo.effectiveAmmo() <= 0 ? WeaponFireFailedEvent.Reason.NO_AMMO : null;
    }

    /** One projectile per Projectiles.Count (at least one); null, with none left behind, when a spawn fails. */
    private List<Ref<EntityStore>> spawnProjectiles(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer,
                                                    ItemStack weaponStack, GunSettings effectiveSettings) {
        WeaponProjectileSettings settings = effectiveSettings != null ? effectiveSettings.projectiles() : null;
        // A count below 1 is raised to 1, so a configured 0 or -3 still fires one projectile; a
        // missing count also gives 1.
        int count = settings != null && settings.count() != null ? Math.max(1, settings.count()) : 1;
        float spread = settings != null && settings.spread() != null ? settings.spread().floatValue() : 0.0f;
        // Missing spread and damage default to 0, and the same id, spread and damage go to every
        // spawn in the loop.
        int damage = settings != null && settings.damage() != null ? settings.damage() : 0;
        String configured = projectileValue.get();
        // A blank configured value falls back to the stack's original item id as the projectile
        // asset.
        String projectileId = configured != null && !configured.isBlank() ? configured : ItemStateIdResolver.originalItemId(weaponStack);
        List<Ref<EntityStore>> spawned = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Ref<EntityStore> projectile = ProjectileModule.get().spawnProjectile(ref, commandBuffer, projectileId, spread, damage);
            if (projectile == null) {
                // On the first failed spawn, the ones already made are removed; a failure at the
                // third of five removes two.
                spawned.forEach(done -> removeProjectile(commandBuffer, done));
                return null;
            }
            spawned.add(projectile);
        }
        return spawned;
    }

    private static void removeProjectile(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> projectile) {
        // Refs that are no longer valid are skipped, so removal only touches entities still in the
        // store.
        if (projectile.isValid()) {
            commandBuffer.removeEntity(projectile);
        }
    }

    /** Announces the failure, then marks it for the input overlay and fails the interaction. */
    private static void fail(InteractionContext context, WeaponInteractionContext weapon, ItemStack weaponStack,
                             GunSettings effectiveSettings, AmmoDataComponent ammo, WeaponFireFailedEvent.Reason reason) {
        // Ammo is left out for AMMO_NOT_INITIALIZED, since the component has not been initialised
        // in that case.
        EventBus.global().publish(new WeaponFireFailedEvent(context, weapon.commandBuffer(), weapon.ref(), weapon.playerRef(),
                weaponStack, effectiveSettings,
                reason == WeaponFireFailedEvent.Reason.AMMO_NOT_INITIALIZED ? null : ammo, reason));
        WCHudInteractionBridge.fail(context);
    }
}
