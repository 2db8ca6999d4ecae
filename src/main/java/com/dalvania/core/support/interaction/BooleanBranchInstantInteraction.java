/*
 * Evaluates a check once when the interaction starts and routes control into one of three
 * configured chains: True, False, or Failed for checks that could not be evaluated. The codec
 * loads the three chain ids, compile lays them out as operations with labels, and tick0 picks the
 * branch at run time by jumping to the label compile attached. Only one failure chain reaches the
 * compiled graph and the client packet: False when set, otherwise Failed. A Failed chain is
 * therefore used only when no False chain exists. Subclasses supply the check through evaluate.
 */
package com.dalvania.core.support.interaction;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Label;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.OperationsBuilder;

import javax.annotation.Nonnull;

/** Instant interaction that routes to True when the check passes, False when it does not, and Failed on real failures. */
public abstract class BooleanBranchInstantInteraction extends SimpleInteraction {

    /**
     * Maps the True key onto the inherited next field and the False key onto the inherited failed
     * field, so the base class still sees them as its usual success and failure chains. Each key
     * falls back to the parent asset's value when inheriting.
     */
    public static final BuilderCodec<BooleanBranchInstantInteraction> CODEC = BuilderCodec.abstractBuilder(
            BooleanBranchInstantInteraction.class,
            Interaction.ABSTRACT_CODEC)
            .appendInherited(
                    new KeyedCodec<>("True", Interaction.CHILD_ASSET_CODEC),
                    (interaction, value) -> interaction.next = value,
                    interaction -> interaction.next,
                    (interaction, parent) -> interaction.next = parent.next)
            .documentation("The interactions to run when this check returns true.")
            .add()
            .appendInherited(
                    new KeyedCodec<>("False", Interaction.CHILD_ASSET_CODEC),
                    (interaction, value) -> interaction.failed = value,
                    interaction -> interaction.failed,
                    (interaction, parent) -> interaction.failed = parent.failed)
            .documentation("The interactions to run when this check returns false without a hard failure.")
            .add()
            .appendInherited(
                    new KeyedCodec<>("Failed", Interaction.CHILD_ASSET_CODEC),
                    (interaction, value) -> interaction.hardFailedBranch = value,
                    interaction -> interaction.hardFailedBranch,
                    (interaction, parent) -> interaction.hardFailedBranch = parent.hardFailedBranch)
            .documentation("The interactions to run when this check cannot be evaluated because of a real failure.")
            .add()
            .build();

    /**
     * Tags recorded by walk so a collector can tell which branch an interaction was reached
     * through.
     */
    private static final StringTag TAG_TRUE = StringTag.of("True");
    private static final StringTag TAG_FALSE = StringTag.of("False");
    private static final StringTag TAG_FAILED = StringTag.of("Failed");

    /** Interaction run when the check cannot be evaluated because of a real failure. */
    private String hardFailedBranch;

    public BooleanBranchInstantInteraction(String id) {
        super(id);
    }

    protected BooleanBranchInstantInteraction() {
    }

    @Override
    protected final void tick0(
            boolean firstRun,
            float deltaTime,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // The check runs only on the first tick; later ticks return without changing state.
        if (!firstRun) {
            return;
        }

        switch (evaluate(interactionType, context, cooldownHandler)) {
            case TRUE -> InteractionStateSupport.finish(context);
            case FALSE -> {
                InteractionStateSupport.branchFalse(context);
                if (this.failed != null) {
                    jump(context);
                }
            }
            case FAILED -> {
                InteractionStateSupport.fail(context);
                // When both failure chains are set, compile lays out only False, so jumping here
                // would run the False chain for a hard failure. The jump is taken only when Failed
                // is the chain behind the label.
                if (this.failed == null && this.hardFailedBranch != null) {
                    jump(context);
                }
            }
            default -> {
            }
        }
    }

    @Override
    protected void simulateTick0(
            boolean firstRun,
            float deltaTime,
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Reuses the real tick so simulated runs take the same branch as real ticks.
        tick0(firstRun, deltaTime, interactionType, context, cooldownHandler);
    }

    protected abstract BranchResult evaluate(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler);

    @Override
    public void compile(@Nonnull OperationsBuilder builder) {
        // Example: with True = A and False = B, the builder gets this operation tagged with
        // branchLabel, then A, a jump to endLabel, branchLabel, then B, then endLabel. With only
        // True = A it gets this operation, A and endLabel, with nothing jumping to it.
        String branch = this.failureBranchForCompiledGraph();
        if (this.next == null && branch == null) {
            builder.addOperation(this);
            return;
        }

        Label endLabel = builder.createUnresolvedLabel();
        Label branchLabel = branch != null ? builder.createUnresolvedLabel() : null;

        if (branchLabel != null) {
            builder.addOperation(this, branchLabel);
        } else {
            builder.addOperation(this);
        }

        if (this.next != null) {
            Interaction.getInteractionOrUnknown(this.next).compile(builder);
        }

        if (branchLabel != null) {
            // Skips the failure chain once this operation, or the True chain after it, finishes.
            builder.jump(endLabel);
            builder.resolveLabel(branchLabel);
            Interaction.getInteractionOrUnknown(branch).compile(builder);
        }

        builder.resolveLabel(endLabel);
    }

    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        // Walks True, then False, then Failed, stopping at the first chain whose walk returns
        // true.
        if (this.next != null) {
            if (InteractionManager.walkInteraction(collector, context, TAG_TRUE, this.next)) {
                return true;
            }
        }

        if (this.failed != null) {
            if (InteractionManager.walkInteraction(collector, context, TAG_FALSE, this.failed)) {
                return true;
            }
        }

        return this.hardFailedBranch != null
                && InteractionManager.walkInteraction(collector, context, TAG_FAILED, this.hardFailedBranch);
    }

    @Override
    public boolean needsRemoteSync() {
        // Needs sync if any of the three chains does, including a Failed chain that compile leaves
        // out when False is set.
        return branchNeedsRemoteSync(this.next)
                || branchNeedsRemoteSync(this.failed)
                || branchNeedsRemoteSync(this.hardFailedBranch);
    }

    @Override
    protected com.hypixel.hytale.protocol.Interaction generatePacket() {
        com.hypixel.hytale.protocol.SimpleInteraction packet = new com.hypixel.hytale.protocol.SimpleInteraction();
        packet.next = Interaction.getInteractionIdOrUnknown(this.next);
        // Sends the same single failure chain that compile uses, so the client gets
        // hardFailedBranch here only when False is unset.
        packet.failed = Interaction.getInteractionIdOrUnknown(this.failureBranchForCompiledGraph());
        return packet;
    }

    private static boolean branchNeedsRemoteSync(String interactionId) {
        return interactionId != null && Interaction.getInteractionOrUnknown(interactionId).needsRemoteSync();
    }

    private String failureBranchForCompiledGraph() {
        return this.failed != null ? this.failed : this.hardFailedBranch;
    }

    private static void jump(@Nonnull InteractionContext context) {
        // Label 0 is the branchLabel that compile attaches to this operation. When there is no
        // failure chain no label is attached, and the check falls through.
        if (context.hasLabels()) {
            context.jump(context.getLabel(0));
        }
    }

    public enum BranchResult {
        TRUE,
        FALSE,
        FAILED
    }
}
