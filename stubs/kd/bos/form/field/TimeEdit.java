// Stand-in for the host platform's class of this name: the editor of a time-of-day field (seconds).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TimeEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        print("caption", String.valueOf(caption));
    }
}
