// Stand-in for the host platform's class of this name: a control showing HTML content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        print("content", "= " + content);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
