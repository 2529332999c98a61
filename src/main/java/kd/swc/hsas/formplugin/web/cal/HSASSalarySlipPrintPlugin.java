/*
 * Handles the salary-slip print operation on a payroll result list. Before the operation runs,
 * beforeDoOperation cancels it in two cases: the payroll task passed in the page's custom
 * parameters has an after-calculation scheme whose number is not "1010_S", or more than
 * MAX_SELECT_COUNT rows are selected. It also sets the batch size to that same limit. After the
 * operation, afterDoOperation takes the primary keys the operation reported as successful and
 * hands them to showSelectPrintForm. That method opens a modal print-scheme selection form
 * carrying those keys, the bill form id, and the task and version ids read from the same custom
 * parameters.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 核算结果批量打印
 */
public class HSASSalarySlipPrintPlugin extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(HSASSalarySlipPrintPlugin.class);

    private static final HRBaseServiceHelper HSAS_CALPERSON_HELPER = new HRBaseServiceHelper("hsas_calperson");
    /**
     * Operation key that both hooks react to; the same text is sent to the selection form as the
     * permission operation number.
     */
    private static final String KEY_PRINTSALARYSLIP = "donothing_printsalryslip";
    private static final int MAX_SELECT_COUNT = 5000;
    /**
     * Sent as the "type" parameter of the print selection form.
     */
    private static final String printType = "printPreview";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Only this operation is checked; other operations pass through after the base class
        // handling.
        if (HRStringUtils.equals(KEY_PRINTSALARYSLIP, opKey)) {
            Object calTaskId = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // The scheme check runs only when a positive task id was passed to this page; without
            // one, only the selection-count check applies.
            if (calTaskId != null && (long) calTaskId > 0) {
                SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask((long) calTaskId);
                // A task with no after-calculation scheme is not blocked.
                if (schemeAfterCalObj != null) {
                    String schemeAfterCalNumber = schemeAfterCalObj.getString("number");
                    // Any scheme number other than "1010_S" shows the tip and cancels. The method
                    // does not return here, so the count check below can still show its own
                    // message.
                    if (!SWCStringUtils.equals("1010_S", schemeAfterCalNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin",
                                schemeAfterCalObj.getString("number")));
                        args.setCancel(true);
                    }
                }
            }
            // 校验勾选数据
            ListSelectedRowCollection listSelectedRowCollection =
                ((IListView) this.getView()).getSelectedRows();
            // Example: 5001 selected rows exceed 5000, so the limit message is shown and the
            // operation is cancelled; exactly 5000 passes. A null collection skips the check.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > MAX_SELECT_COUNT) {
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("打印失败：最多可选择{0}条数据。",
                    "HSASSalarySlipPrintPlugin_1", "swc-hsas-formplugin"), MAX_SELECT_COUNT));
                args.setCancel(true);
            }
            // The batch size is set to the same 5000 limit, passed as a string, whether or not the
            // operation was cancelled above.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(MAX_SELECT_COUNT));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (HRStringUtils.equals(KEY_PRINTSALARYSLIP, opKey)) {
            // 校验可打印数据
            if (args.getOperationResult() != null
                && args.getOperationResult().getSuccessPkIds().size() > 0) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // The bill count is the number of rows the operation handled and can be larger
                // than the successful keys; the prompt in the selection form shows both numbers.
                int totalCount = args.getOperationResult().getBillCount();
                // 打印模板选择页面
                showSelectPrintForm(totalCount, successPkIds);
                // The framework's own result message is suppressed because the selection form, or
                // its limit message, takes its place.
                args.getOperationResult().setShowMessage(false);
            } else {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("打印失败：未找到符合条件的数据，请选择权限内的审核和审批阶段数据进行打印。",
                        "HSASSalarySlipPrintPlugin_2", "swc-hsas-formplugin"));
                if (args.getOperationResult() != null) {
                    args.getOperationResult().setShowMessage(false);
                }
            }
        }
    }

    /**
     * 自定义打印页面
     */
    private void showSelectPrintForm(int totalCount, List<Object> pkids) {
        // The limit is checked again on the bill count taken from the operation result; 5001 stops
        // here without opening the form.
        if (totalCount > MAX_SELECT_COUNT) {
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("打印失败：最多可选择{0}条数据。",
                "HSASSalarySlipPrintPlugin_1", "swc-hsas-formplugin"), MAX_SELECT_COUNT));
            return;
        }
        // 提示信息
        String text = MessageFormat.format(ResManager.loadKDString(
            "仅可对权限内审核和审批阶段的数据进行工资条打印。本次选中数据{0}条，可打印数据{1}条。请选择打印方案。",
            "HSASSalarySlipPrintPlugin_3", "swc-hsas-formplugin"), totalCount, pkids.size());
        // 默认使用列表的单据ID，移动端使用表单配置的实体编码
        String formId = ((IListView) this.getView()).getBillFormId();
        if (this.getView() instanceof IMobileView) {
            FormConfig fc = this.getView().getFormShowParameter().getFormConfig();
            formId = fc.getEntityTypeId();
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("hsas_salslipprintselect");
        param.setCustomParam("formid", formId);
        param.setCustomParam("pkids", pkids);
        param.setCustomParam("type", printType);
        param.setCustomParam("showalltpl", Boolean.TRUE);
        param.setCustomParam("text", text);
        // Permission context for the selection form: application id, the hsas_calperson entity and
        // the print operation key.
        param.setCustomParam("permAppId", "/UHMBBGZQ65X");
        param.setCustomParam("permEntityNumber", "hsas_calperson");
        param.setCustomParam("permOperateNumber", "donothing_printsalryslip");
        // The task id is read again from this page's parameters and passed both directly and
        // inside extParam; it is null when the page was opened without it.
        Object calTaskId = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        param.setCustomParam("calTaskId", calTaskId);
        Map<String, Object> map = new HashMap<>(16);
        map.put("calTaskId", calTaskId);
        // Key names differ between this page and the selection form: calRuleVId becomes
        // calruleVid, and payrollgroupv becomes payrollGroupVid.
        map.put("calruleVid", getView().getFormShowParameter().getCustomParam("calRuleVId"));
        map.put("payrollGroupVid",
            getView().getFormShowParameter().getCustomParam("payrollgroupv"));
        param.setCustomParam("extParam", map);
        this.getView().showForm(param);
    }
}
