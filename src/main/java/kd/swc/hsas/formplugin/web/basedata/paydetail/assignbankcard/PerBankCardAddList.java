/*
 * List plugin for choosing a bank card. Just before the list closes, it takes the currently
 * selected row and acts on the custom parameters the opener set. If paydetail is present, it
 * caches the card's details in the parent page's cache. If acctmodifyway is 4, it returns the
 * card's source version id together with the opener's row index. Both can happen in the same
 * close. Nothing is done when no row is selected.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行卡列表（hsas_perbankcardadd）：从补充银行卡页面打开时（acctmodifyway 4），返回所选银行卡的来源版本id及打开时的分录行；
 * 从银行卡变更页面打开时（paydetail），所选银行卡信息按 last+发放明细id+银行卡id 放入父页面缓存
 */
public class PerBankCardAddList extends AbstractListPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        if (row != null && showParameter.getCustomParam("paydetail") != null) {
            cacheLastBankInfo(showParameter.getCustomParam("paydetail"), row.getPrimaryKeyValue());
        }
        // The comparison uses Integer.valueOf(4), so only an Integer 4 matches; a Long or the
        // string "4" does not.
        if (row == null || !Integer.valueOf(4).equals(showParameter.getCustomParam("acctmodifyway"))) {
            return;
        }
        // The selected primary key is looked up as a hrpi_perbankcard id to read its source
        // version id.
        DynamicObject perBankCard = new SWCDataServiceHelper("hrpi_perbankcard").queryOne("sourcevid", row.getPrimaryKeyValue());
        Map<String, Object> returnData = new HashMap<>(3);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("perBankCardSourceVId", perBankCard.getLong("sourcevid"));
        returnData.put("currentRowIndex", showParameter.getCustomParam("currentrowindex"));
        this.getView().returnDataToParent(returnData);
    }

    private void cacheLastBankInfo(Object payDetailId, Object perBankCardId) {
        DynamicObject hrCard = new SWCDataServiceHelper("hrpi_perbankcard").queryOne("sourcevid", perBankCardId);
        // The hsas_perbankcard record is loaded by that source version id, not by the selected id.
        DynamicObject card = new SWCDataServiceHelper("hsas_perbankcard").queryOne("username,accountrelation,bankcardnum,bankdeposit",
            hrCard.getLong("sourcevid"));
        // 与变更页面的first缓存相同的键，引用字段存id
        JSONObject bankInfoJson = new JSONObject();
        bankInfoJson.put("receivername", card.getString("username"));
        bankInfoJson.put("payrollacrel", card.get("accountrelation.id"));
        bankInfoJson.put("bankaccount", card.getString("bankcardnum"));
        bankInfoJson.put("bebank", card.get("bankdeposit.id"));
        bankInfoJson.put("perbankcard", card.getLong("id"));
        // For example, paydetail 100 and selected card 200 give the key "last100200", and the
        // value is the JSON built above.
        this.getView().getParentView().getPageCache().put("last" + payDetailId + perBankCardId, bankInfoJson.toJSONString());
    }
}
