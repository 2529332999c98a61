// Stand-in for the host platform's class of this name: the editor of a text field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit implements kd.bos.form.TipsSupport {
    public void setCaption(LocaleString caption) {
        print("caption", caption == null ? null : caption.toString());
    }

    @Override
    public void addTips(kd.bos.entity.Tips tips) {
        print("tips", tips.getContent() == null ? "" : tips.getContent().toString());
    }
}
