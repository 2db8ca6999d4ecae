/*
 * Toggles named combat states on an entity through a CombatStatesComponent. The first activation
 * adds the component, and the component is removed once deactivation leaves it empty, so an entity
 * with no active states carries none. Writes go through the caller's CommandBuffer, while isActive
 * reads straight from the entity's store.
 */
package com.quadara.hygunsplugin.gameplay.combat;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CombatStateManager {
	private CombatStateManager() {}

	public static boolean setActive(
		@Nonnull Ref<EntityStore> entityRef,
		@Nonnull CommandBuffer<EntityStore> commandBuffer,
		@Nullable String stateId,
		boolean active
	) {
		// An id that normalize rejects is refused before any component is created or touched.
		if (CombatStatesComponent.normalize(stateId) == null) {
			return false;
		}
		if (active) {
			CombatStatesComponent states = commandBuffer.ensureAndGetComponent(
				entityRef,
				CombatStatesComponent.getComponentType()
			);
			return states.activate(stateId);
		}

		CombatStatesComponent states = commandBuffer.getComponent(
			entityRef,
			CombatStatesComponent.getComponentType()
		);
		if (states == null) {
			return false;
		}

		boolean changed = states.deactivate(stateId);
		// The component is removed whenever it ends up empty, even if this call deactivated
		// nothing.
		if (states.isEmpty()) {
			commandBuffer.tryRemoveComponent(
				entityRef,
				CombatStatesComponent.getComponentType()
			);
		}
		return changed;
	}

	public static boolean isActive(@Nonnull Ref<EntityStore> entityRef, @Nullable String stateId) {
		CombatStatesComponent states = entityRef.getStore().getComponent(
			entityRef,
			CombatStatesComponent.getComponentType()
		);
		return states != null && states.isActive(stateId);
	}
}
