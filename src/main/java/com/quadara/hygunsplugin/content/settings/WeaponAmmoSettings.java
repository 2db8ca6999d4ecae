/*
 * Holds the optional ammo values and an optional nested reload section, with null meaning not set
 * so sections can be layered by GunSettingsMerger. Equality and hashing compare the nested reload
 * by value through its own equals.
 */
package com.quadara.hygunsplugin.content.settings;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The gun's {@code Ammo} section. {@code ItemId} names the one ammo item the gun takes;
 * {@code Type} names a family of ammo items (matched against an ammo item's own Type).
 */
public final class WeaponAmmoSettings {
    @Nullable private Integer capacity;
    @Nullable private String itemId;
    @Nullable private String type;
    /**
     * Returned by reference from reload(), so changes made through the getter alter this section.
     */
    @Nullable private WeaponReloadSettings reload;

    public WeaponAmmoSettings() {
    }

    @Nullable
    public Integer capacity() {
        return capacity;
    }

    public void setCapacity(@Nullable Integer capacity) {
        this.capacity = capacity;
    }

    @Nullable
    public String itemId() {
        return itemId;
    }

    public void setItemId(@Nullable String itemId) {
        this.itemId = itemId;
    }

    @Nullable
    public String type() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public WeaponReloadSettings reload() {
        return reload;
    }

    public void setReload(@Nullable WeaponReloadSettings reload) {
        this.reload = reload;
    }

    /**
     * An attached reload with no values counts as unset, so an ammo section holding only an empty
     * reload reports false. equals still tells such a section apart from one whose reload is null.
     */
    boolean hasAnyValue() {
        return capacity != null || itemId != null || type != null || (reload != null && reload.hasAnyValue());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WeaponAmmoSettings o && Objects.equals(capacity, o.capacity) && Objects.equals(itemId, o.itemId)
                && Objects.equals(type, o.type) && Objects.equals(reload, o.reload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(capacity, itemId, type, reload);
    }
}
