/*
 * Drives the edit form of an attendance business data bill: it filters and redirects lookups,
 * keeps person-related fields in step, and shapes the value inputs to the chosen business item. F7
 * listeners are registered in registerListener. afterBindData then sets up the panel, the admin
 * org state and the value fields. propertyChanged reacts to edits of the business item, currency
 * and person fields. Risky switches go through confirm dialogs whose callback ids ("attbizitem",
 * "currency") and custom value (the old id) let confirmCallBack either apply the change or restore
 * the old value. The page cache key "adminorg" passes a one-shot flag from the admin org lookup to
 * the person lookup.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 考勤业务数据表单插件
 *
 *
 */
public class AttBizDataBillEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {
    /**
     * Key of the data source and usage panel. It is shown only for audit statuses F or C, and is
     * shown or hidden after a successful audit or unaudit.
     */
    private static final String KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL = "datasoucepanelap";
    /**
     * When the item's attitemtype equals this value, the panel reads relations from the detail
     * relation entity instead of the plain one.
     */
    public static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * 绑定F7选择事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Adds this plugin as pre-select listener on five basedata fields so beforeF7Select can
        // add filters or swap the lookup; each field is dispatched by its property name there.
        super.registerListener(e);
        BasedataEdit adminOrg = (BasedataEdit) this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);

        BasedataEdit employee = (BasedataEdit) this.getView().getControl("employee");
        employee.addBeforeF7SelectListener(this);

        BasedataEdit currency = (BasedataEdit) this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);

        BasedataEdit attBizItem = (BasedataEdit) this.getView().getControl("attbizitem");
        attBizItem.addBeforeF7SelectListener(this);

        BasedataEdit person = (BasedataEdit) this.getView().getControl("personfield");
        person.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Bind-time setup runs in this order: person field required, panel, admin org enablement
        // (which may write personfield from depemp), then value fields. The final
        // setDataChanged(false) keeps these programmatic writes from marking the bill as edited.
        BasedataEdit person = (BasedataEdit) getView().getControl("personfield");
        person.setMustInput(true);
        setDataSouceAndUseDetailPanel();
        setAdminOrgEnable();
        setValueFieldByAttBizItem();

        BasedataEdit control = (BasedataEdit) this.getView().getControl("adminorg");
        control.setMustInput(true);
        // 设置datachanged为false
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Only save and submit get the option variable isListOp set to "false"; every
                // other operation passes through with its option unchanged.
                formOperate.getOption().setVariableValue("isListOp", Boolean.FALSE.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A failed audit or unaudit leaves the panel as it was; only a successful one refreshes it
        // and sets its visibility.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case "audit":
                if (operationResult.isSuccess()) {
                    this.getView().updateView(KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                    this.getView().setVisible(true, KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                }
                break;
            case "unaudit":
                if (operationResult.isSuccess()) {
                    this.getView().updateView(KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                    this.getView().setVisible(false, KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // A cleared business item (new value null) is ignored here, so the inputs keep their
        // current visibility and values.
        if (SWCStringUtils.equals(fieldKey, "attbizitem")) {// 当业务项目变化时，执行方法
            // Only the first change-set entry is read, which is enough for a header field that
            // changes one value at a time.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                changeAttBizItem(oldValue, newValue);
            }
        } else if (SWCStringUtils.equals(fieldKey, "currency")) {
            DynamicObject oldCurrencyValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newCurrencyValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Currency changes are passed on even when the new value is null; changeCurrency
            // decides from the entered amount whether to ask first.
            changeCurrency(oldCurrencyValue, newCurrencyValue);
        } else if (SWCStringUtils.equals(fieldKey, "personfield")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the person clears depemp, person, employee and admin org together;
            // setAdminOrgEnable then finds no employee and disables admin org.
            if (newValue == null) {// 清空了值
                getModel().setValue("depemp", null);
                getModel().setValue("person", null);
                getModel().setValue("employee", null);
                getModel().setValue("adminorg", null);
                setAdminOrgEnable();
            } else if (newValue instanceof DynamicObject) {
                // The selected person value is an assignment record: its own id and its person,
                // employee and admin org ids are copied into four fields, so all four come from
                // the same record.
                DynamicObject newDepEmp = (DynamicObject) newValue;
                Long newDepEmpId = newDepEmp.getLong("id");//任职记录
                Long newPersonId = newDepEmp.getLong("person.id");//人员
                Long newEmployeeId = newDepEmp.getLong("employee.id");//员工
                Long adminOrgId = newDepEmp.getLong("adminorg.id");//行政组织

                getModel().setValue("depemp", newDepEmpId);
                getModel().setValue("person", newPersonId);
                getModel().setValue("employee", newEmployeeId);
                getModel().setValue("adminorg", adminOrgId);
                setAdminOrgEnable();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "currency": {
                DynamicObject bizItem = getModel().getDataEntity().getDynamicObject("attbizitem");
                // The currency lookup is limited to the currencies listed in the business item's
                // multi-select currency collection, read by their fbasedataid_id. With no item, or
                // an item with no currencies, no filter is added and every currency is selectable.
                Set<Long> currencyIdSet = new HashSet<>(16);
                if (!SWCObjectUtils.isEmpty(bizItem)) {
                    DynamicObjectCollection currencyColl = bizItem.getDynamicObjectCollection("currency");
                    for (DynamicObject currency : currencyColl) {
                        currencyIdSet.add(currency.getLong("fbasedataid_id"));
                    }
                }
                // 过滤币种
                if (currencyIdSet.size() > 0) {
                    QFilter filter = new QFilter("id", "in", currencyIdSet);
                    beforeF7SelectEvent.getCustomQFilters().add(filter);
                }
                break;
            }
            case "adminorg": { // 点行政组织时，改为打开人员选择
                // The admin org lookup is cancelled, and the flag "1" is cached before clicking
                // the person field. That click opens the person lookup, whose branch below reads
                // the flag.
                beforeF7SelectEvent.setCancel(true);
                this.getView().getPageCache().put("adminorg", "1");
                BasedataEdit personField = (BasedataEdit) this.getControl("personfield");
                personField.click();
                break;
            }
            case "personfield": {// 按行政组织权限过滤人员
                // The permission helper is asked for the admin org ids the current user may use
                // for this entity type. When it returns null, only the current-version filter
                // applies. For a result of {101, 102}, the filter becomes iscurrentversion = 1 and
                // hrpi_empposorgrel.adminorg.id in (101, 102).
                String dyTypeName = getModel().getDataEntity().getDynamicObjectType().getName();
                // 走控制策略
                Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
                        Long.valueOf(RequestContext.get().getCurrUserId()), "/UHMBBGZQ65X", dyTypeName,
                        "47150e89000000ac", "adminorg");
                QFilter filter = new QFilter("iscurrentversion", "=", "1");
                if (adminOrgIdSet != null) {
                    filter.and(new QFilter("hrpi_empposorgrel.adminorg.id", "in", adminOrgIdSet));
                }
                // 从行政组织字段打开时，只能选当前员工的任职
                if ("1".equals(this.getView().getPageCache().get("adminorg"))) {
                    filter.and(new QFilter("employee", "=",
                            ((DynamicObject) getModel().getValue("employee")).getLong("id")));
                }
                // The flag is removed after every person lookup, so a later direct click on the
                // person field is not limited to the current employee.
                this.getView().getPageCache().remove("adminorg");
                // 人员满足当前用户的组织管辖范围
                beforeF7SelectEvent.getCustomQFilters().add(filter);
                break;
            }
            case "attbizitem": {
                // The item filter comes from the list helper, keyed by this form's entity id and
                // the same permission item id used for the person lookup.
                beforeF7SelectEvent.getCustomQFilters().add(new AttBizDataListHelper()
                        .getAttBizDataBizItemFilter(this.getView().getEntityId(), "47150e89000000ac"));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // For action "adminorg", the first selected row's primary key is taken as an assignment
        // id. Its admin org is read from hrpi_depemp, and both admin org and depemp are set. An
        // empty selection changes nothing.
        if (SWCStringUtils.equals(actionId, "adminorg")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(returnData)) {
                Long depEmpId = (Long) returnData.get(0).getPrimaryKeyValue();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_depemp");
                DynamicObject depEmp = helper.queryOriginalOne("adminorg.id", depEmpId);
                getModel().setValue("adminorg", Long.valueOf(depEmp.getLong("adminorg.id")));
                getModel().setValue("depemp", depEmpId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "attbizitem": {
                // On Yes, the model already holds the new item, so the inputs are cleared and
                // visibility and scale are rebuilt from it.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.clearFiledValue();
                    DynamicObject attBizItem = (DynamicObject) this.getModel().getValue("attbizitem");
                    if (attBizItem != null) {
                        this.initFiledVisibleByDataType(attBizItem.getLong("datatype.id"));
                        setDecimalFieldScale(attBizItem);
                    }
                } else {
                    // On cancel, the custom value carries the old item id given to showConfirm. It
                    // is written back between beginInit and endInit so it counts as initialisation
                    // rather than a user edit, and then the whole view is refreshed.
                    String oldBizItemIdStr = messageBoxClosedEvent.getCustomVaule();
                    if (SWCStringUtils.isNotEmpty(oldBizItemIdStr)) {
                        Long oldBizItemId = Long.valueOf(oldBizItemIdStr);
                        this.getModel().beginInit();
                        this.getModel().setValue("attbizitem", oldBizItemId);
                        this.getModel().endInit();
                        this.getView().updateView();
                    }
                }
                break;
            }
            case "currency": {
                this.currencyChangeConfirmEvent(messageBoxClosedEvent.getResult(), messageBoxClosedEvent);
                break;
            }
            default:
                break;
        }
    }

    private void currencyChangeConfirmEvent(MessageBoxResult result, MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, the entered amount is re-rounded to the new currency's precision, but only when
        // a business item is set.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject bizItem = (DynamicObject) getModel().getValue("attbizitem");
            DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
            if (!SWCObjectUtils.isEmpty(bizItem)) {
                this.initAmountValue(currencyObj);
            }
        } else {
            // 设置为旧值
            String oldCurrencyIdStr = messageBoxClosedEvent.getCustomVaule();
            // If the dialog carried no old currency id, which happens when the bill had no
            // currency before, cancelling sets the currency to null.
            Long oldCurrencuId = null;
            if (SWCStringUtils.isNotEmpty(oldCurrencyIdStr)) {
                oldCurrencuId = Long.valueOf(oldCurrencyIdStr);
            }
            this.getModel().beginInit();
            this.getModel().setValue("currency", oldCurrencuId);
            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    /**
     * 设置数据源和使用情况信息面板
     */
    private void setDataSouceAndUseDetailPanel() {
        // Only statuses F and C show the panel. For any other status the panel is hidden and no
        // relation query runs.
        String auditStatus = (String) getModel().getValue("auditstatus");
        if (!"F".equals(auditStatus)
                && !"C".equals(auditStatus)) {
            this.getView().setVisible(false, KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
            return;
        }
        this.getView().setVisible(true, KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String attItemType = dataEntity.getString("attbizitem.attitemtype");
        // Relations are read from hsas_calattbizdatarel, or from hsas_calattbsdetailrel when the
        // item type is "0", filtered by this bill's id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
            helper.setEntityName("hsas_calattbsdetailrel");
        }
        DynamicObjectCollection calRels = helper.queryOriginalCollection("caltask.id,salaryfile.id",
                new QFilter[]{new QFilter("attbizdataid", "=", getModel().getValue("id"))});
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The entry is rebuilt from scratch: old rows are deleted, then one row is added per
        // relation holding its caltask and salaryfile ids. For example, three relation records
        // give three entry rows.
        model.deleteEntryData("entryentity");
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltask");
        setter.addField("salaryfile");
        for (DynamicObject calRel : calRels) {
            setter.addRow(new Object[]{calRel.getLong("caltask.id"), calRel.getLong("salaryfile.id")});
        }
        // The rows are created in init mode so that filling the read-only entry is not treated as
        // a user edit.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void setAdminOrgEnable() {
        // Without an employee, admin org is cleared and locked. With one, admin org is unlocked
        // and personfield is re-pointed to the current depemp id so the person shown matches the
        // assignment.
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        if (employee == null) {
            this.getModel().setValue("adminorg", null);
            this.getView().setEnable(Boolean.FALSE, "adminorg");
            return;
        }
        this.getView().setEnable(Boolean.TRUE, "adminorg");
        DynamicObject depEmp = (DynamicObject) this.getModel().getValue("depemp");
        if (depEmp != null) {
            this.getModel().setValue("personfield", depEmp.getLong("id"));
        }
    }

    /**
     * 打开页面/业务项目后，根据业务项目的数据类型控制其它字段是否显示
     * <p>
     * 如果业务项目中数据类型是金额或者数值，则根据其小数长度+范围，限制最大位数。
     */
    private void setValueFieldByAttBizItem() {
        DynamicObject attBizItem = (DynamicObject) this.getModel().getValue("attbizitem");
        // No item yet, as on a new bill: only the text input is shown and made required, while
        // currency, decimal and date inputs stay hidden.
        if (attBizItem == null) {// 进页面调用，初始化
            this.getView().setVisible(false, "currency", "inputdecimalvalue", "inputdatevalue");
            this.getView().setVisible(true, "inputtextvalue");
            // 设置inputtextvalue为必填的
            FieldEdit textValueEdit = (FieldEdit) this.getView().getControl("inputtextvalue");
            textValueEdit.setMustInput(true);
            return;
        }
        // This order matters. setDecimalFieldScale nulls inputdecimalvalue, and the visibility
        // step then copies the stored decimal or amount value back into it; the reverse order
        // would wipe the copied value. For amount items, the visibility step also applies the
        // currency's precision over the item's scale.
        setDecimalFieldScale(attBizItem);
        initFiledVisibleByDataType(attBizItem.getLong("datatype.id"));
    }

    /**
     * 根据数据类型，设置关联字段的显示和必填
     */
    private void initFiledVisibleByDataType(long dataTypeId) {
        // 先隐藏所有字段
        this.getView().setVisible(false, "currency", "inputtextvalue", "inputdatevalue", "inputdecimalvalue",
                "datalength", "earliestdate", "lastdate", "maxvalue", "minvalue", "scalelimit", "bizitemgrpentcur");

        // Every input starts hidden and not required, and only the branch for the item's data type
        // turns its own fields back on. An unmatched type id leaves all inputs hidden and none
        // required.
        FieldEdit currencyEdit = (FieldEdit) this.getView().getControl("currency");
        currencyEdit.setMustInput(false);

        FieldEdit textValueEdit = (FieldEdit) this.getView().getControl("inputtextvalue");
        textValueEdit.setMustInput(false);

        FieldEdit dateValueEdit = (FieldEdit) this.getView().getControl("inputdatevalue");
        dateValueEdit.setMustInput(false);

        FieldEdit decimalValueEdit = (FieldEdit) this.getView().getControl("inputdecimalvalue");
        decimalValueEdit.setMustInput(false);

        // For the type commented as text, the text input and data length are shown, and the stored
        // textvalue is copied into the editable inputtextvalue.
        if (1030L == dataTypeId) {// 文本
            this.getView().setVisible(true, "inputtextvalue", "datalength");
            textValueEdit.setMustInput(true);

            getModel().setValue("inputtextvalue", getModel().getValue("textvalue"));
        } else if (1050L == dataTypeId) {// 日期
            this.getView().setVisible(true, "inputdatevalue", "earliestdate", "lastdate");
            dateValueEdit.setMustInput(true);

            getModel().setValue("inputdatevalue", getModel().getValue("datevalue"));
        } else if (1010L == dataTypeId) {// 值
            this.getView().setVisible(true, "inputdecimalvalue", "maxvalue", "minvalue", "scalelimit");
            decimalValueEdit.setMustInput(true);

            getModel().setValue("inputdecimalvalue", getModel().getValue("decimalvalue"));
        } else if (1020L == dataTypeId) {// 值-金额
            this.getView().setVisible(true, "inputdecimalvalue", "currency", "bizitemgrpentcur");
            getModel().setValue("inputdecimalvalue", getModel().getValue("amountvalue"));

            currencyEdit.setMustInput(true);
            decimalValueEdit.setMustInput(true);

            DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
            this.initAmountValue(currencyObj);
        }
    }

    /**
     * 1、业务项目数据类型变化时的处理逻辑
     * 2、切换业务项目时，当currency、inputtextvalue、inputdecimalvalue、inputdatevalue中有任意一项不为空时，切换时进行提醒
     */
    private void changeAttBizItem(DynamicObject oldValue, DynamicObject newValue) {
        // Confirmation is asked only when switching from an existing item while some input is
        // filled; the old item id goes into the dialog's custom value so cancel can restore it. A
        // first selection, or a switch with all inputs empty, is applied at once.
        boolean isNeedClear = checkNeedClear();
        long dataTypeId = newValue.getLong("datatype.id");
        if (oldValue != null && isNeedClear) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("attbizitem", this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("切换后，将清空已填写的值等相关信息。是否切换？", "AttBizDataBillEdit_0",
                    "swc-hsas-formplugin");
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null,
                    String.valueOf(oldValue.getLong("id")));
            return;
        }
        this.initFiledVisibleByDataType(dataTypeId);
        setDecimalFieldScale(newValue);
    }

    private boolean checkNeedClear() {
        // An empty text string counts as unfilled, while any non-null currency, decimal or date
        // value counts as filled.
        return this.getModel().getValue("currency") != null
                || SWCStringUtils.isNotEmpty((String) this.getModel().getValue("inputtextvalue"))
                || this.getModel().getValue("inputdecimalvalue") != null
                || this.getModel().getValue("inputdatevalue") != null;
    }

    /**
     * 1、根据业务项目的小数长度设置值类型精度（值精度、金额精度）
     * 2、根据业务项目的小数长度四舍五入现有的值，随后清空该值
     * 3、根据业务项目的范围，设置最大值、最小值
     */
    private void setDecimalFieldScale(DynamicObject attBizItem) {
        // Only the value and amount types are touched. Their client scale is set, the current
        // decimal is rounded HALF_UP and then cleared, so the input ends empty, and min and max
        // are refreshed. Other types pass through unchanged.
        long dataTypeId = attBizItem.getLong("datatype.id");
        int scale = this.getScale(attBizItem);
        if (1010L == dataTypeId || 1020L == dataTypeId) {// 值类型和金额类型，修改其小数精度
            this.setClientFieldScale("inputdecimalvalue", scale);
            this.setServerFieldScale("inputdecimalvalue", scale);
            getModel().setValue("inputdecimalvalue", null);
            this.setMaxValueAndMinValue(attBizItem);
        }
    }

    /**
     * 若是取不到小数长度，默认为10位
     */
    private int getScale(DynamicObject attBizItem) {
        // The scale limit text is parsed as an int, so "2" gives 2 and an empty value gives 10.
        // Non-numeric text throws NumberFormatException.
        String scalelimit = attBizItem.getString("scalelimit");
        int scale = 10;// 默认为10位
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }

    /**
     * 设置最大精度数字FieldEdit(前端)
     */
    private void setClientFieldScale(String key, int scale) {
        // The scale is written under "sc" and a fixed 13 under "pc" in the control's item
        // metadata. This changes only the client editor and leaves the model value untouched.
        Map<String, Object> editorProps = new HashMap();
        editorProps.put("sc", scale);
        editorProps.put("pc", 13);
        Map<String, Object> ctrlProps = new HashMap();
        ctrlProps.put("item", editorProps);
        this.getView().updateControlMetadata(key, ctrlProps);
    }

    /**
     * 设置最大精度数字FieldEdit(后端)
     */
    private void setServerFieldScale(String key, int scale) {
        // The model value is rounded HALF_UP to the scale, so 1.235 with scale 2 becomes 1.24. A
        // null value is skipped.
        BigDecimal oldValue = (BigDecimal) this.getModel().getValue(key);
        if (oldValue != null) {
            BigDecimal newValue = oldValue.setScale(scale, RoundingMode.HALF_UP);
            this.getModel().setValue(key, newValue);
        }
    }

    /**
     * 处理业务项目的最大值和最小值
     */
    private void setMaxValueAndMinValue(DynamicObject attBizItem) {
        // Only the value type gets min and max; amount items return here without touching them.
        if (attBizItem.getLong("datatype.id") != 1010L) {
            return;
        }
        BigDecimal maxVal = attBizItem.getBigDecimal("maxvalue");
        BigDecimal minVal = attBizItem.getBigDecimal("minvalue");
        boolean isMaxValNull = attBizItem.getBoolean("ismaxvalnull");
        boolean isMinValNull = attBizItem.getBoolean("isminvalnull");
        Object scalelimit = attBizItem.get("scalelimit");
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(String.valueOf(scalelimit));
        }
        // Each bound is cleared when its null flag is set. Otherwise it is rounded to the item's
        // scale and stored as plain text, so a max of 100 with scale limit "2" is stored as
        // "100.00".
        if (!isMinValNull) {
            getModel().setValue("minvalue", minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
        } else {
            getModel().setValue("minvalue", null);
        }
        if (!isMaxValNull) {
            getModel().setValue("maxvalue", maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
        } else {
            getModel().setValue("maxvalue", null);
        }
    }

    private void clearFiledValue() {
        // The four inputs are cleared in init mode so the clears are not handled as field edits;
        // the full view refresh then shows the empty fields.
        this.getModel().beginInit();
        this.getModel().setValue("inputtextvalue", null);
        this.getModel().setValue("inputdatevalue", null);
        this.getModel().setValue("inputdecimalvalue", null);
        this.getModel().setValue("currency", null);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 1、当金额值不为空时，更改币种弹出提醒说明并获取最新的币种小数限制； 2、当金额值为空时，根据业务项目选择的币种限制，获取最新币种下的小数精度；
     */
    private void changeCurrency(DynamicObject oldCurrencyValue, DynamicObject newCurrencyValue) {
        // With no amount entered, the new currency's precision is applied directly, provided an
        // item is set. With an amount entered, confirmation is asked first because rounding will
        // change the number.
        BigDecimal decimalVal = (BigDecimal) this.getModel().getValue("inputdecimalvalue");
        if (decimalVal == null) {
            DynamicObject attBizItem = (DynamicObject) this.getModel().getValue("attbizitem");
            if (!SWCObjectUtils.isEmpty(attBizItem)) {
                this.initAmountValue(newCurrencyValue);
            }
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("currency", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("切换币种后将自动根据币种精度四舍五入，请确认是否继续？", "AttBizDataBillEdit_2",
                "swc-hsas-formplugin");
        // The old currency id is passed as custom value only when there was an old currency;
        // without it, cancelling in the callback sets the currency to null.
        if (!SWCObjectUtils.isEmpty(oldCurrencyValue)) {
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null,
                    String.valueOf(oldCurrencyValue.getLong("id")));
        } else {
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 根据币种限制，设置客户端和服务器端的金额精度
     */
    private void initAmountValue(DynamicObject currency) {
        // amtprecision of the currency sets the client scale and rounds any entered amount
        // HALF_UP, so with precision 2, 12.345 becomes 12.35. A null or empty currency leaves
        // everything unchanged.
        if (SWCObjectUtils.isEmpty(currency)) {
            return;
        }
        int scale = currency.getInt("amtprecision");
        setClientFieldScale("inputdecimalvalue", scale);
        BigDecimal value = (BigDecimal) this.getModel().getValue("inputdecimalvalue");
        if (value != null) {
            getModel().setValue("inputdecimalvalue", value.setScale(scale, RoundingMode.HALF_UP));
        }
    }

    /**
     * Builds a modal, single-select lookup list of 1000 by 600 for the given list and bill form
     * ids, showing approved and used data without a title and with rights checking enabled.
     */
    private static ListShowParameter constructShowParameter(String formId, String billFormId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(formId);
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("1000");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setMultiSelect(Boolean.FALSE);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }
}
