// Stand-in for the host platform's class of this name: the template workbook just before it is
// downloaded, for an import plugin to change.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownLoadTemplateEvent extends EventObject {
    private final SXSSFWorkbook wb;

    public DownLoadTemplateEvent(Object source, SXSSFWorkbook wb) {
        super(source);
        this.wb = wb;
    }

    public DownLoadTemplateEvent(Object source) {
        this(source, null);
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
