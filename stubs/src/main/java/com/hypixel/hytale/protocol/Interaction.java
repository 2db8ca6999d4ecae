// Stand-in for the Hytale server API (not the real server): base of the interaction packets sent to clients.
package com.hypixel.hytale.protocol;

public abstract class Interaction {
}
