// Stand-in for the Hytale server API (not the real server): dependency order.
package com.hypixel.hytale.component.dependency;

public enum Order { BEFORE, AFTER }
