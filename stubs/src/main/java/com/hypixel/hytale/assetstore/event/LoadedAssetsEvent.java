// Stand-in for the Hytale server API (not the real server): raised after assets of a class were loaded.
package com.hypixel.hytale.assetstore.event;

public class LoadedAssetsEvent {
    private final Class<?> assetClass;
    private final boolean initial;

    public LoadedAssetsEvent(Class<?> assetClass, boolean initial) {
        this.assetClass = assetClass;
        this.initial = initial;
    }

    public Class<?> getAssetClass() {
        return assetClass;
    }

    public boolean isInitial() {
        return initial;
    }
}
