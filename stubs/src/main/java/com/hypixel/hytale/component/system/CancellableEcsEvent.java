// Stand-in for the Hytale server API (not the real server): an entity event that can be cancelled.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
