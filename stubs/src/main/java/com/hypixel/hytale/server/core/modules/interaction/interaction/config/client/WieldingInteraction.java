// Stand-in for the Hytale server API (not the real server): holds (NotFinished) while wielded, until "RunTime" seconds have passed.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class WieldingInteraction extends Interaction {
    public static final BuilderCodec<WieldingInteraction> CODEC = BuilderCodec.builder(WieldingInteraction.class, WieldingInteraction::new,
                    Interaction.ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("RunTime", Codec.FLOAT), (i, v) -> i.runTime = v, i -> i.runTime, (i, p) -> i.runTime = p.runTime)
            .add()
            .build();

    /** Seconds the wielding lasts; 0 ends it at once. */
    protected float runTime;

    public WieldingInteraction() {
    }

    @Override
    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        context.getState().state = time >= runTime ? InteractionState.Finished : InteractionState.NotFinished;
    }

    /** The client's report that it still wields at time; same rule as the server tick. */
    public void handle(Ref<EntityStore> ref, boolean firstRun, float time, InteractionType type, InteractionContext context) {
        context.getState().state = time >= runTime ? InteractionState.Finished : InteractionState.NotFinished;
    }
}
