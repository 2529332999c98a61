// Stand-in for the host platform's class of this name: a label built at runtime.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private int fontSize;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
