// Stand-in for the host platform's class of this name: the base of form operations.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
