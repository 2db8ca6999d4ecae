// Stand-in for the Hytale server API (not the real server): an entity's interaction chains (ECS component), started, queued and ticked.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.event.InteractionChainStartEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.ClientOutput;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractionManager implements Component<EntityStore> {
    private final List<InteractionChain> queued = new ArrayList<>();
    private final List<InteractionChain> running = new ArrayList<>();
    private final CooldownHandler cooldownHandler = new CooldownHandler();
    /** The one cast item (section -11) the entity carries; its Ability2 and Ability3 contexts hold it. */
    private final ItemContainer castItem = new SimpleItemContainer((short) 1);

    /** Carries the stack as the entity's cast item; null clears it. */
    public void setCastItem(@Nullable ItemStack stack) {
        castItem.setItemStackForSlot((short) 0, stack, false);
    }

    ItemContainer getCastItemContainer() {
        return castItem;
    }

    public InteractionChain initChain(InteractionType type, InteractionContext context, RootInteraction root, boolean forceRemoteSync) {
        return initChain(new InteractionChainData(), type, context, root, null, forceRemoteSync);
    }

    /** Creates the chain without running it; parent is the chain that cast it, if any. */
    public InteractionChain initChain(InteractionChainData data, InteractionType type, InteractionContext context, RootInteraction root,
                                      @Nullable InteractionChain parent, boolean forceRemoteSync) {
        InteractionChain chain = new InteractionChain(data, type, context, root);
        context.setChain(chain);
        return chain;
    }

    /** False while a chain of the same type is queued or runs for this entity. */
    public synchronized boolean applyRules(InteractionContext context, InteractionChainData data, InteractionType type, RootInteraction root) {
        for (InteractionChain chain : queued) if (chain.getType() == type) return false;
        for (InteractionChain chain : running) if (chain.getType() == type) return false;
        return true;
    }

    /** Runs the chain from the manager's next tick on. */
    public synchronized void queueExecuteChain(InteractionChain chain) {
        queued.add(chain);
    }

    /** Offers the interaction to the collector, then walks its own children; true stops the walk. */
    public static boolean walkInteraction(Collector collector, InteractionContext context, StringTag tag, String id) {
        Interaction interaction = Interaction.getInteractionOrUnknown(id);
        return collector.collect(tag, context, interaction) || interaction.walk(collector, context);
    }

    /**
     * Starts the chain a client's input of this type would start: the root named by the entity's
     * Interactions component, else by the held item. Null (and printed) when there is none or it is refused.
     */
    @Nullable
    public InteractionChain startChain(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, InteractionType type) {
        InteractionContext context = InteractionContext.forInteraction(this, ref, type, commandBuffer);
        Interactions own = commandBuffer.getComponent(ref, Interactions.getComponentType());
        String rootId = own != null ? own.getInteractionId(type) : null;
        ItemStack held = context.getHeldItem();
        if (rootId == null && !ItemStack.isEmpty(held)) {
            Map<InteractionType, String> itemInteractions = held.getItem().getInteractions();
            rootId = itemInteractions != null ? itemInteractions.get(type) : null;
        }
        RootInteraction root = rootId != null ? RootInteraction.getAssetMap().getAsset(rootId) : null;
        if (root == null) {
            ClientOutput.print("no interaction for " + type + (rootId != null ? " (unknown root " + rootId + ")" : ""));
            return null;
        }
        if (root.getCooldownId() != null && cooldownHandler.getCooldown(root.getCooldownId()) != null) {
            ClientOutput.print("interaction " + rootId + " (" + type + ") on cooldown");
            return null;
        }
        InteractionChain chain = initChain(type, context, root, false);
        if (!applyRules(context, chain.getChainData(), type, root)) {
            ClientOutput.print("interaction " + rootId + " (" + type + ") refused: already running");
            return null;
        }
        queueExecuteChain(chain);
        return chain;
    }

    /** Starts the queued chains (start event, cooldown, compile), then runs every running chain. */
    public void tick(Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer, float dt) {
        cooldownHandler.tick(dt);
        List<InteractionChain> starting;
        synchronized (this) {
            starting = new ArrayList<>(queued);
            queued.clear();
        }
        for (InteractionChain chain : starting) {
            String rootId = chain.getRootInteraction().getId();
            InteractionChainStartEvent event = new InteractionChainStartEvent(chain.getType(), rootId, chain.getContext(), chain);
            commandBuffer.invoke(ref, event);
            if (event.isCancelled()) {
                ClientOutput.print("interaction " + rootId + " (" + chain.getType() + ") cancelled");
                continue;
            }
            if (chain.getRootInteraction().getCooldownId() != null) {
                cooldownHandler.startCooldown(chain.getRootInteraction().getCooldownId(), chain.getRootInteraction().getCooldownSeconds());
            }
            try {
                chain.compile();
            } catch (Throwable e) {
                ClientOutput.print("interaction " + rootId + " (" + chain.getType() + ") failed: " + e);
                continue;
            }
            synchronized (this) {
                running.add(chain);
            }
        }
        List<InteractionChain> current;
        synchronized (this) {
            current = new ArrayList<>(running);
        }
        for (InteractionChain chain : current) {
            try {
                chain.run(commandBuffer, cooldownHandler, dt);
            } catch (Throwable e) {
                chain.fail();
                ClientOutput.print("interaction error in " + chain.getRootInteraction().getId() + ": " + e);
            }
            if (chain.getState() != InteractionState.NotFinished) {
                synchronized (this) {
                    running.remove(chain);
                }
                ClientOutput.print("interaction " + chain.getRootInteraction().getId() + " (" + chain.getType() + ") "
                        + (chain.getState() == InteractionState.Failed ? "failed" : "finished"));
            }
        }
    }

    @Override
    public InteractionManager clone() {
        return new InteractionManager();
    }
}
