// Stand-in for the host platform's class of this name: the editor of a text field; its button can be clicked.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit implements kd.bos.form.TipsSupport {
    public void setCaption(LocaleString caption) {
        print("caption", caption == null ? null : caption.toString());
    }

    @Override
    public void addTips(kd.bos.entity.Tips tips) {
        print("tips", tips.getContent() == null ? "" : tips.getContent().toString());
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
