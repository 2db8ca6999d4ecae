/*
 * Links an NPC role id to an optional ammo item id; only non-blank ids count.
 */
package com.quadara.hygunsplugin.content.npc;

import javax.annotation.Nullable;

public record NpcAmmoConfig(
        String roleId,
        @Nullable String ammoItemId
) {

    public boolean hasAnyValue() {
        return ammoItemId != null && !ammoItemId.isBlank();
    }
}
