// Stand-in for the Hytale server API (not the real server): one run of a root interaction for an entity, executed operation by operation.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Label;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.OperationsBuilder.Operation;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class InteractionChain {
    /** Guards against a chain that jumps forever within one tick. */
    private static final int MAX_STEPS_PER_TICK = 10_000;

    private final InteractionChainData chainData;
    private final InteractionType type;
    private final InteractionContext context;
    private final RootInteraction rootInteraction;
    private volatile InteractionState state = InteractionState.NotFinished;
    private List<Operation> operations = List.of();
    private int position;
    private boolean firstRun = true;
    private float time;

    InteractionChain(InteractionChainData chainData, InteractionType type, InteractionContext context, RootInteraction root) {
        this.chainData = chainData;
        this.type = type;
        this.context = context;
        this.rootInteraction = root;
    }

    public InteractionChainData getChainData() {
        return chainData;
    }

    public InteractionType getType() {
        return type;
    }

    public InteractionContext getContext() {
        return context;
    }

    public RootInteraction getRootInteraction() {
        return rootInteraction;
    }

    public InteractionState getState() {
        return state;
    }

    void fail() {
        state = InteractionState.Failed;
    }

    void compile() {
        operations = rootInteraction.build();
    }

    /**
     * Runs operations until one waits (NotFinished) or the chain ends. After an operation's tick an
     * explicit jump wins; else Finished (or Skip) goes on at once, Failed ends the chain failed.
     */
    void run(CommandBuffer<EntityStore> commandBuffer, CooldownHandler cooldowns, float dt) {
        if (!firstRun) {
            time += dt;
        }
        for (int steps = 0; steps < MAX_STEPS_PER_TICK; steps++) {
            if (position < 0 || position >= operations.size()) {
                state = InteractionState.Finished;
                return;
            }
            Operation operation = operations.get(position);
            if (operation.interaction() == null) {
                position = operation.target().getIndex();
                continue;
            }
            context.begin(this, commandBuffer, operation.labels());
            if (firstRun) {
                context.resetState();
                time = 0;
            }
            operation.interaction().tick(context.getEntity(), firstRun, time, type, context, cooldowns);
            firstRun = false;
            Label jump = context.takeJump();
            InteractionState result = context.getState().state;
            if (jump != null) {
                position = jump.getIndex();
            } else if (result == InteractionState.Failed) {
                state = InteractionState.Failed;
                return;
            } else if (result == InteractionState.NotFinished) {
                return;
            } else {
                position++;
            }
            firstRun = true;
        }
        state = InteractionState.Failed;
    }
}
