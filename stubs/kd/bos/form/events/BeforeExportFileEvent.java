// Stand-in for the host platform's class of this name: a list is about to export its rows to a file, whose name a plugin may set.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fileName;

    public BeforeExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
