// Stand-in for the host platform's class of this name: a control showing HTML.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        print("html", content);
    }
}
