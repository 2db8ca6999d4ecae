// Stand-in for the Hytale server API (not the real server): an event sent to one entity.
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {
}
