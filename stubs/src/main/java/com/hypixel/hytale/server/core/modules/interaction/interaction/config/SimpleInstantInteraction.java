// Stand-in for the Hytale server API (not the real server): a SimpleInteraction that does its work once, in firstRun.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class SimpleInstantInteraction extends SimpleInteraction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.abstractBuilder(SimpleInstantInteraction.class, SimpleInteraction.CODEC).build();

    protected SimpleInstantInteraction() {
    }

    public SimpleInstantInteraction(String id) {
        super(id);
    }

    /** The stand-in server runs firstRun whichever side this names. */
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    /** Runs once; leaving the state NotFinished finishes the interaction, Failed takes the Failed branch. */
    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        if (firstRun) {
            firstRun(type, context, cooldownHandler);
        }
        super.tick0(firstRun, time, type, context, cooldownHandler);
    }
}
