package com.quadara.hygunsplugin.runtime.persistence;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.runtime.components.AmmoDataComponent;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps a weapon's ammo state in its stack's metadata, under one key, so it outlives the runtime
 * store (server restarts, stacks moved between containers).
 */
public final class RuntimeWeaponPersistence {
    public static final String AMMO_KEY = HygunsPluginMain.key("Ammo");

    private RuntimeWeaponPersistence() {
    }

    /** A new stack whose metadata holds the ammo state; everything else is kept. */
    @Nonnull
    public static ItemStack writeAmmo(@Nonnull ItemStack stack, @Nonnull AmmoDataComponent ammo) {
        BsonDocument doc = new BsonDocument()
                .append("Ammo", new BsonInt32(ammo.ammo()))
                .append("MaxAmmo", new BsonInt32(ammo.maxAmmo()));
        putString(doc, "SelectedAmmoItemId", ammo.selectedAmmoItemId());
        putString(doc, "LoadedAmmoItemId", ammo.loadedAmmoItemId());
        putString(doc, "LoadedAmmoIcon", ammo.loadedAmmoIcon());
        return stack.withMetadata(AMMO_KEY, doc);
    }

    /** The persisted ammo state, or null when the stack has none (or an unreadable one). */
    @Nullable
    public static PersistedAmmoState readAmmo(@Nullable ItemStack stack) {
        BsonDocument metadata = stack != null ? stack.getMetadata() : null;
        BsonValue value = metadata != null ? metadata.get(AMMO_KEY) : null;
        if (value == null || !value.isDocument()) {
            return null;
        }
        BsonDocument doc = value.asDocument();
        BsonValue ammo = doc.get("Ammo");
        BsonValue maxAmmo = doc.get("MaxAmmo");
        if (ammo == null || !ammo.isNumber() || maxAmmo == null || !maxAmmo.isNumber()) {
            return null;
        }
        return new PersistedAmmoState(ammo.asNumber().intValue(), maxAmmo.asNumber().intValue(),
                string(doc, "SelectedAmmoItemId"), string(doc, "LoadedAmmoItemId"), string(doc, "LoadedAmmoIcon"));
    }

    @Nonnull
    public static PersistedAmmoState snapshot(@Nonnull AmmoDataComponent ammo) {
        return new PersistedAmmoState(ammo.ammo(), ammo.maxAmmo(),
                ammo.selectedAmmoItemId(), ammo.loadedAmmoItemId(), ammo.loadedAmmoIcon());
    }

    private static void putString(BsonDocument doc, String key, @Nullable String value) {
        if (value != null) {
            doc.append(key, new BsonString(value));
        }
    }

    @Nullable
    private static String string(BsonDocument doc, String key) {
        BsonValue value = doc.get(key);
        return value != null && value.isString() ? value.asString().getValue() : null;
    }

    /** An immutable copy of a weapon's ammo state. */
    public record PersistedAmmoState(int ammo,
                                     int maxAmmo,
                                     @Nullable String selectedAmmoItemId,
                                     @Nullable String loadedAmmoItemId,
                                     @Nullable String loadedAmmoIcon) {
    }
}
