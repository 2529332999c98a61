/*
 * Handles the display-column scheme of the salary difference report and plugs into the salary
 * summary scheme handler. Before a save, it blocks dimension columns that lack a field tag, and it
 * blocks relation columns when no key person column is present. When rows are built, a non-zero
 * "isdimension" value is copied into "fieldtag". After move or sort dialogs close, the field tag
 * columns are re-enabled on the form view.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @class: SalaryDiffReportSchemeHandler
 * @description:薪资差异表方案处理器
 */
public class SalaryDiffReportSchemeHandler extends SalarySummaryReportSchemeHandler {
    public SalaryDiffReportSchemeHandler(IFormView formView, AbstractRptDisplayPlugin formPlugin,
        SalaryRptService salaryRptService) {
        super(formView, formPlugin, salaryRptService);
    }

    @Override
    public String getReportFormId() {
        return "hsas_salarydiffrpt";
    }

    @Override
    public boolean beforeDoSaveOperation() {
        // Each column falls into the first matching case: a non-zero dimension with an empty field
        // tag is collected by name, a field tag of "2" marks a relation column, and otherwise an
        // alias of empnumber, name or filenumber marks a key person column.
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        DynamicObjectCollection columns = dataEntity.getDynamicObjectCollection("entryentity");
        Set<String> mainPersonColumns = Sets.newHashSet("empnumber", "name", "filenumber");
        boolean isContainRelField = false;
        boolean isContainMainPersonField = false;
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(columns.size());
        for (DynamicObject column : columns) {
            String isDimension = column.getString("isdimension");
            String fieldTag = column.getString("fieldtag");
            if (!StringUtils.isEmpty(isDimension) && !StringUtils.equals(isDimension, "0")
                && StringUtils.isEmpty(fieldTag)) {
                fieldNameSet.add(column.getString("fieldname"));
                continue;
            }
            if (StringUtils.equals(fieldTag, "2")) {
                isContainRelField = true;
                continue;
            }
            if (mainPersonColumns.contains(column.getString("fieldalias"))) {
                isContainMainPersonField = true;
            }
        }
        // All untagged dimension columns are named in one tip joined by "、", and the save stops.
        if(!CollectionUtils.isEmpty(fieldNameSet)){
            String msg = String.join("、", fieldNameSet);
            formView.showTipNotification(String.format(Locale.ROOT,
                ResManager.loadKDString("“%s”字段类型不能为空。", "SalaryDiffReportSchemeHandler_1", "swc-hsas-formplugin"),
                msg));
            return false;
        }
        // For example, a scheme holding a relation column but only a salary item column and no key
        // person column is rejected.
        if (!isContainMainPersonField && isContainRelField) {
            formView.showTipNotification(ResManager.loadKDString("只有选择关键人员维度时，才能选择联查信息（联查本期最新人员信息）。",
                "SalaryDiffReportSchemeHandler_0", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        Map<String, Object> customParams = rowData.getCustomParams();
        String isDimension = MapUtils.getString(customParams, "isdimension");
        // An empty "isdimension" or a value of "0" leaves "fieldtag" unset. The same map instance
        // from the row is changed and returned.
        if (!StringUtils.isEmpty(isDimension) && !StringUtils.equals(isDimension, "0")) {
            customParams.put("fieldtag", isDimension);
        }
        return customParams;
    }

    @Override
    protected void addNoNumItemNodes(RptDisplayColumnEntity groupDimNode,
        Map<String, DynamicObjectCollection> noNumItemMap) {
    }

    @Override
    public void afterClosedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "handleMoveToCallback":// 处理字段移动
            case "handleSortCallback":// 处理字段排序
                // Only the move and sort callbacks reset the field tag column state; other action
                // ids are ignored.
                SalaryRptService.setFieldTagEnable(formView);
                break;
            default:
                break;
        }
    }
}
