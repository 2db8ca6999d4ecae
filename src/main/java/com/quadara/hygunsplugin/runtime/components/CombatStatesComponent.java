/*
 * Keeps an entity's set of active combat state ids as a small array of normalized, unique strings.
 * Every entry point passes ids through normalize, which trims and lower-cases them, so lookups
 * ignore case and surrounding spaces, and blank ids are dropped. The codec stores the array as
 * "States" and reloads it through setStates. getComponentType only works after registerComponent
 * has run.
 */
package com.quadara.hygunsplugin.runtime.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CombatStatesComponent implements Component<EntityStore> {
    public static final String KEY = HygunsPluginMain.key("CombatStates");
    public static final BuilderCodec<CombatStatesComponent> CODEC = BuilderCodec.builder(CombatStatesComponent.class, CombatStatesComponent::new)
            .append(new KeyedCodec<>("States", Codec.STRING_ARRAY), CombatStatesComponent::setStates, CombatStatesComponent::states)
            .add()
            .build();

    /**
     * Set by registerComponent; it stays null until then, and getComponentType turns that into an
     * exception.
     */
    private static ComponentType<EntityStore, CombatStatesComponent> componentType;

    /**
     * Invariant: every entry is normalized and appears once; setStates, activate and deactivate
     * all keep this.
     */
    private String[] states = new String[0];

    public CombatStatesComponent() {
    }

    public static void registerComponent(ComponentRegistryProxy<EntityStore> componentRegistry) {
        componentType = componentRegistry.registerComponent(CombatStatesComponent.class, KEY, CODEC);
    }

    @Nonnull
    public static ComponentType<EntityStore, CombatStatesComponent> getComponentType() {
        ComponentType<EntityStore, CombatStatesComponent> type = componentType;
        if (type == null) {
            throw new IllegalStateException("CombatStatesComponent type is not registered.");
        }
        return type;
    }

    public String[] states() {
        // Returns a copy so callers cannot change the stored array behind the component.
        return Arrays.copyOf(states, states.length);
    }

    public void setStates(String[] states) {
        if (states == null || states.length == 0) {
            this.states = new String[0];
            return;
        }
        // A LinkedHashSet drops duplicates while keeping first-seen order; for example {" Aim ",
        // "aim", "", "Reload"} becomes {"aim", "reload"}.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String state : states) {
            String normalized = normalize(state);
            if (normalized != null) {
                values.add(normalized);
            }
        }
        this.states = values.toArray(String[]::new);
    }

    public boolean activate(@Nullable String stateId) {
        String normalized = normalize(stateId);
        // Blank ids and ids already present return false without changing the array, so repeated
        // activation has no effect.
        if (normalized == null || isActive(normalized)) {
            return false;
        }
        // Grows the array by one and appends, so states stay in activation order.
        String[] next = Arrays.copyOf(states, states.length + 1);
        next[next.length - 1] = normalized;
        states = next;
        return true;
    }

    public boolean deactivate(@Nullable String stateId) {
        String normalized = normalize(stateId);
        if (normalized == null || states.length == 0) {
            return false;
        }
        String[] next = Arrays.stream(states)
                .filter(state -> !state.equals(normalized))
                .toArray(String[]::new);
        // An unchanged length means no entry matched, which is reported as false.
        if (next.length == states.length) {
            return false;
        }
        states = next;
        return true;
    }

    public boolean isActive(@Nullable String stateId) {
        String normalized = normalize(stateId);
        if (normalized == null) {
            return false;
        }
        for (String state : states) {
            if (state.equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return states.length == 0;
    }

    @Nullable
    public static String normalize(@Nullable String stateId) {
        if (stateId == null) {
            return null;
        }
        String trimmed = stateId.trim();
        // Locale.ROOT keeps lower-casing the same whatever the default locale is; a null or
        // whitespace-only id gives null.
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    @Override
    public CombatStatesComponent clone() {
        CombatStatesComponent copy = new CombatStatesComponent();
        // Copies the array so the clone and the original change independently.
        copy.states = Arrays.copyOf(states, states.length);
        return copy;
    }
}
