// Stand-in for the host platform's class of this name: the operation column of a grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
