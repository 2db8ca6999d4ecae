/*
 * Picks the ammo item id an NPC's weapon should use. A role-specific ammo setting from the NPC
 * registry wins if the weapon accepts it. Otherwise the weapon's own ammo item is used when
 * compatible, and failing that the registry chooses a default among every compatible ammo. Null
 * means nothing fits.
 */
package com.quadara.hygunsplugin.gameplay.ammo;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.quadara.hygunsplugin.content.ammo.AmmoDefinition;
import com.quadara.hygunsplugin.content.npc.NpcAmmoConfig;
import com.quadara.hygunsplugin.content.registry.AmmoRegistry;
import com.quadara.hygunsplugin.content.registry.NpcAmmoRegistry;
import com.quadara.hygunsplugin.content.settings.WeaponAmmoSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Resolves the ammo item used by an NPC weapon. */
public final class NpcAmmoResolver {

    /**
     * Static-only utility; never instantiated.
     */
    private NpcAmmoResolver() {
    }

    /** Chooses an explicit NPC ammo source, otherwise a compatible fallback. */
    @Nullable
    public static String resolveAmmoItemId(
            @Nonnull Ref<EntityStore> actorRef,
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nullable WeaponAmmoSettings weaponAmmo
    ) {
        // Only a null from the configured lookup triggers the fallback, so a compatible role
        // setting always takes precedence.
        String configured = resolveConfiguredAmmo(actorRef, accessor, weaponAmmo);
        return configured != null ? configured : resolveDefaultAmmo(weaponAmmo);
    }

    /** @return configured NPC ammo if it is compatible with the weapon */
    @Nullable
    private static String resolveConfiguredAmmo(
            @Nonnull Ref<EntityStore> actorRef,
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nullable WeaponAmmoSettings weaponAmmo
    ) {
        NPCEntity npc = accessor.getComponent(actorRef, NPCEntity.getComponentType());
        // The actor is not an NPC, so there is no role to look up.
        if (npc == null) {
            return null;
        }

        // Configuration is keyed by NPC role name, so every NPC sharing a role uses the same ammo.
        NpcAmmoConfig config = NpcAmmoRegistry.get(npc.getRoleName());
        String ammoItemId = config != null ? config.ammoItemId() : null;
        AmmoDefinition definition = AmmoRegistry.getAmmo(ammoItemId);
        // The definition is dereferenced only after isCompatible accepts it for this weapon.
        return AmmoRegistry.isCompatible(weaponAmmo, definition) ? definition.itemId() : null;
    }

    /** @return exact weapon default, or the registry default among compatible ammo */
    @Nullable
    private static String resolveDefaultAmmo(@Nullable WeaponAmmoSettings weaponAmmo) {
        // Without weapon ammo settings there is nothing to match ammo against.
        if (weaponAmmo == null) {
            return null;
        }

        String exactItemId = weaponAmmo.itemId();
        AmmoDefinition exact = AmmoRegistry.getAmmo(exactItemId);
        // The weapon's own ammo item, when registered and compatible, beats any registry-wide
        // default.
        if (AmmoRegistry.isCompatible(weaponAmmo, exact)) {
            return exact.itemId();
        }

        // A LinkedHashMap keeps the snapshot's iteration order, so the default is chosen from
        // entries in the same order the registry listed them.
        Map<String, AmmoDefinition> compatible = new LinkedHashMap<>();
        for (Map.Entry<String, AmmoDefinition> entry : AmmoRegistry.snapshot().entrySet()) {
            if (AmmoRegistry.isCompatible(weaponAmmo, entry.getValue())) {
                compatible.put(entry.getKey(), entry.getValue());
            }
        }
        // Delegates the tie-break among the compatible candidates to the registry.
        return AmmoRegistry.resolveDefaultAmmoItemId(compatible);
    }
}
