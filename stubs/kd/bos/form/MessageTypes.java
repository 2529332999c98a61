// Stand-in for the host platform's class of this name: the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
