// Stand-in for the Hytale server API (not the real server): result of a container operation.
package com.hypixel.hytale.server.core.inventory.transaction;

public interface Transaction {
    boolean succeeded();
}
