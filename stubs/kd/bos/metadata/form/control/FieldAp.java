// Stand-in for the host platform's class of this name: the layout of a field placed on a panel.
package kd.bos.metadata.form.control;

public class FieldAp extends EntryFieldAp {
    public void setFontSize(int fontSize) {
    }
}
