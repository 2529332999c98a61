/*
 * Batch-input dialog whose OK button returns status "B", the chosen change way and the chosen
 * auditor's id to the opener, then closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 银行卡变更批量录入弹窗：确定时将变更方式（acctmodifyway）与指定处理人（auditor，用户id）返回给银行卡变更页面，
 * 状态（status）为B时页面才将其写入所选行
 */
public class AuditorBatchInputPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            DynamicObject auditor = (DynamicObject) this.getModel().getValue("auditor");
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("status", "B");
            returnData.put("acctmodifyway", this.getModel().getValue("acctmodifyway"));
            // An empty auditor field is returned as null instead of an id, so the map always
            // contains the auditor key.
            returnData.put("auditor", auditor == null ? null : auditor.getLong("id"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
