/*
 * Employee bank card list plugin that builds on the bank card update-setting plugin it extends. It
 * adapts columns and the operation column to history or normal mode, where history mode is
 * signalled by the isHis and option custom parameters that openHisListPageOne sets. It routes the
 * delete, view-history and change operations, and opens a read-only card when a card number link
 * is clicked. Deletion takes two passes: without a confirmation variable it asks again and
 * cancels; after a real delete it reports the counts and, if the option requests it, offers to
 * update pay settings for the deleted cards' persons.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 员工银行卡信息界面
 */
public class PerBankCardInSFListPlugin extends BankCardOpUpdateSettingPlugin {

    private static final String OP_VIEWHIS = "donothing_viewhis";
    private static final String OP_CHANGE = "donothing_listchange";
    private static Log LOGGER = LogFactory.getLog(PerBankCardInSFListPlugin.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String is = "1";
        // isHis is "1" only on history lists opened by openHisListPageOne, where card numbers are
        // shown without a link.
        if (SWCStringUtils.equals(is, (String) listShowParameter.getCustomParam("isHis"))) {
            args.getListColumn("bankcardnum").setHyperlink(false);
        }
        String option = (String) listShowParameter.getCustomParam("option");
        // History lists carry an option value and lookups are picker views; in both, the name and
        // employee number columns are left unfixed.
        if (null != option || listShowParameter.isLookUp()) {
            return;
        }
        args.getListColumn("person.name").setFixed(true);
        args.getListColumn("employee.empnumber").setFixed(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean his = BaseDataHisHelper.isHisList(this.getView());
        if (his) {
            // History lists hide the whole operation column, so the per-row handling in
            // packageData has no visible effect there.
            this.getView().setVisible(Boolean.FALSE, new String[]{"listoperationcolumnap"});
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            // The operation column's formatted value is its list of per-row action items.
            List<OperationColItem> operationColItems = (List) e.getFormatValue();

            for (OperationColItem operationColItem : operationColItems) {
                // If the row data has no isdelete property the method returns at once, so neither
                // the loop nor super.packageData runs for this event.
                if (!e.getRowData().containsProperty("isdelete")) {
                    return;
                }

                // Rows flagged as deleted lose their change and delete actions, leaving other
                // actions such as history viewing visible.
                if (("donothing_listchange".equalsIgnoreCase(operationColItem.getOperationKey()) || "donothing_delete".equalsIgnoreCase(operationColItem.getOperationKey())) && e.getRowData().getBoolean("isdelete")) {
                    operationColItem.setVisible(false);
                }
            }
        }

        super.packageData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "donothing_delete":
                this.isDeleteCounter(args);
                break;
            case "donothing_viewhis":
                // openHisListPage does nothing when no row has focus.
                this.openHisListPage();
                break;
            case "donothing_listchange":
                // Opens the change page for the focused row through an inherited method, passing
                // TRUE as its second argument.
                this.openHisChangePage(this.getSelectedPK(), Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent linkClick = args.getHyperLinkClickEvent();
        BillList billList = (BillList) linkClick.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        if (selectedRow != null) {
            if ("bankcardnum".equals(linkClick.getFieldName())) {
                // Cancelling stops the default link handling, so only the modal below opens, on
                // the same entity in view status with the row's key.
                args.setCancel(true);
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId("hsas_perbankcardinsf");
                parameter.setPkId(selectedRow.getPrimaryKeyValue());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(ResManager.loadKDString("银行卡", "PerBankCardInSFListPlugin_4", "swc-hsas-formplugin", new Object[0]));
                this.getView().showForm(parameter);
            }

        }
    }

    private void isDeleteCounter(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // The selected row count is passed to the inherited confirmation so its message can
        // reflect how many cards are affected.
        int selectedRowsSize = selectedRows.size();
        RefObject<String> confirmValue = new RefObject();
        // The operation goes ahead only when the option already holds a variable named
        // donothing_delete; otherwise the confirmation is shown and this attempt is cancelled.
        if (!operate.getOption().tryGetVariableValue("donothing_delete", confirmValue)) {
            this.deleteSecondConfirm(selectedRowsSize);
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (operateKey) {
            case "donothing_delete":
                OperationResult operationResult = args.getOperationResult();
                // The framework's own message is suppressed so that showNotification's count-based
                // text is the only feedback.
                operationResult.setShowMessage(false);
                this.showNotification(operationResult);
                if (args.getOperationResult().isSuccess()) {
                    // The flag is read as a string with default "false", so the pay setting prompt
                    // opens only when the option explicitly holds "true" and at least one card was
                    // deleted.
                    String isUpdate = (String) formOperate.getOption().getVariableValue("updatepaysetting", "false");
                    if (Boolean.parseBoolean(isUpdate)) {
                        List<Long> deletePersonList = this.getDeletePersonList(operationResult.getSuccessPkIds());
                        this.openUpdatePaySettingConfirmForm(deletePersonList);
                    }
                }
        }

    }

    private List<Long> getDeletePersonList(List<Object> perBankCardIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        QFilter idFilter = new QFilter("id", "in", perBankCardIds);
        DynamicObjectCollection collection = helper.queryOriginalCollection("person.id", new QFilter[]{idFilter});
        // One person id per deleted card, not deduplicated, so a person with two deleted cards
        // appears twice.
        return (List) collection.stream().map((data) -> data.getLong("person.id")).collect(Collectors.toList());
    }

    private void showNotification(OperationResult operationResult) {
        // Three outcomes are chosen by comparing successes with the bill count. With 5 cards and 0
        // deleted, an error says the cards were already deleted. With 5 deleted it reports plain
        // success. With 3 deleted it reports that 3 were deleted and the rest were excluded.
        int totalNum = operationResult.getBillCount();
        int deleteSize = operationResult.getSuccessPkIds().size();
        String msg;
        String formatMSG;
        if (deleteSize == 0) {
            msg = ResManager.loadKDString("选中的银行卡已删除，无法再次删除。", "PerBankCardInSFListPlugin_0", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        } else if (deleteSize == totalNum) {
            msg = ResManager.loadKDString("删除成功。", "PerBankCardInSFListPlugin_1", "swc-hsas-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
        } else {
            msg = ResManager.loadKDString("已删除%s条符合条件的银行卡，其余已自动排除。", "PerBankCardInSFListPlugin_2", "swc-hsas-formplugin", new Object[0]);
            // Locale.ROOT keeps the %s substitution independent of the user's locale.
            formatMSG = String.format(Locale.ROOT, msg, deleteSize);
            this.getView().showSuccessNotification(formatMSG);
        }

        // The list is refreshed after every outcome, including when nothing was deleted.
        this.getView().invokeOperation("refresh");
    }

    private void openHisListPage() {
        Long id = this.getSelectedPK();
        if (id == null) {
            return;
        }

        this.openHisListPageOne(id);
    }

    private void openHisListPageOne(Long id) {
        ListShowParameter showParam = new ListShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.setParentPageId(this.getView().getPageId());
        showParam.setBillFormId("hsas_perbankcardext");
        showParam.setFormId("bos_list");
        // These custom parameters are what beforeCreateListColumns reads on the new page: option
        // skips column fixing and isHis turns off the card number link.
        showParam.setCustomParam("option", "showhisversion");
        showParam.setCustomParam("hisinfolist", "hisinfolist");
        showParam.setCustomParam("boid", id);
        showParam.setCustomParam("isHis", "1");
        String caption = ResManager.loadKDString("银行卡历史数据版本", "PerBankCardInSFListPlugin_5", "swc-hsas-formplugin", new Object[0]);
        showParam.setCaption(caption);
        QFilter qFilter1 = new QFilter("boid", "=", id);
        // Combined with the boid filter, this lists only the past, non-current versions of the
        // chosen card.
        QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParam.getListFilterParameter().getQFilters().add(qFilter1);
        showParam.getListFilterParameter().getQFilters().add(qFilter2);
        this.getView().showForm(showParam);
    }

    private Long getSelectedPK() {
        IListView listView = (IListView) this.getView();
        // The focus row decides whether there is a selection at all, but the key returned comes
        // from the current selected row; with no focus the caller gets null.
        if (listView.getFocusRowPkId() != null) {
            ListSelectedRow row = listView.getCurrentSelectedRowInfo();
            return (Long) row.getPrimaryKeyValue();
        } else {
            return null;
        }
    }
}
