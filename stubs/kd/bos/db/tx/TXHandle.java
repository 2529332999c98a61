// Stand-in for the host platform's class of this name: a transaction scope; marked for rollback, it
// is printed as rolled back when closed.
package kd.bos.db.tx;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Host.print("tx", "rolled back");
        }
    }
}
