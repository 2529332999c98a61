// Stand-in for the application's list plugin of the bank-card picker (hsas_perbankcardadd), which is not part of this
// module: opened from the assign-bank-card form (custom parameter acctmodifyway 4), the list hands back the chosen
// card's source version id and the entry row it was opened for, as that form reads them.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class PerBankCardAddList extends AbstractListPlugin {
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormShowParameter show = getView().getFormShowParameter();
        ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
        if (row == null || !Integer.valueOf(4).equals(show.getCustomParam("acctmodifyway"))) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("isOk", Boolean.TRUE);
        data.put("perBankCardSourceVId", Store.get("hrpi_perbankcard", row.getPrimaryKeyValue()).getLong("sourcevid"));
        data.put("currentRowIndex", show.getCustomParam("currentrowindex"));
        getView().returnDataToParent(data);
    }
}
