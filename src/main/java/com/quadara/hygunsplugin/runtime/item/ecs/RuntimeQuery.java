/*
 * Keeps the types passed to of and checks that an entity's present type set contains them all; a
 * query built with no types matches every entity.
 */
package com.quadara.hygunsplugin.runtime.item.ecs;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/** Matches the item entities that have every one of the given component types. */
public final class RuntimeQuery<S> {
    private final List<RuntimeComponentType<S, ?>> required;

    private RuntimeQuery(List<RuntimeComponentType<S, ?>> required) {
        this.required = required;
    }

    @SafeVarargs
    @Nonnull
    public static <S> RuntimeQuery<S> of(@Nonnull RuntimeComponentType<S, ?>... types) {
        // List.of copies the varargs and throws NullPointerException on a null type.
        return new RuntimeQuery<>(List.of(types));
    }

    public boolean matches(@Nonnull Collection<?> presentTypes) {
        return presentTypes.containsAll(required);
    }
}
