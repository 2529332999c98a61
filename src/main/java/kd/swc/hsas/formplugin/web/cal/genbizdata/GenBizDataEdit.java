/*
 * Backs the edit form of a business-data push configuration, whose entry rows each pick an item
 * and an optional referenced business item. Clicking a row's item name opens a single-select list
 * of the entity chosen by the row's item type. That list is filtered by the header's area type and
 * country, by org base-data rules and by enabled, audited status, and it leaves out items already
 * used; closedCallBack then writes the picked item into the row. Changing the area type or country
 * while rows exist asks for confirmation, then either clears every row or restores the old value.
 * Save and enable are refused when the entry is empty.
 */
package kd.swc.hsas.formplugin.web.cal.genbizdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class GenBizDataEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{

    private static final String FIELD_ITEMNAME = "itemname";
    private static final String FIELD_ITEMTYPE = "itemtype";
    private static final String FIELD_AREATYPE = "areatype";
    /**
     * Area-type value treated as general; setCountryFilter and checkAreaType treat every other
     * value as local, which needs a country.
     */
    private static final String FIELD_AREATYPE_GENERAL = "1";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_ITEMID = "itemid";
    private static final String FIELD_REFBIZITEM = "refbizitem";
    private static final String FIELD_DATATYPE = "datatype";
    /**
     * Callback ids for the two confirm dialogs; confirmCallBack and cleanConfigData branch on them
     * to know which header field to restore.
     */
    private static final String CHANGE_AREA_TYPE = "changeAreaType";
    private static final String CHANGE_COUNTRY  = "changeCountry";
    private static final String FIELD_AUTOGEN = "isautogenbsed";
    private static final String FIELD_BASEDATETYPE = "basedatetype";
    private static final String FIELD_MONTH = "month";
    private static final String FIELD_DATETYPE = "datetype";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The referenced-item F7 is routed through this class's beforeF7Select, which narrows its
        // list before it opens.
        BasedataEdit refBizItem = (BasedataEdit)this.getView().getControl(FIELD_REFBIZITEM);
        refBizItem.addBeforeF7SelectListener(this);
        // The item name cell is clickable so that click can open a custom list F7 for the row's
        // item type.
        this.addClickListeners(new String[]{FIELD_ITEMNAME});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key is lowercased so it matches the lowercase constant in the switch.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        switch (key){
            case FIELD_ITEMNAME:
                // Only the first selected row is used; with no selection nothing opens.
                if (selectedRows != null && selectedRows.length > 0)
                {
                    openItemMatchSelectF7(selectedRows[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Item names are rebuilt from each row's item type and id before binding, not read as
        // stored values.
        fillEntryItemName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case FIELD_REFBIZITEM:
                // 设置映射业务项目的过滤,即过滤项目数据类型相同的项目
                addBizItemF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;

        }
    }

    /**
     * 添加对象项目的过滤
     * 
     * @param beforeF7SelectEvent
     */
    private void addBizItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters added to this list parameter's query apply to the F7 that is about to open;
        // cancelling the event stops it from opening.
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = param.getListFilterParameter();
        List<QFilter> filterList = listFilterParameter.getQFilters();
        // setCountryFilter fails only for a local area type with no country, and it has already
        // shown the error.
        if (!setCountryFilter(filterList)) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // With no selected row, the type, name and data-type checks are skipped and only the
        // country and status filters apply.
        if (selectedRows != null && selectedRows.length > 0) {
            DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("entryentity");
            DynamicObject row = itemEntry.get(selectedRows[0]);
            // 项目数据类型
            Long dataTypeId = row.getLong("datatype.id");
            // 项目名称
            String itemName = row.getString(FIELD_ITEMNAME);
            // 项目类型
            String itemType = row.getString(FIELD_ITEMTYPE);
            // 对象项目的选择必须在选择项目类型及项目名称之后
            if (SWCStringUtils.isEmpty(itemType)) {
                // \u5728\u9009\u62e9\u6620\u5c04\u4e1a\u52a1\u9879\u76ee\u4e4b\u524d\uff0c\u8bf7\u5148\u9009\u62e9\u9879\u76ee\u7c7b\u578b\u3002
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "在选择映射业务项目之前，请先选择项目类型。", "GenBizDataEdit_5",
                        "swc-hsas-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (SWCStringUtils.isEmpty(itemName)) {
                // \u5728\u9009\u62e9\u6620\u5c04\u4e1a\u52a1\u9879\u76ee\u4e4b\u524d\uff0c\u8bf7\u5148\u9009\u62e9\u9879\u76ee\u540d\u79f0\u3002
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "在选择映射业务项目之前，请先选择项目名称。", "GenBizDataEdit_6",
                        "swc-hsas-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // A null or non-positive data type id leaves the list unrestricted by data type.
            if (((dataTypeId != null) && dataTypeId > 0)) {
                // 只有在项目数据类型存在时,才按数据类型进行匹配
                filterList.add(new QFilter("datatype", QFilter.equals, dataTypeId));
            }
        }
        // Status "C" and enable "1" are joined with AND into one filter, the same pair
        // openSourceFieldF7 applies to items that are enabled and audited.
        QFilter validFilter = new QFilter("status", QFilter.equals, "C");
        validFilter.and("enable", QFilter.equals, "1");
        filterList.add(new QFilter("cycle", QFilter.equals, "0"));
        filterList.add(validFilter);
    }

    /**
     * Adds the area filter and returns false only when a local area type has no country. For a
     * general type it matches areatype "1" only. For country id 1001 it matches country 1001 OR
     * areatype "1", so general items are always offered as well.
     */
    private boolean setCountryFilter(List<QFilter> filterList) {
        String areaType = (String) this.getModel().getValue(FIELD_AREATYPE);
        if (SWCStringUtils.equals(areaType, FIELD_AREATYPE_GENERAL)) {
            // 通用
            filterList.add(new QFilter(FIELD_AREATYPE, QFilter.equals, areaType));
            return true;
        }
        DynamicObject country = (DynamicObject) this.getModel().getValue(FIELD_COUNTRY);
        if (country == null) {
            // 当地,但是未指定国家或地区
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先设置国家/地区。", "GenBizDataEdit_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        QFilter filter = new QFilter(FIELD_COUNTRY, QFilter.equals,country.getLong("id"));
        filter.or(new QFilter(FIELD_AREATYPE, QFilter.equals,FIELD_AREATYPE_GENERAL));
        filterList.add(filter);
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Both save and enable need at least one entry row; an empty entry cancels the operation
        // and shows an error.
        switch (operateKey) {
            case "save":
            case "enable":
                Boolean hasData = checkEntryHasData();
                if (!hasData) {
                    // \u4e1a\u52a1\u6570\u636e\u63a8\u9001\u914d\u7f6e\u4e2d\u8981\u5305\u542b\u81f3\u5c11\u4e00\u6761\u6570\u636e\u3002
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("业务数据推送配置中要包含至少一条数据。", "GenBizDataEdit_4","swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // The row index comes from the first change only; the header-field cases below ignore it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (fieldKey) {
            case FIELD_ITEMTYPE:
                // 当项目类型发生改变时,需要清空项目名称以及对象项目
                cleanOtherData(rowIndex, FIELD_ITEMNAME, FIELD_ITEMID, FIELD_DATATYPE, FIELD_REFBIZITEM);
                break;
            case FIELD_ITEMNAME:
                // 只有在将项目名称清空时,项目ID、数据类型及对象项目才需要对应的清空
                String newValue = (String) args.getChangeSet()[0].getNewValue();
                // A non-empty new name leaves the other fields alone; setObjItemSelect writes the
                // id and data type itself.
                if (SWCStringUtils.isEmpty(newValue)) {
                    cleanOtherData(rowIndex, FIELD_ITEMID, FIELD_DATATYPE, FIELD_REFBIZITEM);
                }
                break;
            case FIELD_AREATYPE:
                // 如果分录已经配置数据,需要提示用户是否继续并清空配置
                if (checkEntryHasData()) {
                    openAreaTypeChangeConfirm((String) args.getChangeSet()[0].getOldValue());
                } else {
                    // With no rows there is nothing to clear, so only the country field's
                    // visibility and required state are updated.
                    checkAreaType();
                }
                break;
            case FIELD_COUNTRY:
                // 原国家/地区为空时不做处理
                DynamicObject oldCountry = (DynamicObject) args.getChangeSet()[0].getOldValue();
                // A first-time country selection needs no confirmation.
                if (oldCountry == null) {
                    return;
                }
                // 与地域类型一致
                if (checkEntryHasData()) {
                    // The old country id is passed as a string, and confirmCallBack parses it back
                    // with Long.valueOf. With no rows, the change is accepted silently.
                    openCountryChangeConfirm(oldCountry.getString("id"));
                }
                break;
            case FIELD_AUTOGEN:
                Boolean autoGen = (Boolean)args.getChangeSet()[0].getNewValue();
                changeFieldView(autoGen);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Visibility and required state are applied from the loaded values, because
        // propertyChanged does not run for them at load time.
        checkAreaType();
        boolean autoGen = (boolean)getModel().getDataEntity().getBoolean(FIELD_AUTOGEN);
        changeFieldView(autoGen);
       
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String customVaule = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case CHANGE_AREA_TYPE:
                // Yes clears the configuration. Otherwise the old value is written back between
                // beginInit and endInit, the same way this class makes its other programmatic
                // writes, and the view is refreshed.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    cleanConfigData(result, customVaule, callBackId);
                } else {
                    // 选择了取消,重新设置为原来的值
                    String oldAreaTypeValue = messageBoxClosedEvent.getCustomVaule();
                    this.getModel().beginInit();
                    this.getModel().setValue(FIELD_AREATYPE, oldAreaTypeValue);
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            case CHANGE_COUNTRY:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                	cleanConfigData(result, customVaule, callBackId);
                } else {
                    // 选择了取消,重新设置为原来的值
                    String oldCountryValue = messageBoxClosedEvent.getCustomVaule();
                    this.getModel().beginInit();
                    // The country was carried as an id string, so it is turned back into a Long
                    // and set by primary key.
                    this.getModel().setValue(FIELD_COUNTRY, Long.valueOf(oldCountryValue));
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // An empty action id does not come from one of this form's item F7s, so it is ignored.
        if (SWCStringUtils.isEmpty(actionId)) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A list closed without a selection changes nothing.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // Only the first returned row's primary key is used.
        Long itemId = (Long)returnData.get(0).getPrimaryKeyValue();
        // The action id is the entity id that openSourceFieldF7 passed to CloseCallBack. It tells
        // which entity to load the item from; an unknown id is ignored.
        switch (actionId) {
            case "hsbs_supportitem":
                setObjItemSelect(selectedRows[0], itemId, "hsbs_supportitem");
                break;
            case "hsbs_salaryitem":
                setObjItemSelect(selectedRows[0], itemId, "hsbs_salaryitem");
                break;
            case "hsbs_bizitem":
                setObjItemSelect(selectedRows[0], itemId, "hsbs_bizitem");
                break;
            case "hsbs_fetchitem":
                setObjItemSelect(selectedRows[0], itemId, "hsbs_fetchitem");
                break;
        }
    }

    /**
     * 改变各个field的界面显示和属性
     * 
     * @param autoGen
     */
    private void changeFieldView(Boolean autoGen) {
        FieldEdit typeField = (FieldEdit) getControl(FIELD_BASEDATETYPE);
        FieldEdit monthField = (FieldEdit) getControl(FIELD_MONTH);
        FieldEdit dateField = (FieldEdit) getControl(FIELD_DATETYPE);

        // When auto-generation is on, the three date fields are shown and required. When it is
        // off, they are hidden and their required flag is dropped, so hidden fields are not
        // demanded.
        if (autoGen) {
            this.getView().setVisible(Boolean.TRUE, FIELD_BASEDATETYPE, FIELD_MONTH, FIELD_DATETYPE);
            setFieldMustInput(true, typeField, monthField, dateField);
        } else {
            this.getView().setVisible(Boolean.FALSE, FIELD_BASEDATETYPE, FIELD_MONTH, FIELD_DATETYPE);
            setFieldMustInput(false, typeField, monthField, dateField);
        }
    }
    
    /**
     * 设置必录项
     * 
     * @param flag
     * @param fields
     */
    private void setFieldMustInput(boolean flag, FieldEdit... fields) {
        for (FieldEdit field : fields) {
            field.setMustInput(flag);
        }
    }

    /**
     * On Yes, every entry row is deleted, and checkAreaType then runs for the new header values.
     * Otherwise the header field named by type is restored from customVaule in init mode.
     */
    private void cleanConfigData(MessageBoxResult result, String customVaule, String type) {
        if (MessageBoxResult.Yes.equals(result)) {
            // 点击确定按钮,清除分录配置
            this.getModel().deleteEntryData("entryentity");
            // Runs after the delete so a switch to general also clears and hides the country
            // field.
            checkAreaType();
        } else {
            // 选择了取消,重新设置为原来的值
            this.getModel().beginInit();
            if (SWCStringUtils.equals(CHANGE_AREA_TYPE, type)) {
                this.getModel().setValue(FIELD_AREATYPE, customVaule);
            }
            if (SWCStringUtils.equals(CHANGE_COUNTRY, type)) {
                this.getModel().setValue(FIELD_COUNTRY, Long.valueOf(customVaule));
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }
    /**
     * 若地域类型发生改变,提示用户所有的数据都会被清空,继续还是取消
     *
     * @param oldValue
     *            旧的地域类型
     */
    private void openAreaTypeChangeConfirm(String oldValue) {
        // The listener id routes the answer to confirmCallBack. oldValue is passed as the custom
        // value, which confirmCallBack reads back with getCustomVaule.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_AREA_TYPE, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // \u66f4\u6539\u56fd\u5bb6/\u5730\u533a\u7c7b\u578b\uff0c\u4e1a\u52a1\u6570\u636e\u63a8\u9001\u914d\u7f6e\u5185\u5bb9\u5c06\u4f1a\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f
        String msg = ResManager.loadKDString("更改国家/地区类型，业务数据推送配置内容将会被清空，是否继续？", "GenBizDataEdit_2",
            "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }

    /**
     * 若国家或地区发生改变,提示用户所有的数据都会被清空,是否继续
     *
     * @param oldValue
     *            旧的国家地区ID
     */
    private void openCountryChangeConfirm(String oldValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_COUNTRY, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // \u66f4\u6539\u56fd\u5bb6/\u5730\u533a\uff0c\u4e1a\u52a1\u6570\u636e\u63a8\u9001\u914d\u7f6e\u5185\u5bb9\u5c06\u4f1a\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f
        String msg = ResManager.loadKDString("更改国家/地区，业务数据推送配置内容将会被清空，是否继续？", "GenBizDataEdit_3",
            "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }

    /**
     * For a general area type, any country is cleared, and the field is hidden and made optional.
     * For any other value, the field is shown and required.
     */
    private void checkAreaType() {
        String areaType = this.getModel().getDataEntity().getString("areatype");
        FieldEdit countryField = (FieldEdit)this.getControl(FIELD_COUNTRY);
        if (FIELD_AREATYPE_GENERAL.equals(areaType)) {
            // 如果是国际通用
            DynamicObject country = (DynamicObject) this.getModel().getValue(FIELD_COUNTRY);
            // The model is written only when a country is actually set.
            if (country != null) {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_COUNTRY, null);
                this.getModel().endInit();
                this.getView().updateView(FIELD_COUNTRY);
            }
            this.getView().setVisible(Boolean.FALSE, FIELD_COUNTRY);
            countryField.setMustInput(false);
        } else {
            this.getView().setVisible(Boolean.TRUE, FIELD_COUNTRY);
            countryField.setMustInput(true);
        }
    }

    /**
     * A null or empty entry counts as having no data.
     */
    private Boolean checkEntryHasData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return Boolean.FALSE;
        }
        return true;
    }

    /**
     * 清除当前行录入的其他信息
     * 
     * @param rowIndex
     * @param field
     */
    private void cleanOtherData(int rowIndex, String... field) {
        // Each listed field is set to null on that row and refreshed one by one; the order of the
        // fields does not matter.
        for (String single : field) {
            this.getModel().beginInit();
            this.getModel().setValue(single, null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(single, rowIndex);
        }
    }

    /**
     * 按项目类型及项目ID填充分录的项目名称
     */
    private void fillEntryItemName() {
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(itemEntry)) {
            return;
        }
        // Groups item ids by item type and skips rows with no type. For example, rows (1,101),
        // (1,102) and (3,205) give {"1":[101,102], "3":[205]}.
        Map<String, List<Long>> itemTypeIdMap = itemEntry.stream()
            .filter(single -> SWCStringUtils.isNotEmpty(single.getString(FIELD_ITEMTYPE)))
            .collect(Collectors.groupingBy(single -> single.getString(FIELD_ITEMTYPE),
                Collectors.mapping(obj -> obj.getLong(FIELD_ITEMID), Collectors.toList())));
        GenBizDataService genBizDataService = new GenBizDataService();
        Map<String, String> itemNameMap = genBizDataService.getItemNameByTypeAndId(itemTypeIdMap);
        for (DynamicObject entry : itemEntry) {
            // The lookup key is type-id, for example "1-101". A row whose key is not in the
            // returned map gets a null name.
            entry.set(FIELD_ITEMNAME, itemNameMap.get(entry.getString(FIELD_ITEMTYPE) + "-" + entry.getString(FIELD_ITEMID)));
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 获取之前录入行已选择的项目信息的Id集合,传入参数字段
     */
    private List<Long> assembleSelectedItemId(String field) {
        // Collects one id per entry row, in row order and with duplicates kept; an empty entry
        // gives an empty list.
        List<Long> itemIdList = new ArrayList<Long>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return itemIdList;
        }
        for (DynamicObject obj : entryEntity) {
            itemIdList.add(obj.getLong(field));
        }
        return itemIdList;
    }

    /**
     * 封装选择的对象项目信息
     * 
     * @param selectIndex
     * @param itemId
     * @param entity
     */
    private void setObjItemSelect(int selectIndex, Long itemId, String entity) {
        // Loads the picked item from the given entity so its name and data type can be copied into
        // the row.
        GenBizDataService genBizDataService = new GenBizDataService();
        DynamicObject itemObj = genBizDataService.getItemObjByTypeAndId(entity,itemId);
        // 将选中的项目信息写入当前行
        this.getModel().beginInit();
        // 要重新复制新的项目ID、名称、及数据类型
        this.getModel().setValue(FIELD_ITEMID, itemId, selectIndex);
        this.getModel().setValue(FIELD_ITEMNAME, itemObj.getString("name"), selectIndex);
        Long dataType = itemObj.getLong("datatype.id");
        this.getModel().setValue(FIELD_DATATYPE, dataType, selectIndex);
        // 需要对之前是否存在对象项目进行判断
        DynamicObject refBizItem = (DynamicObject) this.getModel().getValue(FIELD_REFBIZITEM, selectIndex);
        // A referenced item is kept only if its data type equals the new item's. For example, a
        // new type of 5 against an existing 7 clears the referenced item.
        if (null != refBizItem) {
            Long refDataType = refBizItem.getLong("datatype.id");
            if (dataType.compareTo(refDataType) != 0) {
                // 如果数据类型不一致,则应该清空之前的对象项目
                this.getModel().setValue(FIELD_REFBIZITEM, null, selectIndex);
            }
        }
        this.getModel().endInit();
        // The whole view is refreshed because several fields on the row changed.
        this.getView().updateView();
    }

    /**
     * 选择项目后,弹出f7框
     * 
     * @param rowIndex
     */
    private void openItemMatchSelectF7(int rowIndex) {
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("entryentity");
        DynamicObject row = itemEntry.get(rowIndex);
        String itemType = row.getString(FIELD_ITEMTYPE);
        if (SWCStringUtils.isEmpty(itemType)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请先选择项目类型。", "GenBizDataEdit_0",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Item types "1" to "4" each map to one entity, as the inline comment shows; any other
        // code opens nothing.
        switch(itemType) {
            // 1-薪酬项目 2-支持项目 3-业务项目 4-取数项目
            case "1": 
                openSourceFieldF7("hsbs_salaryitem");
                break;
            case "2": 
                openSourceFieldF7("hsbs_supportitem");
                break;
            case "3":
                openSourceFieldF7("hsbs_bizitem");
                break;
            case "4":
                openSourceFieldF7("hsbs_fetchitem");
                break;
            default:
                break;
        }
    }

    /**
     * 打开项目匹配业务字段F7
     */
    private void openSourceFieldF7(String entity) {
        // Collects the country filter and the excluded-id filter, which are appended after the
        // base-data and status filters.
        List<QFilter> filterList = new ArrayList<>(1);
        // With a local area type and no country, setCountryFilter has shown an error, and no list
        // opens.
        if (!setCountryFilter(filterList)) {
            return;
        }
        // The false argument asks for a list without multi-select, which matches closedCallBack
        // reading only the first returned row.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, false);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(entity); // 业务实体Id
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The org-scoped base-data filter is built from the configuration's creation org.
        long orgID = this.getModel().getDataEntity().getLong("createorg.id");
        IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
        QFilter qFilter = baseDataService.getBaseDataFilter(entity, orgID);
        qFilters.add(qFilter);
        
        // 取数项目仅选取关联的项目,无关联项目时不返回任何数据
        if (SWCStringUtils.equals(entity, "hsbs_fetchitem")) {
            GenBizDataService genBizDataService = new GenBizDataService();
            List<String> itemCodeList = genBizDataService.selectRelatedFetchItem();
            if (CollectionUtils.isEmpty(itemCodeList)) {
                // Enable "-1" together with the enable "1" filter added below matches no row, so
                // the list comes back empty.
                qFilters.add(new QFilter("enable", QFilter.equals, "-1"));
            } else {
                qFilters.add(new QFilter("uniquecode", QFilter.in, itemCodeList));
            }
        }
        // 所有项目需过滤:已启用 已审核
        qFilters.add(new QFilter("enable", QFilter.equals, "1"));
        qFilters.add(new QFilter("status", QFilter.equals, "C"));
        // 过滤掉已选项目
        List<Long> selectedItemId = assembleSelectedItemId("itemid");
        // Ids used on any row, including the current one, are excluded, so an item cannot be
        // chosen twice.
        if (!CollectionUtils.isEmpty(selectedItemId)) {
            filterList.add(new QFilter("id", QFilter.not_in, selectedItemId));
        }
        qFilters.addAll(filterList);

        // The entity id serves as the action id, so closedCallBack knows which entity to load
        // from.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
