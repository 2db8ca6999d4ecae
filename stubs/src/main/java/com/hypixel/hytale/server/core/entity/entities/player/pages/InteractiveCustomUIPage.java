// Stand-in for the Hytale server API (not the real server): a custom page whose bound events are decoded with its codec and handled.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonDocument;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventDataCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument payload) {
        handleDataEvent(ref, store, eventDataCodec.decode(payload, EmptyExtraInfo.EMPTY));
    }
}
