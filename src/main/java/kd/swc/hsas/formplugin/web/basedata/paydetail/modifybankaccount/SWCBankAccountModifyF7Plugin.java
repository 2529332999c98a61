/*
 * Builds a popup grid in which each row is one pay detail whose bank card can be changed, then
 * turns the confirmed rows into bank account modify bills. Rows are created from the pay detail
 * ids passed in custom params. The modify way, the batch input popup and the bank card list popup
 * then fill each row's auditor and card fields. The page cache is the shared state: per pay detail
 * it holds a "first" snapshot of the original card and a "last" snapshot of the chosen card, plus
 * the focused row index and the ids still valid at confirm time. The makesure operation validates
 * the rows and asks for confirmation before bills are generated and a result goes back to the
 * parent view.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * Modify way "3" rows are the only ones that carry a chosen card. Only they show operation column
 * items, turn green, and must have a "last" snapshot at makesure. Ways "1" and "2" differ in how
 * the auditor is filled and in the inner grouping key used when bills are generated.
 */
public class SWCBankAccountModifyF7Plugin extends AbstractListPlugin implements SetCommonViewProperties {

    /**
     * Callback id of the confirm box opened by checkModifyInfo; confirmCallBack generates bills
     * only when this id comes back with Yes.
     */
    private static final String GEN_MODIFY_BILL_CONFIRM_KEY = "genBankAccountModifyBillConfirmKey";

    /**
     * Used both as the page cache key and as the single property name inside the cached JSON, e.g.
     * {"validPayDetailIdSet":[1001,1002]}, so genBankAccountModifyBillList reads the set back with
     * the same string.
     */
    private static final String VALID_PAY_DETAIL_ID_SET = "validPayDetailIdSet";

    public static final Log logger = LogFactory.getLog(SWCBankAccountModifyF7Plugin.class);

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // batchoperate is also matched as an operation key in beforeDoOperation, where it opens
        // the batch input popup.
        this.addClickListeners("batchoperate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom params carry the caller's split of pay details: failedPkIdSet is read as a count
        // and successPkIdSet as the ids to load. Without params the grid stays empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.size() == 0) {
            return;
        }
        int invalidPkIdSize = (int) customParams.get("failedPkIdSet");
        JSONArray pkIdArr = (JSONArray) customParams.get("successPkIdSet");
        Set<Long> validPayDetailPkIdSet = pkIdArr.stream().map(pkId -> (Long) pkId).collect(Collectors.toSet());
        // The total in the tip is valid plus invalid, e.g. 3 valid ids and a failedPkIdSet of 2
        // give a total of 5 with 2 excluded. No tip appears when nothing was excluded.
        if (invalidPkIdSize > 0) {
            String errMsg = ResManager.loadKDString("共处理{0}条发放明细，{1}条已在付款流程中或已进行停缓发或已在进行银行卡变更或已废弃或不需要银行卡信息，已为您自动排除。", "SWCBankAccountModifyF7Plugin_0", "swc-hsas-formplugin", new Object[0]);
            errMsg = MessageFormat.format(errMsg, validPayDetailPkIdSet.size() + invalidPkIdSize, invalidPkIdSize);
            this.getView().showTipNotification(errMsg);
        }
        // If none of the valid ids yields pay detail data, no rows are created.
        DynamicObject[] payDetailInfoArr = BankAccountModifyHelper.getPayDetailInfoArr(validPayDetailPkIdSet);
        if (payDetailInfoArr == null || payDetailInfoArr.length == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Row creation is wrapped in beginInit and endInit, and the paydetail column is refreshed
        // afterwards so the new rows are rendered.
        model.beginInit();
        createBankAccountEntity(payDetailInfoArr);
        this.getView().scrollIntoView("auditor");
        model.endInit();
        this.getView().updateView("paydetail");
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // The listener is registered at initialization, before any rows are packaged, so every
        // render of the grid passes through it.
        setOperationColumnVisibleOrNot();
    }

    private void setOperationColumnVisibleOrNot() {
        EntryGrid entrtGrid = this.getControl("entryentity");
        // Runs for each packaged cell but adjusts only the operation column operationcolumnap. For
        // way "3", every item is shown except history, which needs a "last" snapshot to compare
        // against. For any other way all items are hidden. Example: a way "3" row whose card was
        // never chosen shows its other items but not history.
        entrtGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn &&
                    "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                DynamicObject rowData = pkEvent.getRowData();
                String modifyWay = rowData.getString("acctmodifyway");
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                String payDetailId = rowData.getString("paydetail.id");
                String lastCacheJsonStr = this.getView().getPageCache().get("last" + payDetailId);
                for (OperationColItem item : operationColItems) {
                    if ("3".equals(modifyWay)) {
                        item.setVisible(!"history".equals(item.getOperationKey()) || lastCacheJsonStr != null);
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the modify way triggers work. Colors are then recomputed across all
        // rows and the entry grid view is updated.
        if ("acctmodifyway".equals(e.getProperty().getName())) {
            resetBankAccountInfoAndAuditor(e.getChangeSet());
            setFontColorForModifiedRows();
            this.getView().updateView("entryentity", 0);
        }
    }

    /**
     * Handles every row of one change event: auditor first, then bank card fields, both driven by
     * the row's new modify way.
     */
    private void resetBankAccountInfoAndAuditor(ChangeData[] changeDataArr) {
        if (changeDataArr == null || changeDataArr.length == 0) {
            return;
        }
        // 根据人员id批量获取用户id
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        // A single HR call covers every changed row. If the service returns a map without "data",
        // bosUserIdMap is null and setCurrAuditor leaves the auditor empty.
        List<Long> personIds = Arrays.stream(changeDataArr).map(obj -> obj.getDataEntity().getLong("salaryfilehis.person.id")).collect(Collectors.toList());
        // Person ids come from the salary file and are sent under the "person" key. Rows sharing a
        // person add the same id more than once.
        idMaps.put("person", personIds);
        Map<String, Map<Long, Map<String, Long>>> personBosUserMap = (Map<String, Map<Long, Map<String, Long>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        Map<Long, Map<String, Long>> bosUserIdMap = personBosUserMap.get("data");
        for (ChangeData changeData : changeDataArr) {
            DynamicObject dynamicObject = changeData.getDataEntity();
            setCurrAuditor(dynamicObject, changeData.getRowIndex(), bosUserIdMap);
            String modifyWay = dynamicObject.getString("acctmodifyway");
            long payDetailId = dynamicObject.getLong("paydetail.id");
            // The way is read back from the row's data entity, so the model already holds the
            // changed value when the card fields are swapped.
            reSetBankCardInfo(changeData.getRowIndex(), modifyWay, payDetailId);
        }
    }

    /**
     * Swaps the row's card fields between the two snapshots. Nothing happens until both snapshots
     * exist, which needs the card list popup to have been used for this pay detail. Until then the
     * row keeps its original values. Way "3" applies the "last" snapshot. Any other non-null way
     * restores the "first" snapshot and resets the text color, undoing the green set by
     * setFontColorForModifiedRows.
     */
    private void reSetBankCardInfo(int rowIndex, String modifyWay, long payDetailId) {
        if (null == modifyWay) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        IClientViewProxy clientService = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        String firstCacheJsonStr = pageCache.get("first" + payDetailId);
        String lastCacheJsonStr = pageCache.get("last" + payDetailId);
        if (lastCacheJsonStr == null || firstCacheJsonStr == null) {
            return;
        }
        if ("3".equals(modifyWay)) {
            JSON.parseObject(lastCacheJsonStr).forEach((key, val) -> this.getModel().setValue(key, val, rowIndex));
        } else {
            // The "first" snapshot built in cacheFirstBankInfoForCurrRow uses model field names as
            // keys, so each entry is written straight back into the row.
            JSON.parseObject(firstCacheJsonStr).forEach((key, val) -> this.getModel().setValue(key, val, rowIndex));
            BANK_ACCOUNT_PROS.forEach(proKey -> SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, proKey, "#333333"));
        }
    }

    /**
     * Way "3" takes the current user, way "1" the user mapped from the row's person, and way "2"
     * clears the auditor. Any other value leaves it as it was. The auditor cell is refreshed in
     * every case.
     */
    private void setCurrAuditor(DynamicObject dynamicObject, int rowIndex, Map<Long, Map<String, Long>> bosUserIdMap) {
        String modifyWay = dynamicObject.getString("acctmodifyway");
        if ("3".equals(modifyWay)) {
            this.getModel().setValue("auditor", RequestContext.get().getCurrUserId(), rowIndex);
        } else if ("1".equals(modifyWay)) {
            Long personId = dynamicObject.getLong("salaryfilehis.person.id");
            Long userId = null;
            if (null != bosUserIdMap) {
                Map<String, Long> idValueMap = bosUserIdMap.get(personId);
                if (idValueMap != null) {
                    // If the person has no user mapping, the auditor value is left empty.
                    userId = idValueMap.get("user");
                }
            }
            this.getModel().setValue("auditor", userId, rowIndex);
        } else if ("2".equals(modifyWay)) {
            this.getModel().setValue("auditor", null, rowIndex);
        }
        this.getView().updateView("auditor", rowIndex);
    }

    /**
     * Only paints: a row qualifies when its way is "3" and both snapshots exist, and every
     * property in BANK_ACCOUNT_PROS gets the green color. Rows that stop qualifying are not
     * repainted here; reSetBankCardInfo sets them back to the default color.
     */
    private void setFontColorForModifiedRows() {
        IPageCache pageCache = this.getView().getPageCache();
        IClientViewProxy clientService = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            String modifyWay = dynamicObject.getString("acctmodifyway");
            long payDetailId = dynamicObject.getLong("paydetail.id");
            String firstCacheJsonStr = pageCache.get("first" + payDetailId);
            String lastCacheJsonStr = pageCache.get("last" + payDetailId);
            boolean needModifyColor = firstCacheJsonStr != null && lastCacheJsonStr != null && "3".equals(modifyWay);
            if (needModifyColor) {
                for (String bankAccountPro : BANK_ACCOUNT_PROS) {
                    SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, bankAccountPro, "#26B175");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Operation keys map to popups: modify opens the bank card list for the focused row,
        // history opens the compare view and batchoperate opens the batch input form. Other keys
        // pass through unchanged.
        switch (operateKey) {
            case "modify":
                openBankAccountView();
                break;
            case "history":
                openBankAccountHistoryView();
                break;
            case "batchoperate":
                openBatchInputF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Work happens after the operation so its result is available: makesure continues to
        // checkModifyInfo, and deleteentry closes the view once the last row is gone.
        switch (operateKey) {
            case "makesure":
                // 更正银行账号信息
                checkModifyInfo(args);
                break;
            case "deleteentry":
                closeViewIfNoValidRow();
                break;
            default:
                break;
        }
    }

    /**
     * An empty grid leaves nothing to confirm, so the view is closed.
     */
    private void closeViewIfNoValidRow() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() == 0) {
            this.getView().close();
        }
    }

    /**
     * Passes three gates in order. A failed operation shows its errors. Every way "3" row must
     * have a "last" snapshot, otherwise the seq numbers of those rows are reported. Then the pay
     * details are re-queried and the still-valid ids are cached for the confirm step. Example: seq
     * 1 and 3 use way "3" and only seq 1 has a chosen card, so row 3 is reported and no query
     * runs.
     */
    private void checkModifyInfo(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A missing result leaves nothing to evaluate.
        if (operationResult == null) {
            return;
        }
        if (!operationResult.isSuccess()) {
            showOperationResultMulti(operationResult);
            return;
        }
        // 检查每行的银行账号信息是否已经填写
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        IPageCache pageCache = this.getView().getPageCache();
        List<String> errSeqList = new ArrayList<>(10);
        Set<Long> allPayDetailIdSet = new HashSet<>(16);
        for (DynamicObject entryRowEntity : entryEntity) {
            long payDetailId = entryRowEntity.getLong("paydetail.id");
            // Ids of all rows, whatever their way, are collected for the validity query.
            allPayDetailIdSet.add(payDetailId);
            if ("3".equals(entryRowEntity.getString("acctmodifyway"))) {
                String lastModifyInfoJsonStr = pageCache.get("last" + payDetailId);
                if (lastModifyInfoJsonStr == null) {
                    errSeqList.add(entryRowEntity.getInt("seq") + "");
                }
            }
        }
        if (errSeqList.size() > 0) {
            showBankCardInfoOperationResult(errSeqList);
            return;
        }
        // 查询仍可进行银行卡变更的发放明细
        Set<Long> validPayDetailIdSet = getValidPayDetailIdList(args, allPayDetailIdSet);
        // When no row remains valid, no confirm is shown: the parent still receives "successfully"
        // and the view closes.
        if (validPayDetailIdSet.size() == 0) {
            this.getView().returnDataToParent("successfully");
            this.getView().close();
            return;
        }
        JSONObject validPayDetailIdJSON = new JSONObject();
        validPayDetailIdJSON.put("validPayDetailIdSet", validPayDetailIdSet);
        // The set goes to the page cache because the confirm answer arrives in a later callback,
        // after this method has returned.
        this.getView().getPageCache().put(VALID_PAY_DETAIL_ID_SET, validPayDetailIdJSON.toJSONString());
        // 确认后生成单据
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(GEN_MODIFY_BILL_CONFIRM_KEY, this);
        String tipMsg = ResManager.loadKDString("系统将向员工本人和指定处理人发送银行卡变更的待办任务；对于直接变更的银行卡信息，将直接审批通过，并应用变更后的银行卡信息重新生成发放明细并废弃原有明细。确定继续？", "SWCBankAccountModifyF7Plugin_2", "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel, confirmCallBacks);
    }


    /**
     * Counts distinct failing row indexes, not messages, e.g. 10 rows with errors on rows 2, 5 and
     * 5 give 2 failures and a title with counts 10, 8 and 2. With zero or one failing row the
     * method returns and the result's default message is left as it is. Otherwise that message is
     * switched off and a result form lists the messages.
     */
    private void showOperationResultMulti(OperationResult operationResult) {
        String format = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。", "SWCBankAccountModifyF7Plugin_7", "swc-hsas-formplugin", new Object[0]);
        Set<Integer> failSizeSet = new HashSet<>(16);
        Optional.ofNullable(operationResult)
                .map(OperationResult::getValidateResult)
                .map(ValidateResultCollection::getValidateErrors)
                .ifPresent(validateErrorList -> validateErrorList.stream()
                        .filter(validateError -> validateError.getAllErrorInfo() != null)
                        .forEach(validateError -> validateError.getAllErrorInfo()
                                .forEach(errorInfo -> failSizeSet.add(errorInfo.getRowIndex()))));
        if (failSizeSet.size() <= 1) {
            return;
        }
        operationResult.setShowMessage(false);
        int totalSize = this.getModel().getEntryEntity("entryentity").size();
        String title = MessageFormat.format(format, totalSize, totalSize - failSizeSet.size(), failSizeSet.size());
        String operateName = ResManager.loadKDString("确定", "SWCBankAccountModifyF7Plugin_8", "swc-hsas-formplugin", new Object[0]);
        List<String> failMsgList = new ArrayList<>(10);
        // One row can carry several messages, so this list may be longer than the failed count in
        // the title.
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : errorInfoList) {
            failMsgList.add(iOperateInfo.getMessage());
        }
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failMsgList);
        this.getView().showForm(parameters);
    }

    /**
     * One missing row gives a single notification with its seq. Two or more open a result form
     * with one line per seq, e.g. 4 rows with seq 2 and 4 missing give counts 4, 2 and 2.
     */
    private void showBankCardInfoOperationResult(List<String> errSeqList) {
        String detailErrMsg = ResManager.loadKDString("第%s行：请先更正银行卡信息。", "SWCBankAccountModifyF7Plugin_1", "swc-hsas-formplugin", new Object[0]);
        if (errSeqList.size() == 1) {
            this.getView().showErrorNotification(String.format(Locale.ROOT, detailErrMsg, errSeqList.get(0)));
        } else {
            int totalSize = this.getModel().getEntryEntity("entryentity").size();
            String format = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。", "SWCBankAccountModifyF7Plugin_7", "swc-hsas-formplugin", new Object[0]);
            List<String> failMsgList = new ArrayList<>(10);
            for (String seq : errSeqList) {
                // Locale.ROOT keeps the %s formatting independent of the server locale.
                failMsgList.add(String.format(Locale.ROOT, detailErrMsg, seq));
            }
            String title = MessageFormat.format(format, totalSize, totalSize - errSeqList.size(), errSeqList.size());
            String operateName = ResManager.loadKDString("确定", "SWCBankAccountModifyF7Plugin_8", "swc-hsas-formplugin", new Object[0]);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failMsgList);
            this.getView().showForm(parameters);
        }
    }

    /**
     * The filter event from BankAccountModifyHelper is built first and passed into the query. Ids
     * are read from the id field of each returned object. A null or empty query result gives an
     * empty set, never null.
     */
    private Set<Long> getValidPayDetailIdList(AfterDoOperationEventArgs args, Set<Long> allPayDetailIdSet) {
        BankAccountModifyFilterEvent filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        DynamicObject[] pkDyObjArr = BankAccountModifyHelper.queryValidPkIdList(allPayDetailIdSet, filterEvent);
        Set<Long> validPayDetailIdSet = new HashSet<>(16);
        if (pkDyObjArr == null || pkDyObjArr.length == 0) {
            return validPayDetailIdSet;
        }
        for (DynamicObject pkDyObj : pkDyObjArr) {
            validPayDetailIdSet.add(pkDyObj.getLong("id"));
        }
        return validPayDetailIdSet;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the confirm box opened by checkModifyInfo, answered with Yes, leads to bill
        // generation; Cancel leaves the grid open.
        if (GEN_MODIFY_BILL_CONFIRM_KEY.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            genBankAccountModifyBillList();
        }
    }

    /**
     * Relies on the id set cached by checkModifyInfo and does nothing without it. Rows outside
     * that set are skipped and only counted in the data returned to the parent.
     */
    private void genBankAccountModifyBillList() {
        IPageCache pageCache = this.getView().getPageCache();
        String validPayDetailIdJSONStr = pageCache.get(VALID_PAY_DETAIL_ID_SET);
        if (validPayDetailIdJSONStr == null) {
            return;
        }
        JSONArray validPayDetailIdJsonArr = (JSONArray) JSON.parseObject(validPayDetailIdJSONStr).get(VALID_PAY_DETAIL_ID_SET);
        Set<Long> validPayDetailIdSet = validPayDetailIdJsonArr.stream().map(id -> (Long) id).collect(Collectors.toSet());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows are grouped twice. First by way, with "3" kept apart and every other way under "2".
        // Then by auditor id and way. Example: way 1 auditor 100, way 2 auditor 100 and way 3
        // auditor 200 give {"2":{"100,1":[..],"100,2":[..]},"3":{"200,3":[..]}}.
        Map<String, Map<String, List<DynamicObject>>> entityGroup = entryEntity.stream()
                .filter(entry -> validPayDetailIdSet.contains(entry.getLong("paydetail.id")))
                .collect(Collectors.groupingBy(getModifyWay(), Collectors.groupingBy(getAuditorAndModifyWay())));
        String errorLevel = null;
        // Any exception is logged. When it carries a code rule message, that message is shown and
        // the method stops; otherwise the exception is rethrown. The helper reports other failures
        // through the two error strings checked below.
        try {
            errorLevel = BankAccountModifyHelper.generateBankAccountModifyBill(entityGroup, this.getView().getPageCache());
        } catch (Exception exception) {
            logger.error("SWCBankAccountModifyF7Plugin.genBankAccountModifyBillList: ", exception);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo != null) {
                this.getView().showErrorNotification(codeRuleInfo);
                return;
            }
            throw exception;
        }
        if ("system error".equals(errorLevel)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请稍后再试或联系管理员。", "SWCBankAccountModifyF7Plugin_5", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if ("work flow generate error".equals(errorLevel)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，提交工作流失败，请前往“银行卡变更单”列表手动提交。", "SWCBankAccountModifyF7Plugin_6", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // When some rows were filtered out, the counts go to this view's parent as JSON
        // {allSize, invalidSize}, e.g. 5 rows with 3 valid gives {"allSize":5,"invalidSize":2}.
        // Otherwise the plain string "successfully" is returned to this view's parent.
        if (entryEntity.size() > validPayDetailIdSet.size()) {
            JSONObject returnData = new JSONObject();
            returnData.put("allSize", entryEntity.size());
            returnData.put("invalidSize", entryEntity.size() - validPayDetailIdSet.size());
            this.getView().returnDataToParent(returnData.toJSONString());
        } else {
            this.getView().returnDataToParent("successfully");
        }
        this.getView().close();
    }

    private Function<DynamicObject, String> getModifyWay() {
        // Ways other than "3", including null, fall into group "2".
        return entry -> "3".equals(entry.getString("acctmodifyway")) ? "3" : "2";
    }

    private Function<DynamicObject, String> getAuditorAndModifyWay() {
        // Rows with the same auditor but different ways stay in separate groups, e.g. "100,1" and
        // "100,2".
        return entry -> entry.getLong("auditor.id") + "," + entry.getString("acctmodifyway");
    }

    /**
     * Copies every page cache entry whose key contains "last" into one JSON object and passes it
     * to the operation as the lastCacheJson variable. The match is by substring, so keys of the
     * form "last" plus pay detail id plus card id are included alongside "last" plus pay detail
     * id.
     */
    private void TransmitCacheDataToOp(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        IPageCache pageCache = this.getView().getPageCache();
        JSONObject allLastBankInfoJson = new JSONObject();
        Map<String, String> allPageCache = pageCache.getAll();
        allPageCache.forEach((key, val) -> {
            if (key.contains("last")) {
                allLastBankInfoJson.put(key, val);
            }
        });
        formOperate.getOption().setVariableValue("lastCacheJson", allLastBankInfoJson.toJSONString());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A popup closed without returning data changes nothing. Otherwise the action id picks the
        // handler for batch input or for the bank card list.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_auditorbatchinput":
                setModifyInfoForEntitySelectedRows(returnData);
                break;
            case "hsas_perbankcardadd":
                updatePersonBankAccountInfo(returnData);
                break;
            default:
                break;
        }
    }

    private void openBatchInputF7() {
        // Batch input applies to the selected rows, so it opens only when at least one row is
        // selected.
        int[] selectedRows = getEntitySelectedRows();
        if (!checkSelectedRowsValid(selectedRows)) {
            return;
        }
        openPopupOfF7Name("hsas_auditorbatchinput", this, null, true);
    }

    private int[] getEntitySelectedRows() {
        EntryGrid bankAccountModifyEntity = this.getControl("entryentity");
        return bankAccountModifyEntity.getSelectRows();
    }

    private boolean checkSelectedRowsValid(int[] selectedRows) {
        // An empty selection shows a tip and blocks the popup.
        if (selectedRows.length == 0) {
            String tipMsg = ResManager.loadKDString("请选择要执行的数据。", "SWCBankAccountModifyF7Plugin_3", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg, 2000);
            return false;
        }
        return true;
    }

    /**
     * Works on the grid's focused row. Before the list opens, the row's original card is
     * snapshotted and the row index is cached. updatePersonBankAccountInfo reads that index to
     * know which row to fill when the list returns.
     */
    private void openBankAccountView() {
        int currentRowIndex = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity").getFocusRow();
        int acctmodifyway = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getInt("acctmodifyway");
        // 当前人员的上一次银行卡信息缓存到pageCache
        Map<String, Object> customParams = cacheFirstBankInfoForCurrRow(currentRowIndex);
        Long personId = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("salaryfilehis.person.id");
        Long employeeId = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("salaryfilehis.employee.id");
        // Person, employee, parent entity number and modify way travel to the list as custom
        // params; employee.id also drives the list filter in setCustomParamForPopupList.
        customParams.put("person.id", personId);
        customParams.put("employee.id", employeeId);
        customParams.put("parententitynumber", "hsas_perbankcardadd");
        customParams.put("acctmodifyway", acctmodifyway);
        logger.info("SWCBankAccountModifyF7Plugin.openBankAccountView: the person id is {} , and the employee id is {}", personId, employeeId);
        openPopupListOfF7Name("hsas_perbankcardadd", this, customParams);
    }

    /**
     * For the bank card list, the existing filters are kept and one more restricts rows to the
     * employee taken from custom params. Any other mark leaves the parameter untouched.
     */
    public void setCustomParamForPopupList(ListShowParameter showParameter, String mark, Map<String, Object> customParams) {
        if ("hsas_perbankcardadd".equals(mark)) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("employee.id", "=", customParams.get("employee.id"));
            qFilters.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }

    /**
     * The focused row index is stored under the hsas_perbankcardadd key. The "first" snapshot is
     * written only once per pay detail, so later opens keep the values the row had before any
     * change. Example: pay detail 1001 gets key "first1001" on the first open, and later opens
     * return that same snapshot.
     */
    private Map<String, Object> cacheFirstBankInfoForCurrRow(int currentRowIndex) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("hsas_perbankcardadd", currentRowIndex + "");
        long payDetailId = getPayDetailId(currentRowIndex);
        customParams.put("paydetail", payDetailId);
        String firstCacheMark = "first" + payDetailId;
        String firstBankInfo = pageCache.get(firstCacheMark);
        if (firstBankInfo != null) {
            customParams.put("first", firstBankInfo);
            return customParams;
        }

        JSONObject bankInfoJson = new JSONObject();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        bankInfoJson.put("receivername", entryRowEntity.getString("receivername"));
        // Reference fields are stored by their id, the other fields as strings.
        bankInfoJson.put("payrollacrel", entryRowEntity.get("payrollacrel.id"));
        bankInfoJson.put("bankaccount", entryRowEntity.getString("bankaccount"));
        bankInfoJson.put("bebank", entryRowEntity.get("bebank.id"));
        bankInfoJson.put("perbankcard", entryRowEntity.get("perbankcard.id"));
        firstBankInfo = bankInfoJson.toJSONString();
        pageCache.put(firstCacheMark, firstBankInfo);
        customParams.put("first", firstBankInfo);
        return customParams;
    }

    private long getPayDetailId(int currentRowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        return entryRowEntity.getLong("paydetail.id");
    }

    /**
     * The compare view needs both the original and the chosen card, so nothing opens until a card
     * has been chosen for the focused row.
     */
    private void openBankAccountHistoryView() {
        int currentRowIndex = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity").getFocusRow();
        IPageCache pageCache = this.getView().getPageCache();
        long payDetailId = getPayDetailId(currentRowIndex);
        String firstCacheJson = pageCache.get("first" + payDetailId);
        String lastCacheJson = pageCache.get("last" + payDetailId);
        if (firstCacheJson == null || lastCacheJson == null) {
            return;
        }
        Map<String, Object> customParamMap = Maps.newHashMapWithExpectedSize(2);
        customParamMap.put("first", firstCacheJson);
        customParamMap.put("last", lastCacheJson);
        openPopupOfF7Name("hsas_bankacctinfocompare", this, customParamMap, false);
    }

    /**
     * Row i of the new grid is built from payDetailInfoArr[i]. Two lookups run once for the whole
     * batch, both keyed by salary file person id. One gives the mapped user id used as the initial
     * auditor; the other gives the contact id, which defaults to 0 when absent. A person with no
     * mapped user gets a null auditor.
     */
    private void createBankAccountEntity(DynamicObject[] payDetailInfoArr) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        Map<Long, Long> salaryAndHrPersonMap = tranSwcPersonToHrPerson(Arrays.asList(payDetailInfoArr));
        Map<Long, Long> perContactMap = BankAccountModifyHelper.getPerContactMapByPersonIds(Arrays.stream(payDetailInfoArr).map(obj -> obj.getLong("salaryfilehis.person.id")).distinct().collect(Collectors.toList()));
        for (int i = 0; i < payDetailInfoArr.length; i++) {
            DynamicObject payDetailInfo = payDetailInfoArr[i];
            Long payDetailId = payDetailInfo.getLong("id");
            Long salaryFileHisId = getPrimaryValue(payDetailInfo, "salaryfilehis");
            String receiverName = payDetailInfo.getString("perbankcard.username");
            String bankAccount = payDetailInfo.getString("perbankcard.bankcardnum");
            Long payRollAcrel = payDetailInfo.getLong("perbankcard.accountrelation.id");
            Long beRank = payDetailInfo.getLong("perbankcard.bankdeposit.id");
            Long perBankCard = payDetailInfo.getLong("perbankcard.id");
            // Holds the user id mapped from the salary file person, not a person id.
            Long personId = salaryAndHrPersonMap.get(payDetailInfo.getLong("salaryfilehis.person.id"));
            Long perContactId = perContactMap.getOrDefault(payDetailInfo.getLong("salaryfilehis.person.id"), 0L);
            vs.set("auditor", personId, i);
            vs.set("paydetail", payDetailId, i);
            vs.set("salaryfilehis", salaryFileHisId, i);
            vs.set("receivername", receiverName, i);
            vs.set("payrollacrel", payRollAcrel, i);
            vs.set("bebank", beRank, i);
            vs.set("bankaccount", bankAccount, i);
            vs.set("perbankcard", perBankCard, i);
            vs.set("percontact", perContactId, i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * Returns the id of the referenced object, or null when the info or the reference is missing.
     */
    private Long getPrimaryValue(DynamicObject payDetailInfo, String ctrlLable) {
        return Optional.ofNullable(payDetailInfo)
                .map(hisInfo -> hisInfo.getDynamicObject(ctrlLable))
                .map(info -> info.getLong("id"))
                .orElse(null);
    }

    /**
     * Completes a card choice from the bank card list. The target row comes from the index cached
     * by openBankAccountView, the card id from the list's returned primary key. The chosen card's
     * data must already be in the page cache under "last" plus pay detail id plus card id. It is
     * moved to "last" plus pay detail id, e.g. pay detail 1001 and card 55 move "last100155" to
     * "last1001". A missing row index, card id or cached data ends the method without change.
     */
    private void updatePersonBankAccountInfo(Object returnData) {
        IPageCache pageCache = this.getView().getPageCache();
        String rowIndexStr = pageCache.get("hsas_perbankcardadd");
        if (rowIndexStr == null) {
            return;
        }
        Long primaryKeyId = (Long) getPrimaryKeyValueOfFromList(returnData).orElse(null);
        if (primaryKeyId == null) {
            return;
        }
        int rowIndex = Integer.parseInt(rowIndexStr);
        long payDetailId = getPayDetailId(rowIndex);
        String lastBankInfo = this.getView().getPageCache().get("last" + payDetailId + primaryKeyId);
        if (lastBankInfo == null) {
            return;
        }
        this.getView().getPageCache().put("last" + payDetailId, lastBankInfo);
        this.getView().getPageCache().remove("last" + payDetailId + primaryKeyId);
        JSONObject bankInfoJson = JSON.parseObject(lastBankInfo);
        // Writes the card fields into the row, then recolors and refreshes so the row turns green
        // when its way is "3".
        setCurrIndexVal(rowIndex, bankInfoJson);
        setFontColorForModifiedRows();
        this.getView().updateView("entryentity", rowIndex);
    }

    /**
     * The JSON is read by the five field names below; a key absent from it sets that field to
     * null.
     */
    private void setCurrIndexVal(int rowIndex, JSONObject bankInfoJson) {
        this.getModel().setValue("perbankcard", bankInfoJson.get("perbankcard"), rowIndex);
        this.getModel().setValue("receivername", bankInfoJson.get("receivername"), rowIndex);
        this.getModel().setValue("payrollacrel", bankInfoJson.get("payrollacrel"), rowIndex);
        this.getModel().setValue("bankaccount", bankInfoJson.get("bankaccount"), rowIndex);
        this.getModel().setValue("bebank", bankInfoJson.get("bebank"), rowIndex);
    }

    /**
     * Applies the batch input result to every selected row. Only status "B" counts, and the status
     * entry is removed so every remaining entry is a field key to write. The auditor is recomputed
     * for each row's user before writing. Null values are skipped, so a way "1" row whose person
     * has no user keeps its previous auditor.
     */
    private void setModifyInfoForEntitySelectedRows(Object returnData) {
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (!"B".equals(returnMap.get("status"))) {
            return;
        }
        returnMap.remove("status");
        Map<Integer, Long> selectRowInfo = getSelectRowAndRelativePersonId();
        IDataModel model = this.getModel();
        for (Map.Entry<Integer, Long> entry : selectRowInfo.entrySet()) {
            getAuditorIdByBankAccountModifyWay(returnMap, entry.getValue());
            returnMap.forEach((key, val) -> {
                if (val != null) {
                    // Each value is set inside beginInit and endInit. The card swap is then run
                    // directly through reSetBankCardInfo for the row.
                    model.beginInit();
                    model.setValue(key, val, entry.getKey());
                    model.endInit();
                    this.getView().updateView(key, entry.getKey());
                }
            });
            long payDetailId = getModel().getEntryRowEntity("entryentity", entry.getKey()).getLong("paydetail.id");
            reSetBankCardInfo(entry.getKey(), (String) returnMap.get("acctmodifyway"), payDetailId);
        }
        // Colors are recomputed for the whole grid once all rows are written.
        setFontColorForModifiedRows();
        this.getView().updateView("entryentity", 0);
    }

    /**
     * Maps each selected row index to the user id of its salary file person. Rows whose person has
     * no user, or rows processed after a failed HR call, map to null.
     */
    private Map<Integer, Long> getSelectRowAndRelativePersonId() {
        EntryGrid bankAccountModifyEntity = this.getControl("entryentity");
        int[] selectRows = bankAccountModifyEntity.getSelectRows();
        Map<Integer, Long> selectRowAndSwcPersonMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        IDataModel model = this.getModel();
        List<DynamicObject> bankAccountModifyDys = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject bankAccountModifyDy = (DynamicObject) model.getEntryRowEntity("entryentity", selectRow);
            bankAccountModifyDys.add(bankAccountModifyDy);
            long salaryPersonId = bankAccountModifyDy.getLong("salaryfilehis.person.id");
            selectRowAndSwcPersonMap.put(selectRow, salaryPersonId);
        }
        // 通过HR服务将薪酬档案的人员id转换为用户id
        Map<Long, Long> swcAndHrPersonMap = tranSwcPersonToHrPerson(bankAccountModifyDys);
        Map<Integer, Long> selectRowAndHrPersonMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            Long swcPersonId = selectRowAndSwcPersonMap.get(selectRow);
            selectRowAndHrPersonMap.put(selectRow, swcAndHrPersonMap.get(swcPersonId));
        }
        return selectRowAndHrPersonMap;
    }

    /**
     * 通过HR服务查询薪酬档案人员对应的用户id
     *
     * @param payDetailDys 含薪酬档案人员的数据
     * @return 薪酬档案人员id与用户id的映射
     */
    private Map<Long, Long> tranSwcPersonToHrPerson(List<DynamicObject> payDetailDys) {
        Set<Long> salaryPersonIds;
        // Returns an empty map for empty input. One HR call covers all distinct persons, and a
        // person absent from the answer maps to null. A missing or empty answer, or an exception,
        // leaves the map empty, so callers get null for every person. Example: persons 7 and 8
        // where only 7 has user 300 give {7=300, 8=null}.
        if (SWCListUtils.isEmpty(payDetailDys) ||
                (salaryPersonIds = payDetailDys.stream().map(obj -> obj.getLong("salaryfilehis.person.id")).collect(Collectors.toSet())).isEmpty()) {
            return new HashMap<>(0);
        }
        // HR服务调用异常时不中断操作，对应的负责人留空
        Map<Long, Long> salaryAndHrPersonMap = new HashMap<>(payDetailDys.size());
        Map<String, List<Long>> hrParamMap = Maps.newHashMapWithExpectedSize(16);
        hrParamMap.put("person", new ArrayList<>(salaryPersonIds));
        try {
            Map<String, Map<Long, Map<String, Long>>> personBosUserMap = (Map<String, Map<Long, Map<String, Long>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{hrParamMap});
            Map<Long, Map<String, Long>> bosUserIdMap = null;
            if (personBosUserMap != null && !personBosUserMap.isEmpty() &&
                    (bosUserIdMap = personBosUserMap.get("data")) != null && !bosUserIdMap.isEmpty()) {
                for (Long salaryPersonId : salaryPersonIds) {
                    Map<String, Long> hrPersonMap = bosUserIdMap.get(salaryPersonId);
                    salaryAndHrPersonMap.put(salaryPersonId, hrPersonMap == null ? null : hrPersonMap.get("user"));
                }
            }
            logger.info("SWCBankAccountModifyF7Plugin.tranToCommonPerson: the detail info is {}, and person info is {}", JSONObject.toJSONString(personBosUserMap), JSONObject.toJSONString(bosUserIdMap));
        } catch (Exception e) {
            logger.error(e);
        }
        return salaryAndHrPersonMap;
    }

    /**
     * Fills the auditor entry of the shared batch map in place, overwriting it on each call. Way
     * "1" uses the row's user, way "2" keeps the auditor chosen in the batch form, way "3" uses
     * the current user, and any other way sets null.
     */
    private void getAuditorIdByBankAccountModifyWay(Map<String, Object> returnMap, Long userID) {
        Long auditorId = null;
        String bankAccountModifyWay = (String) returnMap.get("acctmodifyway");
        if ("1".equals(bankAccountModifyWay)) {
            auditorId = userID;
        } else if ("2".equals(bankAccountModifyWay)) {
            auditorId = (Long) returnMap.get("auditor");
        } else if ("3".equals(bankAccountModifyWay)) {
            auditorId = RequestContext.get().getCurrUserId();
        }
        returnMap.put("auditor", auditorId);
    }
}
