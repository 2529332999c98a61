// Stand-in for the host platform's class of this name: the base of a form's operations, known by key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();

    public abstract kd.bos.dataentity.OperateOption getOption();
}
