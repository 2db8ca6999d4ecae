// Stand-in for the Hytale server API (not the real server): a window showing an item container.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class ContainerWindow extends Window {
    private final ItemContainer itemContainer;

    public ContainerWindow(ItemContainer itemContainer) { this.itemContainer = itemContainer; }

    public ItemContainer getItemContainer() { return itemContainer; }
}
