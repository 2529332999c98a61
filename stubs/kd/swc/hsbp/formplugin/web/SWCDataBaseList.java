// Stand-in for the host platform's class of this name: the payroll base of base-data list plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public String getPluginName() {
        return getClass().getName();
    }
}
