/*
 * Implements an instant interaction that swaps the held item for a copy in a configured state. The
 * "State" value is decoded into stateValue through the codec. On the first run, the held stack and
 * that state go to WeaponAttachmentVisualStateApplier. A changed stack is pushed back with
 * HeldItemSync and the interaction finishes, while missing context or an unchanged stack marks it
 * failed.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.hytale.HeldItemSync;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.dalvania.core.support.interaction.InteractionValue;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.attachments.WeaponAttachmentVisualStateApplier;

import javax.annotation.Nonnull;

public class SetItemStateInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("SetItemState");
    public static final BuilderCodec<SetItemStateInteraction> CODEC = InteractionChain.of(
            SetItemStateInteraction.class,
            SetItemStateInteraction::new,
            BuilderCodec.builder(SetItemStateInteraction.class, SetItemStateInteraction::new, SimpleInstantInteraction.CODEC)
    ).inheritedField("State", Codec.STRING, interaction -> interaction.stateValue)
            .documentation("Switches the held item state while preserving item metadata.")
            .build();

    /**
     * Holds the configured target state; the codec's "State" field fills it, and firstRun reads it
     * through get() on every run.
     */
    private final InteractionValue<String> stateValue = new InteractionValue<String>("");

    public SetItemStateInteraction(String id) {
        super(id);
    }

    protected SetItemStateInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // Tells the interaction system to wait for server-side data rather than client input
        // before this interaction proceeds.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        ItemStack held = context.getHeldItem();
        // ItemStack.isEmpty also covers an empty held slot, so no state is applied unless there is
        // a command buffer, an entity and a non-empty stack.
        if (commandBuffer == null || ref == null || ItemStack.isEmpty(held)) {
            InteractionStateSupport.fail(context);
            return;
        }
        ItemStack updated = WeaponAttachmentVisualStateApplier.applyState(held, stateValue.get());
        // Both identity and equality are checked, so setting the state the item already has ends
        // in fail rather than in a needless held-item update.
        if (updated == held || updated.equals(held)) {
            InteractionStateSupport.fail(context);
            return;
        }
        HeldItemSync.updateHeldItem(context, ref, held, updated);
        InteractionStateSupport.finish(context);
    }
}
