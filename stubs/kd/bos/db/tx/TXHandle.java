// Stand-in for the host platform's class of this name: a transaction; the in-memory store writes at
// once, so a rollback is only recorded and reported.
package kd.bos.db.tx;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            Host.print("tx", "rolled back");
        }
    }
}
