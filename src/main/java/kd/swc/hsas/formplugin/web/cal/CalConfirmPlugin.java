/*
 * Drives the confirmation dialog shown before a payroll calculation or a calculation rollback,
 * building on CalCalPersonFormPlugin. afterBindData picks the mode from the isCancel parameter. In
 * rollback mode it hides the calculation controls and writes a rollback summary from the dialog's
 * string parameters. In calculation mode it hides the OK button and writes a summary from the
 * counts in the first valid task's operation parameters. Before the donothing_cancelcal operation
 * runs, the parent's checks run first, and then the rollback permission check can cancel the
 * operation. After that operation, the dialog returns result=success to the parent and closes.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.formplugin.web.guide.CalCalPersonFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算前确认插件
 */
public class CalConfirmPlugin extends CalCalPersonFormPlugin {

    private static final String DESCRIPTION = "description";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CAL = "btn_cal";
    /**
     * Permission item id passed to hasPerm for the rollback check on hsas_calperson.
     */
    private static final String CANCELCAL_PERMID = "21DOBGWY42LE";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 计算操作的权限、新版本确认与证书校验在父类中
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // The rollback operation is cancelled when the permission check fails; other operations
        // are left to the parent's checks.
        if (SWCStringUtils.equals(operate.getOperateKey(), "donothing_cancelcal")) {
            // 计算回滚权限判断
            if (!checkCalPerms()) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 判断是回滚还是计算
        if (SWCStringUtils.equals(String.valueOf(true), (String) parameter.getCustomParam("isCancel"))) {
            this.getView().setVisible(Boolean.FALSE, BTN_CAL, "resultcheck", "labelap2");
            displayCancelCalConfirm(parameter);
            return;
        }
        // 控制结算界面相关状态，可用不可用，`是否可见`
        String taskType = (String) parameter.getCustomParam("taskType");
        // For task type "1", the result check controls are disabled but the summary is still
        // shown.
        if (SWCStringUtils.equals("1", taskType)) {
            this.getView().setEnable(Boolean.FALSE, "resultcheck", "labelap2");
        }
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        Map<String, String> operationParam =
            ((CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0)).getOperationParam();
        this.getView().setVisible(Boolean.FALSE, BTN_OK);
        // Each count must be present as a numeric string; Integer.valueOf throws on null or on
        // non-numeric text.
        Integer totalCount = Integer.valueOf(operationParam.get("totalCount"));
        Integer unCalCount = Integer.valueOf(operationParam.get("unCalCount"));
        Integer calCount = Integer.valueOf(operationParam.get("calCount"));
        Integer salaryItemCount = Integer.valueOf(operationParam.get("salaryItemCount"));
        Html html = this.getControl(DESCRIPTION);
        String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;'>";
        String endDiv = "</span></div>";
        String msg1 = "";
        String msg2 = "";
        String msg3 = "";
        String tipMsg;
        msg1 = ResManager.loadKDString("无法进行计算：共选中{0}条核算记录，其中{1}条“已审核”或“回滚失败”。",
            "CalConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]);
        // With totalCount 12 and unCalCount 2, the message reads 共选中12条核算记录，其中2条.
        msg1 = MessageFormat.format(msg1, totalCount, unCalCount);
        msg2 = ResManager.loadKDString("可计算的共%s条核算记录。", "CalConfirmPlugin_4", "swc-hsas-formplugin",
            new Object[0]);
        String numberMsg = "<span style='color:blue'>" + calCount + "</span>";
        // This message uses a %s placeholder, so String.format inserts calCount wrapped in a blue
        // span.
        msg2 = String.format(Locale.ROOT, msg2, numberMsg);
        msg3 = ResManager.loadKDString("涉及{0}个核算人员，{1}个薪资档案，{2}个薪酬项目。", "CalConfirmPlugin_2",
            "swc-hsas-formplugin", new Object[0]);
        // calCount fills both the person count and the salary file count.
        msg3 = MessageFormat.format(msg3, calCount, calCount, salaryItemCount);
        tipMsg = ResManager.loadKDString("如需继续请点“开始计算”。", "CalConfirmPlugin_3", "swc-hsas-formplugin",
            new Object[0]);
        String desc =
            startDiv + msg1 + endDiv + startDiv + msg2 + endDiv + startDiv + msg3 + endDiv + startDiv + tipMsg + endDiv;
        html.setConent(desc);
    }

    /**
     * displayCancelCalConfirm 回滚计算确认提示
     *
     * @param parameter
     */
    private void displayCancelCalConfirm(FormShowParameter parameter) {
        // The person, salary file, cancel and fail counts arrive as strings and are parsed, while
        // salaryItemCount must already be an Integer.
        Integer personCount = Integer.valueOf((String)parameter.getCustomParam("personCount"));
        Integer salaryFileCount = Integer.valueOf((String)parameter.getCustomParam("salaryFileCount"));
        Integer salaryItemCount = (Integer)parameter.getCustomParam("salaryItemCount");
        Integer cancelCalCount = Integer.valueOf((String)parameter.getCustomParam("cancelCalCount"));
        Integer failCount = Integer.valueOf((String)parameter.getCustomParam("failCount"));
        // The total selected is the rollback-ready count plus the blocked count; for example, 8 +
        // 2 = 10.
        Integer count = cancelCalCount + failCount;
        String msg1 = MessageFormat
            .format(ResManager.loadKDString("本次计算回滚共选中{0}条核算记录", "CalConfirmPlugin_15",
                "swc-hsas-formplugin", new Object[0]), count);
        String msg2 = ResManager.loadKDString("其中{0}条记录正在处理中/未计算/已审核，无法计算回滚。", "CalConfirmPlugin_7",
            "swc-hsas-formplugin", new Object[0]);
        msg2 = MessageFormat.format(msg2, failCount);
        String msg3 = ResManager.loadKDString("可计算回滚的共{0}条核算记录。", "CalConfirmPlugin_9",
            "swc-hsas-formplugin", new Object[0]);
        msg3 = MessageFormat.format(msg3, cancelCalCount);
        String msg4 = ResManager.loadKDString("涉及{0}个核算人员，{1}个薪资档案，{2}个薪酬项目。", "CalConfirmPlugin_10",
            "swc-hsas-formplugin", new Object[0]);
        msg4 = MessageFormat.format(msg4, personCount, salaryFileCount, salaryItemCount);
        String msg5 = ResManager.loadKDString("如需继续请点“计算回滚”。", "CalConfirmPlugin_11",
            "swc-hsas-formplugin", new Object[0]);
        Html html = this.getControl(DESCRIPTION);
        StringBuilder desc = new StringBuilder();
        String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;'>";
        String endDiv = "</span></div>";
        // A full-width comma is appended after the first message, inside its span.
        desc.append(startDiv).append(msg1).append('，').append(endDiv)
            .append(startDiv).append(msg2).append(endDiv)
            .append(startDiv).append(msg3).append(endDiv)
            .append(startDiv).append(msg4).append(endDiv)
            .append(startDiv).append(msg5).append(endDiv);
        html.setConent(desc.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate)arg.getSource();
        // After a rollback operation, the map {result: success} goes back to the parent and the
        // dialog closes.
        if (SWCStringUtils.equals(operate.getOperateKey(), "donothing_cancelcal")) {
            Map<String, Object> resultMap = new HashMap<>(1);
            resultMap.put("result","success");
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }

    private boolean checkCalPerms() {
        // 有计算回滚权限才能进行回滚任务
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", CANCELCAL_PERMID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算回滚”权限，请联系管理员。",
                "CalConfirmPlugin_16", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
