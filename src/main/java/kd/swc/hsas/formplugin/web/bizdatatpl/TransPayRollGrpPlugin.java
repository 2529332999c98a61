/*
 * Acts after the donothing_ok operation runs and ignores every other operation. It checks that the
 * payroll group and the effective date are filled. It then returns the group id and both dates as
 * strings to the opener and closes.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 按生效日期转移（hsas_transpayrollgrp）：确定时将所选薪资核算组、生效日期、失效日期返回给循环业务数据列表；
 * 薪资核算组、生效日期必录，未填时提示且不返回
 */
public class TransPayRollGrpPlugin extends SWCDataBaseEdit {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"donothing_ok".equals(args.getOperateKey())) {
            return;
        }
        DynamicObject payRollGroup = (DynamicObject) this.getModel().getValue("payrollgroup");
        // If either required field is empty, only a tip is shown: nothing is returned and the
        // dialog stays open.
        if (payRollGroup == null || this.getModel().getValue("bsed") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“薪资核算组”和“生效日期”。", "TransPayRollGrpPlugin_0",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Map<String, String> resultMap = new HashMap<>(4);
        resultMap.put("operate", "ok");
        // The id is turned into a string because the result map holds only strings.
        resultMap.put("payRollGroupId", String.valueOf(payRollGroup.getLong("id")));
        resultMap.put("bsed", SWCDateTimeUtils.format((Date) this.getModel().getValue("bsed"), "yyyy-MM-dd"));
        // bsled is not checked above, so it may be empty when it is formatted here.
        resultMap.put("bsled", SWCDateTimeUtils.format((Date) this.getModel().getValue("bsled"), "yyyy-MM-dd"));
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
}
