package com.dalvania.core.support.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Fluent wrapper over a BuilderCodec.Builder for interaction codecs whose config fields live in
 * {@link InteractionValue}s. Not Hytale's server InteractionChain.
 */
public final class InteractionChain<T> {
    private final BuilderCodec.Builder<T> builder;

    private InteractionChain(BuilderCodec.Builder<T> builder) {
        this.builder = builder;
    }

    /**
     * type and constructor name what builder was made for; the builder already carries both.
     */
    @Nonnull
    public static <T> InteractionChain<T> of(@Nonnull Class<T> type,
                                             @Nonnull Supplier<T> constructor,
                                             @Nonnull BuilderCodec.Builder<T> builder) {
        return new InteractionChain<>(builder);
    }

    /**
     * Adds key as an inherited field of the value accessor returns. An absent key inherits the
     * parent asset's value only while the child's value is still unset, so an alias key that is
     * absent never overwrites a value set through another key.
     */
    @Nonnull
    public <V> InteractionChain<T> inheritedField(@Nonnull String key,
                                                  @Nonnull Codec<V> codec,
                                                  @Nonnull Function<T, InteractionValue<V>> accessor) {
        builder.appendInherited(
                        new KeyedCodec<>(key, codec),
                        (interaction, value) -> accessor.apply(interaction).set(value),
                        interaction -> accessor.apply(interaction).get(),
                        (interaction, parent) -> {
                            InteractionValue<V> own = accessor.apply(interaction);
                            InteractionValue<V> inherited = accessor.apply(parent);
                            if (!own.isSet() && inherited.isSet()) {
                                own.set(inherited.get());
                            }
                        })
                .add();
        return this;
    }

    @Nonnull
    public InteractionChain<T> documentation(@Nonnull String documentation) {
        builder.documentation(documentation);
        return this;
    }

    @Nonnull
    public BuilderCodec<T> build() {
        return builder.build();
    }
}
