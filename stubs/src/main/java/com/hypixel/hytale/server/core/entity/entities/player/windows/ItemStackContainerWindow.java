// Stand-in for the Hytale server API (not the real server): a window showing the container embedded in an item stack.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemStackItemContainer;

public class ItemStackContainerWindow extends ContainerWindow {
    public ItemStackContainerWindow(ItemStackItemContainer itemContainer) { super(itemContainer); }
}
