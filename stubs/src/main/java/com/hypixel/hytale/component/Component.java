// Stand-in for the Hytale server API (not the real server): marker for ECS components (S unbounded; implementations declare their own clone()).
package com.hypixel.hytale.component;

public interface Component<S> extends Cloneable {
}
