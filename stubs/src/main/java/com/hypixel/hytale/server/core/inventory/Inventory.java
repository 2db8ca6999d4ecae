// Stand-in for the Hytale server API (not the real server): a player's inventory: a view over the entity's inventory section components.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    public static final int HOTBAR_SECTION_ID = -1;
    public static final int UTILITY_SECTION_ID = -5;

    private final InventoryComponent.Hotbar hotbar;
    private final InventoryComponent.Storage storage;
    private final InventoryComponent.Backpack backpack;
    private final InventoryComponent.Utility utility;
    private final InventoryComponent.Tool tools;
    private final CombinedItemContainer hotbarFirst;
    private final CombinedItemContainer backpackStorageHotbar;

    public Inventory(InventoryComponent.Hotbar hotbar, InventoryComponent.Storage storage, InventoryComponent.Backpack backpack,
                     InventoryComponent.Utility utility, InventoryComponent.Tool tools) {
        this.hotbar = hotbar;
        this.storage = storage;
        this.backpack = backpack;
        this.utility = utility;
        this.tools = tools;
        this.hotbarFirst = new CombinedItemContainer(hotbar.getContainer(), storage.getContainer(), backpack.getContainer());
        this.backpackStorageHotbar = new CombinedItemContainer(backpack.getContainer(), storage.getContainer(), hotbar.getContainer());
    }

    public ItemContainer getHotbar() { return hotbar.getContainer(); }

    public ItemContainer getStorage() { return storage.getContainer(); }

    public ItemContainer getBackpack() { return backpack.getContainer(); }

    public ItemContainer getUtility() { return utility.getContainer(); }

    public ItemContainer getTools() { return tools.getContainer(); }

    public byte getActiveHotbarSlot() { return hotbar.getActiveSlot(); }

    public void setActiveHotbarSlot(byte slot) { hotbar.setActiveSlot(slot); }

    /** The held stack (the tool while one is in use), null when the hand is empty. */
    public ItemStack getItemInHand() { return tools.isUsingToolsItem() ? tools.getActiveItem() : hotbar.getActiveItem(); }

    public CombinedItemContainer getCombinedHotbarFirst() { return hotbarFirst; }

    public CombinedItemContainer getCombinedBackpackStorageHotbar() { return backpackStorageHotbar; }
}
