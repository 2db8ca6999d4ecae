package com.quadara.hygunsplugin.gameplay.durability;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.runtime.components.WeaponRepairJobComponent;

import javax.annotation.Nonnull;

/**
 * Advances the repair job of each entity holding a WeaponRepairJobComponent, and removes the
 * component once the job has ended (finished or cancelled) or when it holds no job.
 */
public final class WeaponRepairJobTickSystem extends EntityTickingSystem<EntityStore> {
	@Nonnull
	@Override
	public Query<EntityStore> getQuery() {
		return WeaponRepairJobComponent.getComponentType();
	}

	@Override
	public void tick(
		float dt,
		int index,
		@Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
		@Nonnull Store<EntityStore> store,
		@Nonnull CommandBuffer<EntityStore> commandBuffer
	) {
		Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
		WeaponRepairJobComponent component = archetypeChunk.getComponent(index, WeaponRepairJobComponent.getComponentType());
		if (ref == null || !ref.isValid() || component == null) {
			return;
		}
		WeaponRepairJob job = component.job();
		if (job != null && job.tick(dt, store, ref) == WeaponRepairJob.State.RUNNING) {
			return;
		}
		// A listener may already have replaced or removed the component; only this one is removed.
		if (ref.isValid() && commandBuffer.getComponent(ref, WeaponRepairJobComponent.getComponentType()) == component) {
			commandBuffer.tryRemoveComponent(ref, WeaponRepairJobComponent.getComponentType());
		}
	}

	/** Jobs move items and update pages, so they run one at a time on the world thread. */
	@Override
	public boolean isParallel(int archetypeChunkSize, int taskCount) {
		return false;
	}
}
