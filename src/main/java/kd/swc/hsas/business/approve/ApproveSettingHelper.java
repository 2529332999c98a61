package kd.swc.hsas.business.approve;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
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

    /**
     * 概览预览：启用的概览行依次显示为“显示名称：取值字段（取值方式）”
     */
    public static void setPreviewText(IFormView view, DynamicObjectCollection overviewEntryEntity) {
        StringJoiner text = new StringJoiner("；");
        for (DynamicObject overview : overviewEntryEntity) {
            if (!overview.getBoolean("isenable")) {
                continue;
            }
            String valueType = overview.getString("valuetype");
            text.add(overview.getString("displayname") + "：" + overview.getString("fieldvalue")
                + (valueType == null || valueType.isEmpty() ? "" : "（" + valueType + "）"));
        }
        Label label = view.getControl("previewtext");
        label.setText(text.toString());
    }

    /**
     * 发放明细可选字段：显示名称 -> 发放明细字段
     */
    public static Map<String, String> getPayDetailFieldNameMap() {
        Map<String, String> fields = new LinkedHashMap<>(8);
        fields.put("收款人", "payee");
        fields.put("开户银行", "bank");
        fields.put("银行账号", "bankcard");
        fields.put("发放方式", "paytype");
        fields.put("实发金额", "netsalary");
        return fields;
    }
}
