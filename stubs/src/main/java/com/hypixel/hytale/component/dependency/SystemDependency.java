// Stand-in for the Hytale server API (not the real server): runs a system BEFORE or AFTER the systems of a class.
package com.hypixel.hytale.component.dependency;

public class SystemDependency<E> extends Dependency<E> {
    private final Order order;
    private final Class<?> systemClass;

    public SystemDependency(Order order, Class<?> systemClass) {
        this.order = order;
        this.systemClass = systemClass;
    }

    public Order getOrder() { return order; }

    public Class<?> getSystemClass() { return systemClass; }
}
