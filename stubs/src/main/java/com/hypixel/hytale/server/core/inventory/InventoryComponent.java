// Stand-in for the Hytale server API (not the real server): the inventory sections of a living entity, one component each.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InventoryComponent implements Component<EntityStore> {
    private final ItemContainer container;
    private volatile byte activeSlot;

    protected InventoryComponent(int capacity, int activeSlot) {
        this.container = new SimpleItemContainer((short) capacity);
        this.activeSlot = (byte) activeSlot;
    }

    public ItemContainer getContainer() { return container; }

    /** The active slot, -1 when none. */
    public byte getActiveSlot() { return activeSlot; }

    public void setActiveSlot(byte slot) { activeSlot = slot; }

    /** The stack in the active slot, null when empty or no slot is active. */
    public ItemStack getActiveItem() {
        ItemStack stack = activeSlot < 0 || activeSlot >= container.getCapacity() ? null : container.getItemStack(activeSlot);
        return ItemStack.isEmpty(stack) ? null : stack;
    }

    public static class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE = EntityStore.REGISTRY.registerComponent(Hotbar.class, Hotbar::new);

        public Hotbar() { super(9, 0); }

        public static ComponentType<EntityStore, Hotbar> getComponentType() { return TYPE; }
    }

    public static class Utility extends InventoryComponent {
        private static final ComponentType<EntityStore, Utility> TYPE = EntityStore.REGISTRY.registerComponent(Utility.class, Utility::new);

        public Utility() { super(4, -1); }

        public static ComponentType<EntityStore, Utility> getComponentType() { return TYPE; }
    }

    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE = EntityStore.REGISTRY.registerComponent(Storage.class, Storage::new);

        public Storage() { super(36, -1); }

        public static ComponentType<EntityStore, Storage> getComponentType() { return TYPE; }
    }

    public static class Backpack extends InventoryComponent {
        private static final ComponentType<EntityStore, Backpack> TYPE = EntityStore.REGISTRY.registerComponent(Backpack.class, Backpack::new);

        public Backpack() { super(9, -1); }

        public static ComponentType<EntityStore, Backpack> getComponentType() { return TYPE; }
    }

    public static class Tool extends InventoryComponent {
        private static final ComponentType<EntityStore, Tool> TYPE = EntityStore.REGISTRY.registerComponent(Tool.class, Tool::new);

        public Tool() { super(2, -1); }

        public static ComponentType<EntityStore, Tool> getComponentType() { return TYPE; }

        /** The stand-in has no tool use: the hotbar item is always the one in hand. */
        public boolean isUsingToolsItem() { return false; }
    }
}
