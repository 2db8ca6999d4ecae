// Stand-in for the Hytale server API (not the real server): result of removing one material.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public class MaterialTransaction extends ListTransaction<MaterialSlotTransaction> {
    private final int remainder;

    public MaterialTransaction(boolean succeeded, int remainder, List<MaterialSlotTransaction> list) {
        super(succeeded, list);
        this.remainder = remainder;
    }

    public int getRemainder() {
        return remainder;
    }
}
