// Stand-in for the host platform's class of this name: a decimal field on a form.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    /** Enables or disables the field in one entry row. */
    public void setEnable(String lockKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    /** Sets the field's caption. */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        print("caption", "= " + caption.getLocaleValue());
    }
}
