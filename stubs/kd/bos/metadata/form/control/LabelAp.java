// Stand-in for the host platform's class of this name: a label built at runtime.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private boolean clickable;
    private int fontSize;
    private int shrink;
    private kd.bos.dataentity.entity.LocaleString width;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = width;
    }
}
