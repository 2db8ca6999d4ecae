/*
 * Immutable combat state entry: an id, optional name and description, a weapon settings modifier,
 * and the source name it came from.
 */
package com.quadara.hygunsplugin.content.combat;

import com.quadara.hygunsplugin.content.settings.WeaponSettingsModifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record CombatStateDefinition(
        @Nonnull String id,
        @Nullable String name,
        @Nullable String description,
        @Nonnull WeaponSettingsModifier settingsModifiers,
        @Nonnull String sourceName
) {

    public boolean hasAnyValue() {
        return !id.isBlank();
    }
}
