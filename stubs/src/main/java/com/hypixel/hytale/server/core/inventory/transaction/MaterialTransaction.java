// Stand-in for the Hytale server API (not the real server): result of removing one material.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.List;

public class MaterialTransaction extends ListTransaction<MaterialSlotTransaction> {
    private final MaterialQuantity material;
    private final int remainder;

    public MaterialTransaction(boolean succeeded, MaterialQuantity material, int remainder, List<MaterialSlotTransaction> list) {
        super(succeeded, list);
        this.material = material;
        this.remainder = remainder;
    }

    public MaterialQuantity getMaterial() {
        return material;
    }

    public int getRemainder() {
        return remainder;
    }
}
