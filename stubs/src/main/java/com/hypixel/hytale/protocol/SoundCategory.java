// Stand-in for the Hytale server API (not the real server): sound categories.
package com.hypixel.hytale.protocol;

public enum SoundCategory { SFX, UI, Music, Ambient }
