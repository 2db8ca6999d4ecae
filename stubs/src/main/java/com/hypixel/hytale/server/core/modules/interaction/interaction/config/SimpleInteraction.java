// Stand-in for the Hytale server API (not the real server): an interaction with a "Next" chain and a "Failed" branch.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Label;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.OperationsBuilder;

public class SimpleInteraction extends Interaction {
    public static final BuilderCodec<SimpleInteraction> CODEC = BuilderCodec.builder(SimpleInteraction.class, SimpleInteraction::new,
                    Interaction.ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Next", CHILD_ASSET_CODEC), (i, v) -> i.next = v, i -> i.next, (i, p) -> i.next = p.next).add()
            .appendInherited(new KeyedCodec<>("Failed", CHILD_ASSET_CODEC), (i, v) -> i.failed = v, i -> i.failed, (i, p) -> i.failed = p.failed).add()
            .build();
    private static final StringTag TAG_NEXT = StringTag.of("Next");
    private static final StringTag TAG_FAILED = StringTag.of("Failed");

    protected String next;
    protected String failed;

    public SimpleInteraction() {
    }

    public SimpleInteraction(String id) {
        super(id);
    }

    /** Finishes; when the state is already Failed it jumps to the Failed branch (label 0) if there is one. */
    @Override
    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        if (context.getState().state == InteractionState.Failed) {
            if (failed != null && context.hasLabels()) {
                context.jump(context.getLabel(0));
            }
        } else {
            context.getState().state = InteractionState.Finished;
        }
    }

    /** This operation (with the Failed label), the Next chain, a jump to the end, the label, the Failed chain. */
    @Override
    public void compile(OperationsBuilder builder) {
        Label end = builder.createUnresolvedLabel();
        Label failedLabel = failed != null ? builder.createUnresolvedLabel() : null;
        if (failedLabel != null) {
            builder.addOperation(this, failedLabel);
        } else {
            builder.addOperation(this);
        }
        if (next != null) {
            Interaction.getInteractionOrUnknown(next).compile(builder);
        }
        if (failedLabel != null) {
            builder.jump(end);
            builder.resolveLabel(failedLabel);
            Interaction.getInteractionOrUnknown(failed).compile(builder);
        }
        builder.resolveLabel(end);
    }

    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        return next != null && InteractionManager.walkInteraction(collector, context, TAG_NEXT, next)
                || failed != null && InteractionManager.walkInteraction(collector, context, TAG_FAILED, failed);
    }

    @Override
    public boolean needsRemoteSync() {
        return next != null && Interaction.getInteractionOrUnknown(next).needsRemoteSync()
                || failed != null && Interaction.getInteractionOrUnknown(failed).needsRemoteSync();
    }

    @Override
    protected com.hypixel.hytale.protocol.Interaction generatePacket() {
        com.hypixel.hytale.protocol.SimpleInteraction packet = new com.hypixel.hytale.protocol.SimpleInteraction();
        packet.next = Interaction.getInteractionIdOrUnknown(next);
        packet.failed = Interaction.getInteractionIdOrUnknown(failed);
        return packet;
    }
}
