// Stand-in for the host platform's class of this name: the operation context a pool thread carries along.
package kd.bos.context;

public class OperationContext {
    private static final OperationContext CURRENT = new OperationContext();

    public static OperationContext get() {
        return CURRENT;
    }
}
