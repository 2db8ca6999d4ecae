/*
 * Opens the weapon repair station as a custom page for the interacting player, pairing a fresh
 * one-slot container window with the player's combined backpack, storage and hotbar container.
 * firstRun pulls the command buffer and entity from the interaction context, then reads the Player
 * and PlayerRef components from that entity. Any missing piece fails the interaction, as does an
 * already open custom page or a refused page open. Only a successful open marks the interaction
 * finished.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.hytale.PlayerInventoryAccess;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.ui.pages.WeaponRepairStationPage;

import javax.annotation.Nonnull;

/**
 * Instant interaction for opening the weapon repair station UI.
 */
@SuppressWarnings("null")
public final class OpenWeaponRepairStationInteraction extends SimpleInstantInteraction {
  public static final String KEY = HygunsPluginMain.key("OpenWeaponRepairStation");

  /**
   * The codec adds no fields of its own and only wraps the SimpleInstantInteraction codec, because
   * the interaction holds no per-instance configuration.
   */
  public static final BuilderCodec<OpenWeaponRepairStationInteraction> CODEC =
      InteractionChain.of(OpenWeaponRepairStationInteraction.class, OpenWeaponRepairStationInteraction::new,
          BuilderCodec.builder(OpenWeaponRepairStationInteraction.class, OpenWeaponRepairStationInteraction::new,
              SimpleInstantInteraction.CODEC))
          .documentation(
              "Opens the weapon repair station with one repair slot and the player's material inventory.")
          .build();

  /**
   * Server is the data source, because opening the page needs nothing from the client.
   */
  @Nonnull
  @Override
  public WaitForDataFrom getWaitForDataFrom() {
    return WaitForDataFrom.Server;
  }

  @Override
  protected void firstRun(
      @Nonnull final InteractionType interactionType,
      @Nonnull final InteractionContext interactionContext,
      @Nonnull final CooldownHandler cooldownHandler) {
    final CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
    final Ref<EntityStore> ref = interactionContext.getEntity();
    // Without a command buffer or entity there is no way to read components, so the interaction
    // fails instead of throwing.
    if (commandBuffer == null || ref == null) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }

    final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
    final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
    // Both components are needed: Player gives the page manager and inventory, and PlayerRef is
    // handed to the page.
    if (player == null || playerRef == null) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }
    final PageManager pageManager = player.getPageManager();
    final ItemContainer inventory = PlayerInventoryAccess.getCombinedBackpackStorageHotbar(player);

    // A custom page that is already open is left in place rather than replaced. A null combined
    // inventory leaves the page nothing to draw materials from, so both cases fail.
    if (pageManager.getCustomPage() != null || inventory == null) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }

    // Each open builds a new single-slot container, so the repair slot belongs to this page
    // instance alone and is not shared between players or visits.
    final ItemContainer repairSlot = new SimpleItemContainer((short) 1);
    final ContainerWindow containerWindow = new ContainerWindow(repairSlot);
    final WeaponRepairStationPage page = new WeaponRepairStationPage(ref, playerRef, containerWindow, inventory);
    // The container window is passed with the page so the repair slot opens together with the
    // page.
    final boolean opened = pageManager.openCustomPageWithWindows(ref, ref.getStore(), page,
        new Window[] {containerWindow});
    // The page manager can refuse the open, and that refusal is reported as a failed interaction.
    if (!opened) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }
    InteractionStateSupport.finish(interactionContext);
  }
}
