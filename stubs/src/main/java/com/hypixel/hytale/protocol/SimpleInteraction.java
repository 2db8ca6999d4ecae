// Stand-in for the Hytale server API (not the real server): packet of a simple interaction: asset indexes of its next and failed interactions.
package com.hypixel.hytale.protocol;

public class SimpleInteraction extends Interaction {
    public int next;
    public int failed;
}
