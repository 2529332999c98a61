/*
 * Handles display schemes for the monthly payroll-organization salary summary. The left tree is
 * built from the salary items queried for the report's query form. Saving requires at least one
 * selected row, and no columns are preselected. After a scheme is deleted, a message is sent with
 * the scheme's numeric id.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.constants.RptDisplayConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * @Description
 * 算发薪组织工资汇总表显示方案帮助类
 */
public class SalaryDptReportSchemeHandler extends SalaryReportSchemeBaseHandler implements RptDisplayConstants {

    public SalaryDptReportSchemeHandler(IFormView formView,AbstractRptDisplayPlugin formPlugin,  SalaryRptService salaryRptService) {
        // The collaborators are stored in base-class fields that the inherited scheme logic reads.
        super.formView = formView;
        super.formPlugin = formPlugin;
        super.salaryRptService = salaryRptService;
    }

    /**
     * 获取左侧树数据
     */
    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return buildLeftTree();
    }

    /**
     * 保存之前的校验
     */
    @Override
    public boolean beforeDoSaveOperation() {
        DynamicObjectCollection entryEntities = formView.getModel().getEntryEntity("entryentity");
        // An empty or missing entryentity blocks the save and shows a tip.
        if (CollectionUtils.isEmpty(entryEntities)) {
            formView.showTipNotification(ResManager.loadKDString("至少选择一个项目。", "SalaryDptReportSchemeHandler_0", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取默认显示的列
     */
    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return Lists.newArrayListWithCapacity(0);
    }

    /**
     * 生成薪资项目/报表类型树
     */
    private List<RptDisplayColumnEntity> buildLeftTree() {
        // Items are looked up under the query form id, while getReportFormId returns a different
        // form id.
        String reportFormId = "hsas_monthdeptsalsumrptquery";
        Map<String, DynamicObjectCollection> itemMap = SalaryRptItemService.queryItemMap(reportFormId);
        return buildItemTreeNode(itemMap,false);
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        // Returning null supplies no extra field values for a row.
        return null;
    }

    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return true;
    }

    @Override
    public String getReportFormId() {
        return "hsas_monthdeptsalsumrpt";
    }

    @Override
    public void afterDeleteDisplaySchema(String schemaId) {
        // schemaId must be a decimal long; otherwise Long.parseLong throws NumberFormatException
        // before any message is sent.
        ApproveBillTplService.sendMsg(Long.parseLong(schemaId),"2");
    }

}
