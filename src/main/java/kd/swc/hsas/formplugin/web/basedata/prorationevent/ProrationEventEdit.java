/*
 * Backs the edit form of a single proration event record. It narrows the salary file, generation
 * rule and change reason pickers. Choosing an upstream field clears everything that depends on it,
 * and choosing a change reason fills the proration type and salary items from the matching entry
 * of the chosen rule. Records with any status field equal to "2" open read-only. Save runs in two
 * passes: the first checks for an equivalent active event and may cancel to ask the user, and a
 * confirmed answer re-invokes save carrying a "save" option variable so the check is skipped.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationevent;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.prorationevent.ProrationEventUtils;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ProrationEventEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    private static final String FIELD_SALARYFILE = "salaryfile";
    private static final String FIELD_PRORATIONGENRULE = "prorationgenrule";
    private static final String FIELD_CHANGEREASON = "changereason";
    private static final String FIELD_PRORATIONDATE = "prorationdate";
    private static final String FIELD_PRORATIONTYPE = "prorationtype";
    private static final String FIELD_SALARYITEM = "salaryitem";

    @Override
    public void registerListener(EventObject e) {
        // The salary file field gets both a select listener and a view-detail listener; the
        // view-detail event is handled by accept, which this class implements as a Consumer.
        super.registerListener(e);

        BasedataEdit genRuleEdit = this.getControl(FIELD_PRORATIONGENRULE);
        genRuleEdit.addBeforeF7SelectListener(this);

        BasedataEdit changeReasonEdit = this.getControl(FIELD_CHANGEREASON);
        changeReasonEdit.addBeforeF7SelectListener(this);

        BasedataEdit salaryFileEdit = this.getControl(FIELD_SALARYFILE);
        salaryFileEdit.addBeforeF7ViewDetailListener(this);
        salaryFileEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Binding writes values into the model, so the changed flag is reset here; otherwise a
        // form that was only opened would count as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject event) {
        DynamicObject data = getModel().getDataEntity();
        if ("2".equals(data.getString("source"))
                || "2".equals(data.getString("referencestatus")) || "2".equals(data.getString("eventstatus"))) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            RefObject<String> afterConfirm = new RefObject();
            boolean isOpen = false;
            // The out value is never read; only the presence of the "save" variable matters. It is
            // present only on the save that confirmCallBack re-invokes, so the duplicate check
            // runs just on the first pass.
            if (!operate.getOption().tryGetVariableValue("save", afterConfirm)) {
                isOpen = this.openConfirmPage(args);
            }

            // If no confirm dialog was shown, the save goes on and its option is marked the same
            // way a confirmed save would be.
            if (!isOpen) {
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
            }
        }
    }

    /**
     * 保存之前若存在档案、分段日期、变动原因、分段类型均相同的有效分段数据，
     * 提示是否继续保存。
     */
    private boolean openConfirmPage(BeforeDoOperationEventArgs args) {
        // The duplicate lookup runs only when the salary file, proration date, proration type and
        // change reason are all filled. For example, if salaryFileId is 0, the method returns
        // false and the save proceeds unchecked.
        DynamicObject data = this.getModel().getDataEntity();
        long salaryFileId = data.getLong("salaryfile.id");
        Date prorationDate = data.getDate(FIELD_PRORATIONDATE);
        String type = data.getString(FIELD_PRORATIONTYPE);
        long changeReasonId = data.getLong("changereason.id");
        long id = data.getLong("id");

        if (salaryFileId != 0 && prorationDate != null && !SWCStringUtils.isEmpty(type)
                && changeReasonId != 0) {
            QFilter filter = new QFilter("salaryfile.id", "=", salaryFileId);
            filter.and(FIELD_PRORATIONDATE, "=", prorationDate);
            filter.and("changereason.id", "=", changeReasonId);
            filter.and(FIELD_PRORATIONTYPE, "=", type);
            // Only events with eventstatus "1" count as duplicates; those flagged "2" do not block
            // the save.
            filter.and("eventstatus", "=", "1");

            // When editing a saved record, its own row is excluded so it cannot match itself. A
            // new record has id 0 and needs no exclusion.
            if (id != 0) {
                filter.and("id", "!=", id);
            }

            Map<String, DynamicObject> eventMap = ProrationEventUtils.getProrationEventMap(filter);
            if (eventMap.size() == 0) {
                return false;
            }

            String msg = ResManager.loadKDString("已存在相同“档案”、“分段日期”、“变动原因”、“分段类型”的数据，是否继续保存?",
                    "ProrationEventEdit_2", "swc-hsas-formplugin", new Object[0]);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, options, confirmCallBacks);
            // The current save is cancelled. Returning true tells beforeDoOperation not to mark
            // the option, so saving only resumes through confirmCallBack.
            args.setCancel(true);
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only Yes starts a new save, and that save carries the skip flag. Any other answer
            // leaves the record unsaved.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("save", Boolean.TRUE.toString());
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is used; its new value drives the change-reason
        // fill.
        ChangeData changeData = args.getChangeSet()[0];
        switch (fieldKey) {
            case FIELD_SALARYFILE:
                // 档案
                setFieldValueForSalaryFile();
                break;
            case FIELD_PRORATIONGENRULE:
                // 分段事件生成规则
                setFieldValueForGenRule();
                break;
            case FIELD_CHANGEREASON:
                // 变动原因
                setFieldValueForChangeReason(changeData);
                break;
            default:
                break;
        }
    }

    private void setFieldValueForChangeReason(ChangeData changeData) {
        // A cleared change reason (null) leaves the type and items as they are. The cascading
        // clears in the other two setters blank them instead.
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (newValue == null) {
            return;
        }

        DynamicObject data = this.getModel().getDataEntity();
        long genRuleId = data.getLong("prorationgenrule.id");
        long changeReasonId = data.getLong("changereason.id");

        DynamicObjectCollection entryData = getProrationGenRuleEntryData(genRuleId);
        // Rule entries are keyed by their change reason id. The lookup uses the change reason
        // currently in the model, and that entry supplies both the proration type and the
        // prorationitem collection copied into the salary items.
        Map<Long, DynamicObject> entryMap = entryData.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("changereason.id"), obj -> obj));

        DynamicObject entry = entryMap.get(changeReasonId);
        this.getModel().setValue(FIELD_PRORATIONTYPE, entry.getString(FIELD_PRORATIONTYPE));
        this.getModel().setValue(FIELD_SALARYITEM, entry.getDynamicObjectCollection("prorationitem"));
    }

    /**
     * 选择了分段生成规则后，变动原因、分段类型、薪酬项，需清空
     */
    private void setFieldValueForGenRule() {
        this.getModel().setValue(FIELD_CHANGEREASON, null);
        this.getModel().setValue(FIELD_PRORATIONTYPE, null);
        this.getModel().setValue(FIELD_SALARYITEM, null);
    }

    /**
     * 选择了档案后，分段生成规则、变动原因、分段类型、薪酬项，需清空
     */
    private void setFieldValueForSalaryFile() {
        // Changing the salary file also clears the rule, because the rule picker is filtered by
        // the file's payroll region and org (see addGenRuleFilter).
        this.getModel().setValue(FIELD_PRORATIONGENRULE, null);
        this.getModel().setValue(FIELD_CHANGEREASON, null);
        this.getModel().setValue(FIELD_PRORATIONTYPE, null);
        this.getModel().setValue(FIELD_SALARYITEM, null);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYFILE:
                // 档案
                addSalaryFileFilter(event);
                break;
            case FIELD_PRORATIONGENRULE:
                // 分段事件生成规则
                addGenRuleFilter(event);
                break;
            case FIELD_CHANGEREASON:
                // 变动原因
                addChangeReasonFilter(event);
                break;
            default:
                break;
        }
    }

    private void addSalaryFileFilter(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // When permissions are not all-org, the salary file list is limited to the user's
        // permitted orgs. A null result adds no filter.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_prorationevent",
                "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    private void addChangeReasonFilter(BeforeF7SelectEvent event) {
        DynamicObject data = this.getModel().getDataEntity();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        DynamicObject prorationGenRule = data.getDynamicObject(FIELD_PRORATIONGENRULE);
        // The change reason list depends on the rule's entries, so selection is refused until a
        // rule is chosen.
        if (prorationGenRule == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写分段事件生成规则，再选择变动原因。",
                    "ProrationEventEdit_1", "swc-hsas-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        DynamicObjectCollection genRuleEntryData = getProrationGenRuleEntryData(prorationGenRule.getLong("id"));
        // Only change reasons that appear in the rule's entries are offered. For example, entries
        // for reasons 11 and 12 give the filter id in {11, 12}.
        Set<Long> changeReasonIdSet = genRuleEntryData.stream()
                .map(obj -> obj.getLong("changereason.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", changeReasonIdSet);
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private DynamicObjectCollection getProrationGenRuleEntryData(long genRuleId) {
        // Loads the whole rule so its entry rows can be returned. Each row carries the
        // changereason, prorationtype and prorationitem values that both the picker filter and the
        // auto-fill read.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationgenrule");
        DynamicObject genRule = helper.queryOne(genRuleId);
        return genRule.getDynamicObjectCollection("entryentity");
    }

    private void addGenRuleFilter(BeforeF7SelectEvent event) {
        DynamicObject data = this.getModel().getDataEntity();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject salaryFile = data.getDynamicObject(FIELD_SALARYFILE);
        if (salaryFile == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写薪资档案，然后选择分段事件生成规则。",
                    "ProrationEventEdit_0", "swc-hsas-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        // Two filters are combined. The rule's country must equal the salary file's payroll
        // region, and the rule must be available under the base-data filter for the salary file's
        // org.
        QFilter filter = new QFilter("country", "=", salaryFile.getLong("payrollregion.id"));
        IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationgenrule",
                salaryFile.getLong("org.id"));
        qFilters.add(filter);
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // Only the salary file field is intercepted. The default detail view is cancelled and the
        // file is opened through the salary file helper instead.
        BasedataEdit base = (BasedataEdit) event.getSource();
        String key = base.getFieldKey();
        if (FIELD_SALARYFILE.equals(key)) {
            event.setCancel(true);
            SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long) event.getPkId(), this.getView(), Boolean.TRUE.toString());
        }
    }
}
