// Stand-in for the host platform's class of this name: the base of print template plugins; the print engine fires its events.
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;

public class AbstractPrintSeniorPlugin {
    private Map<String, Object> extParam = new HashMap<>();

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam == null ? new HashMap<>() : extParam;
    }

    public void beforeInitDataVisitor(DataVisitorEvent event) {
    }

    public void afterLoadData(AfterLoadDataEvent event) {
    }

    public void loadCustomData(CustomDataLoadEvent event) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent event) {
    }
}
