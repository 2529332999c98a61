// Stand-in for the host platform's class of this name: opens transaction scopes.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {
    /**
     * Joins the current scope here; the platform opens a separate transaction.
     */
    public static TXHandle requiresNew() {
        return required();
    }

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static TXHandle required() {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        return new TXHandle(depth == 0 ? Store.snapshot() : null);
    }

    static void end(TXHandle handle) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
    }
}
