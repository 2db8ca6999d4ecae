// Stand-in for the Hytale server API (not the real server): a list of transactions that succeeds when all do.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public class ListTransaction<T> {
    private final boolean succeeded;
    private final List<T> list;

    public ListTransaction(boolean succeeded, List<T> list) {
        this.succeeded = succeeded;
        this.list = list;
    }

    public boolean succeeded() {
        return succeeded;
    }

    public List<T> getList() {
        return list;
    }
}
