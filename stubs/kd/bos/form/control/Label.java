// Stand-in for the host platform's class of this name: a text label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        if (text == null ? this.text != null : !text.equals(this.text)) {
            print("text", "= " + text);
        }
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
