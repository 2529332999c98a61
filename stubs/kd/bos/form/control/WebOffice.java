// Stand-in for the host platform's class of this name: an office document viewer in the page.
package kd.bos.form.control;

public class WebOffice extends Control {
    public void openAll(String url, String fileName) {
        print("weboffice", "opens " + fileName + " from " + url);
    }
}
