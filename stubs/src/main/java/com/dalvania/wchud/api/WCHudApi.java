// Small working replacement of the WCHud mod's API (not the real WCHud mod): HUD state providers kept by name, and
// failed-interaction marks for the input overlay.
package com.dalvania.wchud.api;

import com.dalvania.wchud.api.types.WCHudStateContext;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.ClientOutput;

import javax.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public final class WCHudApi {
    private static final WCHudApi INSTANCE = new WCHudApi();

    /** A failed interaction shown on the input overlay: who, with which item, and which root (or input type). */
    public record FailedMark(@Nullable Ref<EntityStore> entity, @Nullable String itemId, String interaction) {
    }

    private final Map<String, BiFunction<WCHudStateContext, String, Object>> providers = new LinkedHashMap<>();
    private final List<FailedMark> failedMarks = new CopyOnWriteArrayList<>();

    private WCHudApi() {
    }

    public static WCHudApi get() {
        return INSTANCE;
    }

    public synchronized void registerState(String name, Predicate<WCHudStateContext> state) {
        providers.put(name, (context, arg) -> state.test(context));
    }

    public synchronized void registerParameterizedState(String name, BiPredicate<WCHudStateContext, String> state) {
        providers.put(name, state::test);
    }

    public synchronized void registerProgress(String name, ToDoubleFunction<WCHudStateContext> progress) {
        providers.put(name, (context, arg) -> progress.applyAsDouble(context));
    }

    /** A state's Boolean or a progress' Double for the context; null when no provider has that name. */
    @Nullable
    public Object evaluate(String name, WCHudStateContext context, @Nullable String arg) {
        BiFunction<WCHudStateContext, String, Object> provider;
        synchronized (this) {
            provider = providers.get(name);
        }
        return provider == null ? null : provider.apply(context, arg);
    }

    public void markFailed(@Nullable InteractionContext context) {
        InteractionChain chain = context != null ? context.getChain() : null;
        ItemStack held = context != null ? context.getHeldItem() : null;
        String interaction = chain == null ? "interaction"
                : chain.getRootInteraction().getId() != null ? chain.getRootInteraction().getId() : chain.getType().name();
        failedMarks.add(new FailedMark(context != null ? context.getEntity() : null,
                ItemStack.isEmpty(held) ? null : held.getItemId(), interaction));
        ClientOutput.print("overlay failed " + interaction);
    }

    public List<FailedMark> failedMarks() {
        return List.copyOf(failedMarks);
    }

    public void clearFailedMarks() {
        failedMarks.clear();
    }
}
