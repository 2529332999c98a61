// Stand-in for the host platform's class of this name: an image control.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        print("image", "= " + url);
    }

    public String getUrl() {
        return url;
    }
}
