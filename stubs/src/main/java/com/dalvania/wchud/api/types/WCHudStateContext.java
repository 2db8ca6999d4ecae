// Small working replacement of the WCHud mod's API (not the real WCHud mod): what a HUD state is evaluated for.
package com.dalvania.wchud.api.types;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

public record WCHudStateContext(@Nullable Player player, @Nullable PlayerRef playerRef, @Nullable ItemStack itemStack) {
}
