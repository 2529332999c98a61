// Stand-in for the host platform's class of this name: a transaction scope. The in-memory store writes
// at once; a rollback mark is printed when made and when the scope closes.
package kd.bos.db.tx;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        rollback = true;
        Host.print("tx", "rollback marked");
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
        if (rollback) {
            Host.print("tx", "rolled back");
        }
    }

    private final Object snapshot;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void commit() {
    }
}
