// Stand-in for the host platform's class of this name: listens to files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent uploadEvent);
}
