// Stand-in for the host platform's class of this name: a code editor control holding a text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (text == null ? this.text != null : !text.equals(this.text)) {
            print("text", "= " + text);
        }
        this.text = text;
    }
}
