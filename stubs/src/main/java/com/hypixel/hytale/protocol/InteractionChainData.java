// Stand-in for the Hytale server API (not the real server): per-chain data sent with a chain (copied when a chain starts another).
package com.hypixel.hytale.protocol;

public class InteractionChainData {
    public InteractionChainData() {
    }

    public InteractionChainData(InteractionChainData other) {
    }
}
