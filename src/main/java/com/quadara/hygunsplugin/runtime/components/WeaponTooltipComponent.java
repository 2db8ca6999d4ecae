/*
 * Item-runtime component holding one ItemDisplayMetadata value, reached through the type constant
 * in ItemRuntimeEcs instead of a registration call of its own.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeStore;
import com.quadara.hygunsplugin.runtime.item.ecs.RuntimeComponentType;

import javax.annotation.Nullable;

/** Runtime-only storage of the base display metadata for weapon tooltips. */
public final class WeaponTooltipComponent implements Component<ItemRuntimeStore> {
    @Nullable
    private ItemDisplayMetadata baseDisplay;

    public static RuntimeComponentType<ItemRuntimeStore, WeaponTooltipComponent> getComponentType() {
        // The type is owned by ItemRuntimeEcs, so this class has no registerComponent step and no
        // unregistered-state check.
        return ItemRuntimeEcs.WEAPON_TOOLTIP_TYPE;
    }

    @Nullable
    public ItemDisplayMetadata baseDisplay() {
        return baseDisplay;
    }

    public void setBaseDisplay(@Nullable ItemDisplayMetadata baseDisplay) {
        this.baseDisplay = baseDisplay;
    }

    @Override
    public WeaponTooltipComponent clone() {
        WeaponTooltipComponent copy = new WeaponTooltipComponent();
        // Copies the reference, so the clone and the original point at the same metadata object.
        copy.baseDisplay = this.baseDisplay;
        return copy;
    }
}
