package kd.swc.hsas.formplugin.web.basedata.prorationevent;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class ProrationEventList extends SWCDataBaseList {

    private static final String DONOTHING_ABANDON = "donothing_abandon";

    @Override
    public void setFilter(SetFilterEvent evt) {
        String orderBy = evt.getOrderBy();
        // 排序由分段日期--人员编号--薪资档案编号--order by
        String eventOrderBy = "prorationdate desc,salaryfile.employee.empnumber asc,salaryfile.number asc";
        if(SWCStringUtils.isNotEmpty(orderBy)){
            eventOrderBy = eventOrderBy + "," + orderBy;
        }
        evt.setOrderBy(eventOrderBy);

        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_prorationevent",
                "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // Rows are limited by the org of the event's salary file. Users with all-org
            // permission, or a null result, see every row.
            evt.getQFilters().add(new QFilter("salaryfile.org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "salaryfile.payrollgroup.name":
                // 工资核算组
                HasPermOrgResult permOrgs = getOrgPerm();
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    // Limits the values offered for the payroll group column filter to permitted
                    // orgs.
                    filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // 增加权限控制
        HasPermOrgResult hasPermOrgResult = null;
        switch (fieldName) {
            case "salaryfile.number":
                // 薪资档案
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
            case "prorationgenrule.name":
                // 分段事件生成规则
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                            "hsas_prorationgenrule", hasPermOrgResult.getHasPermOrgs(), true);
                    if (baseDataFilter != null) {
                        filters.add(baseDataFilter);
                    }
                }
                break;
            case "salaryitem.fbasedataid.name":
                // 薪资项
                hasPermOrgResult = getOrgPerm();
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                            "hsbs_salaryitem", hasPermOrgResult.getHasPermOrgs(), true);
                    if (baseDataFilter != null) {
                        filters.add(baseDataFilter);
                    }
                }
                break;
            default:
                break;
        }
    }

    // 获取权限方法
    private HasPermOrgResult getOrgPerm() {
        // Uses the same permission arguments as setFilter, so the picker filters match the list's
        // row filter.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_prorationevent",
                "47150e89000000ac");
        return hasPermOrgResult;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        // Only the modify button is checked here. Other items pass through unchanged.
        if ("modify".equals(operationKey)) {
            checkIsCanModify(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case DONOTHING_ABANDON:// 废弃
                // The first pass has no option variable, so a confirm is shown and the operation
                // is cancelled. The pass re-invoked from confirmCallBack carries the variable and
                // is not intercepted.
                this.openConfirmPage(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case DONOTHING_ABANDON:// 废弃
                // Reloads the list after abandon so the changed rows show their new state.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void openConfirmPage(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject();
        if (!operate.getOption().tryGetVariableValue(DONOTHING_ABANDON, afterConfirm)) {
            String msg = ResManager.loadKDString("选中的{0}条记录废弃后将无法恢复，已引用分段事件的核算任务不受影响，确定要废弃该记录吗？",
                    "ProrationEventList_3", "swc-hsas-formplugin", new Object[] {args.getListSelectedData().size()});
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DONOTHING_ABANDON);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, options, confirmCallBacks);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (DONOTHING_ABANDON.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                // Only the presence of the variable is checked, so the value "true" is not read.
                operateOption.setVariableValue(DONOTHING_ABANDON, "true");
                this.getView().invokeOperation(DONOTHING_ABANDON, operateOption);
            }
        }
    }

    private void checkIsCanModify(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // An empty selection adds no checks and no tip here.
        if (selectedRows.size() == 0) {
            return;
        }

        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
                    "ProrationEventList_2", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        ListSelectedRow row = selectedRows.get(0);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        // Loads only the status fields of the selected row. The checks then run in a fixed order
        // (source, reference status, event status), and the first one that matches cancels the
        // click with its own tip.
        DynamicObject data = helper.queryOne("id,source,referencestatus,eventstatus", row.getPrimaryKeyValue());
        if ("2".equals(data.getString("source"))) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持修改自动生成的分段记录，请重新选择数据。",
                    "ProrationEventList_0", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        if ("2".equals(data.getString("referencestatus"))) {
            // The tip names every task that references the event, so the user knows which
            // calculation lists to clear before modifying.
            String calTaskName = getCalTaskName(data.getLong("id"));
            this.getView().showTipNotification(
                    ResManager.loadKDString("分段记录已被核算任务“{0}”引用，请先将核算人员从核算名单中删除，再进行修改。",
                            "ProrationEventList_1", "swc-hsas-formplugin", new Object[] {calTaskName}));
            evt.setCancel(true);
            return;
        }

        if ("2".equals(data.getString("eventstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("人员分段事件已废弃，无法修改。",
                    "ProrationEventList_4", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * Joins the names of all tasks linked through hsas_calprorationrel with commas and drops the
     * trailing comma. For example, tasks A and B build "A,B," and return "A,B". With no links, the
     * result is an empty string.
     */
    private String getCalTaskName(long prorationEventId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter filter = new QFilter("prorationevent.id", "=", prorationEventId);
        DynamicObjectCollection data = helper.queryOriginalCollection("caltask.name", new QFilter[] {filter});
        StringBuilder nameStr = new StringBuilder();
        for (DynamicObject obj : data) {
            nameStr.append(obj.getString("caltask.name")).append(',');
        }
        if (nameStr.length() > 0) {
            return nameStr.substring(0, nameStr.length() - 1);
        }
        return nameStr.toString();
    }
}
