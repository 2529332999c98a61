// Stand-in for the host platform's class of this name: asks a count for distinct values.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }

    private WithDistinctable() {
    }
}
