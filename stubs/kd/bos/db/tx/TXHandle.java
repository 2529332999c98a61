// Stand-in for the host platform's class of this name: a database transaction; the outermost one
// puts the store back as it was when it is closed after markRollback.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void commit() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
