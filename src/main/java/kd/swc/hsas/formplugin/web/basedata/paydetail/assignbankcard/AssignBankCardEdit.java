/*
 * Lets the user choose a personal bank card for each of a batch of pay details, then saves the
 * choices and reports counts back to the page that opened it. Entry rows are built from the
 * opener's "payDetailIds" and "payDetailSalaryFileMap" parameters. The "donothing_assignbankcard"
 * operation opens a modal card list filtered to the focused row's person, and the close callback
 * writes the chosen card into that same row. The OK button checks permission, requires a card on
 * every row, saves only the details the helper reports as assignable, returns successNum and
 * failNum to the parent and closes. The "closeConfirm" custom parameter on the form's own show
 * parameter is shared state: closing goes through without a prompt only when it is TRUE, and it is
 * set by the save, by deleting the last row and by a Yes in the exit confirmation.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.assignbankcard.AssignBankCardDTO;
import kd.swc.hsas.business.assignbankcard.AssignBankCardHelper;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 发放明细--指定银行卡
 */
public class AssignBankCardEdit extends SWCDataBaseEdit implements AssignBankCardConstants {


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering btnok is what makes beforeClick fire for it, so the save runs before the
        // button's own handling.
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clkKey = ((Control) evt.getSource()).getKey();
        switch (clkKey) {
            case "btnok":
                checkAndSaveDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.size() == 0) {
            return;
        }
        // "payDetailIds" gives the rows in order; the map supplies each detail's salary file, with
        // 0L when a detail has no entry.
        List<Long> payDetailIds = (List<Long>) customParams.get("payDetailIds");
        Map<Long, Long> payDetailSalaryFileMap = (Map<Long, Long>) customParams.get("payDetailSalaryFileMap");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("paydetail", new Object[0]);
        setter.addField("salaryfile", new Object[0]);
        setter.addField("perbankcard", new Object[0]);
        // Each row fills paydetail and salaryfile by position; perbankcard is left empty for the
        // user to choose through the card list.
        payDetailIds.forEach(payDetailId -> setter.addRow(new Object[]{payDetailId, payDetailSalaryFileMap.getOrDefault(payDetailId,0L)}));

        // The batch creation is wrapped in beginInit/endInit so the rows are loaded as the form's
        // initial data.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_assignbankcard":
                // The card list is opened from beforeDoOperation, so it relies on the focused
                // entry row at the moment the operation is triggered.
                openPerBankCardF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // After the last row is deleted, closeConfirm is set before closing so that
                // beforeClosed does not show the exit prompt for an empty form.
                Boolean noEntry = checkIfNoEntry();
                if (noEntry) {
                    FormShowParameter assignParameter = this.getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        FormShowParameter assignParameter = this.getView().getFormShowParameter();
        Boolean closeConfirm = (Boolean) assignParameter.getCustomParam("closeConfirm");
        // A missing or FALSE flag cancels this close and asks for confirmation; the actual close
        // happens later in confirmCallBack.
        if (closeConfirm == null || !closeConfirm) {
            event.setCancel(true);
            openCloseConfirm();
        }
    }

    /**
     * @Description 打开银行卡列表页面
     * @Return void
     */
    private void openPerBankCardF7() {
        ListShowParameter perBankCardShowParameter = ShowFormHelper.createShowListForm("hsas_perbankcardadd", false);
        // The focus row index is sent to the card list as "currentrowindex" and comes back as
        // "currentRowIndex", so the callback writes into the row that was focused when the list
        // opened.
        int currentRowIndex = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity").getFocusRow();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        //传给银行卡页面的参数：人员、员工、关联实体、当前行索引、账号变更途径
        Long salaryFileId = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("paydetail.salaryfilehis.id");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "=", salaryFileId);
        DynamicObject salaryFileQuery = salaryFileHelper.queryOne("id,employee.id,person.id", new QFilter[]{salaryFileFilter});
        Long employeeId = 0L;
        Long personId = 0L;
        if (salaryFileQuery != null) {
            employeeId = salaryFileQuery.getLong("employee.id");
            personId = salaryFileQuery.getLong("person.id");
        }
        customParams.put("person.id", personId);
        customParams.put("employee.id", employeeId);
        customParams.put("parententitynumber", "hsas_assignbankcard");
        customParams.put("currentrowindex", currentRowIndex);
        customParams.put("acctmodifyway", 4); //指定银行卡入口
        List<QFilter> perBankCardFilters = perBankCardShowParameter.getListFilterParameter().getQFilters();
        // The card list shows only records with isdelete "0" that belong to this person, narrowed
        // further to current history versions by addHisCurrFilter.
        QFilter perBankCardFilter = new QFilter("isdelete", "=", "0");
        perBankCardFilter.and("person.id", "=", personId);
        BaseDataHisHelper.addHisCurrFilter(perBankCardFilter);
        perBankCardFilters.add(perBankCardFilter);
        perBankCardShowParameter.setListFilterParameter(new ListFilterParameter(perBankCardFilters, null));
        perBankCardShowParameter.setCustomParams(customParams);
        perBankCardShowParameter.setShowTitle(true);
        //设置弹窗样式
        perBankCardShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the "hsas_perbankcardadd" case in closedCallBack, or the
        // returned card would be ignored.
        perBankCardShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_perbankcardadd"));
        this.getView().showForm(perBankCardShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_perbankcardadd":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                setPerBankCard(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "close":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    FormShowParameter assignParameter = this.getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Description 将回调的银行卡回写
     * @Param [returnData]
     * @Return void
     */
    private void setPerBankCard(Map<String, Object> returnData) {
        // Null or empty return data, for example when the list is closed without a choice, leaves
        // the row unchanged.
        if (returnData == null || returnData.size() <= 0) {
            return;
        }
        Boolean isOk = (Boolean) returnData.get("isOk");
        if (isOk) {
            Long perBankCardSourceVId = (Long) returnData.get("perBankCardSourceVId");
            Integer currentRowIndex = (Integer) returnData.get("currentRowIndex");
            // The card's source version id from the list is set into this row's perbankcard field,
            // and only that row is refreshed on the client.
            this.getModel().setValue("perbankcard", perBankCardSourceVId, currentRowIndex);
            this.getView().updateView("entryentity", currentRowIndex);
        }
    }

    /**
     * @Description 打开关闭确认框
     * @Return void
     */
    private void openCloseConfirm() {
        // The callback id "close" is what confirmCallBack switches on; there, only a Yes result
        // sets closeConfirm and closes the form.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
        String confirmTip = ResManager.loadKDString("直接退出将不处理需手工指定银行卡的发放明细。是否继续？", "AssignBankCardEdit_0", "swc-hsas-formplugin");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * @Description 确定分录是否是无分录
     * @Return Boolean
     */
    private Boolean checkIfNoEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // A null entry collection counts as empty, just like one with no rows.
        if (entryEntity == null || entryEntity.size() == 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * @Description 保存检查
     * @Return void
     */
    private void checkAndSaveDetail() {
        // Filled by checkDataStatus with pay detail id mapped to the chosen card, then read by
        // saveBankCardForBatch for each assignable detail.
        Map<Long, DynamicObject> payDetailIdBankCardMap = Maps.newHashMapWithExpectedSize(16);
        //校验指定发放明细的操作权限
        long userId = RequestContext.get().getCurrUserId();
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_paydetail", "2GIBYCJDRF+T");
        // Without the permission nothing is checked or saved and the form stays open.
        if (!permFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“发放明细”的“补充银行卡”权限。", "AssignBankCardEdit_4", "swc-hsas-formplugin"));
            return;
        }
        //校验银行卡
        Boolean checkMustInput = checkMustInput();
        // Saving starts only when every row has a card; the validation result form has already
        // been shown either way.
        if (checkMustInput) {

            //处理发放明细 返回可以指定银行卡的发放明细
            DynamicObject[] detailAbleToAssign = checkDataStatus(payDetailIdBankCardMap);
            List<DynamicObject> detailAbleToAssignList = Arrays.asList(detailAbleToAssign);
            saveBankCardForBatch(detailAbleToAssignList, payDetailIdBankCardMap);
        }
    }

    /**
     * @Description 检验银行卡是否录入
     * @Return Boolean
     */
    private Boolean checkMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Boolean allWereInput = Boolean.TRUE;
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            Long perBankCardId = entry.getLong("perbankcard.id");
            // Messages number rows from 1, so the first entry row is reported as row 1.
            if (perBankCardId == null || perBankCardId == 0) {
                //第{0}行：请先指定银行卡。
                String msg = ResManager.loadKDString("第{0}行：请先指定银行卡。", "AssignBankCardEdit_1", "swc-hsas-formplugin");
                String format = MessageFormat.format(msg, i + 1);
                errorList.add(format);
                allWereInput = Boolean.FALSE;
            }
        }
        String titleformat = "";
        //共{0}条数据，校验成功{1}条，失败{2}条。
        if (errorList.size() != entryEntity.size()) {
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。", "AssignBankCardEdit_2", "swc-hsas-formplugin");
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), entryEntity.size() - errorList.size(), errorList.size());
        } else {
            //共{0}条数据，校验失败{1}条。
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验失败{1}条。", "AssignBankCardEdit_3", "swc-hsas-formplugin");
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), errorList.size());
        }
        // The result form opens even when all rows pass, listing no errors.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, titleformat, errorList);
        this.getView().showForm(parameters);
        return allWereInput;
    }

    /**
     * @Description 收集分录的发放明细与银行卡，返回可以指定银行卡的发放明细
     * @Param [payDetailIdBankCardMap]
     * @Return DynamicObject[]
     */
    private DynamicObject[] checkDataStatus(Map<Long, DynamicObject> payDetailIdBankCardMap) {
        List<Long> payDetailIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.forEach(entry -> {
            // If two rows carry the same pay detail id, the later row's card replaces the earlier
            // one in the map, but the id still appears twice in the list sent to the helper.
            Long payDetailId = entry.getDynamicObject("paydetail").getLong("id");
            DynamicObject perBankCard = entry.getDynamicObject("perbankcard");
            payDetailIdBankCardMap.put(payDetailId, perBankCard);
            payDetailIds.add(payDetailId);
        });
        // The helper decides which of the collected ids may take a card; only the details it
        // returns are saved, and the rest count as failures.
        DynamicObject[] detailAbleToAssign = AssignBankCardHelper.findDetailAbleToAssign(payDetailIds);
        return detailAbleToAssign;
    }

    /**
     * @Description 保存可以指定银行卡的发放明细
     * @Param [detailAbleToAssignList, payDetailIdBankCardMap]
     * @Return void
     */
    private void saveBankCardForBatch(List<DynamicObject> detailAbleToAssignList, Map<Long, DynamicObject> payDetailIdBankCardMap) {
        Integer successNum = detailAbleToAssignList.size();
        // Failures are rows minus assignable details, e.g. 5 rows with 3 assignable returns
        // successNum 3 and failNum 2.
        Integer failNum = this.getModel().getEntryEntity("entryentity").size() - successNum;
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        // When no detail is assignable the batch save is skipped, but the counts are still
        // returned and the form still closes.
        if (successNum != 0) {
            List<AssignBankCardDTO> dtoForSetCardList = Lists.newArrayListWithExpectedSize(10);
            detailAbleToAssignList.forEach(paydetail -> {
                Long payDetailId = paydetail.getLong("id");
                DynamicObject perBankCard = payDetailIdBankCardMap.get(payDetailId);
                AssignBankCardDTO assignBankCardDTO = new AssignBankCardDTO();
                assignBankCardDTO.setPayDetail(paydetail);
                assignBankCardDTO.setChosenPerBankCard(perBankCard.getLong("id"));
                // Each DTO carries the chosen card's id and the id of that card's deposit bank,
                // both taken from the row's perbankcard object.
                assignBankCardDTO.setChosenBankId(perBankCard.getLong("bankdeposit.id"));
                dtoForSetCardList.add(assignBankCardDTO);
            });
            AssignBankCardHelper.setBankCardForBatchDetail(dtoForSetCardList);
        }
        returnData.put("successNum", successNum);
        returnData.put("failNum", failNum);
        // The flag is set before close so beforeClosed lets this close through; the counts reach
        // the opener through its close callback.
        this.getView().getFormShowParameter().setCustomParam("closeConfirm", Boolean.TRUE);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
