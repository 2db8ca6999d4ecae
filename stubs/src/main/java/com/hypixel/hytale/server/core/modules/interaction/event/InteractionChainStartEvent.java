// Stand-in for the Hytale server API (not the real server): sent to the entity when one of its chains starts; cancelling drops the chain.
package com.hypixel.hytale.server.core.modules.interaction.event;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public class InteractionChainStartEvent extends CancellableEcsEvent {
    private final InteractionType type;
    private final String rootInteractionId;
    private final InteractionContext context;
    private final InteractionChain chain;

    public InteractionChainStartEvent(InteractionType type, String rootInteractionId, InteractionContext context, InteractionChain chain) {
        this.type = type;
        this.rootInteractionId = rootInteractionId;
        this.context = context;
        this.chain = chain;
    }

    public InteractionType getType() {
        return type;
    }

    public String getRootInteractionId() {
        return rootInteractionId;
    }

    public InteractionContext getContext() {
        return context;
    }

    public InteractionChain getChain() {
        return chain;
    }
}
