// Stand-in for the host platform's class of this name: a question-mark hint; its text is printed.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setConent(String content) {
        print("hint", content);
    }

    public void setContent(Long promptId, String content) {
        print("hint", content);
    }
}
