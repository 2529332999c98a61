// Stand-in for the host platform's class of this name: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
