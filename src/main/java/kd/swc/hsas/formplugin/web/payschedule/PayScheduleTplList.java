/*
 * List plugin for pay schedule templates. Before the create-schedule, preview and record
 * operations, it cancels the operation unless exactly one row is selected. After a successful
 * create or preview, PaySchTplHelper opens the matching page. After record, a log list opens in a
 * new tab and receives the template id. A success callback from creation shows a list filtered by
 * the generated batch. In the filter panel, payroll group, payroll scene and period type choices
 * are limited to the orgs the user holds permission for.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资日程模板列表插件
 */
public class PayScheduleTplList extends SWCDataBaseList {

    /**
     * Keys shared by both operation hooks; the preview key is written inline in each switch.
     */
    private static final String OP_CREATE_SCHEDULE = "donothing_createsch"; // 创建日程
    private static final String OP_RECORD = "donothing_record"; // 记录

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作标识
        String operateKey = formOperate.getOperateKey();
        String msg;
        // Each of the three keyed operations requires a single selected row; any other operation
        // passes through unchanged.
        switch (operateKey) {
            case OP_CREATE_SCHEDULE: // 创建日程
                msg = ResManager.loadKDString("请选择单条数据创建日程。",
                        "PayScheduleTplList_0", "swc-hsas-formplugin", new Object[] {});
                checkSelCount(args, msg);
                break;
            case "donothing_preview": // 日程预览
                msg = ResManager.loadKDString("请选择单条数据预览日程。",
                        "PayScheduleTplList_1", "swc-hsas-formplugin", new Object[] {});
                checkSelCount(args, msg);
                break;
            case OP_RECORD: // 记录
                msg = ResManager.loadKDString("请选择单条数据查看日志。",
                        "PayScheduleTplList_2", "swc-hsas-formplugin", new Object[] {});
                checkSelCount(args, msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case OP_CREATE_SCHEDULE: // 创建日程
                // Each follow-up page opens only when the operation result reports success.
                if (args.getOperationResult().isSuccess()) {
                    PaySchTplHelper.showPage(args, "hsas_payschtplnewschmini", this);
                }
                break;
            case "donothing_preview": // 日程预览
                if (args.getOperationResult().isSuccess()) {
                    PaySchTplHelper.showPage(args, "hsas_payschtplnewpreview", this);
                }
                break;
            case OP_RECORD:
                // This branch reads the first success pk id, so it runs only when the
                // operation succeeded and returned at least one successful row.
                if (!args.getOperationResult().isSuccess()
                        || args.getOperationResult().getSuccessPkIds().isEmpty()) {
                    break;
                }
                ListShowParameter showParameter = new ListShowParameter();

                // 打开方式为新tab页新开
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 表单标识，列表使用“bos_list”
                showParameter.setFormId("bos_list");
                //设置customParam属性，模板ID
                showParameter.setCustomParam("paySchTplId", args.getOperationResult().getSuccessPkIds().get(0));
                // 列表数据对象
                showParameter.setBillFormId("hsas_payschtpllog");

                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the creation page's success callback is handled; its return data is read as the
        // generated batch and used to filter the list.
        if("action_create_success".equals(actionId)){
            String generateBatch = (String) event.getReturnData();
            PaySchTplHelper.showFilterListPage(generateBatch, this);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();

        switch (fieldName) {
            case "payrollgrp.id":
            case "payrollgrp.name":
            case "payrollscene.id":
            case "payrollscene.name": {
                // 按有权限的组织过滤
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                        "/UHMBBGZQ65X", "hsas_payscheduletpl", "47150e89000000ac");
                // A null result, or one that grants every org, adds no filter, so every row stays
                // selectable.
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            }
            case "calperiodtype.id":
            case "calperiodtype.name": {
                //薪资周期类型
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                        "/UHMBBGZQ65X", "hsas_payscheduletpl", "47150e89000000ac");
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    // For period types, the permitted orgs are turned into a base-data filter on
                    // hsbs_calperiodtype; a null filter adds nothing.
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_calperiodtype",
                            permOrgs.getHasPermOrgs(), true);
                    if (null != baseDataFilter) {
                        filters.add(baseDataFilter);
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    private void checkSelCount(BeforeDoOperationEventArgs args, String msg) {
        // The selection is cast to a list row collection, and its size is the number of selected
        // rows.
        ListSelectedRowCollection listSelectedData = (ListSelectedRowCollection) args.getListSelectedData();
        int size = listSelectedData.size();
        // Exactly one selected row is required. Zero or more than one row is rejected.
        if (size != 1) {
            args.setCancel(true);
            this.getView().showTipNotification(msg);
        }
    }
}
