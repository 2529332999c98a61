/*
 * Turns a detail form's entry grid "entryentity" into a grid whose columns are built at runtime
 * from the condition and result settings held by the parent page. Every dynamic column key has the
 * form "condition-<valueType>-<id>" or "result-<valueType>-<id>", and each method here relies on
 * that key form. getEntityType registers one property per setting, loadCustomControlMetas sends
 * the column layout to the client, and onGetControl, beforeBindData and getControls supply the
 * edit controls. Row data moves through a flat list of cell maps in the app cache under the parent
 * page id plus "_subPageGradeCache": createNewData rebuilds rows from it, and propertyChanged and
 * afterDoOperation write it back. checkGradNeedUpdate compares the parent's current settings with
 * the snapshot the parent page cached and blocks control creation when they differ.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.swc.hsas.business.datagrade.helper.DataGradeHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 数据分级表设置-数据分级明细表单
 */
public class DataGradeEntryPlugin extends SWCDataBaseEdit {

    /**
     * Logger used only to trace the permission check in setDataGradeEnableStatus.
     */
    private static Log log = LogFactory.getLog(DataGradeEntryPlugin.class);

    /**
     * Sends the client only the "columns" part of a generated entry layout under control id
     * "entryentity", so the client grid shows one column per dynamic field. The condition and
     * result settings are JSON arrays read from the app cache "hsas_datagrade_appcache", keyed by
     * the parent page id. If either array is missing or empty, no metadata is added and the grid
     * keeps only its designed columns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The show parameter's parent page id prefixes the cache keys; a parent page id of "p1"
        // reads "p1_conditionentry" and "p1_resultentry".
        FormShowParameter formShow = (FormShowParameter) e.getSource();
        String parentPageId = formShow.getParentPageId();
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String conditionStr = (String) appCache.get(parentPageId + "_conditionentry", String.class);
        if (SWCStringUtils.isEmpty(conditionStr)) {
            return;
        }
        JSONArray conditionArray = JSONArray.parseArray(conditionStr);
        String resultStr = (String) appCache.get(parentPageId + "_resultentry", String.class);
        if (SWCStringUtils.isEmpty(resultStr)) {
            return;
        }
        JSONArray resultArray = JSONArray.parseArray(resultStr);
        // Runtime entity metadata of "hsas_datagradeentry" is handed to createEntryAp, which
        // passes it to the text and date fields it builds.
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradeentry", MetaCategory.Entity), MetaCategory.Entity);
        //分录
        EntryAp entryAp = createEntryAp(conditionArray, resultArray, entityMetadata);
        //Ap生成control
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // The map carries only the id and the generated columns; the entry layout object itself is
        // not kept.
        e.getItems().add(mapEntry);
    }

    /**
     * Supplies a copy of the original entity type with the dynamic properties added, so the type
     * object passed in by the event is not itself modified. A clone failure is rethrown as a
     * KDException carrying the code "getEntityType" and the original message.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
        // Adds one property per condition and result setting found in the parent page cache;
        // without these properties the model could not hold values for the dynamic keys.
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Handles only keys with the "condition-" or "result-" prefix. If the parent's settings are
     * missing, incomplete or changed since the grid was built, the method returns without setting
     * a control for that key.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        //校验主页面数据分级表条件设置和结果设置是否已更新
        if (key.startsWith("condition-") || key.startsWith("result-")) {
            // Because this check runs on every dynamic key request, it can run many times per
            // page; the parent page flag read in checkGradNeedUpdate decides how often its tip is
            // shown.
            boolean needUpdate = checkGradNeedUpdate();
            if (needUpdate) {
                return;
            }
            createGetControlByType(e, key);
        }
    }

    /**
     * Appends the runtime field controls to the grid's item list before binding, so binding can
     * fill the dynamic columns. getControls returns null when there is no parent view or the
     * parent cache lacks either settings array; in that case the grid is left unchanged.
     */
    @Override
    public void beforeBindData(EventObject e) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        //生成动态控件allControls
        List<Control> allControls = this.getControls();
        if (allControls == null || allControls.size() == 0) {
            return;
        }
        //将动态控件添加到分录表格
        for (Control control : allControls) {
            // Each control built from metadata is attached to this view before it joins the grid.
            control.setView(this.getView());
            entryGrid.getItems().add(control);
        }
    }

    //校验主页面数据分级表条件设置和结果设置是否已更新
    public boolean checkGradNeedUpdate() {
        // Returns true, meaning "do not build the dynamic control", in four cases, checked in this
        // order: no condition rows, a required condition value missing (judged by DataGradeHelper
        // against the parent view), no result rows, or settings changed since the cached snapshot.
        // It returns false only when all four checks pass.
        IDataModel parentModel = this.getView().getParentView().getModel();
        //条件设置 校验条件设置为空
        DynamicObjectCollection conditionDatas = parentModel.getEntryEntity("conditionentryidentify");
        if (CollectionUtil.isEmpty(conditionDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return true;
        }

        //校验条件设置中必填项不能为空
        DataGradeHelper helper = new DataGradeHelper();
        // The helper gets both the condition rows and the parent view; any message for missing
        // required values is left to the helper.
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView().getParentView());
        if (isNull) {
            return true;
        }

        //结果设置 校验结果设置为空
        DynamicObjectCollection resultDatas = parentModel.getEntryEntity("resultentryidentify");
        if (CollectionUtil.isEmpty(resultDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return true;
        }

        // Compares the parent's live condition and result rows with the key list the parent page
        // cached.
        Boolean isNeedFrash = isNeedUpdateGrade(conditionDatas, resultDatas);
        if (isNeedFrash) {
            SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
            // The "setOneTimeThrow" flag in the parent page cache limits the tip. When the flag is
            // null, the tip is shown on every call. When it is true, the tip is shown once and the
            // flag is set to false. When it is false, no tip is shown. In all three cases the
            // method still returns true.
            Boolean onceThrow = (Boolean) parentPageCache.get("setOneTimeThrow", Boolean.class);
            if (onceThrow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("条件设置或结果设置已修改，请更新数据分级表。", "DataGradeBaseEdit_13", "swc-hsas-formplugin"));
            } else {
                if (onceThrow) {
                    this.getView().showTipNotification(ResManager.loadKDString("条件设置或结果设置已修改，请更新数据分级表。", "DataGradeBaseEdit_13", "swc-hsas-formplugin"));
                    parentPageCache.put("setOneTimeThrow", false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list of column keys and item names from the parent's live rows and compares it,
     * position by position, with the list the parent cached under "conditionAndResultFieldInfo".
     * The list alternates key and name, conditions first, then results. For example, one condition
     * row with id 7 and one result row with id 9 give four entries: "condition-<desc>-7", its item
     * name, "result-<desc>-9" and its item name. Any difference in length, order or text returns
     * TRUE.
     */
    public Boolean isNeedUpdateGrade(DynamicObjectCollection conditionDatas, DynamicObjectCollection resultDatas) {
        List<String> mainEntryList = new ArrayList<>(10);
        for (DynamicObject dataObj : conditionDatas) {
            String id = dataObj.getString("conditionid");
            DynamicObject valTypeObj = dataObj.getDynamicObject("conditionvaltype");
            // The value type is a base-data reference; its "number" is mapped to the description
            // used inside column keys.
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            mainEntryList.add("condition-" + valueType + "-" + id);
            String fieldName = dataObj.getString("conditionitemname");
            mainEntryList.add(fieldName);
        }
        for (DynamicObject dataObj : resultDatas) {
            String id = dataObj.getString("resultid");
            DynamicObject valTypeObj = dataObj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            mainEntryList.add("result-" + valueType + "-" + id);
            String fieldName = dataObj.getString("resultitemname");
            mainEntryList.add(fieldName);
        }
        SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());
        // This is the snapshot of the same key and name sequence that the parent page stored; it
        // is compared as is.
        List<String> subEntryList = (List<String>) parentCache.get("conditionAndResultFieldInfo", List.class);
        int size = mainEntryList.size();
        // A length difference means a row was added or removed, so the loop below is skipped.
        if (size != subEntryList.size()) {
            return Boolean.TRUE;
        }
        for (int i = 0; i < size; i++) {
            // Order matters: the same entries in a different order also count as changed.
            if (!SWCStringUtils.equals(mainEntryList.get(i), subEntryList.get(i))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Maps a value-type code to the description used in column keys, for the five enum constants
     * DECIMAL, AMOUNT, TEXT, INTEGER and DATE. An unknown code returns null, which string
     * concatenation in the caller turns into the text "null" inside the key.
     */
    private String getValueTypeDesc(String number) {
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            return DataGradeValueTypeEnum.DECIMAL.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return DataGradeValueTypeEnum.AMOUNT.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
            return DataGradeValueTypeEnum.TEXT.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
            return DataGradeValueTypeEnum.INTEGER.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
            return DataGradeValueTypeEnum.DATE.getDesc();
        }
        return null;
    }

    /**
     * Chooses the edit control class from the value-type segment of the key, which lies between
     * the first and the last '-'. For "result-text-5", the first '-' is at index 6 and the last at
     * index 11, so substring(7, 11) gives "text". The id segment therefore must not contain '-',
     * and a key without any '-' is ignored. A type that matches none of the five descriptions
     * leaves the event without a control.
     */
    private void createGetControlByType(OnGetControlArgs e, String key) {
        int index = key.indexOf('-');
        if (index == -1) {
            return;
        }
        String valueType = key.substring(index + 1, key.lastIndexOf('-'));
        //数值类型为文本
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            // Every branch binds its control the same way: to entry "entryentity", to this view
            // and model, and with a field key equal to the lower-cased column key.
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setEntryKey("entryentity");
            textEdit.setView(this.getView());
            textEdit.setFieldKey(key.toLowerCase());
            textEdit.setModel(this.getView().getModel());
            e.setControl(textEdit);
        }

        //数值类型为整数
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(key);
            integerEdit.setEntryKey("entryentity");
            integerEdit.setView(this.getView());
            integerEdit.setFieldKey(key.toLowerCase());
            integerEdit.setModel(this.getView().getModel());
            e.setControl(integerEdit);
        }

        //数值类型为数字
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            DecimalEdit decimalEdit = new DecimalEdit();
            decimalEdit.setKey(key);
            decimalEdit.setEntryKey("entryentity");
            decimalEdit.setView(this.getView());
            decimalEdit.setFieldKey(key.toLowerCase());
            decimalEdit.setModel(this.getView().getModel());
            e.setControl(decimalEdit);
        }

        // 数值类型为日期
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            DateEdit dateEdit = new DateEdit();
            dateEdit.setKey(key);
            dateEdit.setEntryKey("entryentity");
            dateEdit.setView(this.getView());
            dateEdit.setFieldKey(key.toLowerCase());
            dateEdit.setModel(this.getView().getModel());
            e.setControl(dateEdit);
        }

        //数值类型为金额
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            AmountEdit amountEdit = new AmountEdit();
            amountEdit.setKey(key);
            amountEdit.setEntryKey("entryentity");
            amountEdit.setView(this.getView());
            amountEdit.setFieldKey(key.toLowerCase());
            amountEdit.setModel(this.getView().getModel());
            e.setControl(amountEdit);
        }
    }

    /**
     * Rebuilds the grid rows from the flat cell list cached by setGradeDataToCache, instead of
     * using the platform's default new data. It returns early, leaving the default data, when the
     * cell list is null or empty or when either settings JSON is missing from the parent page
     * cache. Otherwise it creates one entry row per row number and sets every dynamic key on it.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String parentPageId = this.getView().getParentView().getPageId();
        List<Map<String, Object>> gradeDatas = (List<Map<String, Object>>) appCache.get(parentPageId + "_subPageGradeCache", List.class);
        SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());
        if (gradeDatas == null || gradeDatas.size() == 0) {
            return;
        }
        // Splits the cells into one list per row number, from the first to the last row number in
        // the cached list.
        List<List<Map<String, Object>>> groupList = groupList(gradeDatas);
        String dataStr = (String) parentCache.get("conditiondatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return;
        }
        JSONArray conditionArray = JSONArray.parseArray(dataStr);
        dataStr = (String) parentCache.get("resultdatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return;
        }
        JSONArray resultArray = JSONArray.parseArray(dataStr);
        // Column keys are taken from the current settings rather than from the cache, so cached
        // cells whose key no longer exists are dropped, and new keys get null.
        List<String> orderList = getFieldOrderList(conditionArray, resultArray);
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        for (List<Map<String, Object>> dataList : groupList) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            for (String key : orderList) {
                // Takes the first cached cell whose field id equals the key; when none matches,
                // the value is null.
                Object value = getValueByKey(key, dataList);
                // Date columns are normalised to a day value. For a String value, only the text
                // before the first space is parsed, so any time part is dropped; a parse failure
                // stores null. For a Date value, it is formatted as "yyyy-MM-dd" and parsed again,
                // which removes the time of day. A non-null date value of any other class is not
                // set at all.
                if (value != null && key.contains("-date-")) {
                    if (value instanceof String) {
                        String[] strs = ((String) value).split(" ");
                        try {
                            newRow.set(key, SWCDateTimeUtils.parseDate(strs[0]));
                        } catch (ParseException ex) {
                            newRow.set(key, null);
                        }
                    } else if (value instanceof Date) {
                        String dateStr = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
                        try {
                            newRow.set(key, SWCDateTimeUtils.parseDate(dateStr));
                        } catch (ParseException ex) {
                            newRow.set(key, null);
                        }
                    }
                } else {
                    newRow.set(key, value);
                }
            }
            rows.add(newRow);
        }
        // The entity replaces the default new data, so the form opens with the reconstructed rows.
        e.setDataEntity(dataEntity);
    }

    /**
     * After any condition or result cell changes, the cell cache is refreshed. A condition edit
     * that makes its row's full condition set equal to another row's is rejected: a tip is shown,
     * the cell is cleared, and the cache is not written in this call.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.startsWith("condition-")) {
            ChangeData[] changes = e.getChangeSet();
            // Only the first change in the set is examined, and its row index picks the row to
            // validate.
            ChangeData changeData = changes[0];
            int rowIndex = changeData.getRowIndex();
            if (conditionValueValidate(key, rowIndex)) {
                this.getView().showTipNotification(ResManager.loadKDString("条件值重复，请检查。", "DataGradeEntryPlugin_2", "swc-hsas-formplugin"));
                this.getModel().setValue(key, null, rowIndex);
                return;
            }
            setGradeDataToCache();
        } else if (key.startsWith("result-")) {
            setGradeDataToCache();
        }
    }

    /**
     * Flattens every dynamic cell of every row into a map holding rownum, fieldid, fieldName and
     * value, then stores the whole list in the app cache under the parent page id plus
     * "_subPageGradeCache". For example, two rows with one condition and one result column give
     * four maps, with rownum 1, 1, 2, 2. An empty grid stores an empty list, which makes
     * createNewData keep the default data.
     */
    private void setGradeDataToCache() {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DynamicObjectCollection gradeDatas = this.getModel().getEntryEntity("entryentity");
        if (gradeDatas == null || gradeDatas.size() == 0) {
            ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
            String parentPageId = this.getView().getParentView().getPageId();
            appCache.put(parentPageId + "_subPageGradeCache", dataList);
            return;
        }
        for (DynamicObject dataObj : gradeDatas) {
            DataEntityPropertyCollection properties = dataObj.getDynamicObjectType().getProperties();
            // rownum takes the row's seq only if the "seq" property is visited before the dynamic
            // properties in this loop; any dynamic cell visited earlier is recorded with rownum 0.
            int seq = 0;
            for (IDataEntityProperty propertie : properties) {
                String fieldId = propertie.getName();
                if (SWCStringUtils.equals(fieldId, "seq")) {
                    seq = dataObj.getInt("seq");
                    continue;
                }
                if (!(fieldId.startsWith("condition-") || fieldId.startsWith("result-"))) {
                    continue;
                }
                // The display name comes from the registered property, which registDynamicProps
                // set to the item name from the settings.
                LocaleString fieldNameLocal = propertie.getDisplayName();
                String fieldName = fieldNameLocal.toString();
                Object value = dataObj.get(fieldId);
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("rownum", seq);
                dataMap.put("fieldid", fieldId);
                dataMap.put("fieldName", fieldName);
                dataMap.put("value", value);
                dataList.add(dataMap);
            }
        }
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String parentPageId = this.getView().getParentView().getPageId();
        appCache.put(parentPageId + "_subPageGradeCache", dataList);
    }

    /**
     * Returns true only when the edited row has a value in every condition column and some other
     * row holds equal values in all of those columns. It returns false for an empty grid, for a
     * row index past the end, and whenever the edited row still has an empty condition. Equality
     * depends on the type: text compares strings, decimal and amount use compareTo (so 1.0 equals
     * 1.00), date compares milliseconds, and integer uses equals.
     */
    public boolean conditionValueValidate(String key, int rowIndex) {
        DynamicObjectCollection dataColl = this.getModel().getEntryEntity("entryentity");
        if ((dataColl == null) || (dataColl.size() == 0)) {
            return false;
        }
        int dataLen = dataColl.size();
        if (rowIndex > dataLen - 1) {
            return false;
        }
        // The condition columns are read from the first row's type, which every row of the entry
        // shares.
        Map<String, Object> conditionFieldMap = getConditionIdAndName(dataColl);
        DynamicObject rowData = (DynamicObject) dataColl.get(rowIndex);
        for (Map.Entry<String, Object> entry : conditionFieldMap.entrySet()) {
            String fieldId = entry.getKey();
            Object valObj = rowData.get(fieldId);
            // A row with any empty condition is not yet a complete combination, so duplicates are
            // not checked.
            if (SWCObjectUtils.isEmpty(valObj)) {
                return false;
            }
        }
        for (int i = 0; i < dataLen; i++) {
            if (i != rowIndex) {
                DynamicObject currentData = (DynamicObject) dataColl.get(i);
                boolean isMatch = true;
                for (Map.Entry<String, Object> entry : conditionFieldMap.entrySet()) {
                    String fieldId = entry.getKey();
                    Object currentObj = currentData.get(fieldId);
                    // A row with an empty condition cannot duplicate the edited row, which has
                    // been shown above to be complete.
                    if (SWCObjectUtils.isEmpty(currentObj)) {
                        isMatch = false;
                        break;
                    }
                    // A field id without '-' falls back to the text comparison.
                    String valueType = DataGradeValueTypeEnum.TEXT.getDesc();
                    int index = fieldId.indexOf('-');
                    if (index != -1) {
                        valueType = fieldId.substring(index + 1, fieldId.lastIndexOf('-'));
                    }
                    if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getDesc(), valueType)) {
                        String currentVal = (String) currentObj;
                        String rowVal = rowData.getString(fieldId);
                        if (SWCStringUtils.equals(currentVal, rowVal)) {
                            continue;
                        }
                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getDesc(), valueType)
                            || SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getDesc(), valueType)) {
                        // The casts assume the stored value class matches the column type; for
                        // example, a decimal column is expected to hold a BigDecimal.
                        BigDecimal currentVal = (BigDecimal) currentObj;
                        BigDecimal rowVal = rowData.getBigDecimal(fieldId);
                        if (currentVal.compareTo(rowVal) == 0) {
                            continue;
                        }
                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getDesc(), valueType)) {
                        Date currentVal = (Date) currentObj;
                        Date rowVal = rowData.getDate(fieldId);
                        if (currentVal.getTime() == rowVal.getTime()) {
                            continue;
                        }
                    } else if (SWCStringUtils.equals(DataGradeValueTypeEnum.INTEGER.getDesc(), valueType)) {
                        if (currentObj.equals(rowData.get(fieldId))) {
                            continue;
                        }
                    } else {
                        // A value type outside the five known descriptions is treated as equal, so
                        // it never prevents a match.
                        continue;
                    }
                    // Reached only when a typed comparison found different values, so this other
                    // row is not a duplicate.
                    isMatch = false;
                    break;
                }
                if (isMatch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the condition column names from the first row's type in property order; the
     * LinkedHashMap keeps that order. Each value is a small map of fieldId and fieldName, although
     * conditionValueValidate uses only the keys. The collection must be non-empty, since the first
     * element is read directly.
     */
    public Map<String, Object> getConditionIdAndName(DynamicObjectCollection dataColl) {
        Map<String, Object> retMap = new LinkedHashMap<>(16);
        DynamicObject firstData = (DynamicObject) dataColl.get(0);
        DataEntityPropertyCollection propertyColl = firstData.getDynamicObjectType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : propertyColl) {
            String fieldId = iDataEntityProperty.getName();
            if (!fieldId.startsWith("condition-")) {
                continue;
            }
            String fieldName = iDataEntityProperty.getDisplayName().toString();
            Map<String, Object> fieldInfoMap = new HashMap<>(2);
            fieldInfoMap.put("fieldId", fieldId);
            fieldInfoMap.put("fieldName", fieldName);
            retMap.put(fieldId, fieldInfoMap);
        }
        return retMap;
    }

    /**
     * Lists column keys in settings order, conditions first and then results, skipping entries
     * that lack an id or a valueType. The keys are built the same way registDynamicProps names the
     * properties, so every key can be set on a new row.
     */
    private List<String> getFieldOrderList(JSONArray conditionDatas, JSONArray resultDatas) {
        List<String> orderList = new ArrayList<>(10);
        int size = conditionDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = conditionDatas.getJSONObject(i);
            String id = dataObj.getString("conditionid");
            String valueType = dataObj.getString("valueType");
            if (SWCStringUtils.isNotEmpty(id) && SWCStringUtils.isNotEmpty(valueType)) {
                id = "condition-" + valueType + '-' + id;
                orderList.add(id);
            }
        }
        size = resultDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = resultDatas.getJSONObject(i);
            String id = dataObj.getString("resultid");
            String valueType = dataObj.getString("valueType");
            if (SWCStringUtils.isNotEmpty(id) && SWCStringUtils.isNotEmpty(valueType)) {
                id = "result-" + valueType + '-' + id;
                orderList.add(id);
            }
        }
        return orderList;
    }

    /**
     * Linear search over one row's cells; null means either no cell for the key or a cell whose
     * value is null.
     */
    private Object getValueByKey(String key, List<Map<String, Object>> dataList) {
        for (Map<String, Object> dataMap : dataList) {
            String fieldid = (String) dataMap.get("fieldid");
            if (SWCStringUtils.equals(key, fieldid)) {
                return dataMap.get("value");
            }
        }
        return null;
    }

    /**
     * Groups cells by rownum, treating the first and last cells as the smallest and largest row
     * numbers; this assumes the list is in ascending rownum order, as setGradeDataToCache writes
     * it. Every number in the range gets a list, even an empty one. Cached rows 1 and 3 with
     * nothing for 2 give three groups, the middle one empty, which becomes a row of nulls. The
     * list must be non-empty, and each rownum must be stored as an Integer.
     */
    private List<List<Map<String, Object>>> groupList(List<Map<String, Object>> dataList) {
        List<List<Map<String, Object>>> retList = new ArrayList<>(10);
        Map<String, Object> firstMap = dataList.get(0);
        Map<String, Object> lastMap = dataList.get(dataList.size() - 1);
        int firstIndex = (int) firstMap.get("rownum");
        int lastIndex = (int) lastMap.get("rownum");
        while (firstIndex <= lastIndex) {
            List<Map<String, Object>> innerList = new ArrayList<>(10);
            for (Map<String, Object> dataObj : dataList) {
                int rowNum = (int) dataObj.get("rownum");
                if (rowNum == firstIndex) {
                    innerList.add(dataObj);
                }
            }
            firstIndex++;
            retList.add(innerList);
        }
        return retList;
    }

    /**
     * 按rownum把集合分组形成新集合
     */
    public List<DynamicObjectCollection> groupCollection(DynamicObjectCollection datas) {
        // Applies the same range scan to DynamicObjects with an integer "rownum" property: the
        // first and last elements fix the range, and a number with no objects still yields an
        // empty collection. The input must be non-empty.
        List<DynamicObjectCollection> list = new ArrayList<>(10);
        DynamicObject firstObj = (DynamicObject) datas.get(0);
        DynamicObject lastObj = (DynamicObject) datas.get(datas.size() - 1);
        int lastIndex = lastObj.getInt("rownum");
        int index = firstObj.getInt("rownum");
        while (index <= lastIndex) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (DynamicObject obj : datas) {
                int rowNum = obj.getInt("rownum");
                if (rowNum == index) {
                    coll.add(obj);
                }
            }
            index++;
            list.add(coll);
        }
        return list;
    }

    /**
     * For "addentrydata", the new row is created in the model and then pushed to the client by
     * hand, because the client row has to carry the runtime columns. Delete and move operations
     * only refresh the cell cache, so the cached rownum values follow the new seq order.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "addentrydata")) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The new row is created between beginInit and endInit, so it is added while the model
            // is in init mode.
            model.beginInit();
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            DynamicObject rowDataEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            model.endInit();
            // The binding row index is seq minus one; for the third row, seq 3 gives index 2.
            BindingContext bindCtx = new BindingContext(rowDataEntity.getDataEntityType(), rowDataEntity, rowDataEntity.getInt("seq") - 1);
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            List<Object> rowValues = getRowBindValue(bindCtx, this.getView());
            // With no dynamic controls there is nothing to append, and the cache is not refreshed.
            if (SWCObjectUtils.isEmpty(rowValues) || rowValues.size() == 0) {
                return;
            }
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.appendRow(grid.getKey(), rowValues);
            // Caching after the append means the cache holds the new, empty row.
            setGradeDataToCache();
        } else if (SWCStringUtils.equals(operateKey, "deleteentry")
                || SWCStringUtils.equals(operateKey, "moveentryup")
                || SWCStringUtils.equals(operateKey, "moveentrydown")) {
            setGradeDataToCache();
        }
    }

    /**
     * Locks every dynamic cell first, then unlocks them when the permission and page-state rules
     * allow; without permission, the cells stay read-only.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDataGradeTableEnable(Boolean.FALSE);
        setDataGradeEnableStatus();
    }

    /**
     * 设置数据分级表是否可编辑，可编辑的前提是有权限且为历史页面或状态为A的页面
     */
    private void setDataGradeEnableStatus() {
        // Logs the result of the same permission check that the next line runs.
        log.info("has datagrade permition new :{}", SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_datagrade", "4715a0df000000ac"));
        // With the permission, the cells are enabled when the parent is a history page, or when
        // the parent model's "status" equals "A". Any other status leaves them locked.
        if (SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_datagrade", "4715a0df000000ac")) {
            IFormView parentView = this.getView().getParentView();
            // 历史页面时数据分级表可编辑
            boolean isHisPage = BaseDataHisHelper.isHisPage(parentView);
            if (isHisPage) {
                // 设置数据分级表为可编辑状态
                setDataGradeTableEnable(Boolean.TRUE);
            } else {
                String status = (String) parentView.getModel().getValue("status");
                if (SWCStringUtils.equals(status, "A")) {
                    setDataGradeTableEnable(Boolean.TRUE);
                }
            }

        }
    }

    /**
     * The flag is passed straight to setEnable, so TRUE enables the cells and FALSE locks them.
     * Only the "condition-" and "result-" columns are affected, and each row is set separately by
     * index. An empty grid is left alone.
     */
    private void setDataGradeTableEnable(Boolean isLock) {
        DynamicObjectCollection dataColl = this.getModel().getEntryEntity("entryentity");
        if ((dataColl == null) || (dataColl.size() == 0)) {
            return;
        }
        DynamicObject firstData = (DynamicObject) dataColl.get(0);
        DataEntityPropertyCollection propertyColl = firstData.getDynamicObjectType().getProperties();
        List<String> gradeList = new ArrayList<>();
        for (IDataEntityProperty iDataEntityProperty : propertyColl) {
            String name = iDataEntityProperty.getName();
            if (!(name.startsWith("condition-") || name.startsWith("result-"))) {
                continue;
            }
            gradeList.add(name);
        }
        // The names are copied into an array because setEnable takes the field keys as a String
        // array.
        int len = gradeList.size();
        String[] gradeArray = new String[len];
        for (int i = 0; i < len; i++) {
            gradeArray[i] = gradeList.get(i);
        }
        int size = dataColl.size();
        for (int i = 0; i < size; i++) {
            this.getView().setEnable(isLock, i, gradeArray);
        }
    }

    /**
     * Builds runtime controls from the settings JSON in the parent page cache and flattens them
     * into one list, in group order and then field order. It returns null when the parent view is
     * absent or either settings string is empty, which callers treat as "no dynamic columns".
     */
    private List<Control> getControls() {
        IFormView parentView = this.getView().getParentView();
        if (SWCObjectUtils.isEmpty(parentView)) {
            return null;
        }
        SWCPageCache parentCache = new SWCPageCache(parentView);
        String dataStr = (String) parentCache.get("conditiondatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return null;
        }
        JSONArray conditionDatas = JSONArray.parseArray(dataStr);
        dataStr = (String) parentCache.get("resultdatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return null;
        }
        JSONArray resultDatas = JSONArray.parseArray(dataStr);
        //返回的动态控件集合
        List<Control> allControls = new ArrayList<>(10);
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradeentry", MetaCategory.Entity), MetaCategory.Entity);
        //分录需要设在的动态字段
        EntryAp dynamicEntryAp = createEntryApByJson(conditionDatas, resultDatas, entityMetadata);
        //Ap生成control
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // The cast relies on every top-level item being a group container, as
            // createEntryApByJson builds only groups at that level.
            Container container = (Container) fieldEdit;
            List<Control> items = container.getItems();
            for (Control control : items) {
                allControls.add(control);
            }
        }
        return allControls;
    }

    /**
     * Builds the layout used by loadCustomControlMetas: an entry "entryentity" with a "condition"
     * group and a "result" group, each with one field per setting that has both an id and a
     * valueType. The length defaults to 200, and both the decimal scale and the amount precision
     * default to 2, unless the JSON entry supplies them. The JSON arrays here come from the app
     * cache, while the other builders read the parent page cache.
     */
    private EntryAp createEntryAp(JSONArray conditionDatas, JSONArray resultDatas, EntityMetadata entityMetadata) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        //条件
        EntryFieldGroupAp conditionGroupAp = new EntryFieldGroupAp();
        conditionGroupAp.setKey("condition");
        conditionGroupAp.setName(new LocaleString(ResManager.loadKDString("条件", "DataGradeEntryPlugin_0", "swc-hsas-formplugin")));
        int size = conditionDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject conditionObj = conditionDatas.getJSONObject(i);
            String id = conditionObj.getString("conditionid");
            //数值类型 取字面值 文本、数字…
            String valueType = conditionObj.getString("valueType");
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            id = "condition-" + valueType + '-' + id;
            String name = conditionObj.getString("conditionitemname");
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey(id);
            fieldAp.setName(new LocaleString(name));
            // The update event is raised for each dynamic field, so edits reach propertyChanged
            // and the duplicate check and cache refresh run.
            fieldAp.setFireUpdEvt(true);

            //数据长度
            int maxLength = 200;
            if (conditionObj.containsKey("conditionlength")) {
                // getIntValue reads the setting as an int; a key present with a null value yields
                // 0.
                maxLength = conditionObj.getIntValue("conditionlength");
            }
            //数据精度
            int accuracy = 2;
            if (conditionObj.containsKey("conditionaccuracy")) {
                accuracy = conditionObj.getIntValue("conditionaccuracy");
            }
            //金额精度
            int currency = 2;
            if (conditionObj.containsKey("amtPrecision")) {
                currency = conditionObj.getIntValue("amtPrecision");
            }
            createFieldByType(fieldAp, id, valueType, entityMetadata, maxLength, accuracy, currency);
            conditionGroupAp.getItems().add(fieldAp);
        }
        entryAp.getItems().add(conditionGroupAp);

        //结果
        EntryFieldGroupAp resultGroupAp = new EntryFieldGroupAp();
        resultGroupAp.setKey("result");
        resultGroupAp.setName(new LocaleString(ResManager.loadKDString("结果", "DataGradeEntryPlugin_1", "swc-hsas-formplugin")));
        size = resultDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject resultObj = resultDatas.getJSONObject(i);
            String id = resultObj.getString("resultid");
            String valueType = resultObj.getString("valueType");
            // The id is already prefixed at this point, so it is never empty; the emptiness test
            // on valueType is what skips incomplete result entries.
            id = "result-" + valueType + '-' + id;
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            String name = resultObj.getString("resultitemname");
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey(id);
            fieldAp.setName(new LocaleString(name));
            fieldAp.setFireUpdEvt(true);

            //数据长度
            int maxLength = 200;
            if (resultObj.containsKey("resultlength")) {
                maxLength = resultObj.getIntValue("resultlength");
            }

            //数据精度
            int accuracy = 2;
            if (resultObj.containsKey("resultaccuracy")) {
                accuracy = resultObj.getIntValue("resultaccuracy");
            }

            //金额精度
            int currency = 2;
            if (resultObj.containsKey("amtPrecision")) {
                currency = resultObj.getIntValue("amtPrecision");
            }
            createFieldByType(fieldAp, id, valueType, entityMetadata, maxLength, accuracy, currency);
            resultGroupAp.getItems().add(fieldAp);
        }
        entryAp.getItems().add(resultGroupAp);
        return entryAp;
    }

    //创建分录
    private EntryAp createEntryApByJson(JSONArray conditionDatas, JSONArray resultDatas, EntityMetadata entityMetadata) {
        // Builds the layout that getControls turns into runtime controls, using the same key
        // format and the same length, scale and precision defaults as createEntryAp. Its JSON
        // arrays come from the parent page cache.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        //条件
        EntryFieldGroupAp conditionGroupAp = new EntryFieldGroupAp();
        conditionGroupAp.setKey("condition");
        conditionGroupAp.setName(new LocaleString(ResManager.loadKDString("条件", "DataGradeEntryPlugin_0", "swc-hsas-formplugin")));
        int size = conditionDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = conditionDatas.getJSONObject(i);
            String id = dataObj.getString("conditionid");
            String valueType = dataObj.getString("valueType");
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            id = "condition-" + valueType + '-' + id;
            String name = dataObj.getString("conditionitemname");
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey(id);
            fieldAp.setName(new LocaleString(name));
            fieldAp.setFireUpdEvt(true);

            //数据长度
            int maxLength = 200;
            if (dataObj.containsKey("conditionlength")) {
                maxLength = dataObj.getIntValue("conditionlength");
            }
            //数据精度
            int accuracy = 2;
            if (dataObj.containsKey("conditionaccuracy")) {
                accuracy = dataObj.getIntValue("conditionaccuracy");
            }
            //金额精度
            int currency = 2;
            if (dataObj.containsKey("amtPrecision")) {
                currency = dataObj.getIntValue("amtPrecision");
            }
            createFieldByType(fieldAp, id, valueType, entityMetadata, maxLength, accuracy, currency);
            conditionGroupAp.getItems().add(fieldAp);
        }
        entryAp.getItems().add(conditionGroupAp);

        //结果
        EntryFieldGroupAp resultGroupAp = new EntryFieldGroupAp();
        resultGroupAp.setKey("result");
        resultGroupAp.setName(new LocaleString(ResManager.loadKDString("结果", "DataGradeEntryPlugin_1", "swc-hsas-formplugin")));
        size = resultDatas.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = resultDatas.getJSONObject(i);
            String id = dataObj.getString("resultid");
            String valueType = dataObj.getString("valueType");
            // As in createEntryAp, only the valueType test can skip a result entry here, because
            // the id already carries its prefix.
            id = "result-" + valueType + '-' + id;
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            String name = dataObj.getString("resultitemname");
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey(id);
            fieldAp.setName(new LocaleString(name));
            fieldAp.setFireUpdEvt(true);

            //数据长度
            int maxLength = 200;
            if (dataObj.containsKey("resultlength")) {
                maxLength = dataObj.getIntValue("resultlength");
            }
            //数据精度
            int accuracy = 2;
            if (dataObj.containsKey("resultaccuracy")) {
                accuracy = dataObj.getIntValue("resultaccuracy");
            }
            //金额精度
            int currency = 2;
            if (dataObj.containsKey("amtPrecision")) {
                currency = dataObj.getIntValue("amtPrecision");
            }
            createFieldByType(fieldAp, id, valueType, entityMetadata, maxLength, accuracy, currency);
            conditionGroupAp.getItems().add(fieldAp);
        }
        entryAp.getItems().add(resultGroupAp);
        return entryAp;
    }

    //注册动态属性
    private void registDynamicProps(MainEntityType newMainType) {
        // Registers one property on "entryentity" per usable setting, condition settings first.
        // Nothing is registered if the parent view is absent or the condition JSON is empty. If
        // only the result JSON is empty, the condition properties are still registered. Entries
        // lacking an id or a valueType are skipped, matching the layout builders, so property
        // names and field keys stay in step.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        IFormView parentView = this.getView().getParentView();
        if (SWCObjectUtils.isEmpty(parentView)) {
            return;
        }
        SWCPageCache parentCache = new SWCPageCache(parentView);
        String dataStr = (String) parentCache.get("conditiondatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return;
        }
        //条件设置
        JSONArray conditionArray = JSONArray.parseArray(dataStr);
        int size = conditionArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = conditionArray.getJSONObject(i);
            String id = dataObj.getString("conditionid");
            String valueType = dataObj.getString("valueType");
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            id = "condition-" + valueType + '-' + id;
            String name = dataObj.getString("conditionitemname");
            //数据长度
            int maxLength = 200;
            if (dataObj.containsKey("conditionlength")) {
                maxLength = dataObj.getIntValue("conditionlength");
            }
            //数据精度
            int accuracy = 2;
            if (dataObj.containsKey("conditionaccuracy")) {
                accuracy = dataObj.getIntValue("conditionaccuracy");
            }
            //金额精度
            int currency = 2;
            if (dataObj.containsKey("amtPrecision")) {
                currency = dataObj.getIntValue("amtPrecision");
            }
            // A valueType that matches none of the five descriptions registers nothing for that
            // entry.
            createPropertiesByType(entryType, valueType, id, name, maxLength, accuracy, currency);
        }
        dataStr = (String) parentCache.get("resultdatas", String.class);
        if (SWCStringUtils.isEmpty(dataStr)) {
            return;
        }
        //结果设置
        JSONArray resultArray = JSONArray.parseArray(dataStr);
        size = resultArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject dataObj = resultArray.getJSONObject(i);
            String id = dataObj.getString("resultid");
            String valueType = dataObj.getString("valueType");
            if (SWCStringUtils.isEmpty(id) || SWCStringUtils.isEmpty(valueType)) {
                continue;
            }
            id = "result-" + valueType + '-' + id;
            String name = dataObj.getString("resultitemname");
            //数据长度
            int maxLength = 200;
            if (dataObj.containsKey("resultlength")) {
                maxLength = dataObj.getIntValue("resultlength");
            }
            //数据精度
            int accuracy = 2;
            if (dataObj.containsKey("resultaccuracy")) {
                accuracy = dataObj.getIntValue("resultaccuracy");
            }
            //金额精度
            int currency = 2;
            if (dataObj.containsKey("amtPrecision")) {
                currency = dataObj.getIntValue("amtPrecision");
            }
            createPropertiesByType(entryType, valueType, id, name, maxLength, accuracy, currency);
        }

    }

    /**
     * Builds the value array the client expects for one appended grid row. It starts with the row
     * index and the index plus one. Then come the primary key, parent id and group flag for a tree
     * entry, or two nulls otherwise. Next is one value per non-flat field edit, or the bound items
     * per operation column. It ends with four empty maps. For a plain entry with three dynamic
     * fields, that is 2 + 2 + 3 + 4 = 11 elements. It returns null when there are no dynamic
     * controls.
     */
    private List<Object> getRowBindValue(BindingContext bindingContext, IFormView view) {
        List<Object> entryRow = new ArrayList<>(10);
        entryRow.add(bindingContext.getRowIndex());
        entryRow.add(bindingContext.getRowIndex() + 1);

        if (bindingContext.getDataEntity() instanceof DynamicObject && bindingContext.getEntityEntityType() != null
                && bindingContext.getEntityEntityType() instanceof TreeEntryType) {
            DynamicObject obj = (DynamicObject) bindingContext.getDataEntity();
            entryRow.add(obj.getPkValue() + "");
            entryRow.add(obj.get("pid") + "");
            entryRow.add(obj.get("isGroupNode"));
        } else {
            entryRow.add(null);
            entryRow.add(null);
        }
        //获取动态控件
        List<Control> allControls = getControls();
        if (SWCObjectUtils.isEmpty(allControls) || allControls.size() == 0) {
            return null;
        }
        for (Control ctl : allControls) {
            // formatVal stays null unless the control is a LargeTextOtherEdit or an
            // OperationColumn; that value is what the PackageDataEvent below is built with.
            Object formatVal = null;
            List<OperationColItem> operationColItems = new ArrayList<>(10);

            if (ctl instanceof FieldEdit) {
                FieldEdit fldEdit = (FieldEdit) ctl;
                // 对小标签处理
                if (fldEdit instanceof LargeTextOtherEdit) {
                    // The text comes from the companion "_tag" field of the same row; the bound
                    // value is used instead when the tag is blank but the bound value is not.
                    formatVal = view.getModel().getValue(fldEdit.getFieldKey() + "_tag", bindingContext.getRowIndex());
                    if (StringUtils.isBlank(formatVal) && StringUtils.isNotBlank(fldEdit.getBindingValue(bindingContext))) {
                        formatVal = fldEdit.getBindingValue(bindingContext);
                    }
                }

            } else if (ctl instanceof OperationColumn) {
                // 对动态列表中的各个操作项进行备份
                for (OperationColItem operationColItem : ((OperationColumn) ctl).getOperationColItems()) {
                    // Each operation item is copied, so the items bound into this row are separate
                    // objects from the column's own items.
                    OperationColItem newOperationColItem = new OperationColItem(operationColItem);
                    operationColItems.add(newOperationColItem);
                }
                formatVal = operationColItems;
            }
            PackageDataEvent packageDataEvent = new PackageDataEvent(ctl, (DynamicObject) bindingContext.getDataEntity(),
                    formatVal);
            if (ctl instanceof OperationColumn) {
                entryRow.add(((OperationColumn) ctl).getBindingOperationColItems(operationColItems));
            } else if (ctl instanceof FieldEdit) {
                // Flat fields add no element, so the array holds exactly one entry per displayed
                // column.
                if (!((FieldEdit) ctl).isFlatField()) {
                    entryRow.add(packageDataEvent.getFormatValue());
                }
            }
        }
        // 行尾附加的空映射
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        return entryRow;
    }

    /**
     * Attaches a field definition that matches the column's value type. Text uses maxLength and
     * the entity metadata. Integer uses scale 0. Decimal and amount use precision 23 with the
     * accuracy or currency scale, and show zero. Date has no default value. For example, an amount
     * setting with amtPrecision 4 gives a DecimalField with precision 23 and scale 4. Every field
     * allows null, and a type matching none of the five leaves fieldAp without a field.
     */
    private void createFieldByType(EntryFieldAp fieldAp, String id, String valueType, EntityMetadata entityMetadata, int maxLength, int accuracy, int currency) {
        //数值类型为文本
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {

            TextField field = new TextField();
            field.setId(id);
            field.setKey(id);
            field.setEnableNull(true);
            // An empty tip is given for a locked empty cell, so no message text is attached.
            field.setLockedEmptyTip(new LocaleString(""));
            field.setMaxLength(maxLength);
            field.setEntityMetadata(entityMetadata);
            field.setFeatures(new Features());
            fieldAp.setField(field);
        }

        //数值类型为整数
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            IntegerField field = new IntegerField();
            field.setKey(id);
            field.setEnableNull(true);
            field.setScale(0);

            field.setFeatures(new Features());
            fieldAp.setField(field);
        }

        //数值类型为数字
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

            DecimalField decimalField = new DecimalField();
            decimalField.setKey(id);
            decimalField.setEnableNull(true);
            decimalField.setScale(accuracy);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);

            decimalField.setFeatures(new Features());
            fieldAp.setField(decimalField);
        }

        //数值类型为金额
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {

            DecimalField decimalField = new DecimalField();
            decimalField.setKey(id);
            decimalField.setEnableNull(true);
            decimalField.setScale(currency);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);

            decimalField.setFeatures(new Features());
            fieldAp.setField(decimalField);
        }

        // 数值类型为日期
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {

            DateField dateField = new DateField();
            dateField.setKey(id);
            dateField.setDefValue(null);
            dateField.setEntityMetadata(entityMetadata);
            dateField.setEnableNull(true);

            dateField.setFeatures(new Features());
            fieldAp.setField(dateField);
        }

    }

    //注册动态属性
    private void createPropertiesByType(EntryType entryType, String valueType, String id, String name, int maxLength, int accuracy, int currency) {
        //数值类型为文本
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            // Each property is named with the column key, which lets fields, controls and cached
            // field ids find it, and is marked dbIgnore, so no database column is mapped for it.
            // Text starts with an empty string as its default, while integer and date properties
            // have no default value; every type allows null.
            TextProp textProp = new TextProp();
            textProp.setName(id);
            textProp.setDisplayName(new LocaleString(name));
            textProp.setDefaultValue("");
            textProp.setDbIgnore(true);
            textProp.setAlias(null);
            textProp.setMaxLenth(maxLength);
            textProp.setEnableNull(true);
            textProp.setFeatures(new Features().getValue());
            entryType.registerSimpleProperty(textProp);
        }

        //数值类型为整数
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            // Integer columns use scale 0 and the control property name "integerfield".
            IntegerProp prop = new IntegerProp();
            prop.setName(id);
            prop.setDisplayName(new LocaleString(name));
            prop.setControlPropName("integerfield");
            prop.setDbIgnore(true);
            prop.setDefValue(null);
            prop.setEnableNull(true);
            prop.setScale(0);
            prop.setFeatures(new Features().getValue());

            entryType.registerSimpleProperty(prop);
        }

        //数值类型为数字
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            // Decimal columns take precision 23 and the accuracy from the settings; with
            // "conditionaccuracy" absent, that scale is 2.
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));
            decimalProp.setEnableNull(true);
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            decimalProp.setPrecision(23);
            decimalProp.setScale(accuracy);
            decimalProp.setZeroShow(true);
            decimalProp.setFeatures(new Features().getValue());

            entryType.registerSimpleProperty(decimalProp);
        }

        //数值类型为金额
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            // Amount columns differ from decimal ones only in their scale source, amtPrecision,
            // which also defaults to 2.
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));

            decimalProp.setEnableNull(true);
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            decimalProp.setPrecision(23);
            decimalProp.setScale(currency);
            decimalProp.setZeroShow(true);
            decimalProp.setFeatures(new Features().getValue());

            entryType.registerSimpleProperty(decimalProp);
        }

        // 数值类型为日期
        else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            // Date columns set no precision or scale; createNewData has already reduced their
            // values to whole days.
            DateProp dateProp = new DateProp();
            dateProp.setName(id);
            dateProp.setDisplayName(new LocaleString(name));

            dateProp.setDbIgnore(true);
            dateProp.setAlias("");
            dateProp.setEnableNull(true);
            dateProp.setFeatures(new Features().getValue());

            entryType.registerSimpleProperty(dateProp);
        }

    }
}
