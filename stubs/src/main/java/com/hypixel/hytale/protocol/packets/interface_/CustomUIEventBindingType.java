// Stand-in for the Hytale server API (not the real server): client UI events a page can bind.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating, RightClicking, DoubleClicking, MouseEntered, MouseExited, ValueChanged, Dropped, SlotMouseDragCompleted
}
