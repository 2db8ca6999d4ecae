// Stand-in for the Hytale server API (not the real server): a system ordering dependency.
package com.hypixel.hytale.component.dependency;

public abstract class Dependency<E> {
}
