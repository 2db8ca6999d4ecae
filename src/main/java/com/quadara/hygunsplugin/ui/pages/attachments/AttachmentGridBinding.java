package com.quadara.hygunsplugin.ui.pages.attachments;

import com.quadara.hygunsplugin.gameplay.attachments.AttachmentContainerAccess;

import java.util.List;

/**
 * UI binding metadata for one attachment slot grid.
 *
 * @param gridId grid id inside the UI
 * @param selector UI selector/container id
 * @param type attachment slot type, including wildcard slots
 * @param slots slot definitions contained by this grid
 */
public record AttachmentGridBinding(
        String gridId,
        String selector,
        String type,
        List<AttachmentContainerAccess.SlotDefinition> slots
) {
}
