/*
 * Runs one timed weapon repair that is advanced by tick calls and reports to a Listener. Each tick
 * checks that the session is still active and the slot still holds the expected weapon. It then
 * adds the elapsed time against the quote's duration and, at the end, hands over to
 * WeaponRepairService.complete. The finished flag lets the job end only once: afterwards, ticks
 * return CANCELLED and cancel does nothing.
 */
package com.quadara.hygunsplugin.gameplay.durability;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class WeaponRepairJob {
	/**
	 * Progress is reported once per twentieth of the duration; lastProgressStep starting at -1
	 * makes the first tick always report.
	 */
	private static final int PROGRESS_STEPS = 20;

	public interface Listener {
		boolean isRepairSessionActive();
		void onRepairProgress(float progress);
		void beforeRepairCompletion();
		void onRepairFinished(@Nonnull WeaponRepairService.CompletionResult result);
		void onRepairCancelled();
	}

	public enum State {
		RUNNING,
		FINISHED,
		CANCELLED
	}

	private final ItemContainer repairSlot;
	private final short slot;
	private final ItemContainer materialInventory;
	private final ItemStack expectedWeapon;
	private final WeaponRepairQuote quote;
	private final Listener listener;
	private float elapsedSeconds;
	private int lastProgressStep = -1;
	private boolean finished;

	public WeaponRepairJob(
		@Nonnull ItemContainer repairSlot,
		short slot,
		@Nonnull ItemContainer materialInventory,
		@Nonnull ItemStack expectedWeapon,
		@Nonnull WeaponRepairQuote quote,
		@Nonnull Listener listener
	) {
		this.repairSlot = repairSlot;
		this.slot = slot;
		this.materialInventory = materialInventory;
		this.expectedWeapon = expectedWeapon;
		this.quote = quote;
		this.listener = listener;
	}

	@Nonnull
	public State tick(
		float dt,
		@Nonnull Store<EntityStore> store,
		@Nonnull Ref<EntityStore> playerEntityRef
	) {
		// A job that already ended reports CANCELLED here rather than FINISHED, so callers must
		// act on the first terminal state they see.
		if (finished || !listener.isRepairSessionActive()) {
			return State.CANCELLED;
		}
		ItemStack current = repairSlot.getItemStack(slot);
		// A swapped or removed weapon ends the job as WEAPON_CHANGED without calling the service.
		// beforeRepairCompletion still runs first, keeping the same order as normal completion.
		if (ItemStack.isEmpty(current) || !current.equals(expectedWeapon)) {
			finished = true;
			listener.beforeRepairCompletion();
			listener.onRepairFinished(WeaponRepairService.CompletionResult.WEAPON_CHANGED);
			return State.FINISHED;
		}

		elapsedSeconds += Math.max(0.0f, dt);
		// The 0.001 floor avoids dividing by zero, so a zero-duration quote completes on its first
		// tick.
		float duration = Math.max(quote.durationSeconds(), 0.001f);
		float progress = Math.min(1.0f, elapsedSeconds / duration);
		// For example, 1.2 s elapsed of 3.0 s gives progress 0.4 and step 8.
		int progressStep = Math.min(PROGRESS_STEPS, (int) Math.floor(progress * PROGRESS_STEPS));
		if (progressStep != lastProgressStep) {
			lastProgressStep = progressStep;
			listener.onRepairProgress(progress);
		}
		if (progress < 1.0f) {
			return State.RUNNING;
		}

		finished = true;
		listener.beforeRepairCompletion();
		WeaponRepairService.CompletionResult result = WeaponRepairService.complete(
			store,
			playerEntityRef,
			repairSlot,
			slot,
			materialInventory,
			expectedWeapon,
			quote
		);
		listener.onRepairFinished(result);
		return State.FINISHED;
	}

	public void cancel() {
		if (finished) {
			return;
		}
		finished = true;
		listener.onRepairCancelled();
	}

	public boolean belongsTo(@Nonnull Listener candidate) {
		return listener == candidate;
	}
}
