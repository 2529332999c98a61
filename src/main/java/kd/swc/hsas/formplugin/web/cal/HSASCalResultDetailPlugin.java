/*
 * Handles two toolbar operations on the salary detail form, and both depend on the payroll task id
 * passed in as the custom parameter payrolltaskdataid. Viewing proration results opens a list in a
 * new main tab and passes on this form's custom parameters. Viewing calculation results looks up
 * the result templates for the task. It opens the detail page directly when exactly one template
 * exists. Otherwise it shows a template list, and the row picked there comes back through
 * closedCallBack to open the same detail page.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
* @description 薪资明细详细信息插件
*/
public class HSASCalResultDetailPlugin extends SWCDataBaseEdit {
    /**
     * Operation key of the proration result button, compared against the key of every operation
     * before it runs.
     */
    private static final String VIEWPRORATIONRESULT = "donothing_viewprorationresult";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the two keys below are handled here; every other operation continues unchanged
        // after the parent class's handling.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewcalresult")) {
            openCalResultTplPage(args);
        } else if (VIEWPRORATIONRESULT.equals(optKey)) {
            opeanProrationResultPage();
        }
    }

    /**
     * 打开分摊结果列表页面
     */
    private void opeanProrationResultPage() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom parameter must hold a Long or this cast throws; here it is used only to make
        // the new page id unique per task.
        Long calTaskId = (Long) parameter.getCustomParam("payrolltaskdataid");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_prorationresult");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Each value is copied under the same name it has on this form, so the proration list sees
        // the same task, organisation, period and rule context.
        showParameter.setCustomParam("payrolltaskdatanumber", parameter.getCustomParam("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", parameter.getCustomParam("payrolltaskdataid"));
        showParameter.setCustomParam("org", parameter.getCustomParam("org"));
        showParameter.setCustomParam("name", parameter.getCustomParam("name"));
        showParameter.setCustomParam("startdate", parameter.getCustomParam("startdate"));
        showParameter.setCustomParam("enddate", parameter.getCustomParam("enddate"));
        showParameter.setCustomParam("calListViewVid", parameter.getCustomParam("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", parameter.getCustomParam("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", parameter.getCustomParam("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", parameter.getCustomParam("payrolldate"));
        showParameter.setCustomParam("calTaskType", parameter.getCustomParam("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", parameter.getCustomParam("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", parameter.getCustomParam("calPeriodId"));
        showParameter.setCustomParam("calRuleId", parameter.getCustomParam("calRuleId"));
        showParameter.setCustomParam("calRuleVId", parameter.getCustomParam("calRuleVId"));
        showParameter.setCustomParam("calTimes", parameter.getCustomParam("calTimes"));
        showParameter.setCustomParam("orgName", parameter.getCustomParam("orgName"));
        showParameter.setCustomParam("taskstatus", parameter.getCustomParam("taskstatus"));
        showParameter.setCustomParam("countryId", parameter.getCustomParam("countryId"));
        // The page id joins this page's id, the word bill and the task id; for example, page P1
        // and task 100 give P1bill100.
        showParameter.setPageId(getView().getPageId() + "bill" + calTaskId);
        getView().showForm(showParameter);
    }

    /**
     * 薪资明细查看
     *
     * @param args
     */
    private void openCalResultTplPage(BeforeDoOperationEventArgs args) {
        // Read again here rather than passed in, so this method and openCalResultPage both depend
        // only on this form's custom parameters.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 查询薪资核算组上设置的计算结果模板
        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        // 无计算结果模板提示用户设置
        if (calResultTplInfos == null || calResultTplInfos.size() == 0) {
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "HSASCalResultDetailPlugin_0",
                    "swc-hsas-formplugin",
                    new Object[0]);
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // 有一个就直接打开，有多个就打开列表页面
        if (calResultTplInfos.size() == 1) {
            // With a single template there is nothing to choose, so its id goes straight to
            // openCalResultPage.
            DynamicObject firstObj = calResultTplInfos.get(0);
            // An empty first row ends the method without a message and without cancelling the
            // operation.
            if (SWCObjectUtils.isEmpty(firstObj)) {
                return;
            }
            Long calResultTplId = firstObj.getLong("id");
            openCalResultPage(calResultTplId);
        } else {
            // For two or more templates, the helper builds a selection list from the task id and
            // the templates already fetched.
            ListShowParameter listShowParameter = SalaryDetailResultListHelper.openCalResultTplPage(calTaskId,
                    calResultTplInfos);
            // A null list parameter is treated like having no template: the same message is shown
            // and the operation is cancelled.
            if (listShowParameter == null) {
                String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。",
                        "HSASCalResultDetailPlugin_0",
                        "swc-hsas-formplugin", new Object[0]);
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            // This action id is what closedCallBack matches to turn the user's pick into an opened
            // detail page.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 打开计算结果明细页面
     *
     * @param calResultTplId
     */
    private void openCalResultPage(Long calResultTplId) {
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The helper receives this page's id along with the template and task ids; a null result
        // opens nothing.
        FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId,
                calTaskId, this.getView().getPageId());
        if (formShowParameter == null) {
            return;
        }
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, "closecaldetailpage")) {
            // A closed list with no selection returns null or an empty collection, and either one
            // ends here without opening anything.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // Only the first selected row counts, so selecting several templates opens just one.
            ListSelectedRow selectRow = returnData.get(0);
            // The primary key must be a Long for this cast to succeed.
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            openCalResultPage(calResultTplId);
        }
    }

}
