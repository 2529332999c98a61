// Stand-in for the host platform's class of this name: a transaction; the in-memory store has written each row already, so a rollback is only logged.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            kd.bos.host.Host.print("tx", "rolled back (rows already written stay)");
        }
    }
}
