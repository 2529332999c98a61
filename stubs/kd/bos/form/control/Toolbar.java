// Stand-in for the host platform's class of this name: a toolbar; its item clicks go to the item click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files uploaded through the toolbar (name and temporary url each): beforeUpload, then afterUpload. */
    public void upload(java.util.List<java.util.Map<String, Object>> files) {
        Object[] urls = files.stream().map(file -> file.get("url")).toArray();
        for (kd.bos.form.control.events.UploadListener listener : new java.util.ArrayList<>(uploadListeners)) {
            listener.beforeUpload(new kd.bos.form.control.events.BeforeUploadEvent(this, files));
            listener.afterUpload(new kd.bos.form.control.events.UploadEvent(this, urls, key));
        }
    }
}
