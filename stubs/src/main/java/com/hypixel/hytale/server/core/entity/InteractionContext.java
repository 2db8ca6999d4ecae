// Stand-in for the Hytale server API (not the real server): what a running interaction acts on (entity, held item, state, labels, meta).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.meta.MetaStore;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Label;
import com.hypixel.hytale.server.core.modules.interaction.interaction.util.AbilityCastUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public class InteractionContext {
    private final InteractionManager interactionManager;
    private final Ref<EntityStore> owningEntity;
    private final Ref<EntityStore> entity;
    private final InteractionType interactionType;
    private final MetaStore metaStore = new MetaStore();
    private final InteractionSyncData state = new InteractionSyncData();
    private int heldItemSectionId;
    @Nullable
    private ItemContainer heldItemContainer;
    private byte heldItemSlot;
    @Nullable
    private Item originalItemType;
    @Nullable
    private ItemStack heldItem;
    @Nullable
    private Object interactionVarsGetter;
    @Nullable
    private CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private InteractionChain chain;
    private Label[] labels = new Label[0];
    @Nullable
    private Label jumpTarget;

    private InteractionContext(InteractionManager manager, Ref<EntityStore> owner, Ref<EntityStore> entity, InteractionType type,
                               ComponentAccessor<EntityStore> accessor) {
        this.interactionManager = manager;
        this.owningEntity = owner;
        this.entity = entity;
        this.interactionType = type;
        this.commandBuffer = accessor instanceof CommandBuffer<EntityStore> buffer ? buffer : null;
        // Ability2 and Ability3 hold the cast item when the entity carries one; HeldOffhand holds the
        // utility (off-hand) item; everything else the active hotbar item.
        ItemStack cast = manager != null && (type == InteractionType.Ability2 || type == InteractionType.Ability3)
                ? manager.getCastItemContainer().getItemStack((short) 0) : null;
        if (!ItemStack.isEmpty(cast)) {
            hold(AbilityCastUtil.CAST_SECTION_ID, manager.getCastItemContainer(), 0, cast);
        } else if (type == InteractionType.HeldOffhand) {
            InventoryComponent.Utility utility = accessor.getComponent(owner, InventoryComponent.Utility.getComponentType());
            if (utility != null) {
                hold(Inventory.UTILITY_SECTION_ID, utility.getContainer(), utility.getActiveSlot(), utility.getActiveItem());
            }
        } else {
            InventoryComponent.Hotbar hotbar = accessor.getComponent(owner, InventoryComponent.Hotbar.getComponentType());
            if (hotbar != null) {
                hold(Inventory.HOTBAR_SECTION_ID, hotbar.getContainer(), hotbar.getActiveSlot(), hotbar.getActiveItem());
            }
        }
    }

    public static InteractionContext forInteraction(InteractionManager manager, Ref<EntityStore> ref, InteractionType type,
                                                    ComponentAccessor<EntityStore> accessor) {
        return new InteractionContext(manager, ref, ref, type, accessor);
    }

    /** Runs for the proxy entity, owned by ref, holding ref's main-hand item. */
    public static InteractionContext forProxyEntity(InteractionManager manager, Ref<EntityStore> ref, Ref<EntityStore> proxy,
                                                    ComponentAccessor<EntityStore> accessor) {
        return new InteractionContext(manager, ref, proxy, InteractionType.Primary, accessor);
    }

    private void hold(int sectionId, ItemContainer container, int slot, @Nullable ItemStack stack) {
        heldItemSectionId = sectionId;
        heldItemContainer = container;
        heldItemSlot = (byte) slot;
        heldItem = ItemStack.isEmpty(stack) ? null : stack;
        originalItemType = heldItem != null ? heldItem.getItem() : null;
    }

    /** The type the context was made for (the stand-in's rune casts read their ability by it). */
    public InteractionType getInteractionType() {
        return interactionType;
    }

    @Nullable
    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(@Nullable ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    @Nullable
    public ItemContainer getHeldItemContainer() {
        return heldItemContainer;
    }

    public byte getHeldItemSlot() {
        return heldItemSlot;
    }

    public int getHeldItemSectionId() {
        return heldItemSectionId;
    }

    @Nullable
    public Item getOriginalItemType() {
        return originalItemType;
    }

    @Nullable
    public Object getInteractionVarsGetter() {
        return interactionVarsGetter;
    }

    public void setInteractionVarsGetter(@Nullable Object interactionVarsGetter) {
        this.interactionVarsGetter = interactionVarsGetter;
    }

    @Nullable
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    @Nullable
    public InteractionChain getChain() {
        return chain;
    }

    public MetaStore getMetaStore() {
        return metaStore;
    }

    public InteractionSyncData getState() {
        return state;
    }

    public boolean hasLabels() {
        return labels.length > 0;
    }

    public Label getLabel(int index) {
        return labels[index];
    }

    /** Execution continues at the label once the current operation's tick returns. */
    public void jump(Label label) {
        jumpTarget = label;
    }

    // Used by the chain runner.
    void begin(InteractionChain chain, CommandBuffer<EntityStore> commandBuffer, Label[] labels) {
        this.chain = chain;
        this.commandBuffer = commandBuffer;
        this.labels = labels;
        this.jumpTarget = null;
    }

    void setChain(InteractionChain chain) {
        this.chain = chain;
    }

    @Nullable
    Label takeJump() {
        Label target = jumpTarget;
        jumpTarget = null;
        return target;
    }

    void resetState() {
        state.state = InteractionState.NotFinished;
    }
}
