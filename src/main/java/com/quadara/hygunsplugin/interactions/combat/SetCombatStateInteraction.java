/*
 * Switches one configured combat state on or off for the interaction's entity in a single
 * server-side step. firstRun fails when the command buffer, the entity or the state name is
 * missing or blank. Otherwise it passes the name and the Active flag to
 * CombatStateManager.setActive and marks the interaction finished.
 */
package com.quadara.hygunsplugin.interactions.combat;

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
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.combat.CombatStateManager;

import javax.annotation.Nonnull;

public class SetCombatStateInteraction extends SimpleInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("SetCombatState");
    /**
     * The builder extends SimpleInstantInteraction.CODEC; "State" names the combat state and
     * "Active" selects whether to enable or disable it.
     */
    public static final BuilderCodec<SetCombatStateInteraction> CODEC = InteractionChain.of(
                    SetCombatStateInteraction.class,
                    SetCombatStateInteraction::new,
                    BuilderCodec.builder(
                            SetCombatStateInteraction.class,
                            SetCombatStateInteraction::new,
                            SimpleInstantInteraction.CODEC))
            .inheritedField("State", Codec.STRING, interaction -> interaction.stateValue)
            .inheritedField("Active", Codec.BOOLEAN, interaction -> interaction.activeValue)
            .documentation("Enables or disables a HyGuns combat state on the interaction owner.")
            .build();

    private final InteractionValue<String> stateValue = new InteractionValue<>("");
    /**
     * Active defaults to true, so a configuration that names only a state enables it.
     */
    private final InteractionValue<Boolean> activeValue = new InteractionValue<>(true);

    public SetCombatStateInteraction(String id) {
        super(id);
    }

    protected SetCombatStateInteraction() {
    }

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // Declares that the server supplies the data, which matches the state change being made
        // through the server-side command buffer.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        // A blank or null name fails before CombatStateManager is called, so no empty state name
        // is ever written.
        if (commandBuffer == null || ref == null || stateValue.get() == null || stateValue.get().isBlank()) {
            InteractionStateSupport.fail(context);
            return;
        }

        // Boolean.TRUE.equals turns a null Active into false. For example, Active true enables the
        // named state, while false or null disables it.
        CombatStateManager.setActive(ref, commandBuffer, stateValue.get(), Boolean.TRUE.equals(activeValue.get()));
        InteractionStateSupport.finish(context);
    }
}
