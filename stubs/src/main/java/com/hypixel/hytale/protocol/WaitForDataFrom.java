// Stand-in for the Hytale server API (not the real server): which side decides an interaction's result.
package com.hypixel.hytale.protocol;

public enum WaitForDataFrom {
    Client, Server, None
}
