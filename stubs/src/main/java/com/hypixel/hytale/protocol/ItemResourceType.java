// Stand-in for the Hytale server API (not the real server): a resource type an item counts as (e.g. for recipes).
package com.hypixel.hytale.protocol;

public class ItemResourceType {
    public String id;

    public ItemResourceType() {
    }

    public ItemResourceType(String id) {
        this.id = id;
    }
}
