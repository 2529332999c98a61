// Stand-in for the host platform's class of this name: a payroll list limited to the rows of the
// organisations where the user may query the list's entity.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SWCAdminOrgPermList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", getView().getEntityId(), "47150e89000000ac");
        if (!orgs.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter("org.id", "in", orgs.getHasPermOrgs()));
        }
    }
}
