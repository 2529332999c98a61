// Stand-in for the host platform's class of this name: the root panel of a form.
package kd.bos.form.container;

public class FormRoot extends Container {
}
