// Stand-in for the host platform's class of this name: opens transactions (the in-memory store writes at once).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
