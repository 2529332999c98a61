/*
 * Confirmation dialog for recovering salary slips. beforeBindData reads four integer counts from
 * the show parameters to fill the summary label and the recoverable and unrecoverable panels, and
 * hides a panel whose count is zero. Confirming through the "donothing_recover" operation returns
 * isOk=true to the parent, sets isClose=1 in the page cache and closes. Any other close finds no
 * marker and returns isOk=false, so the parent receives a single answer either way.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalarySlipRecoverEdit extends AbstractDyFormPlugin
{
    private static final String BTN_OK = "donothing_recover";
    
    /**
     * 加载数据事件
     */
    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Each cast unboxes to int, so every one of these custom params must be present as an
        // Integer; a missing one throws NullPointerException.
        int totalNum = (Integer) formShowParameter.getCustomParam("totalNum");
        // 核算任务总数
        int calTableNum = (Integer) formShowParameter.getCustomParam("calTableNum");
        // 可回收的工资条
        int enable = (Integer) formShowParameter.getCustomParam("enable");
        // 不可回收的工资条
        int disenable = (Integer) formShowParameter.getCustomParam("disenable");
        Label label = this.getControl("labcollect");
        // A single task uses the record-only wording through String.format. Otherwise
        // MessageFormat fills {0} with the task count and {1} with the record count, so 3 tasks
        // and 120 records fill 3 and 120.
        if (calTableNum == 1) {
            label.setText(String
                .format(Locale.ROOT,
                    ResManager.loadKDString("您已选择%s条核算记录执行工资条回收，其中：",
                        "SalarySlipRecoverEdit_3", "swc-hsas-formplugin", new Object[0]),
                    totalNum));
        } else {
            label.setText(MessageFormat.format(ResManager.loadKDString("您已选择{0}个核算任务，权限内核算记录共计{1}条，其中：",
                "SalarySlipRecoverEdit_0", "swc-hsas-formplugin", new Object[0]), calTableNum, totalNum));
        }
        // 可回收的数据
        if (enable == 0) {
            // A zero count hides the whole panel rather than showing 0.
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap4"});
        } else {
            this.getModel().setValue("successnum", enable);
        }
        // 不可回收的数据
        if (disenable == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap6"});
        } else {
            this.getModel().setValue("failnum", disenable);
            Label labelUnRecover = this.getControl("labunrecover");
            labelUnRecover.setText(ResManager.loadKDString("条未发布工资条，或发布的工资条已回收或者已失效，无法回\r\n收，将为您自动排除",
                "SalarySlipRecoverEdit_1", "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e)
    {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The confirmation is returned only when the operation succeeded; a failed operation
        // leaves the dialog open.
        if (BTN_OK.equals(operateKey) && e.getOperationResult().isSuccess())
        {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            // 是否确认回收
            returnData.put("isOk", Boolean.TRUE);
            // 返回数据给父画面
            this.getView().returnDataToParent(returnData);
            // 设置窗口关闭标识为1
            this.getPageCache().put("isClose", "1");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        String closeTrue = this.getPageCache().get("isClose");
        // No marker means the dialog is closing without a confirmation, so the parent is told the
        // recovery was not confirmed.
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            // 是否确认回收
            returnData.put("isOk", Boolean.FALSE);
            // 返回数据给父画面
            this.getView().returnDataToParent(returnData);
        }
    }
}
