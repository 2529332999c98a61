// Stand-in for the host platform's class of this name: a form opened on a mobile client.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
