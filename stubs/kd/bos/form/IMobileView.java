// Stand-in for the host platform's class of this name: marks a view shown on a mobile device (none are, here).
package kd.bos.form;

public interface IMobileView extends IFormView {
}
