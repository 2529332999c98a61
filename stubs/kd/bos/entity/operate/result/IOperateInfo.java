// Stand-in for the host platform's class of this name: one row's error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
