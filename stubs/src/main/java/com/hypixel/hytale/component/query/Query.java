// Stand-in for the Hytale server API (not the real server): which entities a system applies to.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Holder;

public interface Query<E> {
    boolean test(Holder<E> entity);

    static <E> Query<E> any() { return e -> true; }

    @SafeVarargs
    static <E> Query<E> and(Query<E>... parts) {
        return e -> {
            for (Query<E> q : parts) if (!q.test(e)) return false;
            return true;
        };
    }
}
