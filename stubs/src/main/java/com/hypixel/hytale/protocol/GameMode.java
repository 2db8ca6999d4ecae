// Stand-in for the Hytale server API (not the real server): game modes.
package com.hypixel.hytale.protocol;

public enum GameMode { Adventure, Creative }
