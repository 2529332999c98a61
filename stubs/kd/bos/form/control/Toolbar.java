// Stand-in for the host platform's class of this name: a toolbar; its item clicks go to the item click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
