/*
 * Fills and submits a dialog where the user picks, for each paying bank passed in through the
 * `customMap` parameter, a bank offer template and a description, plus an optional template for
 * people without accounts. Before binding, `setDataValueIfUsed` loads the current user's latest
 * multi-bank record from `hsas_bankoffertplrec` and the usable templates, then `setDataEntry`
 * rebuilds the entry grid from both. The F7 listeners narrow the lookup lists: the template list
 * is limited by the focused row's bank, and the bank list leaves out banks already in the grid.
 * The `donothing_export` operation turns the grid into a list of `BankOfferSelectTplDTO` objects,
 * saves it, returns it to the parent view and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class BankOfferSelectMulEdit extends BankOfferSelectCommonEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(BankOfferSelectMulEdit.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both entry fields get this plugin as their before-F7 listener, so `beforeF7Select` must
        // tell them apart by property name.
        BasedataEdit tpl = this.getControl("bankoffertpl");
        tpl.addBeforeF7SelectListener(this);
        BasedataEdit setting = this.getControl("bankcgsetting");
        setting.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Runs before binding so the dialog opens already filled from the saved record and the
        // passed banks.
        setDataValueIfUsed();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {

        String fieldKey = arg.getProperty().getName();
        if (SWCStringUtils.equals("bankoffertpl", fieldKey)) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The focused row is the row whose lookup is opening, so its bank decides which
            // templates are offered.
            int index = proxy.getEntryState("entryentity").getFocusRow();
            DynamicObject bankcgSetting = this.getModel().getEntryRowEntity("entryentity", index).getDynamicObject("bankcgsetting");
            // Without a bank there is no id for the allocated-template filter, so the lookup is
            // cancelled with a tip.
            if (bankcgSetting == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择报盘银行。", "BankOfferSelectEdit_0", "swc-hsas-formplugin", new Object[0]));
                arg.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
            // The shown list is common templates (`banktype` 1) or templates with `banktype` 2
            // allocated to this row's bank. For bank 100, that is every type 1 template plus the
            // type 2 templates whose `bankcgsettingid` is 100.
            QFilter commonFilter = new QFilter("banktype", "=", "1");
            QFilter allocateFilter = new QFilter("banktype", "=", "2");
            allocateFilter.and(new QFilter("bankcgsettingid", "=", bankcgSetting.getLong("id")));
            commonFilter.or(allocateFilter);
            // `checkHasTpl` tests the same filter first, so the user gets a tip instead of an
            // empty list.
            if (!this.checkHasTpl(commonFilter)) {
                // 提示银行没有可选报盘模板，请去维护
                this.getView().showTipNotification(ResManager.loadKDString("无可选报盘模板，请前往“薪资发放>发放配置>银行报盘模板”维护报盘模板，或在发放明细表点击“报盘模板配置”。",
                        "BankOfferSelectEdit_3", "swc-hsas-formplugin", new Object[0]));
                arg.setCancel(true);
                return;
            }
            param.getListFilterParameter().setFilter(commonFilter);
        }
        if (SWCStringUtils.equals("bankcgsetting", fieldKey)) {
            ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
            // The ids cover every grid row, including the current one, so a bank chosen once can't
            // be picked again for another row.
            List<Long> ids = this.getModel().getEntryEntity("entryentity").stream()
                    .map(data -> data.getLong("bankcgsetting.id")).collect(Collectors.toList());
            param.getListFilterParameter().setFilter(new QFilter("id", "not in", ids));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A new value of "1" shows the two no-account fields and makes the template required; any
        // other value hides them and makes the template optional.
        if ("noaccountexport".equals(name)) {
            ChangeData[] datas = args.getChangeSet();
            String export = (String) datas[0].getNewValue();
            boolean isExport = "1".equals(export);
            this.getView().setVisible(isExport, new String[]{"bankoffertplnoaccount", "bankofferdescnoaccount"});
            ((BasedataEdit) this.getControl("bankoffertplnoaccount")).setMustInput(Boolean.valueOf(isExport));
            if (!isExport) {
                // 联动隐藏时，赋值为空
                this.getModel().setValue("bankoffertplnoaccount", null);
                this.getModel().setValue("bankofferdescnoaccount", null);
            }
        }
        // A type 2 template belongs to one bank, so changing the bank clears it; a common type 1
        // template stays valid and is kept.
        if ("bankcgsetting".equals(name)){
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            int index = proxy.getEntryState("entryentity").getFocusRow();

            DynamicObject tpl =
                    this.getModel().getEntryRowEntity("entryentity", index).getDynamicObject("bankoffertpl");
            if (tpl !=null && "2".equals(tpl.getString("banktype"))){
                this.getModel().setValue("bankoffertpl",null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("donothing_export", operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            boolean isExport = "1".equals(dataEntity.getString("noaccountexport"));
            DynamicObjectCollection bankCol = dataEntity.getDynamicObjectCollection("entryentity");
            // With no-account export off and no bank rows, there is nothing to return, so a tip is
            // shown and the dialog stays open.
            if (!isExport && bankCol.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少为一个银行设置报盘模板。", "BankOfferSelectMulEdit_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // 获取返回值
            if (!args.getOperationResult().isSuccess()) {
                // A failed operation leaves the dialog open without returning data.
                return;
            }
            // Each grid row becomes one DTO. Bank rows pass FALSE as the first flag, and the
            // no-account entry below passes TRUE.
            List<BankOfferSelectTplDTO> selectBankList = new ArrayList<>(bankCol.size());
            bankCol.forEach(bankData -> {
                BankOfferSelectTplDTO bankDTO = new BankOfferSelectTplDTO(
                        bankData.getLong("bankcgsetting.id"),
                        bankData.getString("bankcgsetting.name"),
                        bankData.getString("bankofferdesc"),
                        bankData.getLong("bankoffertpl.id"),
                        bankData.getLong("bankoffertpl.sourcevid"),
                        bankData.getString("bankoffertpl.name"),
                        bankData.getString("bankcgsetting.type_code"),
                        Boolean.FALSE,
                        Boolean.TRUE
                );
                selectBankList.add(bankDTO);
            });

            if (isExport) {
                // The no-account entry uses bank id 0 and empty bank name and type code, since it
                // belongs to no bank.
                selectBankList.add(new BankOfferSelectTplDTO(0L, "", dataEntity.getString("bankofferdescnoaccount"),
                        dataEntity.getLong("bankoffertplnoaccount.id"), dataEntity.getLong("bankoffertplnoaccount.sourcevid"),
                        dataEntity.getString("bankoffertplnoaccount.name"), "", Boolean.TRUE, Boolean.TRUE));
            }
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("bankOfferData", selectBankList);
            // The list is saved before the parent gets it and the view closes.
            saveDataValueIfUsed(selectBankList,true);
            this.getPageCache().put("isClose", "1");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }



    private void setDataValueIfUsed() {
        // Only the current user's records with `ismul` true are searched, and "createtime desc"
        // makes `queryOne` take the newest.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertplrec");
        Long userid = RequestContext.get().getCurrUserId();
        QFilter creatorFilter = new QFilter("creator", "=", userid);
        creatorFilter.and(new QFilter("ismul", "=", true));
        DynamicObject selectObject = helper.queryOne("bankcgsetting.id,bankcgsetting.enable,bankoffertpl.enable,bankoffertpl.id,bankoffertpl.status,noaccountexport,bankofferdesc",
                new QFilter[] {creatorFilter}, "createtime desc");
        Boolean isExport = Boolean.FALSE;
        JSONObject customMap = (JSONObject)this.getView().getFormShowParameter().getCustomParam("customMap");
        // Precondition: the show parameter must carry `customMap` with an `agentpaybankIds` array;
        // these ids decide which banks get rows.
        JSONArray agentpaybankIdsJsonArray = (JSONArray) customMap.get("agentpaybankIds");
        List<Long> agentpaybankIds = agentpaybankIdsJsonArray.toJavaList(Long.class);
        SWCDataServiceHelper bankOfferTplHelper = new SWCDataServiceHelper("hsas_bankoffertpl");
        // Candidate templates must be enabled, audited (status "C") and the current history
        // version, and must be either common or allocated to one of the passed banks.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter banktype = new QFilter("banktype", "=", "1");
        banktype.or(new QFilter("bankcgsettingid", "in", agentpaybankIds));
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        DynamicObject[] dynamicObjects = bankOfferTplHelper.query("id,banktype,bankcgsettingid",
                new QFilter[] {enableFilter, auditFilter,hisCurrFilter,banktype});
        DynamicObjectCollection dataCol = new DynamicObjectCollection();
        // With no saved record, `dataCol` stays empty and `isExport` stays false, so the grid
        // holds just the passed banks.
        if (!SWCObjectUtils.isEmpty(selectObject)) {
            dataCol = selectObject.getDynamicObjectCollection("entryentity");
            // The no-account fields are shown if any saved row has the no-account flag.
            isExport = dataCol.stream().anyMatch(data -> data.getBoolean("noaccountexport"));
            this.getView().setVisible(isExport, new String[]{"bankoffertplnoaccount", "bankofferdescnoaccount"});
            ((BasedataEdit) this.getControl("bankoffertplnoaccount")).setMustInput(Boolean.valueOf(isExport));
        }
        setDataEntry(dataCol,agentpaybankIds, dynamicObjects);
        // Visibility is applied again after the grid rebuild, which also covers the case with no
        // saved record, where the fields are hidden.
        this.getView().setVisible(isExport, new String[]{"bankoffertplnoaccount", "bankofferdescnoaccount"});
    }


    private void setDataEntry(@NotNull DynamicObjectCollection dataCol,List<Long> agentpaybankIds, DynamicObject[] dynamicObjects) {
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("bankcgsetting", new Object[0]);
        setter.addField("bankoffertpl", new Object[0]);
        setter.addField("bankofferdesc", new Object[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is cleared inside an init bracket and refilled in one batch, so rows are
        // rebuilt, never appended.
        model.beginInit();
        model.deleteEntryData("entryentity");

        // 可选的公共模板id
        List<Long> bankOfferTplIds = Arrays.stream(dynamicObjects)
                .filter(dy -> SWCStringUtils.equals("1", dy.getString("banktype"))).
                map(dy -> dy.getLong("id")).collect(Collectors.toList());
        logger.info("setDataEntry bankOfferTplIds:{}",bankOfferTplIds);

        Map<Long, DynamicObject> dataColMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> resultList;
        if (!CollectionUtils.isEmpty(dataCol)) {
            // Saved rows are indexed by bank id; if a bank id repeats, the later row wins.
            dataColMap = dataCol.stream().collect(Collectors.toMap(data -> data.getLong("bankcgsetting.id"),
                    Function.identity(),(o1,o2) -> o2));
            List<Long> bankcgSettingIds = dataCol.stream().map(data -> data.getLong("bankcgsetting.id")).collect(Collectors.toList());
            logger.info("setDataEntry bankcgSettingIds:{}",bankcgSettingIds);
            logger.info("setDataEntry agentpaybankIds:{}",agentpaybankIds);
            // The row list keeps passed banks that were saved, then adds passed banks that
            // weren't; saved banks that were not passed are dropped. Saved [1,2] and passed [2,3]
            // give [2,3].
            resultList = (List<Long>)CollectionUtils.intersection(bankcgSettingIds,agentpaybankIds);
            List<Long> subtractList = (List<Long>)CollectionUtils.subtract(agentpaybankIds,bankcgSettingIds);
            resultList.addAll(subtractList);
        } else {
            // With no saved record, rows follow the passed ids as given.
            resultList = agentpaybankIds;
        }
        logger.info("setDataEntry 最后匹配结果:{}",resultList);
        for (Long bankCgId : resultList) {
            // Bank id 0 is the id the no-account entry uses, so it never becomes a bank row.
            if (bankCgId == 0L) {
                continue;
            }
            // The candidates for a bank are its allocated templates followed by all common
            // templates.
            List<Long> bankOfferTplSetIds = Arrays.stream(dynamicObjects)
                    .filter(dy -> bankCgId == dy.getLong("bankcgsettingid.id")).
                    map(dy -> dy.getLong("id")).collect(Collectors.toList());
            logger.info("setDataEntry bankOfferTplSetIds:{}",bankOfferTplSetIds);
            bankOfferTplSetIds.addAll(bankOfferTplIds);
            logger.info("setDataEntry bankOfferTplSetIds 2:{}",bankOfferTplSetIds);
            Long bankOfferTplId = null;
            String bankOfferDesc = null;
            DynamicObject bankCg = dataColMap.get(bankCgId);
            // A single candidate is preselected. Otherwise the saved template is reused only if it
            // is still a candidate, or else left empty. With allocated [11] and no common
            // templates, 11 is chosen; with common [20,21] and saved 21, 21 is kept; with saved
            // 30, none is chosen.
            if (bankOfferTplSetIds.size() == 1) {
                bankOfferTplId = bankOfferTplSetIds.get(0);
            } else if (!SWCObjectUtils.isEmpty(bankCg)) {
                Long bankoffertplId = bankCg.getLong("bankoffertpl.id");
                if (bankOfferTplSetIds.contains(bankoffertplId)) {
                    bankOfferTplId = bankoffertplId;
                }
            }

            // The saved description is restored even when the saved template no longer applies.
            if (!SWCObjectUtils.isEmpty(bankCg)) {
                bankOfferDesc = bankCg.getString("bankofferdesc");
            }
            setter.addRow(new Object[] {bankCgId, bankOfferTplId, bankOfferDesc});
        }

        // Saved rows with the no-account flag restore the no-account fields, and the template is
        // restored only if it is still enabled. If several rows carry the flag, the last one wins.
        if (!CollectionUtils.isEmpty(dataCol)) {
            dataCol.forEach(data -> {
                 if (data.getBoolean("noaccountexport")) {
                     this.getModel().setValue("noaccountexport","1");
                     this.getModel().setValue("bankofferdescnoaccount",data.get("bankofferdesc"));
                     if ("1".equals(data.getString("bankoffertpl.enable"))) {
                         this.getModel().setValue("bankoffertplnoaccount",data.get("bankoffertpl.id"));
                     }
                 }
            });
        }

        // All rows collected in the setter are created in one call.
        model.batchCreateNewEntryRow("entryentity", setter);

        model.endInit();
        // Values set in init mode are pushed to the client here, so each changed control is
        // refreshed explicitly.
        this.getView().updateView("entryentity");
        this.getView().updateView("noaccountexport");
        this.getView().updateView("bankofferdescnoaccount");
        this.getView().updateView("bankoffertplnoaccount");
    }
}
