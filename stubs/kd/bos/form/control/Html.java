// Stand-in for the host platform's class of this name: a block of HTML on a form; its content is printed.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        print("html", content);
    }

    public String getContent() {
        return content;
    }
}
