/*
 * Registers one mutation-phase, normal-priority subscriber for BeforeHeldStackMetadataChangeEvent.
 * The subscriber passes the player ref and the previous and updated stacks to SignatureStatsGuard.
 */
package com.dalvania.core.support.hytale;

import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.support.hytale.events.BeforeHeldStackMetadataChangeEvent;

import javax.annotation.Nonnull;

public final class ItemStackMutationEventHandlers {

	private ItemStackMutationEventHandlers() {
	}

	public static void register(@Nonnull EventBus eventBus) {
		eventBus.subscribe(
				BeforeHeldStackMetadataChangeEvent.class,
				EventPhase.MUTATION,
				EventPriority.NORMAL,
				"ItemStackMutationEventHandlers.preserveSignatureStatsBeforeHeldMetadataChange",
				ItemStackMutationEventHandlers::preserveSignatureStatsBeforeHeldMetadataChange);
	}

	private static void preserveSignatureStatsBeforeHeldMetadataChange(@Nonnull BeforeHeldStackMetadataChangeEvent event) {
		// An event with an interaction context goes only to the interaction-aware guard method and
		// then returns early; an event without one uses the plain held-mutation method.
		if (event.interactionContext() != null) {
			SignatureStatsGuard.preventQueuedResetForInteractionHeldMutation(
					event.interactionContext(),
					event.playerEntityRef(),
					event.previousStack(),
					event.updatedStack());
			return;
		}

		SignatureStatsGuard.preventQueuedResetForHeldMutation(
				event.playerEntityRef(),
				event.previousStack(),
				event.updatedStack());
	}
}
