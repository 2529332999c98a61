// Stand-in for the host platform's class of this name: files uploaded; their temporary urls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    private static final long serialVersionUID = 1L;

    public UploadEvent(Object source, Object[] urls) {
        this(source, urls, null);
    }
}
