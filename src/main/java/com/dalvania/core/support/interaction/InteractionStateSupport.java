package com.dalvania.core.support.interaction;

import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import javax.annotation.Nonnull;

/**
 * Ends the running interaction of a context. finish lets the chain go on to the next operation;
 * fail and branchFalse end it failed, taking no branch unless the caller jumps itself.
 */
public final class InteractionStateSupport {
    private InteractionStateSupport() {
    }

    public static void finish(@Nonnull InteractionContext context) {
        context.getState().state = InteractionState.Finished;
    }

    public static void fail(@Nonnull InteractionContext context) {
        context.getState().state = InteractionState.Failed;
    }

    /** The check answered false: the True chain compiled after this operation must not run. */
    public static void branchFalse(@Nonnull InteractionContext context) {
        context.getState().state = InteractionState.Failed;
    }
}
