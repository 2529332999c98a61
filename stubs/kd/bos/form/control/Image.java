// Stand-in for the host platform's class of this name: an image control; it takes file uploads (runner: upload KEY FILE).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private String url;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setUrl(String url) {
        this.url = url;
        print("image", "= " + url);
    }

    public String getUrl() {
        return url;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
