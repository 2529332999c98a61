// Stand-in for the host platform's class of this name: a button.
package kd.bos.form.control;

public class Button extends Control {
}
