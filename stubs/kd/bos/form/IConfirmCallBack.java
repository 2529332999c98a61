// Stand-in for the host platform's interface of this name: a plugin that answers confirms.
package kd.bos.form;

public interface IConfirmCallBack {
}
