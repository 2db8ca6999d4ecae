/*
 * Boots the plug-in through the JavaPlugin lifecycle. setup builds the core library context,
 * registers each interaction codec with the server's interaction codec, registers entity
 * components and systems, subscribes handlers on the core event bus and adds the command. start
 * performs the first content load, initialises the HUD coordinator and hooks into the WCHud mod
 * when its classes can be loaded. The interactions map is the state shared between phases: setup
 * fills it and shutdown unregisters the keys it holds. Content loads after the first come from the
 * LoadedAssetsEvent listener, on each non-initial load of Item assets.
 */
package com.quadara.hygunsplugin;

import com.dalvania.core.EnsCore;
import com.dalvania.core.EnsCoreContext;
import com.dalvania.core.events.EventBus;
import com.dalvania.core.events.EventPhase;
import com.dalvania.core.events.EventPriority;
import com.dalvania.core.gameplay.player.CorePlayerRemovedFromWorldEvent;
import com.dalvania.core.support.hytale.HeldItemAbilityOverrides;
import com.dalvania.core.support.hytale.RuneAbilityCasting;
import com.dalvania.wchud.api.WCHudApi;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.commands.HygunsCommand;
import com.quadara.hygunsplugin.content.registry.AssetRegistryLifecycleEventHandlers;
import com.quadara.hygunsplugin.content.registry.ContentRegistries;
import com.quadara.hygunsplugin.content.registry.GunRegistry;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentLifecycleEventHandlers;
import com.quadara.hygunsplugin.gameplay.durability.WeaponRepairJobTickSystem;
import com.quadara.hygunsplugin.gameplay.interaction.ProgrammaticInteractionRunner;
import com.quadara.hygunsplugin.gameplay.reload.ReloadLifecycleEventHandlers;
import com.quadara.hygunsplugin.gameplay.reload.ReloadManager;
import com.quadara.hygunsplugin.gameplay.tooltip.WeaponTooltipEventHandlers;
import com.quadara.hygunsplugin.gameplay.weapon.WeaponShotEventHandlers;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomEventHandlers;
import com.quadara.hygunsplugin.gameplay.zoom.ZoomManager;
import com.quadara.hygunsplugin.interactions.combat.CheckCombatStateInteraction;
import com.quadara.hygunsplugin.interactions.combat.CombatStateWieldingInteraction;
import com.quadara.hygunsplugin.interactions.combat.SetCombatStateInteraction;
import com.quadara.hygunsplugin.interactions.weapon.AttachmentsInstalledInteraction;
import com.quadara.hygunsplugin.interactions.weapon.FireWeaponInteraction;
import com.quadara.hygunsplugin.interactions.weapon.OpenAttachmentsInteraction;
import com.quadara.hygunsplugin.interactions.weapon.OpenWeaponRepairStationInteraction;
import com.quadara.hygunsplugin.interactions.weapon.PlayWeaponFireSoundInteraction;
import com.quadara.hygunsplugin.interactions.weapon.ReloadInteraction;
import com.quadara.hygunsplugin.interactions.weapon.SetItemStateInteraction;
import com.quadara.hygunsplugin.interactions.weapon.ToggleZoomInteraction;
import com.quadara.hygunsplugin.runtime.components.CombatStatesComponent;
import com.quadara.hygunsplugin.runtime.components.NpcWeaponRuntimeComponent;
import com.quadara.hygunsplugin.runtime.components.WeaponRepairJobComponent;
import com.quadara.hygunsplugin.runtime.components.ZoomStateComponent;
import com.quadara.hygunsplugin.runtime.item.core.ItemRuntimeEcs;
import com.quadara.hygunsplugin.ui.hud.AmmoHudEventHandlers;
import com.quadara.hygunsplugin.ui.hud.HudCoordinator;
import com.quadara.hygunsplugin.ui.hud.InputOverlayEventHandlers;
import com.quadara.hygunsplugin.ui.hud.WCHudStateProviders;
import com.quadara.hygunsplugin.ui.hud.systems.ActiveSlotHudUpdateSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plug-in's entry point, named as Main in manifest.json: wires the core library, registers
 * interactions, components, systems, event handlers and the command, and loads the content.
 */
public final class HygunsPluginMain extends JavaPlugin {
    /**
     * Prepended by key(): key("Reload") gives "HyGuns_Reload".
     */
    private static final String KEY_PREFIX = "HyGuns_";

    /**
     * Insertion order is kept, so codecs register in the order they are put below; the keys are
     * what shutdown unregisters.
     */
    private final Map<String, BuilderCodec<? extends Interaction>> interactions = new LinkedHashMap<>();

    public HygunsPluginMain(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Stable prefixed id for interaction Types, component ids and metadata keys. Persisted, so it
     * must never change.
     */
    @Nonnull
    public static String key(@Nonnull String name) {
        return KEY_PREFIX + name;
    }

    /**
     * The WCHud mod's API, or null when the mod is not installed.
     */
    @Nullable
    public static WCHudApi getWCHudApi() {
        try {
            // initialize=false only probes that the class can be loaded, without running its
            // static initialisers; LinkageError covers a class that is present but cannot be
            // linked.
            Class.forName("com.dalvania.wchud.api.WCHudApi", false, HygunsPluginMain.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
        // Reached only after the probe found the class.
        return WCHudApi.get();
    }

    @Override
    protected void setup() {
        // The core context carries this plug-in and its logger; bus is where the handlers below
        // are subscribed.
        EnsCore core = EnsCore.create(EnsCoreContext.builder(this).logger(getLogger()).build());
        EventBus bus = core.events();

        // Each KEY is the id its codec is registered under below; putting a second codec under an
        // existing KEY replaces the first, so only one of them would register.
        interactions.put(CheckCombatStateInteraction.KEY, CheckCombatStateInteraction.CODEC);
        interactions.put(CombatStateWieldingInteraction.KEY, CombatStateWieldingInteraction.CODEC);
        interactions.put(SetCombatStateInteraction.KEY, SetCombatStateInteraction.CODEC);
        interactions.put(AttachmentsInstalledInteraction.KEY, AttachmentsInstalledInteraction.CODEC);
        interactions.put(OpenAttachmentsInteraction.KEY, OpenAttachmentsInteraction.CODEC);
        interactions.put(OpenWeaponRepairStationInteraction.KEY, OpenWeaponRepairStationInteraction.CODEC);
        interactions.put(PlayWeaponFireSoundInteraction.KEY, PlayWeaponFireSoundInteraction.CODEC);
        interactions.put(SetItemStateInteraction.KEY, SetItemStateInteraction.CODEC);
        interactions.put(ReloadInteraction.KEY, ReloadInteraction.CODEC);
        interactions.put(FireWeaponInteraction.KEY, FireWeaponInteraction.CODEC);
        interactions.put(ToggleZoomInteraction.KEY, ToggleZoomInteraction.CODEC);
        // Registers each codec under its key, together with the class that codec reports through
        // getType.
        interactions.forEach((type, codec) -> Interaction.CODEC.register(type, codec.getType(), codec));

        // The four components registered here are the count the summary log line states.
        ComponentRegistryProxy<EntityStore> registry = getEntityStoreRegistry();
        CombatStatesComponent.registerComponent(registry);
        WeaponRepairJobComponent.registerComponent(registry);
        NpcWeaponRuntimeComponent.registerComponent(registry);
        ZoomStateComponent.registerComponent(registry);

        HeldItemAbilityOverrides abilityOverrides =
                new HeldItemAbilityOverrides(registry, stack -> GunRegistry.getSettings(stack) != null);
        abilityOverrides.registerSystems(registry);
        // Subscribed in the MUTATION phase at NORMAL priority; the string names the handler on the
        // bus.
        bus.subscribe(CorePlayerRemovedFromWorldEvent.class, EventPhase.MUTATION, EventPriority.NORMAL,
                "HeldItemAbilityOverrides.onPlayerRemovedFromWorld", abilityOverrides::onPlayerRemovedFromWorld);
        registry.registerSystem(new RuneAbilityCasting.StartSystem());
        registry.registerSystem(new ProgrammaticInteractionRunner.System());
        registry.registerSystem(new ActiveSlotHudUpdateSystem());
        registry.registerSystem(new ItemRuntimeEcs.TickSystem());
        registry.registerSystem(new WeaponRepairJobTickSystem());
        // ReloadManager registers its own system rather than taking the registry.
        ReloadManager.registerSystem();

        InputOverlayEventHandlers.register(bus);
        AmmoHudEventHandlers.register(bus);
        AssetRegistryLifecycleEventHandlers.register(bus);
        WeaponShotEventHandlers.register(bus);
        AttachmentLifecycleEventHandlers.register(bus);
        WeaponTooltipEventHandlers.register(bus);
        ZoomEventHandlers.register(bus);
        // ZoomManager's removal handler uses the same phase and priority as the ability overrides'
        // removal handler.
        bus.subscribe(CorePlayerRemovedFromWorldEvent.class, EventPhase.MUTATION, EventPriority.NORMAL,
                "ZoomManager.onPlayerRemovedFromWorld", ZoomManager::onPlayerRemovedFromWorld);
        ReloadLifecycleEventHandlers.register(bus);

        // Takes the plug-in itself rather than the core bus.
        HudCoordinator.registerPlayerEvents(this);
        getCommandRegistry().registerCommand(new HygunsCommand());
        // The start loads the content; later item reloads load it again.
        getEventRegistry().register(LoadedAssetsEvent.class, event -> {
            // The initial load is left to start(); each later load of Item assets reloads all
            // content with false as the second argument, where start passes true.
            if (!event.isInitial() && event.getAssetClass() == Item.class) {
                ContentRegistries.loadAll(getFile(), false);
            }
        });
        // The literal 4 matches the four registerComponent calls above and has to be kept in step
        // with them.
        getLogger().atInfo().log("Registered %d interaction types, 4 components, the /hyguns command and the event handlers",
                interactions.size());
    }

    @Override
    protected void start() {
        // Runs before HUD initialisation and the WCHud providers, so both start with the content
        // already loaded.
        ContentRegistries.loadAll(getFile(), true);
        getLogger().atInfo().log("Loaded the gun content from %s and the runtime mod roots", getFile());
        HudCoordinator.init(getLogger());
        WCHudApi wcHud = getWCHudApi();
        // Without the WCHud mod, only the provider registration is skipped.
        if (wcHud != null) {
            WCHudStateProviders.register(wcHud);
            getLogger().atInfo().log("Registered the WCHud state providers");
        }
    }

    @Override
    protected void shutdown() {
        // HUD teardown comes first, while the interaction types and event subscriptions are still
        // in place.
        HudCoordinator.shutdown();
        // Unregisters exactly the types setup put in the map.
        interactions.keySet().forEach(Interaction.CODEC::unregister);
        // Drops every subscription on the global event bus, not only those made in setup.
        EventBus.global().clear();
    }
}
