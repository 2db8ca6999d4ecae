// Stand-in for the Hytale server API (not the real server): the component of a connected player.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import standin.ClientOutput;
import standin.MessageText;

import java.util.UUID;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = EntityStore.REGISTRY.registerComponent(PlayerRef.class, null);
    private final UUID uuid;
    private final String username;
    private volatile Ref<EntityStore> reference;
    private volatile boolean connected = true;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    public boolean isValid() { return connected && reference != null && reference.isValid(); }

    public void disconnect() { connected = false; }

    /**
     * Prints the rendered message through ClientOutput, unlike the Hytale server, which sends the
     * message over the player's connection to their client.
     */
    public void sendMessage(Message message) { ClientOutput.print("[to " + username + "] " + MessageText.render(message)); }
}
