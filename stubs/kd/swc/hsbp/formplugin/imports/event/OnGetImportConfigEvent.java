// Stand-in for the host platform's class of this name: lets an import plugin give its import settings.
package kd.swc.hsbp.formplugin.imports.event;

import kd.swc.hsbp.business.export.entity.ImportConfig;

public class OnGetImportConfigEvent {
    private ImportConfig importConfig;

    public ImportConfig getImportConfig() {
        return importConfig;
    }

    public void setImportConfig(ImportConfig importConfig) {
        this.importConfig = importConfig;
    }

    private Object source;

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
