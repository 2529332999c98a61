/*
 * Edits a salary report display scheme by forwarding each hook of the shared display plugin to one
 * handler. The handler is picked on first use from the reportformid param, or forced to the
 * difference report when the form itself is the difference report's scheme form, and is then
 * cached for every later call.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 薪酬报表显示方案编辑：按方案所属报表（参数 reportformid；差异表方案表单为差异表）交给对应的处理器
 */
public class SalaryRptDisplaySchemeEdit extends AbstractRptDisplayPlugin {

    /**
     * Null until getHandler first runs; never reset afterwards.
     */
    private ISalaryReportSchemeHandler handler;

    private ISalaryReportSchemeHandler getHandler() {
        // Cached after the first lookup, so the show parameters are read only once per page.
        if (handler != null) {
            return handler;
        }
        String report = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        // 差异表的方案有自己的表单（见 SalaryDiffFormRpt.decorateSchemeShowParameter）
        if ("hsas_sadiffrptdipschm".equals(this.getView().getFormShowParameter().getFormId())) {
            report = "hsas_salarydiffrpt";
        }
        SalaryRptService service = new SalaryRptService();
        // A missing reportformid becomes an empty string, since switching on a null String throws
        // NullPointerException; it then falls to the summary handler.
        switch (report == null ? "" : report) {
            case "hsas_salarydiffrpt":
                handler = new SalaryDiffReportSchemeHandler(this.getView(), this, service);
                break;
            case "hsas_monthdeptsalsumrpt":
                handler = new SalaryDptReportSchemeHandler(this.getView(), this, service);
                break;
            default:
                handler = new SalarySummaryReportSchemeHandler(this.getView(), this, service);
                break;
        }
        return handler;
    }

    @Override
    protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return getHandler().getLeftTreeDataList();
    }

    @Override
    protected List<RptDisplayColumnEntity> getDefaultColumns() {
        return getHandler().getDefaultColumns();
    }

    @Override
    protected boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return getHandler().beforeAddColumns(entities);
    }

    @Override
    protected Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return getHandler().getExtendFieldValue(rowData);
    }

    @Override
    protected boolean beforeDoSaveOperation() {
        return getHandler().beforeDoSaveOperation();
    }

    @Override
    protected void afterDeleteDisplaySchema(String schemaId) {
        getHandler().afterDeleteDisplaySchema(schemaId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The base class handles the callback first, then the handler gets its turn.
        super.closedCallBack(evt);
        getHandler().afterClosedCallBack(evt);
    }
}
