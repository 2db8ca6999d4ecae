/*
 * Plays a weapon's fire sound: a non-positional sound for the shooter and, when configured, a
 * positional world sound for everyone else nearby. Two configured sound event ids are trimmed and
 * turned into asset indices, with 0 meaning no usable sound. The interaction fails only when both
 * indices are 0. When one index is missing, the shooter's sound falls back to the other. The
 * attachment resolver supplies a single volume modifier that both playbacks use.
 */
package com.quadara.hygunsplugin.interactions.weapon;

import com.dalvania.core.support.hytale.PlayerRefAccess;
import com.dalvania.core.support.interaction.InteractionChain;
import com.dalvania.core.support.interaction.InteractionStateSupport;
import com.dalvania.core.support.interaction.InteractionValue;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.quadara.hygunsplugin.HygunsPluginMain;
import com.quadara.hygunsplugin.gameplay.attachments.AttachmentFireSoundSettingsResolver;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Plays local and world weapon fire sound events with attachment-driven volume modifiers.
 */
public class PlayWeaponFireSoundInteraction extends SimpleInstantInteraction {
  public static final String KEY = HygunsPluginMain.key("PlayWeaponFireSound");
  /**
   * The codec exposes the two ids as the WorldSoundEventId and LocalSoundEventId string fields, on
   * top of the inherited SimpleInstantInteraction fields.
   */
  public static final BuilderCodec<PlayWeaponFireSoundInteraction> CODEC = InteractionChain
      .of(PlayWeaponFireSoundInteraction.class, PlayWeaponFireSoundInteraction::new,
          BuilderCodec.builder(PlayWeaponFireSoundInteraction.class, PlayWeaponFireSoundInteraction::new,
              SimpleInstantInteraction.CODEC))
      .inheritedField("WorldSoundEventId", Codec.STRING,
          interaction -> interaction.worldSoundEventId)
      .inheritedField("LocalSoundEventId", Codec.STRING,
          interaction -> interaction.localSoundEventId)
      .documentation("Plays weapon fire sounds with attachment-driven volume modifiers.")
      .build();

  /**
   * These hold the raw configured ids. resolveId turns null or blank values into null before
   * lookup, so they map to index 0.
   */
  private final InteractionValue<String> worldSoundEventId = new InteractionValue<>("");
  private final InteractionValue<String> localSoundEventId = new InteractionValue<>("");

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
    if (commandBuffer == null || ref == null) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }

    // Only entities with a valid PlayerRef can hear the local sound, so any other entity fails the
    // interaction here.
    final PlayerRef playerRef = PlayerRefAccess.getValid(ref, commandBuffer);
    if (playerRef == null) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }

    final int worldSoundIndex = soundEventIndex(resolveId(worldSoundEventId.get()));
    final int localSoundIndex = soundEventIndex(resolveId(localSoundEventId.get()));
    // One usable sound is enough to proceed, and the missing one is filled in below.
    if (worldSoundIndex == 0 && localSoundIndex == 0) {
      InteractionStateSupport.fail(interactionContext);
      return;
    }

    // Fallback example: with world index 12 and local index 0, the shooter gets 12 for both slots.
    // With world index 0 and local index 7, both slots get 7, and no 3D sound plays because the
    // world index is 0.
    final int localPlayerWorldSoundIndex = worldSoundIndex != 0 ? worldSoundIndex : localSoundIndex;
    final int localPlayerLocalSoundIndex = localSoundIndex != 0 ? localSoundIndex : localPlayerWorldSoundIndex;
    // The modifier is resolved once, keyed by the local sound index, and the same value is then
    // applied to both the local sound and the 3D sound.
    final float volumeModifier = AttachmentFireSoundSettingsResolver
        .resolveAndConsumeVolumeModifier(interactionContext, ref, localPlayerLocalSoundIndex);
    SoundUtil.playLocalPlayerSoundEvent(
        playerRef,
        localPlayerLocalSoundIndex,
        localPlayerWorldSoundIndex,
        SoundCategory.SFX,
        volumeModifier,
        1.0F);

    // The 3D sound needs an actual world id, not a fallback. Its filter skips the firing entity,
    // which has already heard its own local playback.
    if (worldSoundIndex != 0) {
      final Vector3d position = position(commandBuffer, ref);
      SoundUtil.playSoundEvent3d(
          worldSoundIndex,
          SoundCategory.SFX,
          position.x,
          position.y,
          position.z,
          volumeModifier,
          1.0F,
          target -> !target.equals(ref),
          commandBuffer);
    }

    InteractionStateSupport.finish(interactionContext);
  }

  /**
   * Unknown ids and null ids both give 0, the same value firstRun treats as no sound.
   */
  private static int soundEventIndex(@Nullable final String id) {
    return id != null ? SoundEvent.getAssetMap().getIndexOrDefault(id, 0) : 0;
  }

  @Nullable
  private static String resolveId(@Nullable final String raw) {
    // Trimming lets padded ids in configuration still match asset keys.
    if (raw == null || raw.isBlank()) {
      return null;
    }
    return raw.trim();
  }

  /**
   * The position is copied into a new vector. An entity without a transform falls back to a
   * default-constructed vector, which places the sound at the origin.
   */
  private static Vector3d position(@Nonnull final CommandBuffer<EntityStore> commandBuffer, @Nonnull final Ref<EntityStore> ref) {
    final TransformComponent transform = commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
    return transform != null ? new Vector3d(transform.getPosition()) : new Vector3d();
  }
}
