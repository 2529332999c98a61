// Stand-in for the host platform's interface of this name: hears files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void upload(UploadEvent uploadEvent) {
    }
}
