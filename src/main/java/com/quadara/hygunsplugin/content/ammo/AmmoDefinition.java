package com.quadara.hygunsplugin.content.ammo;

import javax.annotation.Nullable;

/** An ammo item and its settings, the analogue of AttachmentDefinition. */
public record AmmoDefinition(String itemId, @Nullable AmmoSettings settings) {
}
