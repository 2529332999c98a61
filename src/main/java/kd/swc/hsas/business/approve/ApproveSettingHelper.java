package kd.swc.hsas.business.approve;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资审批单模板设置帮助类
 */
public class ApproveSettingHelper {

    private static final String TPL_ENTITY = "hsas_approvebilltpl";

    /**
     * 取消共享：返回本来就未共享的模板数
     */
    public static int setShareScheme(List<Long> tplIds) {
        return setShare(tplIds, false);
    }

    /**
     * 共享：返回本来就已共享的模板数
     */
    public static int setHasShareScheme(List<Long> tplIds) {
        return setShare(tplIds, true);
    }

    private static int setShare(List<Long> tplIds, boolean share) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TPL_ENTITY);
        DynamicObject[] tpls = helper.query("id,isshare", new QFilter[]{new QFilter("id", "in", tplIds)});
        int unchanged = 0;
        for (DynamicObject tpl : tpls) {
            if (tpl.getBoolean("isshare") == share) {
                unchanged++;
            } else {
                tpl.set("isshare", share);
                helper.updateOne(tpl);
            }
        }
        return unchanged;
    }

    /**
     * 操作结果弹窗
     */
    public static FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", message);
        return parameter;
    }
}
