/*
 * Supports the data grade table form by mapping a value-type code to its description and by
 * checking the required cells of the condition entries, reporting the first gap through the form
 * view; the two methods are independent and keep no state.
 */
package kd.swc.hsas.business.datagrade.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 数据分级表帮助类
 */
public class DataGradeHelper {

    /**
     * 数值类型编码 -> 字段标识中使用的类型描述；未知类型返回 null
     */
    public String getValueTypeDesc(String number) {
        // Scans the enum values in order; the first constant whose code equals number wins, and an
        // unknown code falls through to null.
        for (DataGradeValueTypeEnum type : DataGradeValueTypeEnum.values()) {
            if (SWCStringUtils.equals(number, type.getCode())) {
                return type.getDesc();
            }
        }
        return null;
    }

    /**
     * 校验条件设置的必填项（条件名称、数值类型，文本的数据长度，数字的数据精度，金额的币种）；
     * 有缺失时提示并返回 true
     */
    public Boolean checkConditionRequired(DynamicObjectCollection conditions, IFormView view) {
        // 1-based counter used in the tip, so the first entry is reported as row 1.
        int row = 0;
        for (DynamicObject condition : conditions) {
            row++;
            String missing = null;
            DynamicObject valType = condition.getDynamicObject("conditionvaltype");
            // Checks run in order: name, then value type, then the field its type needs. Only the
            // first missing field of a row is named, and the type-specific checks are skipped
            // while the value type is null.
            if (SWCStringUtils.isEmpty(condition.getString("conditionitemname"))) {
                missing = ResManager.loadKDString("条件名称", "DataGradeHelper_1", "swc-hsas-business");
            } else if (valType == null) {
                missing = ResManager.loadKDString("数值类型", "DataGradeHelper_2", "swc-hsas-business");
            } else if (SWCStringUtils.equals(valType.getString("number"), DataGradeValueTypeEnum.TEXT.getCode())
                    && condition.get("conditionlength") == null) {
                missing = ResManager.loadKDString("数据长度", "DataGradeHelper_3", "swc-hsas-business");
            } else if (SWCStringUtils.equals(valType.getString("number"), DataGradeValueTypeEnum.DECIMAL.getCode())
                    && SWCStringUtils.isEmpty(condition.getString("conditionaccuracy"))) {
                missing = ResManager.loadKDString("数据精度", "DataGradeHelper_4", "swc-hsas-business");
            } else if (SWCStringUtils.equals(valType.getString("number"), DataGradeValueTypeEnum.AMOUNT.getCode())
                    && condition.getDynamicObject("conditioncurrency") == null) {
                missing = ResManager.loadKDString("币种", "DataGradeHelper_5", "swc-hsas-business");
            }
            // Stops at the first incomplete row: if row 2 is a text condition without a length,
            // the tip names row 2 and the data length field, and TRUE is returned without looking
            // at row 3.
            if (missing != null) {
                view.showTipNotification(String.format(ResManager.loadKDString("条件设置第%1$s行：请填写“%2$s”。",
                        "DataGradeHelper_0", "swc-hsas-business"), row, missing));
                return Boolean.TRUE;
            }
        }
        // Also reached for an empty collection, so having no conditions counts as complete.
        return Boolean.FALSE;
    }
}
