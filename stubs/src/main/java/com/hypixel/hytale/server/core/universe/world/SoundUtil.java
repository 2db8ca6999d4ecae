// Stand-in for the Hytale server API (not the real server): plays sounds by printing them.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.ClientOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Each method here only prints a line through ClientOutput, unlike the Hytale server, which sends
 * sound packets to the players' clients.
 */
public final class SoundUtil {
    private SoundUtil() {}

    private static String id(int index) {
        SoundEvent event = index <= 0 ? null : SoundEvent.getAssetMap().getAsset(index);
        return event != null ? event.getId() : "#" + index;
    }

    private static String name(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = ref == null || !ref.isValid() ? null : accessor.getComponent(ref, PlayerRef.getComponentType());
        return player != null ? player.getUsername() : "entity";
    }

    public static void playSoundEvent2d(Ref<EntityStore> ref, int index, SoundCategory category, ComponentAccessor<EntityStore> accessor) {
        if (index <= 0) return;
        ClientOutput.print("sound " + id(index) + " 2d " + category + " to " + name(ref, accessor));
    }

    public static void playLocalPlayerSoundEvent(PlayerRef playerRef, int localIndex, int worldIndex, SoundCategory category,
                                                 float volume, float pitch) {
        int index = localIndex > 0 ? localIndex : worldIndex;
        if (index <= 0) return;
        ClientOutput.print("sound " + id(index) + " local " + category + " volume " + volume + " pitch " + pitch
            + " to " + playerRef.getUsername());
    }

    public static void playSoundEvent3d(int index, SoundCategory category, double x, double y, double z, float volume,
                                        float pitch, Predicate<Ref<EntityStore>> listeners, ComponentAccessor<EntityStore> accessor) {
        if (index <= 0) return;
        List<String> heardBy = new ArrayList<>();
        for (PlayerRef p : Universe.get().getPlayers()) {
            Ref<EntityStore> ref = p.getReference();
            if (ref != null && ref.isValid() && (listeners == null || listeners.test(ref))) heardBy.add(p.getUsername());
        }
        ClientOutput.print(String.format(java.util.Locale.ROOT, "sound %s 3d %s at (%.2f, %.2f, %.2f) volume %s pitch %s heard by %s",
            id(index), category, x, y, z, volume, pitch, heardBy));
    }
}
