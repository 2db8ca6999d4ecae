// Stand-in for the Hytale server API (not the real server): the context-free ExtraInfo.
package com.hypixel.hytale.codec;

public final class EmptyExtraInfo extends ExtraInfo {
    public static final EmptyExtraInfo EMPTY = new EmptyExtraInfo();

    private EmptyExtraInfo() {
    }
}
