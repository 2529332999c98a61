/*
 * Drives the edit form for business data bills, which hold a value for a salary file and a
 * business item. The stored text value is shown through date, decimal or text fields chosen by the
 * item's data type. Binding and change events run through initFiledValue,
 * initFiledVisibleByDataType, setDecimalFieldScale and setMaxValueAndMinValue, which convert the
 * value, show the matching fields and copy the item's bounds. Changing the item or currency while
 * values are filled asks for confirmation first; the old id goes along as the dialog's custom
 * value so confirmCallBack can put it back on cancel. setF7Filter narrows the currency, business
 * item and salary file pickers.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.TipsSupport;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.formplugin.web.file.subpage.SalaryFileBaseDataEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Registered in registerListener as the before-selection listener on the business item, currency
 * and salary file pickers, so all three pass through beforeF7Select.
 */
public class BizDataBillEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {
    /**
     * Callback ids that confirmCallBack matches to tell the business item dialog from the currency
     * dialog.
     */
    private static final String CHANGE_BIZ_ITEM="changeBizItem";
    private static final String CHANGE_CURRENCY="changeCurrency";
    private static final String BIZITEMPROP_FLEX = "bizpropflex";//业务项目扩展属性字段分组
    private static final String BIZITEMPROP_ENTRY = "recurbizpropentry";//业务项目扩展属性分录
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Frequency starts hidden; initFiledVisibleByDataType shows it later for the two decimal
        // data types.
        this.getView().setVisible(Boolean.FALSE, new String[]{"frequency"});
        String salaryfileId = (String)getView().getFormShowParameter().getCustomParam("salaryfile");
        // When the caller passes a salary file id as a string, it is parsed to a Long, filled in
        // and locked. A non-numeric string would throw NumberFormatException here.
        if(SWCStringUtils.isNotEmpty(salaryfileId)){
            this.getView().getModel().setValue("salaryfile",Long.valueOf(salaryfileId));
            getView().setEnable(false,"salaryfile");
        }
    }

    @Override
    public void registerListener(EventObject event) {
        // Custom pickers are wired after the base registration so the parent's listeners are
        // already in place.
        super.registerListener(event);
        BasedataEdit bizItem = (BasedataEdit)this.getView().getControl("bizitem");
        bizItem.addBeforeF7SelectListener(this);
        BasedataEdit currency = (BasedataEdit)this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        //replace the salary file field with the custom salary file edit
        final Container panel = (Container)getView().getControl("fs_baseinfo");
        // The control index is rebuilt after the swap so the getControl call below returns the
        // replacement. The salary file listener is added only after that, so it attaches to the
        // new control and not the one it replaced.
        replaceBasedataEdit(panel.getItems());
        getView().createControlIndex(panel.getItems());
        BasedataEdit salaryFile = (BasedataEdit)this.getView().getControl("salaryfile");
        salaryFile.addBeforeF7SelectListener(this);
    }

    /**
     * Scans only the direct children of the given list and stops at the first control keyed
     * salaryfile. Only the key and view are carried over to the new SalaryFileBaseDataEdit, so
     * other settings on the old control are not copied. If no child matches, the list is left
     * unchanged.
     */
    private void replaceBasedataEdit(final List<Control> items) {
        for (int i = 0; i < items.size(); i++) {
            final Control item = items.get(i);
            if ("salaryfile".equals(item.getKey())) {
                final BasedataEdit basedataEdit = (BasedataEdit) item;
                final SalaryFileBaseDataEdit fileBaseDataEdit = new SalaryFileBaseDataEdit();
                fileBaseDataEdit.setKey(basedataEdit.getKey());
                fileBaseDataEdit.setView(basedataEdit.getView());
                ((List<Control>) items).set(i, (Control) fileBaseDataEdit);
                return;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name is the field key that setF7Filter switches on; each of the three
        // registered pickers opens a list form, so the cast to ListShowParameter holds for them.
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        this.setF7Filter(fieldKey, param,event);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // The caption is changed only when a new bill is opened with the isSalaryStd flag set.
        // Other new bills and existing bills keep the configured caption.
        if (formShowParameter != null && OperationStatus.ADDNEW.equals(formShowParameter.getStatus())){
            Boolean isSalaryStd = (Boolean) formShowParameter.getCustomParam("isSalaryStd");
            if (isSalaryStd != null && isSalaryStd){
                formShowParameter.getFormConfig().setCaption(ResManager.getLocaleString("新增薪酬标准","BizDataBillEdit_202","swc-hsas-formplugin"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Boolean isSalaryStd = (Boolean) this.getView().getFormShowParameter().getCustomParam("isSalaryStd");
        // New bills have no salary file yet, so the tab is renamed only for existing ones. Salary
        // standard bills get the fixed title joined to the file name with " - ", and other bills
        // use the file name alone.
        if(!OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            if (isSalaryStd != null && isSalaryStd) {
                String title = ResManager.loadKDString("薪酬标准", "BizDataBillEdit_201", "swc-hsas-formplugin");
                String name = getView().getModel().getDataEntity().getString("salaryfile.name");
                UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), title + " - " + name);
            } else {
                UpdateTabNameHelper.updateTabName(this.getView(), "salaryfile.name");
            }
        }
    }

    @Override
    public void afterBindData(EventObject event){
        // Toolbar and view-state rules run first so the read-only status applies whatever the
        // business item is.
        initBarAndFiledsStatus();
        initTips();
        DynamicObject bizItem=(DynamicObject)this.getModel().getValue("bizitem");
        // Without a business item the data type is unknown, so only the free text value stays
        // visible and it is made mandatory.
        if(Objects.isNull(bizItem)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"currency","datevalue","decimalvalue"});
            FieldEdit textValueEdit=(FieldEdit)this.getView().getControl("datavalue");
            textValueEdit.setMustInput(true);
            return;
        }
        long dataTypeId=bizItem.getLong("datatype.id");
        DynamicObject currency=(DynamicObject)this.getModel().getValue("currency");
        // Order matters: values are first derived from the stored text, then the fields for that
        // type are shown, then the item's bounds are copied.
        initFiledValue(bizItem,dataTypeId,currency);
        initFiledVisibleByDataType(dataTypeId);
        setMaxValueAndMinValue(bizItem);
        // The derived values set above would otherwise mark a freshly opened bill as changed and
        // prompt for saving.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch(operateKey) {
            case "save":
            case "submit":
                String entityName = this.getView().getEntityId();
                // Only non-recurring bills get the salary file's organization fields copied onto
                // the bill before the save or submit runs.
                if(SWCStringUtils.equals(entityName,"hsas_nonrecurbizdata")){
                    writeRedundance();
                }
                // Both option variables are forced to "false" so the operation treats the request
                // as coming from this form, not from an import or a list.
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                source.getOption().setVariableValue("isListOp", Boolean.FALSE.toString());
                break;
        }
    }

    /**
     * Copies org, payroll region, payroll group, admin org and employee group from the selected
     * salary file onto the bill. With no salary file it returns and leaves those fields as they
     * are.
     */
    private void writeRedundance() {
        DynamicObject salaryFileObj = this.getModel().getDataEntity().getDynamicObject("salaryfile");
        if(SWCObjectUtils.isEmpty(salaryFileObj)){
            return;
        }
        this.getModel().setValue("org",salaryFileObj.get("org"));
        this.getModel().setValue("payrollregion",salaryFileObj.get("payrollregion"));
        this.getModel().setValue("payrollgroup",salaryFileObj.get("payrollgroup"));
        this.getModel().setValue("adminorg",salaryFileObj.get("adminorg"));
        this.getModel().setValue("empgroup",salaryFileObj.get("empgroup"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event){
        String fieldKey= event.getProperty().getName();
        switch (fieldKey){
            case "bizitem":
                // Only the first change-set entry is read, the single field edited on the header.
                DynamicObject oldValue = (DynamicObject)event.getChangeSet()[0].getOldValue();
                DynamicObject newValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
                // Clearing the business item does nothing here; only a non-null new item runs the
                // switch logic.
                if (Objects.nonNull(newValue)) {
                    changeBizItem(oldValue,newValue);
                }
                break;
            case "currency":
                DynamicObject oldCurrencyValue = (DynamicObject)event.getChangeSet()[0].getOldValue();
                DynamicObject newCurrencyValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
                changeCurrency(oldCurrencyValue,newCurrencyValue);
                break;
            case "salaryfile":
                DynamicObject oldSalaryFileObj = (DynamicObject) event.getChangeSet()[0].getOldValue();
                DynamicObject newSalaryFileObj = (DynamicObject) event.getChangeSet()[0].getNewValue();
                // The period fields are reset inside beginInit/endInit so the resets do not raise
                // their own change events. The check compares references, not ids.
                if(oldSalaryFileObj != newSalaryFileObj){
                    this.getModel().beginInit();
                    this.getModel().setValue("calperiodtype", null);
                    this.getModel().setValue("calperiod", null);
                    this.getModel().endInit();
                }
                DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
                // The permission recheck is skipped when no business item is set or its
                // ctrlstrategy is "5". If the new salary file is empty, the break also skips the
                // view refresh.
                if(!Objects.isNull(bizItem) && !SWCStringUtils.equals(bizItem.getString("ctrlstrategy"), "5")){
                    if(SWCObjectUtils.isEmpty(newSalaryFileObj)) {
                        break;
                    }
                    checkBizItemPermission(newSalaryFileObj.getLong("org.id"), bizItem.getLong("id"));
                }
                getView().updateView();
                break;
        }
    }

    /**
     * A business item passes if it matches the base-data filter for the salary file's
     * organization. If the platform returns no filter for that organization, the item fails. On
     * failure the item and both bounds are cleared, so a new item has to be chosen.
     */
    private void checkBizItemPermission(Long orgId, Long bizItemId) {
        boolean isPass;
        QFilter usedFilter = BaseDataServiceHelper.getBaseDataFilter("hsbs_bizitem", orgId);
        if (usedFilter == null){
            isPass = false;
        } else {
            QFilter filter = new QFilter("id", "=", bizItemId);
            filter.and(usedFilter);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
            // A count above zero means the item id is inside the organization's allowed set; for
            // example, a count of 1 keeps the item and 0 clears it.
            isPass =  helper.count(new QFilter[]{filter}) > 0 ;
        }
        if(!isPass){
            getModel().setValue("bizitem",null);
            getModel().setValue("maxvalue",null);
            getModel().setValue("minvalue",null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if(SWCStringUtils.equals(callBackId,CHANGE_BIZ_ITEM)) {
            // Yes confirms the switch. The model already holds the new item, so the entered values
            // are wiped and the layout, scale and bounds are rebuilt for it.
            if (MessageBoxResult.Yes.equals(result)) {
                clearFiledValue();
                DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
                if (Objects.nonNull(bizItem)) {
                    initFiledVisibleByDataType(bizItem.getLong("datatype.id"));
                    setDecimalFieldScale(bizItem);
                    setMaxValueAndMinValue(bizItem);
                }
            } else {
                // On cancel, the custom value holds the previous item id set in changeBizItem. It
                // is written back without raising events, which avoids asking again, and the view
                // is refreshed to show it.
                String oldBizItemIdStr = messageBoxClosedEvent.getCustomVaule();
                if(SWCStringUtils.isNotEmpty(oldBizItemIdStr)){
                    Long oldBizItemId = Long.valueOf(oldBizItemIdStr);
                    this.getModel().beginInit();
                    this.getModel().setValue("bizitem", oldBizItemId);
                    this.getModel().endInit();
                    getView().updateView();
                }

                String entityName = ((BillView) this.getView()).getFormId();
                // For recurring bills, the extension property entry is rebuilt for the restored
                // item so its rows match that item.
                if (SWCStringUtils.equals("hsas_recurbizdata", entityName)) {
                    bizItemChangeEvent(getModel().getDataEntity().getDynamicObject("bizitem"));
                }
            }
        }else if(SWCStringUtils.equals(callBackId,CHANGE_CURRENCY)){
            currencyChangeConfirmEvent(result,messageBoxClosedEvent);
        }
    }

    private void currencyChangeConfirmEvent(MessageBoxResult result,MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes the text value is converted again with the new currency's precision. With no
        // business item, nothing is converted.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject bizItem=(DynamicObject)this.getModel().getValue("bizitem");
            DynamicObject currencyObj=(DynamicObject)this.getModel().getValue("currency");
            if(SWCObjectUtils.isEmpty(bizItem)){
                return;
            }
            long dataTypeId=bizItem.getLong("datatype.id");
            initFiledValue(bizItem,dataTypeId,currencyObj);
        }else{
            // On cancel the previous currency id comes from the dialog's custom value. When the
            // old currency was empty, no custom value was sent, so the currency is reset to null.
            String oldCurrencyIdStr = messageBoxClosedEvent.getCustomVaule();
            Long oldCurrencuId = null;
            if(SWCStringUtils.isNotEmpty(oldCurrencyIdStr)){
                oldCurrencuId = Long.valueOf(oldCurrencyIdStr);
            }
            this.getModel().beginInit();
            this.getModel().setValue("currency",oldCurrencuId);
            this.getModel().endInit();
            getView().updateView();
        }
    }
    /**
     * The property group is shown and filled only when the item exists and has isextprop set.
     * Otherwise the group is hidden and its entry rows are removed.
     */
    private void bizItemChangeEvent(DynamicObject bizItemObj){
        if(SWCObjectUtils.isEmpty(bizItemObj)){
            this.getView().setVisible(Boolean.FALSE, new String[]{BIZITEMPROP_FLEX});
            this.getModel().deleteEntryData(BIZITEMPROP_ENTRY);
            return;
        }
        boolean isExtProp = bizItemObj.getBoolean("isextprop");
        if(isExtProp){
            this.getView().setVisible(Boolean.TRUE, new String[]{BIZITEMPROP_FLEX});
            loadBizItemPropEntry(bizItemObj.getLong("id"));
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BIZITEMPROP_FLEX});
            this.getModel().deleteEntryData(BIZITEMPROP_ENTRY);
        }
    }
    private void loadBizItemPropEntry(long bizItemId){
        SWCPageCache cache = new SWCPageCache(this.getView());
        // propValMap in the page cache maps a property id, as a string, to its saved value. It may
        // be absent, and that changes which rows are added below.
        Map<String, String> cachePropMap = cache.get("propValMap", Map.class);
        BizDataHelper helper = new BizDataHelper();
        DynamicObjectCollection bizItemEntryColl = helper.getBizItemPropInfo(bizItemId);
        // If the item has no property rows, the method returns early: the entry is neither cleared
        // nor refilled, and the model is not put into init state.
        if(SWCObjectUtils.isEmpty(bizItemEntryColl)){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter= new TableValueSetter(new String[0]);
        setter.addField("bizitemprop", new Object[0]);
        setter.addField("propdatavalue", new Object[0]);

        for (DynamicObject bizItemEntryObj: bizItemEntryColl) {
            DynamicObject bizItemPropObj = bizItemEntryObj.getDynamicObject("bizitemprop");
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                continue;
            }
            long bizItemPropId = bizItemPropObj.getLong("id");
            if(cachePropMap!= null){
                String propVal = cachePropMap.get(String.valueOf(bizItemPropId));
                // With a cache present, a property that has no cached value is kept only if its
                // status is "C" and enable is "1". A property with a cached value is kept whatever
                // its status, so saved values stay visible.
                if(SWCStringUtils.isEmpty(propVal)){
                    String status = bizItemPropObj.getString("status");
                    String enable = bizItemPropObj.getString("enable");
                    if(!SWCStringUtils.equals(status,"C") || !SWCStringUtils.equals(enable,"1")) {
                        continue;
                    }
                }
                setter.addRow(new Object[]{bizItemPropId, propVal});
            }else {
                // Without a cache, every property row is added with an empty value and no status
                // check.
                setter.addRow(new Object[]{bizItemPropId, null});
            }
        }
        // Old rows are removed before the batch insert so rows do not pile up when the item
        // changes. The view refresh runs before endInit.
        model.deleteEntryData(BIZITEMPROP_ENTRY);
        model.batchCreateNewEntryRow(BIZITEMPROP_ENTRY,setter);
        getView().updateView(BIZITEMPROP_ENTRY);
        model.endInit();
    }
    private void changeBizItem(DynamicObject oldValue, DynamicObject newValue){
        // A confirmation is needed only when there was a previous item and some value or the
        // currency is filled. Setting the first item, or switching when nothing is filled, applies
        // the new layout at once.
        boolean isNeedClear=checkNeedClear();
        long dataTypeId=newValue.getLong("datatype.id");
        if (oldValue != null && isNeedClear) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_BIZ_ITEM, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("切换后，将清空已填写的值。是否切换？","BizDataBillEdit_2","swc-hsas-formplugin");
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default,
                    confirmCallBacks,null, String.valueOf(oldValue.getLong("id")));
            return;
        }
        initFiledVisibleByDataType(dataTypeId);
        setDecimalFieldScale(newValue);
        setMaxValueAndMinValue(newValue);
    }
    private void changeCurrency(DynamicObject oldCurrencyValue, DynamicObject newCurrencyValue) {
        BigDecimal decimalVal= (BigDecimal)this.getModel().getValue("decimalvalue");
        // With no decimal value entered, nothing can be rounded, so the new currency's precision
        // is applied to the text value straight away without asking.
        if(Objects.isNull(decimalVal)){
            DynamicObject bizItem=(DynamicObject)this.getModel().getValue("bizitem");
            if(SWCObjectUtils.isEmpty(bizItem)){
                return;
            }
            long dataTypeId=bizItem.getLong("datatype.id");
            initFiledValue(bizItem,dataTypeId,newCurrencyValue);
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_CURRENCY, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("切换币种后将自动根据币种精度四舍五入，请确认是否继续？","BizDataBillEdit_4","swc-hsas-formplugin");
        // When there was an old currency its id goes with the dialog for restoring on cancel.
        // Otherwise the dialog carries no custom value and cancel sets the currency back to null.
        if(!SWCObjectUtils.isEmpty(oldCurrencyValue)) {
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default,
                    confirmCallBacks, null, String.valueOf(oldCurrencyValue.getLong("id")));
        }else{
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    private void initTips() {
        // Asks the hrcs service for prompt strings about the islistgenerate field, passing the
        // current bill as data.
        List<String> PromptString = (List<String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[]{"hsas_bizdatatemplate", "islistgenerate",this.getModel().getDataEntity()
        });
        String tipsValue = "";
        // Only the last returned string is kept; an empty list leaves the tip text as the empty
        // string.
        for (String entry : PromptString) {
            tipsValue = entry;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipsValue));
        TipsSupport control = (TipsSupport)this.getControl("islistgenerate");
        control.addTips(tips);
    }

    /**
     * Bounds are copied from the item as plain strings unless the item's null flags are set. For
     * example, a maxvalue of 1E+3 is written as "1000", not in exponent form.
     */
    private void setMaxValueAndMinValue(DynamicObject bizItem) {
        BigDecimal maxVal=bizItem.getBigDecimal("maxvalue");
        BigDecimal minVal=bizItem.getBigDecimal("minvalue");
        boolean isMaxValNull= bizItem.getBoolean("ismaxvalnull");
        boolean isMinValNull= bizItem.getBoolean("isminvalnull");
        if(!isMinValNull){
            getModel().setValue("minvalue",minVal.toPlainString());
        }else{
            getModel().setValue("minvalue",null);
        }
        if(!isMaxValNull){
            getModel().setValue("maxvalue",maxVal.toPlainString());
        }else{
            getModel().setValue("maxvalue",null);
        }
    }

    /**
     * True if the currency or any of the three value fields holds something. changeBizItem uses
     * this to decide whether switching items needs confirmation.
     */
    private boolean checkNeedClear() {
        return this.getModel().getValue("currency") != null
                || SWCStringUtils.isNotEmpty((String)this.getModel().getValue("datavalue"))
                || this.getModel().getValue("datevalue") != null
                || this.getModel().getValue("decimalvalue") != null;
    }

    private void clearFiledValue() {
        // The fields are cleared in init mode so clearing them does not set off currency or other
        // change handlers, then the whole view is refreshed once.
        getModel().beginInit();
        getModel().setValue("datavalue",null);
        getModel().setValue("datevalue",null);
        getModel().setValue("decimalvalue",null);
        getModel().setValue("currency",null);
        getModel().setValue("frequency",null);
        this.getModel().endInit();
        this.getView().updateView();
    }

    private void setF7Filter(String fieldKey,ListShowParameter param, BeforeF7SelectEvent event) {
        // Collects filters that may replace the picker's list filters at the end. Only the
        // salaryfile case adds to this list directly; the other cases go through the single filter
        // variable or the event.
        List<QFilter> filterList = new ArrayList(10);
        QFilter filter=null;
        switch(fieldKey){
            case "currency":
                DynamicObject bizItem =getModel().getDataEntity().getDynamicObject("bizitem");
                Set<Long> currencyIdSet=new HashSet<>(16);
                // Limits the currency picker to the currencies listed on the business item, read
                // through fbasedataid_id. With no item, or an item without currencies, no filter
                // is added and every currency stays selectable.
                if(!SWCObjectUtils.isEmpty(bizItem)){
                    DynamicObjectCollection currencyColl = bizItem.getDynamicObjectCollection("currency");
                    for (DynamicObject currency:currencyColl ) {
                        currencyIdSet.add(currency.getLong("fbasedataid_id"));
                    }
                }
                if(currencyIdSet.size()>0) {
                    filter = new QFilter("id", "in", currencyIdSet);
                }
                break;
            case "bizitem":
                DynamicObject salaryFile = (DynamicObject) this.getModel().getValue("salaryfile");
                // The organization filter from the salary file is used only when a salary file is
                // chosen. Without one, only the event filters below apply.
                if (salaryFile != null)
                    filter = BaseDataServiceHelper.getBaseDataFilter("hsbs_bizitem", salaryFile.getLong("org.id"));
                Boolean isSalaryStd = (Boolean) this.getView().getFormShowParameter().getCustomParam("isSalaryStd");
                if (isSalaryStd != null && isSalaryStd){
                    event.addCustomQFilter(new QFilter("issalarystd", "=", "1"));
                }
                // The permission check uses fixed application, entity and permission ids. Only
                // users without all-organization permission get the extra organization filter.
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
                if(!permOrgResult.hasAllOrgPerm()) {
                    List<Long> allOrgList = permOrgResult.getHasPermOrgs();
                    QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", allOrgList, true);
                    event.addCustomQFilter(orgFilter);
                }
                event.getFormShowParameter().setCustomParam("filterLeftTree", "1");
                // Business items with classification "1" are always excluded from this picker, and
                // filterLeftTree is set to "1" on the picker form.
                event.addCustomQFilter(new QFilter("classification", "!=", "1"));
                break;
            case "salaryfile":
                salaryFileCheck(filterList);
                break;
        }
        // The currency or organization filter is merged with any filters the list already had, so
        // those are kept.
        if(filter != null) {
            filterList.add(filter);
            if (!CollectionUtils.isEmpty(param.getListFilterParameter().getQFilters())) {
                filterList.addAll(param.getListFilterParameter().getQFilters());
            }
        }
        // If only salaryFileCheck added filters, filter is null, so the list's existing filters
        // are not merged in and the new list replaces them.
        if(filterList != null && filterList.size() > 0) {
            param.getListFilterParameter().setQFilters(filterList);
        }
    }
 
    private void salaryFileCheck(List<QFilter> filterList) {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Forms other than the recurring, non-recurring and salary standard forms get a filter
        // that matches no row, so the salary file picker shows an empty list.
        if (!"hsas_recurbizdata".equals(formId) && !"hsas_nonrecurbizdata".equals(formId) && !"hsas_salarystd".equals(formId)) {
            filterList.add(new QFilter("1", "!=", 1));
            return;
        }
        if ("hsas_recurbizdata".equals(formId) || "hsas_nonrecurbizdata".equals(formId)) {
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", formId, "47150e89000000ac");
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIdList = hasPermOrgResult.getHasPermOrgs();
                filterList.add(new QFilter("org.id", "in", orgIdList));
            }
        } else if ("hsas_salarystd".equals(formId)) {
            // The salary standard form checks permission against the recurring business data
            // entity, not its own form id.
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgIdList = hasPermOrgResult.getHasPermOrgs();
                filterList.add(new QFilter("org.id", "in", orgIdList));
            }
        }

    }
    private void initBarAndFiledsStatus() {
        String dataSources=(String)getModel().getValue("datasources");
        String auditstatus=(String)getModel().getValue("auditstatus");
        // Bills whose datasources is "2" or "3", or whose auditstatus is "E" or "R", lose delete,
        // save, submit and modify and are switched to view status.
        if("2".equals(dataSources)
                || "3".equals(dataSources)
                || SWCStringUtils.equals("E",auditstatus)
                || SWCStringUtils.equals("R",auditstatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_del", "bar_save","bar_submit","bar_modify"});
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /**
     * The text field datavalue is the source of truth; the date or decimal field is derived from
     * it by data type. Types other than 1050, 1010 and 1020 derive nothing.
     */
    private void initFiledValue(DynamicObject bizItem, long dataTypeId, DynamicObject currency) {
        String strValue=(String)getModel().getValue("datavalue");
        if(1050L==dataTypeId){
            if(SWCStringUtils.isNotEmpty(strValue)){
                BizDataHelper bizDataHelper=new BizDataHelper();
                Object dataValue = bizDataHelper.getDateValue(strValue);
                getModel().setValue("datevalue", dataValue);
            }
        }else if(1010L == dataTypeId){
            // For data type 1010 the scale comes from the item. For example, scalelimit "2" turns
            // "3.14159" into 3.14, and with HALF_UP "2.345" becomes 2.35.
            int scale = getScale(bizItem);
            setClientFieldScale("decimalvalue",scale);
            if(SWCStringUtils.isNotEmpty(strValue)){
                BigDecimal value=new BigDecimal(strValue).setScale(scale, RoundingMode.HALF_UP);
                getModel().setValue("decimalvalue",value);
            }
        }else if(1020L ==dataTypeId){
            // Data type 1020 takes its scale from the currency's amtprecision. With no currency
            // chosen, neither the field scale nor the value is set.
            if(SWCObjectUtils.isEmpty(currency)){
               return;
            }
            int scale = currency.getInt("amtprecision");
            setClientFieldScale("decimalvalue", scale);
            if(SWCStringUtils.isNotEmpty(strValue)){
                // With amtprecision 2, a text value of "10.005" becomes 10.01 under HALF_UP.
                BigDecimal value=new BigDecimal(strValue).setScale(scale, RoundingMode.HALF_UP);
                getModel().setValue("decimalvalue",value);
            }
        }
    }

    /**
     * Reads the item's scalelimit, falling back to 10 when it is empty. A non-numeric value would
     * throw NumberFormatException from parseInt.
     */
    private int getScale(DynamicObject bizItem) {
        String scalelimit = bizItem.getString("scalelimit");
        int scale=10;
        if(!SWCObjectUtils.isEmpty(scalelimit)){
            scale=Integer.parseInt(scalelimit);
        }
        return scale;
    }
    private void initFiledVisibleByDataType(long dataTypeId){
        // Every value and bound field is hidden and made optional first, so only the branch for
        // the current type decides what shows. An unknown type leaves all of them hidden and none
        // required.
        this.getView().setVisible(Boolean.FALSE,new String[]{"currency","datavalue","datevalue","decimalvalue","datalength","earliestdate", "lastdate", "maxvalue", "minvalue","currency","scalelimit","bizitemgrpentcur","frequency"});
        FieldEdit currencyEdit=(FieldEdit)this.getView().getControl("currency");
        currencyEdit.setMustInput(false);
        FieldEdit textValueEdit=(FieldEdit)this.getView().getControl("datavalue");
        textValueEdit.setMustInput(false);
        FieldEdit dateValueEdit=(FieldEdit)this.getView().getControl("datevalue");
        dateValueEdit.setMustInput(false);
        FieldEdit decimalValueEdit=(FieldEdit)this.getView().getControl("decimalvalue");
        decimalValueEdit.setMustInput(false);
        if(1030L==dataTypeId){
            this.getView().setVisible(Boolean.TRUE,new String[]{"datavalue","datalength"});
            textValueEdit.setMustInput(true);
        } else if(1050L==dataTypeId){
            this.getView().setVisible(Boolean.TRUE,new String[]{"datevalue","earliestdate", "lastdate"});
            dateValueEdit.setMustInput(true);
        }
        else if(1010L==dataTypeId){

            this.getView().setVisible(Boolean.TRUE,new String[]{"decimalvalue", "maxvalue", "minvalue","scalelimit","frequency"});
            decimalValueEdit.setMustInput(true);
        }
        else if(1020L==dataTypeId){
            this.getView().setVisible(Boolean.TRUE,new String[]{"decimalvalue","currency","bizitemgrpentcur","frequency"});
            currencyEdit.setMustInput(true);
            decimalValueEdit.setMustInput(true);
        }
    }
    /**
     * Sends the scale to the client editor through the control metadata key "sc" under "item". It
     * changes how the field is shown and entered, not the stored value.
     */
    private void setClientFieldScale(String key,int scale){
        Map<String, Object> editorProps = new HashMap();
        editorProps.put("sc", scale);
        Map<String, Object> ctrlProps = new HashMap();
        ctrlProps.put("item", editorProps);
        this.getView().updateControlMetadata(key, ctrlProps);
    }
    /**
     * Rounds the value already in the model to the new scale with HALF_UP; an empty field stays
     * empty.
     */
    private void setServerFieldScale(String key,int scale){
        BigDecimal oldValue =(BigDecimal) getModel().getValue(key);
        if(oldValue !=null) {
            BigDecimal newValue =oldValue.setScale(scale,RoundingMode.HALF_UP);
            getModel().setValue(key,newValue);
        }
    }
    private void setDecimalFieldScale(DynamicObject bizItem) {
        long dataTypeId=bizItem.getLong("datatype.id");
        int scale=getScale(bizItem);
        // For either decimal type the scale comes from the item's scalelimit. The field is
        // rescaled on client and server and then cleared, so no value survives the switch to a new
        // item.
        if(1010L==dataTypeId
                || 1020L==dataTypeId){
            setClientFieldScale("decimalvalue",scale);
            setServerFieldScale("decimalvalue",scale);
            getModel().setValue("decimalvalue",null);
        }
    }
}
