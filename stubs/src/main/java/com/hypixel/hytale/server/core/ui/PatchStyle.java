// Stand-in for the Hytale server API (not the real server): a textured UI background.
package com.hypixel.hytale.server.core.ui;

import org.bson.BsonDocument;
import org.bson.BsonString;

public class PatchStyle {
    private final Value<String> texturePath;
    private Value<String> color;

    public PatchStyle(Value<String> texturePath) { this.texturePath = texturePath; }

    public PatchStyle setColor(Value<String> color) {
        this.color = color;
        return this;
    }

    public String getTexturePath() { return texturePath == null ? null : texturePath.get(); }

    public BsonDocument toBson() {
        BsonDocument doc = new BsonDocument();
        if (getTexturePath() != null) doc.put("TexturePath", new BsonString(getTexturePath()));
        if (color != null && color.get() != null) doc.put("Color", new BsonString(color.get()));
        return doc;
    }
}
