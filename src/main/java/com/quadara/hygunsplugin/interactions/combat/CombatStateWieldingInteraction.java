/*
 * Runs the standard wielding interaction while a configured combat state is switched on for the
 * interaction's entity, and switches it off again when the interaction ends. On the first tick,
 * activate turns the state on through CombatStateManager. If that is not possible, the interaction
 * is failed and cleanup runs before any wielding logic starts. Work is delegated to
 * WieldingInteraction through both tick0 and handle. After each delegated call, any state other
 * than NotFinished triggers cleanup, which turns the state off.
 */
package com.quadara.hygunsplugin.interactions.combat;

import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.dalvania.core.support.interaction.InteractionValue;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.WieldingInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.combat.CombatStateManager;

import javax.annotation.Nonnull;

public class CombatStateWieldingInteraction extends WieldingInteraction {
    public static final String KEY = HygunsPluginMain.key("CombatStateWielding");
    /**
     * The builder extends WieldingInteraction.CODEC, so every normal wielding setting still
     * decodes; "State" adds the name of the combat state to hold.
     */
    public static final BuilderCodec<CombatStateWieldingInteraction> CODEC = InteractionChain.of(
                    CombatStateWieldingInteraction.class,
                    CombatStateWieldingInteraction::new,
                    BuilderCodec.builder(
                            CombatStateWieldingInteraction.class,
                            CombatStateWieldingInteraction::new,
                            WieldingInteraction.CODEC))
            .inheritedField("State", Codec.STRING, interaction -> interaction.stateValue)
            .documentation("Runs a normal Wielding interaction while enabling a HyGuns combat state.")
            .build();

    /**
     * The empty default makes activate return false, so a configuration without "State" fails on
     * its first tick.
     */
    private final InteractionValue<String> stateValue = new InteractionValue<>("");

    public CombatStateWieldingInteraction(String id) {
        this.id = id;
    }

    protected CombatStateWieldingInteraction() {
    }

    @Override
    protected void tick0(
            boolean firstRun,
            float time,
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // Activation happens only on the first tick, and later ticks rely on the state already
        // being on. Failing here returns before super.tick0, so the wielding behaviour never
        // begins.
        if (firstRun && !activate(context)) {
            InteractionStateSupport.fail(context);
            cleanup(context);
            return;
        }

        super.tick0(firstRun, time, type, context, cooldownHandler);
        // The check runs after the parent tick, so finishing or failing the wielding turns the
        // combat state off, while it stays on for as long as the state is NotFinished.
        if (context.getState().state != InteractionState.NotFinished) {
            cleanup(context);
        }
    }

    @Override
    public void handle(
            @Nonnull Ref<EntityStore> ref,
            boolean firstRun,
            float time,
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context
    ) {
        super.handle(ref, firstRun, time, type, context);
        // The same terminal check is repeated on this path, so cleanup may run from both tick0 and
        // handle within one interaction and must tolerate repeated calls.
        if (context.getState().state != InteractionState.NotFinished) {
            cleanup(context);
        }
    }

    private boolean activate(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        String state = stateValue.get();
        // A missing buffer or entity, or a null or blank state name, makes activation impossible,
        // and nothing is written.
        if (commandBuffer == null || ref == null || state == null || state.isBlank()) {
            return false;
        }

        CombatStateManager.setActive(ref, commandBuffer, state, true);
        return true;
    }

    private void cleanup(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        // Without a buffer or entity there is nothing to clear, so cleanup returns quietly instead
        // of failing.
        if (commandBuffer == null || ref == null) {
            return;
        }
        CombatStateManager.setActive(ref, commandBuffer, stateValue.get(), false);
    }
}
