/*
 * Drives the edit form of a bank account change bill, where each entry row links a pay detail
 * record to the bank card it should be paid to instead. Operation keys in beforeDoOperation open
 * pick lists: pay details to add as rows, a person's bank cards for the current row, or a
 * read-only pay detail list in a new tab. Each pick list carries a close callback whose action id
 * routes its selection back through closedCallBack into the model. The page cache is shared state:
 * afterBindData stores the first row's person id, which later limits the pay detail picker. It
 * also keeps the current row index and a per-pay-detail snapshot of the first bank card shown.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 银行账号变更单表单插件
 */
public class BankAccountModifyPlugin extends SWCDataBaseEdit implements BankAccountModifyConstants {
    /**
     * Custom operation keys matched in beforeDoOperation.
     */
    private static final String OPEN_BANKCARD = "openbankcard";
    private static final String ADD_PAYDETAIL = "addpaydetail";
    private static final String OPEN_PAYDETAIL = "openpaydetail";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The tab title is taken from the bill number field.
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Visibility is set before the entry labels are filled, and setEntModifyTypeData clears
        // the dirty flag last, so binding alone leaves the bill unmodified.
        setWorkflowVisible();
        setEntModifyTypeData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save": case "submit":
                // The businessKey custom param of the show parameter is handed to the save or
                // submit operation as its bizKey option variable.
                String bizKey = (String) getView().getFormShowParameter().getCustomParam("businessKey");
                operate.getOption().setVariableValue("bizKey", bizKey);
                break;
            case OPEN_BANKCARD:
                this.openPersonBankCard();
                break;
            case "unsubmit":
                // Unsubmit is cancelled only when billstatus is "G".
                args.setCancel(checkBillStatus());
                break;
            case ADD_PAYDETAIL:
                // This only opens the pick list; rows are added later, when its close callback
                // reaches setRowValue.
                openPayDetailF7();
                // 打开选择列表后将单据置为编辑状态
                getView().setStatus(OperationStatus.EDIT);
                getView().updateView();
                break;
            case OPEN_PAYDETAIL:
                // Without view permission on hsas_paydetail under this app id, the operation is
                // cancelled and no list opens.
                boolean permFlag = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hsas_paydetail");
                if (permFlag) {
                    openPayDetail();
                } else {
                    args.setCancel(true);
                }
                break;
            case "modify":
                getView().setStatus(OperationStatus.EDIT);
                getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            case "submit":
                // After a successful submit the form stays editable and unsubmitpay is enabled; a
                // failed submit changes nothing.
                boolean opResult = eventArgs.getOperationResult().isSuccess();
                if (opResult) {
                    this.getView().setStatus(OperationStatus.EDIT);
                    this.getView().setEnable(Boolean.TRUE, "unsubmitpay");
                }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action ids equal those given to the CloseCallBack objects in openPayDetailF7 and
        // openPersonBankCard.
        switch (actionId) {
            case "hsas_paydetail":
                setRowValue(closedCallBackEvent);
                break;
            case "hsas_perbankcardadd":
                setModifyBankAcctRowValue(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 银行账户变更
     */
    private void openPersonBankCard() {
        // The target row is the entry's current row, and its person and employee ids are passed to
        // the bank card list.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int acctmodifyway = dataEntity.getInt("acctmodifyway");
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject entry = collection.get(currentRowIndex);
        Long personId = entry.getLong("salaryfilehis.person.id");
        Long employeeId = entry.getLong("salaryfilehis.employee.id");
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_perbankcardadd", false);
        // The params map starts with the pay detail id and the first bank info snapshot of this
        // row; building it also caches the row index.
        Map<String, Object> map = cacheFirstBankInfoForCurrRow(currentRowIndex);
        map.put("person.id", personId);
        map.put("employee.id", employeeId);
        map.put("acctmodifyway", acctmodifyway);
        map.put("parententitynumber", "hsas_acctmodifybill");
        showParameter.setCustomParams(map);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcardadd"));
        // The employee filter is added to the list's existing filters, so only current-version,
        // non-deleted cards of this row's employee appear.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("employee.id", "=", employeeId);
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        qFilter.and(new QFilter("isdelete", "=", "0"));
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 查看发薪记录
     */
    private void openPayDetail() {
        // 设置默认查询交易明细ID
        Set<Long> payDetailIds = new HashSet<>(16);
        // Walks every entry row to collect both the original and the modified pay detail ids, and
        // the earliest and latest payroll date, as defaults for the opened list.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Date beginDate = null;
        Date endDate = null;
        Map<String, Date> payrollDateMap = new HashMap<>(16);
        for (DynamicObject entry : collection) {
            DynamicObject payDetail = entry.getDynamicObject("paydetail");
            Long id = payDetail.getLong("id");
            payDetailIds.add(id);
            payDetailIds.add(entry.getLong("modifypaydetail.id"));
            Date payrollDate = payDetail.getDate("payrolldate");
            // A null bound takes the first date; after that, a date replaces beginDate only if
            // earlier and endDate only if later, so three rows in months three, one and two give
            // months one and three.
            if (Objects.isNull(beginDate) || payrollDate.before(beginDate)) {
                beginDate = payrollDate;
            }
            if (Objects.isNull(endDate) || payrollDate.after(endDate)) {
                endDate = payrollDate;
            }
        }
        payrollDateMap.put("beginDate", beginDate);
        payrollDateMap.put("endDate", endDate);

        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_paydetail");
        // 以主页面新标签页方式打开
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultIds", payDetailIds);
        show.setCustomParam("defaultDateMap", payrollDateMap);
        show.setCustomParam("abandonedstatus", null);
        getView().showForm(show);
    }

    /**
     * 交易明细F7选择数据插入单据
     *
     * @param event closedCallBackEvent
     */
    private void setRowValue(ClosedCallBackEvent event) {
        // A null or empty return means the picker was closed without a choice, so no rows are
        // added.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // The selected keys are re-queried so that every new row gets its salary file,
            // calculation task and bank card from the stored record.
            DynamicObject[] payDetails = queryDataForEnt(selectedRows.getPrimaryKeyValues());
            addDetailToEnt(payDetails);
        }
    }

    /**
     * 个人银行账户F7选择数据插入单据
     *
     * @param event close event
     */
    private void setModifyBankAcctRowValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // Only the first selected card is used, even if several come back.
            ListSelectedRow selectedRow = selectedRows.get(0);
            if (selectedRow != null) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
                // The model stores the card's sourcevid, not the id of the selected version.
                DynamicObject bankInfo = helper.queryOne("id,sourcevid", selectedRow.getPrimaryKeyValue());
                int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                // The value is written between beginInit and endInit, then only the current entry
                // row is refreshed.
                getModel().beginInit();
                getModel().setValue("modifyperbankcard", bankInfo.getLong("sourcevid"));
                getModel().endInit();
                getView().updateView("entryentity", currentRowIndex);
            }
        }
    }

    /**
     * 查询发薪记录
     *
     * @param primaryKeyValues keys
     * @return Dynamic Object array
     */
    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // caltask is fetched as a whole object so that caltask.id can be read from it when
        // building rows.
        String selectFields = "id,salaryfilehis.id,salaryfilehis.person.id,caltask,perbankcard.id";
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", primaryKeyValues)};
        return helper.query(selectFields, filters);
    }

    /**
     * 批量插入条目
     */
    private void addDetailToEnt(DynamicObject[] payDetails) {
        // 初始化table
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsData = new TableValueSetter();
        initTableValueSetter(vsData);
        // Person ids are deduplicated so the contact lookup is made once for all selected pay
        // details.
        Set<Long> personIdSet = new HashSet<>(payDetails.length);
        for (DynamicObject payDetail : payDetails) {
            personIdSet.add(payDetail.getLong("salaryfilehis.person.id"));
        }
        Map<Long, Long> perContactMap =
            BankAccountModifyHelper.getPerContactMapByPersonIds(new ArrayList<>(personIdSet));

        for (DynamicObject detail : payDetails) {
            // Values must follow the field order set in initTableValueSetter; a person with no
            // contact gets 0L.
            vsData.addRow(new Object[] {detail.getLong("id"), detail.getLong("salaryfilehis.id"),
                detail.getLong("caltask.id"), detail.getLong("perbankcard.id"),
                perContactMap.getOrDefault(detail.getLong("salaryfilehis.person.id"), 0L),
                ResManager.loadKDString("更正前", "BankAccountModifyPlugin_0", "swc-hsas-formplugin"),
                ResManager.loadKDString("更正后", "BankAccountModifyPlugin_1", "swc-hsas-formplugin")});
        }
        // All rows are created in one batch within beginInit/endInit, then the whole entry grid is
        // refreshed once.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 初始化TABLE
     *
     * @param tableValueSetter set table attr
     */
    private void initTableValueSetter(TableValueSetter tableValueSetter) {
        // The addField order fixes the column positions used by addRow in addDetailToEnt.
        tableValueSetter.addField("paydetail");
        tableValueSetter.addField("salaryfilehis");
        tableValueSetter.addField("caltask");
        tableValueSetter.addField("perbankcard");
        tableValueSetter.addField("percontact");
        tableValueSetter.addField("beforemodify");
        tableValueSetter.addField("aftermodify");
    }

    /**
     * 校验单据状态
     *
     * @return 单据状态为G时返回true
     */
    private boolean checkBillStatus() {
        // Any other status, including null, returns false and lets unsubmit proceed.
        return "G".equals(this.getModel().getValue("billstatus"));
    }

    /**
     * 审批进入单据改默认不可见字段
     */
    private void setWorkflowVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String curNode = (String)formShowParameter.getCustomParam("CURNODE");
        // At workflow node AuditTask5 the operation column is shown and the title panel hidden; at
        // any other node, or with no node, only the column is hidden.
        if ("AuditTask5".equals(curNode)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "operationcolumnap" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "titlepanelflex" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "operationcolumnap"});
        }
    }

    /**
     * 变更前，变更后字段赋值提醒
     */
    private void setEntModifyTypeData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        String modifyWay = model.getDataEntity().getString("acctmodifyway");
        // 变更方式为2或3时显示电话号码、电子邮箱
        Boolean isShow = "2".equals(modifyWay) || "3".equals(modifyWay);
        // 变更方式为1时缓存首行人员id
        boolean isPersonSelf = "1".equals(modifyWay);
        // With no rows nothing is cached, so openPayDetailF7 then adds no person filter.
        if (isPersonSelf && entryEntity.size() > 0) {
            Long personId = entryEntity.get(0).getLong("salaryfilehis.person.id");
            this.getPageCache().put("personId", String.valueOf(personId));
        }
        this.getView().setVisible(isShow, new String[] { "phone", "peremail" });
        // The before and after labels are display text, so every row is refilled on each bind.
        for (int i = 0; i < entryEntity.size(); i++) {
            model.setValue("beforemodify", ResManager.loadKDString("更正前", "BankAccountModifyPlugin_0",
                "swc-hsas-formplugin", new Object[0]), i);
            model.setValue("aftermodify", ResManager.loadKDString("更正后", "BankAccountModifyPlugin_1",
                "swc-hsas-formplugin", new Object[0]), i);
        }
        this.getView().updateView("entryentity");
        // Cleared last, so the label writes above do not count as user changes.
        model.setDataChanged(false);
    }

    /**
     * 交易明细选择插入处理
     */
    private void openPayDetailF7() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 不能重复插入当前列表数据
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // Pay details already in the bill are excluded from the picker, which stops the same
        // record from being added twice.
        List<Long> ids = dynamicObjectCollection.stream().map(dy -> dy.getLong("paydetail.id")).collect(
            Collectors.toList());
        ListShowParameter para = ShowFormHelper.createShowListForm("hsas_paydetail", true);

        // 发薪状态过滤
        BankAccountModifyFilterEvent filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        // The state filter comes from a filter event built by the helper and is skipped when the
        // helper returns null.
        QFilter stateFilter = BankAccountModifyHelper.getPayStateFilter(filterEvent);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        if (stateFilter != null) {
            filterList.add(stateFilter);
        }
        // 必须录入银行卡
        QFilter filter = new QFilter("id", "not in", ids);
        filter.and(new QFilter("ismustbankcard", "=", Boolean.TRUE));
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        // A pay detail qualifies when it is linked to no bill (0), to this bill, or to a bill
        // whose status is "E".
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "in", Arrays.asList(0L, this.getModel().getDataEntity().getLong("id")));
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(modifyBillFilter);
        long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        String appId = "/UHMBBGZQ65X";
        String entityNum = "hsas_paydetail";
        List<QFilter> qFilterList = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(userId, appId, entityNum, permItemId);
        // A null rule list adds the condition "1 != 1", which matches nothing, so the picker shows
        // no rows; otherwise every rule is ANDed on.
        if (qFilterList == null) {
            filter.and(new QFilter("1", "!=", 1));
        } else {
            for (QFilter qFilter : qFilterList) {
                filter.and(qFilter);
            }
        }
        filterList.add(filter);
        // 变更方式为1时仅显示缓存人员的发薪记录
        String modifyWay = dataEntity.getString("acctmodifyway");
        // For change way 1 the list is limited to the person whose id afterBindData cached from
        // the first entry row. That cache only exists when the bill had at least one row when it
        // was bound; without it no person filter is added.
        if ("1".equals(modifyWay)) {
            String personId = this.getPageCache().get("personId");
            // String.valueOf on a null Long gives "null", so that text is treated like a missing
            // entry.
            if (personId != null && !"null".equals(personId)) {
                filterList.add(new QFilter("salaryfilehis.person.id", "=", Long.parseLong(personId)));
            }
        }
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        // Each filter is added in turn, so their order follows filterList.
        for (QFilter qFilter : filterList) {
            listFilterParameter.getQFilters().add(qFilter);
        }
        // The action id "hsas_paydetail" routes the selection to setRowValue.
        para.setCloseCallBack(new CloseCallBack(this, "hsas_paydetail"));
        this.getView().showForm(para);
    }

    /**
     * 当前行记录缓存展示数据（回带时以现有数据为源头）
     *
     * @param currentRowIndex 当前行
     * @return custom param
     */
    private Map<String, Object> cacheFirstBankInfoForCurrRow(int currentRowIndex) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        IPageCache pageCache = this.getView().getPageCache();
        // The row index is kept under the bank card list's form id.
        pageCache.put("hsas_perbankcardadd", currentRowIndex + "");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        long payDetailId = entryRowEntity.getLong("paydetail.id");
        customParams.put("paydetail", payDetailId);
        // The snapshot key is per pay detail, for example "first1001" for id 1001; the first call
        // stores the row's current card and later calls reuse it, so the data shown as before the
        // change stays the card first seen.
        String firstCacheMark = "first" + payDetailId;
        String firstBankInfo = pageCache.get(firstCacheMark);
        if (firstBankInfo != null) {
            customParams.put("first", firstBankInfo);
            return customParams;
        }
        JSONObject bankInfoJson = new JSONObject();
        // Card holder name, account relation, card number, deposit bank and card id are stored
        // under the keys the bank card form reads from the "first" param.
        bankInfoJson.put("receivername", entryRowEntity.getString("perbankcard.username"));
        bankInfoJson.put("payrollacrel", entryRowEntity.get("perbankcard.accountrelation.id"));
        bankInfoJson.put("bankaccount", entryRowEntity.getString("perbankcard.bankcardnum"));
        bankInfoJson.put("bebank", entryRowEntity.get("perbankcard.bankdeposit.id"));
        bankInfoJson.put("perbankcard", entryRowEntity.get("perbankcard.id"));

        firstBankInfo = bankInfoJson.toJSONString();
        pageCache.put(firstCacheMark, firstBankInfo);
        customParams.put("first", firstBankInfo);
        return customParams;
    }
}
