/*
 * Backs the agency pay bill list. It narrows the list rows and the payrollgrp filter choices to
 * the orgs the user holds permission on. It hides any fields named in a "hiddenList" custom
 * parameter. It also turns the "donothing_newpaybill" operation into a Yes/No confirmation that
 * opens the hsas_paydetail list. The confirmation is two-step: beforeDoOperation cancels the
 * operation and shows the box, and confirmCallBack later acts on the answer. setFilter and
 * addPermFilter run the same permission lookup with the same four constants, but setFilter filters
 * on "org" and addPermFilter on "org.id".
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 算发薪管理列表
 *
 */
public class AgencyPayBillList extends AbstractListPlugin {
    /**
     * Ties the box shown in newPayBillConfirm to the matching branch in confirmCallBack, so both
     * must keep using this one constant.
     */
    private static final String CONFIRM_CALBACKID_NEWPAYBILL = "ConfirmCallBackId_NewPayBill";
    private static Log logger  = LogFactory.getLog(AgencyPayBillList.class);

    /**
     * 事件：限制列表数据权限
     *
     * @param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // These four values must stay identical to those in addPermFilter, or the list rows and
        // the filter panel choices will follow different permissions.
        final String appId = "29";
        final String entityName = "/UHMBBGZQ65X";
        final String useOrgId = "hsas_agencypaybill";
        final String permissionId = "47150e89000000ac";

        // 鉴权
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityName, useOrgId, permissionId);
        // 页面筛选
        List<QFilter> qFilters = event.getQFilters();

        // 有所有组织权限
        if (permOrgs.hasAllOrgPerm()) {
            // With all-org permission the method returns before adding any filter, so every row
            // stays visible.
            logger.info("拥有所有算发薪管理组织权限");
            return;
        }

        // 取当前用户有权限的组织
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        // Keeps only rows whose org is in the permitted id list. It is appended to the event's
        // filter list, next to the page filters already there.
        QFilter qFilter = new QFilter("org", "in", hasPermOrgs);

        // The null check guards only the log line; the filter built above is added either way.
        if (hasPermOrgs != null){
            logger.info("有权限的算发薪管理组织：{}", SerializationUtils.toJsonString(hasPermOrgs));
        }

        //添加筛选列
        qFilters.add(qFilter);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // 根据hiddenList参数隐藏列表字段
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params  = formShowParameter.getCustomParams();
        // hiddenList is a JSON array of field keys, for example ["org","billno"], which hides
        // those two fields. Absent or empty parameters leave every field visible.
        if(params != null && !params.isEmpty()) {
            String hiddenListStr = (String)params.get("hiddenList");
            if(SWCStringUtils.isNotEmpty(hiddenListStr)) {
                String[] hiddenList = SerializationUtils.fromJsonString(hiddenListStr, String[].class);
                this.getView().setVisible(false, hiddenList);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oper = (FormOperate) args.getSource();
        final String key = oper.getOperateKey();
        // Only "donothing_newpaybill" is intercepted; every other operation runs unchanged.
        switch (key) {
            case "donothing_newpaybill":
                // 点击[新增代发]按钮
                newPayBillConfirm(args);

                break;
        }
    }

    private void newPayBillConfirm(BeforeDoOperationEventArgs args) {
        // Cancelling stops the button's own operation. The real action runs only after the user
        // answers, in confirmCallBack.
        args.setCancel(true);

        // 即将跳转到发放明细列表新增单据，确定？
        String msg = ResManager.loadKDString("即将跳转发放明细列表新增代发单，是否继续？", "AgencyPayBillList_2", "swc-hsas-formplugin", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_CALBACKID_NEWPAYBILL);
        this.getView().showConfirm(msg, options, callBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_NEWPAYBILL:
                // Both Yes and OK count as consent; any other result leaves the user on this list.
                if(MessageBoxResult.Yes.equals(event.getResult()) || MessageBoxResult.OK.equals(event.getResult())) {
                    // 打开发放明细列表
                    this.openPayDetailList();
                }
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
        fastFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            //清空查询面板裁剪问题
            if (SWCStringUtils.equals(fieldName, "org.name")) {
                // Clears the default on the "org.name" common filter column, so the panel opens
                // with no org preselected.
                filterColumn.setDefaultValue(null);
            }

        });
    }

    /**
     * 查询面板数据权限限制
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Only the two payrollgrp columns get the org permission filter; every other column keeps
        // its default filtering.
        switch (fieldName) {
            case "payrollgrp.id":
            case "payrollgrp.name":
                // 添加算薪组权限筛选
                this.addPermFilter(filters);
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
        // Applies the same rule to F7 selection in the filter container, so the selectable payroll
        // groups match those offered by the filter column.
        switch (fieldName) {
            case "payrollgrp.id":
            case "payrollgrp.name":
                // 添加算薪组权限筛选
                this.addPermFilter(filters);
                break;
            default:
                break;
        }
    }

    // 添加算薪组权限筛选
    private void addPermFilter(List<QFilter> filters){
        final String appId = "29";
        final String entityName = "/UHMBBGZQ65X";
        final String useOrgId = "hsas_agencypaybill";
        final String permissionId = "47150e89000000ac";

        // 鉴权
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityName, useOrgId, permissionId);

        // Unlike setFilter, a null result adds nothing here, and the filter targets "org.id"
        // rather than "org".
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // 过滤有权限的组织id
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    // 打开发放明细列表
    private void openPayDetailList() {
        final String formId = "hsas_paydetail";
        // Opens the hsas_paydetail list in a new main tab; no filters or parameters are passed to
        // it.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId(formId);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(show);
    }
}
