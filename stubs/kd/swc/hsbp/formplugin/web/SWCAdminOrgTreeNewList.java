// Stand-in for the host platform's class of this name: a payroll list beside an admin-org tree, built from its tree model.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class SWCAdminOrgTreeNewList extends AbstractListPlugin {
    private final OrgTreeModel orgTreeModel;

    public SWCAdminOrgTreeNewList(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }
}
