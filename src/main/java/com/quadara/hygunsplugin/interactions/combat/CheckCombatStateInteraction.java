/*
 * Decides a true or false branch from the combat states currently active on the player who owns
 * the interaction. evaluate first checks that a command buffer and entity exist and that the
 * entity has a Player component. It then builds a deduplicated set of normalized names from the
 * configured "States". Finally it reads the entity's CombatStatesComponent and tests that set with
 * any-match, or with all-match when RequireAll is true. FAILED means the check could not run, and
 * FALSE means it ran and did not match.
 */
package com.quadara.hygunsplugin.interactions.combat;

import com.dalvania.core.support.interaction.BooleanBranchInstantInteraction;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionValue;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class CheckCombatStateInteraction extends BooleanBranchInstantInteraction {
    public static final String KEY = HygunsPluginMain.key("CheckCombatState");
    /**
     * The builder extends BooleanBranchInstantInteraction.CODEC, so the inherited branch settings
     * keep decoding, and the "States" and "RequireAll" keys fill the two value holders declared
     * below.
     */
    public static final BuilderCodec<CheckCombatStateInteraction> CODEC = InteractionChain.of(
                    CheckCombatStateInteraction.class,
                    CheckCombatStateInteraction::new,
                    BuilderCodec.builder(
                            CheckCombatStateInteraction.class,
                            CheckCombatStateInteraction::new,
                            BooleanBranchInstantInteraction.CODEC))
            .inheritedField("States", Codec.STRING_ARRAY, interaction -> interaction.statesValue)
            .inheritedField("RequireAll", Codec.BOOLEAN, interaction -> interaction.requireAllValue)
            .documentation("Checks whether the player has any requested HyGuns combat state, or all of them when RequireAll is true.")
            .build();

    /**
     * An empty default array produces an empty requested set, which evaluate reports as FAILED and
     * not as FALSE.
     */
    private final InteractionValue<String[]> statesValue = new InteractionValue<>(new String[0]);
    private final InteractionValue<Boolean> requireAllValue = new InteractionValue<>(false);

    public CheckCombatStateInteraction(String id) {
        super(id);
    }

    protected CheckCombatStateInteraction() {
    }

    @Override
    @Nonnull
    protected BranchResult evaluate(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        // Entities that are not players fail outright, so the branch is never evaluated for them.
        if (commandBuffer == null || ref == null || commandBuffer.getComponent(ref, Player.getComponentType()) == null) {
            return BranchResult.FAILED;
        }

        // An empty set fails here, which also covers a list where every entry normalized to null;
        // without this check allMatch would return true for an empty set.
        Set<String> requested = requestedStates();
        if (requested.isEmpty()) {
            return BranchResult.FAILED;
        }

        CombatStatesComponent current = commandBuffer.getComponent(ref, CombatStatesComponent.getComponentType());
        // A player that has never received the component has no active states, so this is a
        // negative answer (FALSE), not a failure.
        if (current == null) {
            return BranchResult.FALSE;
        }

        // Boolean.TRUE.equals treats a null RequireAll as false, giving any-match behaviour.
        if (Boolean.TRUE.equals(requireAllValue.get())) {
            // Example: requested {a, b} with only a active gives FALSE here, and TRUE from the
            // any-match line below.
            return requested.stream().allMatch(current::isActive) ? BranchResult.TRUE : BranchResult.FALSE;
        }

        return requested.stream().anyMatch(current::isActive) ? BranchResult.TRUE : BranchResult.FALSE;
    }

    @Nonnull
    private Set<String> requestedStates() {
        // The LinkedHashSet keeps configured order and counts each normalized name once, so
        // duplicates cannot change the result.
        Set<String> states = new LinkedHashSet<>();
        String[] rawStates = statesValue.get();
        if (rawStates == null) {
            return states;
        }

        for (String rawState : rawStates) {
            // Entries that CombatStatesComponent.normalize maps to null are dropped and do not
            // count toward the match.
            String state = CombatStatesComponent.normalize(rawState);
            if (state != null) {
                states.add(state);
            }
        }
        return states;
    }
}
