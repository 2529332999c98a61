// Stand-in for the application's list plugin of the bank-account change bills (hsas_acctmodifybill), which is
// not part of this module: a list opened with the custom parameter defaultIds (bill ids) shows those bills only.
package kd.bos.host;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class AcctModifyBillList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<?> ids = (List<?>) getView().getFormShowParameter().getCustomParam("defaultIds");
        if (ids != null) {
            e.getQFilters().add(new QFilter("id", "in", ids));
        }
    }
}
