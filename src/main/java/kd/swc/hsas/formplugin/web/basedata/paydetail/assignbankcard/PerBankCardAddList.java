package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行卡列表（hsas_perbankcardadd）：从补充银行卡页面打开时（acctmodifyway 4），返回所选银行卡的来源版本id及打开时的分录行
 */
public class PerBankCardAddList extends AbstractListPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (row == null || !Integer.valueOf(4).equals(showParameter.getCustomParam("acctmodifyway"))) {
            return;
        }
        DynamicObject perBankCard = new SWCDataServiceHelper("hrpi_perbankcard").queryOne("sourcevid", row.getPrimaryKeyValue());
        Map<String, Object> returnData = new HashMap<>(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("perBankCardSourceVId", perBankCard.getLong("sourcevid"));
        returnData.put("currentRowIndex", showParameter.getCustomParam("currentrowindex"));
        this.getView().returnDataToParent(returnData);
    }
}
