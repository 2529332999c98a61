/*
 * Edit plugin for a salary report display scheme that, after the data loads, copies each row's
 * dimension flag into its field tag and spreads the JSON advance-info string over matching header
 * fields. Field-tag enablement is then recomputed by SalaryRptService after binding, when freeze
 * changes, and after a successful add or remove of columns.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪酬报表显示方案高级配置插件
 */
public class SchemeAdvanceInfoAndFieldTagPlugin extends SWCDataBaseEdit {

    /**
     * 加载数据后设置字段标签及高级设置值
     */
    @Override
    public void afterLoadData(final EventObject e) {
        // Both steps write into the model after loading, so the values are in place when the view
        // binds.
        setFieldTagVal();
        setAdvanceInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The base binding runs first, so the enablement is applied to the bound view.
        SalaryRptService.setFieldTagEnable(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only a change to freeze affects which field tags are enabled; other fields are ignored.
        switch (fieldKey) {
            case "freeze":
                SalaryRptService.setFieldTagEnable(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // A missing result ends handling, and a failed operation leaves enablement unchanged.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            switch (operateKey) {
                case "do_addcolumn":
                case "do_removecolumn":
                    SalaryRptService.setFieldTagEnable(this.getView());
                    break;
                default:
                    break;
            }
        }
    }

    private void setFieldTagVal() {
        DynamicObject dataEntity = getView().getModel().getDataEntity();

        DynamicObjectCollection fieldEntry = dataEntity.getDynamicObjectCollection("entryentity");

        for (DynamicObject fieldDyn : fieldEntry) {
            String isDimension = fieldDyn.getString("isdimension");
            // Rows with an empty or "0" flag keep their current tag; any other value is copied as
            // is, e.g. "1" becomes fieldtag "1".
            if (StringUtils.isEmpty(isDimension) || StringUtils.equals(isDimension, "0")) {
                continue;
            }
            fieldDyn.set("fieldtag", isDimension);
        }
    }

    /**
     * 设置advance info 字段值
     */
    private void setAdvanceInfo() {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        String advanceInfoStr = dataEntity.getString("advanceinfo");
        if (StringUtils.isEmpty(advanceInfoStr)) {
            return;
        }
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // Without a property list no key can be matched, so nothing is set.
        if (properties == null) {
            return;
        }
        // The stored string is parsed as a JSON object into a map of keys to values.
        Map<String, Object> advanceInfoMap = (Map<String, Object>) SerializationUtils
            .fromJsonString(advanceInfoStr, Map.class);
        advanceInfoMap.forEach((advanceKey, advanceValue) -> {
            // Keys are lowercased with the root locale to match property names, e.g. "Freeze"
            // becomes "freeze".
            String lowerK = advanceKey.toLowerCase(Locale.ROOT);
            if (properties.containsKey(lowerK)) {
                dataEntity.set(lowerK, advanceValue);
            } else if (advanceValue instanceof Boolean) {
                String key = "is" + lowerK;
                if (properties.containsKey(key)) {
                    dataEntity.set(key, advanceValue);
                }
            }
        });
    }
}
