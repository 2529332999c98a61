// Stand-in for the host platform's class of this name: a transaction scope. The in-memory store has no
// transactions; a rollback mark is printed.
package kd.bos.db.tx;

import kd.bos.host.Host;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
        Host.print("tx", "rollback marked");
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }

    private final Object snapshot;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void commit() {
    }
}
