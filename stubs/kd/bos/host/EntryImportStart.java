// Stand-in for the host platform's import settings form (the window an entry import opens with):
// its import type field (importtype) takes the first of the types offered; once bound it hands the
// entry page's import plugin (IDataPort) to the import window, where the runner's upload verb sends the sheet.
package kd.bos.host;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.formplugin.imports.IDataPort;

public class EntryImportStart extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String types = (String) getView().getFormShowParameter().getCustomParam("showImportType");
        if (types != null && !types.isEmpty()) {
            getModel().setValue("importtype", types.split(",")[0]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView entryView = getView().getView((String) getView().getFormShowParameter().getCustomParam("entryview"));
        IDataPort port = null;
        for (AbstractFormPlugin plugin : ((FormView) entryView).getPlugins()) {
            if (plugin instanceof IDataPort) {
                port = (IDataPort) plugin;
            }
        }
        EntryImports.open(entryView, port, getView().getFormShowParameter().getCaption(), this);
    }
}
