/*
 * Checks how the item ids of state variants map back to their base item id, from plain strings and
 * from stacks. It also checks the order in which ItemAssetScanner.lookupWithVariants falls back
 * when a map has no exact key.
 */
package com.dalvania.core.content.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ItemStateIdResolverTest {
    @Test
    void variantIdsMapBackToTheirBaseItem() {
        // The star and the _State_ part are stripped, so "*Rifle_State_Scope" gives "Rifle".
        // Padding is trimmed, a starred id with no _State_ part is kept whole, and a blank id
        // gives null.
        assertEquals("Rifle", ItemStateIdResolver.originalItemId("*Rifle_State_Scope"));
        assertEquals("Rifle", ItemStateIdResolver.originalItemId(" Rifle "));
        assertEquals("*Inline", ItemStateIdResolver.originalItemId("*Inline"));
        assertNull(ItemStateIdResolver.originalItemId("  "));
        assertNull(ItemStateIdResolver.normalizeItemId(null));

        ItemStack variant = new ItemStack("*Rifle_State_Scope", 1, 0, 0, null);
        assertEquals("Rifle", ItemStateIdResolver.originalItemId(variant));
        // A remembered id wins over the one derived from the item id. Remembering a value that is
        // equal after trimming returns the same stack instance, and remembering null removes the
        // id again, giving a stack equal to the plain variant.
        ItemStack remembered = ItemStateIdResolver.rememberOriginalItemId(variant, "Rifle_Mk2");
        assertEquals("Rifle_Mk2", ItemStateIdResolver.originalItemId(remembered));
        assertSame(remembered, ItemStateIdResolver.rememberOriginalItemId(remembered, " Rifle_Mk2 "));
        assertEquals(variant, ItemStateIdResolver.rememberOriginalItemId(remembered, null));
    }

    @Test
    void lookupTriesExactThenBaseThenAnyVariant() {
        Map<String, String> map = Map.of("Rifle", "rifle", "*Pistol_State_B", "pistol B", "*Pistol_State_A", "pistol A");
        assertEquals("rifle", ItemAssetScanner.lookupWithVariants(map, "Rifle"));
        // An exact key is tried first, so a variant key in the map wins over its base. A variant
        // missing from the map falls back to its base key, and a base missing from the map falls
        // back to one of its variants.
        assertEquals("rifle", ItemAssetScanner.lookupWithVariants(map, "*Rifle_State_Scope"));
        assertEquals("pistol B", ItemAssetScanner.lookupWithVariants(map, "*Pistol_State_B"));
        assertEquals("pistol A", ItemAssetScanner.lookupWithVariants(map, "Pistol"));
        assertNull(ItemAssetScanner.lookupWithVariants(map, "Shotgun"));
        assertNull(ItemAssetScanner.lookupWithVariants(map, null));
    }
}
