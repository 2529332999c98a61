// Stand-in for the host platform's class of this name: a combo field on a form.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    /** Enables or disables the field in one entry row. */
    public void setEnable(String lockKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
