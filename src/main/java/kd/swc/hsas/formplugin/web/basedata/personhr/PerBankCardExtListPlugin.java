/*
 * Bank card list for a person's payroll record, running in one of two modes chosen by the "option"
 * custom parameter: the current-card list or a history-version list. In the current list it hides
 * history-only panels and audit columns, narrows delete to the focused row behind a confirmation,
 * and hides change and delete on deleted rows. The view-history operation opens a new list tab
 * with "option", "isHis" and a boid filter, which switches the same hooks into history mode. After
 * a successful delete it can open the pay-setting update confirmation for the person, then
 * refreshes.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.web.bankcardoperating.BankCardOpUpdateSettingPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PerBankCardExtListPlugin extends BankCardOpUpdateSettingPlugin {
    /**
     * Handled in afterDoOperation, where a successful run opens the history list for the focused
     * row.
     */
    private static final String OP_VIEWHIS = "donothing_viewhis";
    /**
     * Besides opening the change page, this key is hidden on deleted rows in packageData.
     */
    private static final String OP_CHANGE = "donothing_listchange";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"versionchangecomparebtn"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // openHisListPageOne sets this to "showhisversion"; any non-null value is treated as
        // history mode here, in setFilter and in beforeCreateListColumns.
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if(null != option){//历史版本
            getView().setVisible(Boolean.FALSE, new String[]{"listoperationcolumnap"});
        }else{
            // Current mode hides the history-only parts: the flex panel, the filter container,
            // change description and data status.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
            getView().setVisible(Boolean.FALSE, new String[]{"changedescription"});
            getView().setVisible(Boolean.FALSE, new String[]{"datastatus"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if(null != option){//历史版本
            // History versions are listed newest first, and returning here leaves the history
            // list's filters untouched.
            setFilterEvent.setOrderBy("createtime desc");
            return;
        }

        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // 获取人员是否已删除
        IFormView parentView = this.getView().getParentView();
        // Only the two person display forms supply an isdelete value; any other parent, or none,
        // keeps the default false.
        Boolean isDelete = Boolean.FALSE;
        if (parentView != null && ("hsas_personhr_show".equals(parentView.getEntityId()) || "hsas_personhr_fileshow".equals(parentView.getEntityId()))) {
            isDelete = (Boolean) parentView.getModel().getValue("isdelete");
        }
        // For a deleted person, equality-style isdelete filters are dropped from both the core and
        // list filters so the cards stay visible, while "in" filters are kept.
        if (isDelete) {
            // 移除基础过滤条件及列表过滤条件中非in类型的isdelete过滤
            setFilterEvent.getBasedataCoreQFilters().removeIf(qFilter -> qFilter != null && "isdelete".equals(qFilter.getProperty()) && !"in".equals(qFilter.getCP()));
            qFilters.removeIf(qFilter -> qFilter != null && "isdelete".equals(qFilter.getProperty()) && !"in".equals(qFilter.getCP()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // openHisListPageOne passes isHis "1", so card numbers in the history list are plain text
        // and billListHyperLinkClick is not reached through them.
        if(SWCStringUtils.equals("1", (String) this.getView().getFormShowParameter().getCustomParam("isHis"))){//历史版本
            args.getListColumn("bankcardnum").setHyperlink(false);
        }
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if(null != option){//历史版本
            return;
        }
        // Current mode only: the operation column is pinned and the audit and isdelete columns are
        // hidden.
        args.getListColumn("listoperationcolumnap").setFixed(true);
        args.getListColumn("modifytime").setVisible(0);
        args.getListColumn("isdelete").setVisible(0);
        args.getListColumn("createtime").setVisible(0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_delete":
                RefObject<String> afterConfirm = new RefObject<>();
                ListSelectedRow listFocusRow = formOperate.getListFocusRow();
                ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
                // Delete works on the focused row alone, so the selection is replaced by that row
                // and the confirmation receives a count of 1.
                listSelectedData.clear();
                listSelectedData.add(listFocusRow);
                formOperate.setListSelectedData(listSelectedData);
                // On the first pass the option lacks this variable, so the confirmation is shown
                // and the operation cancelled; when the variable is present the delete goes ahead.
                if (!formOperate.getOption().tryGetVariableValue(operateKey, afterConfirm)) {
                    deleteSecondConfirm(listSelectedData.size());
                    args.setCancel(true);
                }
                // The variable is set on both paths, after the check above has already been made.
                formOperate.getOption().setVariableValue(operateKey, "true");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch(key) {
            case OP_VIEWHIS://查看历史
                if(args.getOperationResult().isSuccess()){
                    // History opens only when the operation succeeded; the list is filtered by the
                    // focused row's primary key.
                    openHisListPage(formOperate.getListSelectedData().get(0).getNumber());
                }
                break;
            case OP_CHANGE:
                // Unlike view history, the change page opens without checking the operation
                // result, using the focused row's key.
                openHisChangePage(getSelectedPK(), Boolean.TRUE);
                break;
            case "donothing_delete":{
                if(args.getOperationResult().isSuccess()){
                    // The flag defaults to "false"; when it is "true", the person id comes from
                    // the "personid" custom parameter and is passed as a one-element list.
                    String isUpdate = formOperate.getOption().getVariableValue("updatepaysetting", "false");
                    if(Boolean.parseBoolean(isUpdate)){
                        String person = (String) this.getView().getFormShowParameter().getCustomParam("personid");
                        openUpdatePaySettingConfirmForm(Collections.singletonList(Long.parseLong(person)));
                    }
                }
                //删除后刷新页面
                getView().invokeOperation("refresh");
                break;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // Only clicks on the card number with a current row are taken over; cancelling stops the
        // default link handling.
        if (selectedRow != null && "bankcardnum".equals(hyperLinkClickEvent.getFieldName())) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("hsas_perbankcardinsf");
            baseShowParameter.setPkId(selectedRow.getPrimaryKeyValue());
            // The card opens read-only in a modal dialog.
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setCaption(ResManager.loadKDString("银行卡", "PerBankCardExtListPlugin_2", "swc-hsas-formplugin", new Object[0]));
            getView().showForm(baseShowParameter);
        }
    }

    //打开历史列表
    private void openHisListPage(String number){
        // The id comes from the focus row and is null when no row has focus.
        Long id = this.getSelectedPK();
        openHisListPageOne(id, number);
    }

    private void openHisListPageOne(Long id, String number) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setParentPageId(getView().getPageId());
        // The history list uses the current list's bill form, so it shows the same entity.
        showParameter.setBillFormId(((ListView)getView()).getBillFormId());
        showParameter.setFormId("bos_list");
        // "option" and "isHis" are the keys that beforeBindData, setFilter and
        // beforeCreateListColumns read to switch into history mode.
        showParameter.setCustomParam("option", "showhisversion");
        showParameter.setCustomParam("hisinfolist", "hisinfolist");
        showParameter.setCustomParam("boid", id);
        showParameter.setCustomParam("isHis", "1");
        String caption = ResManager.loadKDString("银行卡历史数据版本", "PerBankCardExtListPlugin_0", "swc-hsas-formplugin", new Object[0]);
        showParameter.setCaption(caption);
        // Rows are limited to the selected card's boid and to versions that are no longer current.
        QFilter qFilter1 = new QFilter("boid", "=", id);
        QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParameter.getListFilterParameter().getQFilters().add(qFilter1);
        showParameter.getListFilterParameter().getQFilters().add(qFilter2);
        this.getView().showForm(showParameter);
    }

    //获取列表选中行的id
    private Long getSelectedPK(){
        IListView listView = (IListView) this.getView();
        Long selectedPk = null;
        // The key is read only when a focus row exists and is cast to Long; otherwise null is
        // returned.
        if(listView.getFocusRowPkId() != null) {
            ListSelectedRow row = listView.getCurrentSelectedRowInfo();
            selectedPk = (Long) row.getPrimaryKeyValue();
        }
        return selectedPk;
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Only operation-column cells are changed; all other cells go straight to
        // super.packageData.
        if (evt.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems;
            operationColItems = (List<OperationColItem>) evt.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // Rows without an isdelete property keep all their operation items.
                if (!evt.getRowData().containsProperty("isdelete")) {
                    return;
                }
                // Deleted rows lose the change and delete items, while view history stays visible.
                if ((OP_CHANGE.equalsIgnoreCase(operationColItem.getOperationKey())
                        || "donothing_delete".equalsIgnoreCase(operationColItem.getOperationKey()))
                        && evt.getRowData().getBoolean("isdelete")) {
                    // 已删除的数据不显示‘异动信息’、‘删除’
                    operationColItem.setVisible(false);
                }
            }
        }
        super.packageData(evt);
    }
}
