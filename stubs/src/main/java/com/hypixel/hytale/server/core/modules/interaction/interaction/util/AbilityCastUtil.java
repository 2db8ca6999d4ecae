// Stand-in for the Hytale server API (not the real server): finds the ability a rune/ability cast context casts.
package com.hypixel.hytale.server.core.modules.interaction.interaction.util;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;
import java.util.Map;

public final class AbilityCastUtil {
    /** Cast contexts hold their item in this section. */
    public static final int CAST_SECTION_ID = -11;

    private AbilityCastUtil() {
    }

    /** Null unless the context holds a cast item; its root is the item's interaction for the context's type. */
    @Nullable
    public static CoreItemAbility castAbility(InteractionContext context) {
        ItemStack held = context.getHeldItem();
        if (context.getHeldItemSectionId() != CAST_SECTION_ID || ItemStack.isEmpty(held)) {
            return null;
        }
        Map<InteractionType, String> interactions = held.getItem().getInteractions();
        return interactions == null ? null : new CoreItemAbility(interactions.get(context.getInteractionType()));
    }
}
