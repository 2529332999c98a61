/*
 * Runs a simulation form for data grades. It reads the condition and result items configured on
 * the parent form and turns each one into a dynamic field keyed "condition-<type>-<id>" or
 * "result-<type>-<id>". The user enters the condition values, which are sent with the grade table
 * of a child view to a remote calculation service. getEntityType clones the entity type and
 * registers one non-persisted property per item. loadCustomControlMetas and beforeBindData add
 * matching field layouts to the two panel containers, and onGetControl builds the edit control for
 * such a key when the view asks for it. On the calculate button, simulationCal stops if any
 * condition value is empty; otherwise it flattens, groups and sorts the grade cells according to
 * the match method, calls the service and writes the returned values into the result fields.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 数据等级模拟计算
 */
public class DataGradeCalPlugin extends SWCDataBaseEdit {

    /**
     * Key of the container that receives the dynamic condition fields; loadCustomControlMetas and
     * beforeBindData both add their items into it.
     */
    private static final String CONDITION_AREA = "conditionarea";
    /**
     * Key of the container for the dynamic result fields, which createFieldAp locks so they only
     * display values returned by the calculation service.
     */
    private static final String RESULT_AREA = "resultarea";
    /**
     * Button keys are compared in click, so they must match the keys registered in
     * registerListener.
     */
    private static final String BTN_CAL = "btncal";
    private static final String BTN_CANCLE = "btncancel";
    /**
     * Logs failures that are caught while the match data and the condition values are being
     * assembled, so the calculation can still go ahead.
     */
    private static final Log log = LogFactory.getLog(DataGradeCalPlugin.class);
    
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // Without this registration click would never receive events from the calculate and cancel
        // buttons.
        this.addClickListeners(BTN_CAL,BTN_CANCLE);
    }
    
    
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Here the condition and result entries come from custom parameters named "conditionDatas"
        // and "resultDatas" on the show parameter, not from the parent model as in beforeBindData;
        // the opener must pass DynamicObjectCollections under those names or the casts and loops
        // fail.
        FormShowParameter formShow = (FormShowParameter) e.getSource();
        DynamicObjectCollection conditionDatas = (DynamicObjectCollection) formShow.getCustomParam("conditionDatas");
        // The runtime metadata of entity "hsas_datagradesimulacal" is read so that the text and
        // date fields built in createFieldAp can be attached to it.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradesimulacal", MetaCategory.Entity),
                MetaCategory.Entity);
        FlexPanelAp conditionAp = createDynamicConditionPanel(conditionDatas,entityMetadata);
        // Only the "items" list of the generated panel is used; wrapping it under the id
        // CONDITION_AREA makes the client place the fields inside the existing container instead
        // of adding a new panel.
        Map<String, Object> mapCondition = new HashMap<String, Object>(16);
        mapCondition.put("id", CONDITION_AREA);
        mapCondition.put("items", conditionAp.createControl().get("items"));
        e.getItems().add(mapCondition);
        
        // The result panel is turned into client metadata in the same way and attached under
        // RESULT_AREA.
        DynamicObjectCollection resultDatas = (DynamicObjectCollection) formShow.getCustomParam("resultDatas");
        FlexPanelAp resultAp = createDynamicResultPanel(resultDatas,entityMetadata);
        Map<String, Object> mapResult = new HashMap<String, Object>(16);
        mapResult.put("id", RESULT_AREA);
        mapResult.put("items", resultAp.createControl().get("items"));
        e.getItems().add(mapResult);
    }
    
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned rather than edited, and the dynamic properties are
        // registered on the clone; without them getModel().getValue and setValue on the dynamic
        // keys would have no property to read or write.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // A failed clone is wrapped in a KDException with error code "getEntityType", so the
            // form fails to open instead of running without its dynamic properties.
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()), new Object[0]);
        }
        registConditionDynamicProps(newMainType);
        registResultDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(java.util.EventObject e) {
        // Builds the same panels again, this time from the parent model's entries
        // "conditionentryidentify" and "resultentryidentify", and adds the runtime controls to the
        // server-side containers.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradesimulacal", MetaCategory.Entity),
                MetaCategory.Entity);
        
        IDataModel model = getView().getParentView().getModel();
        DynamicObjectCollection conditionDatas = model.getEntryEntity("conditionentryidentify");
        FlexPanelAp conditionAp = createDynamicConditionPanel(conditionDatas,entityMetadata);
        Container conditionContainer = (Container) this.getView().getControl(CONDITION_AREA);
        // createControlIndex registers the added controls with the view, so later lookups by key,
        // such as updateControlMetadata and updateView in setCalResult, can find them.
        conditionContainer.getItems().addAll(((Container)conditionAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(conditionContainer.getItems());

        DynamicObjectCollection resultDatas = model.getEntryEntity("resultentryidentify");
        FlexPanelAp resultAp = createDynamicResultPanel(resultDatas,entityMetadata);
        Container resultContainer = (Container) this.getView().getControl(RESULT_AREA);
        resultContainer.getItems().addAll(((Container) resultAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(resultContainer.getItems());
    }
    
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys carrying the "condition-" or "result-" prefix get a control built here; any
        // other key is left to the default handling.
        String key = e.getKey();
        if(key.startsWith("condition-")) {
            // 条件指标
            createGetControlByType(e, key);
        }
        if(key.startsWith("result-")) {
            // 结果指标
            createGetControlByType(e, key);
        }
    }

    private void createGetControlByType(OnGetControlArgs e, String key) {
        // For a key "condition-<type>-<id>", indexOf finds the hyphen after the prefix and
        // lastIndexOf the one before the id, so the text between them is the type description;
        // this holds only while the id itself has no hyphen.
        int index = key.indexOf('-');
        if (index == -1) {
            return;
        }
        String valueType = key.substring(index + 1, key.lastIndexOf('-'));
        // Each of the five type descriptions picks its edit class; a type that matches none of
        // them leaves the event without a control.
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            FieldEdit textEdit = new TextEdit();
            setFieldEditControl(key, e, textEdit);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            FieldEdit integerEdit = new IntegerEdit();
            setFieldEditControl(key, e, integerEdit);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            FieldEdit decimalEdit = new DecimalEdit();
            setFieldEditControl(key, e, decimalEdit);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            FieldEdit dateEdit = new DateEdit();
            setFieldEditControl(key, e, dateEdit);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            FieldEdit amountEdit = new AmountEdit();
            setFieldEditControl(key, e, amountEdit);
        }
    }


    private void setFieldEditControl(String key, OnGetControlArgs e, FieldEdit edit) {
        // The control is flat and bound to this view and model; its field key is the lower-cased
        // key, while the control key keeps the original case.
        edit.setFlatField(true);
        edit.setKey(key);
        edit.setView(this.getView());
        edit.setFieldKey(key.toLowerCase());
        edit.setModel(this.getView().getModel());
        e.setControl(edit);
    }
    
    @Override
    public void click(EventObject evt) {
        // The base handler runs first, then only the two registered buttons are acted on; cancel
        // closes the view and calculate runs simulationCal.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case BTN_CANCLE:
                getView().close();
                break;
            case BTN_CAL:
                simulationCal();
                break;
            default:
                break;
        }
    }
    
    public void simulationCal() {
        // Condition keys are built in entry order together with their localized names, so
        // fieldIds.get(i) and fieldNames.get(i) describe the same item; the validation loop below
        // depends on this pairing.
        IDataModel model = getView().getParentView().getModel();
        DynamicObjectCollection conditionEntity = model.getEntryEntity("conditionentryidentify");
        List<String> fieldIds = new ArrayList<>(10);
        List<String> fieldNames = new ArrayList<>(10);
        for (DynamicObject obj : conditionEntity) {
            String id = obj.getString("conditionid");
            // The value-type reference must be set on every condition entry; its number is mapped
            // to the type description used in the key.
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            
            fieldIds.add("condition-" + valueType + '-' +id);
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String fieldName = localName.getLocaleValue();
            fieldNames.add(fieldName);
        }
        
        // Result keys are built the same way and are sent to the service as "resultIds".
        DynamicObjectCollection resultEntity = model.getEntryEntity("resultentryidentify");
        List<String> resultIds = new ArrayList<>(10);
        for (DynamicObject obj : resultEntity) {
            String id = obj.getString("resultid");
            DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            resultIds.add("result-" + valueType + '-' + id);
        }
        
        List<String> nullIds = new ArrayList<>(10);
        List<String> nullNames = new ArrayList<>(10);
        // Each condition value is read from this form's model and cast according to its type;
        // empty values are collected together with their names, and filled values get a passing
        // field tip.
        for (int i = 0; i < fieldIds.size(); i++) {
            String key = fieldIds.get(i);
            int index = key.indexOf('-');
            if (index == -1) {
                continue;
            }
            String valueType = key.substring(index + 1, key.lastIndexOf('-'));
            // Text values count as empty when SWCStringUtils.isEmpty reports them so; the other
            // types use SWCObjectUtils.isEmpty on the typed value.
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                String value = (String) this.getModel().getValue(key);
                if (SWCStringUtils.isEmpty(value)) {
                    nullIds.add(key);
                    nullNames.add(fieldNames.get(i));
                } else {
                    getView().showFieldTip(showValidateTip(true, null, key));
                }
                
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                Integer value = (Integer) this.getModel().getValue(key);
                if (SWCObjectUtils.isEmpty(value)) {
                    nullIds.add(key);
                    nullNames.add(fieldNames.get(i));
                } else {
                    getView().showFieldTip(showValidateTip(true, null, key));
                }
                
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                Date value = (Date) this.getModel().getValue(key);
                if (SWCObjectUtils.isEmpty(value)) {
                    nullIds.add(key);
                    nullNames.add(fieldNames.get(i));
                } else {
                    getView().showFieldTip(showValidateTip(true, null, key));
                }
                
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                    || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                BigDecimal value = (BigDecimal) this.getModel().getValue(key);
                if (SWCObjectUtils.isEmpty(value)) {
                    nullIds.add(key);
                    nullNames.add(fieldNames.get(i));
                } else {
                    getView().showFieldTip(showValidateTip(true, null, key));
                }
                
            }
        }
        // If any value is empty, each empty field gets a failing tip with the "值不能为空" text, a
        // summary notification lists the item names, and the method returns before anything is
        // sent to the service.
        if (nullIds != null && nullIds.size() > 0) {
            String nullMsg = ResManager.loadKDString("值不能为空", "DataGradeCalPlugin_6", "swc-hsas-formplugin");
            // The pattern gets one "%s" per empty field joined by '、'; with three empty fields it
            // becomes the prefix plus "%s、%s、%s", and the count-3 branch fills in the three names
            // in order. Locale.ROOT keeps the formatting independent of the user's locale.
            StringBuilder sb = new StringBuilder(
                    ResManager.loadKDString("请按要求填写：", "DataGradeCalPlugin_4", "swc-hsas-formplugin"));
            int count = nullIds.size();
            for (int i = 0; i < count; i++) {
                String key = nullIds.get(i);
                FieldTip referReportFieldTip = showValidateTip(false, nullMsg, key);
                getView().showFieldTip(referReportFieldTip);
                sb.append("%s");
                if (i != count - 1) {
                    sb.append('、');
                }
            }
            String msg = "";
            if(count == 1) {
                msg = String.format(Locale.ROOT, sb.toString(), nullNames.get(0));
            }else if(count == 2) {
                msg = String.format(Locale.ROOT, sb.toString(), nullNames.get(0),nullNames.get(1));
            }else if(count == 3) {
                msg = String.format(Locale.ROOT, sb.toString(), nullNames.get(0),nullNames.get(1),nullNames.get(2));
            }
            else if(count == 4) {
                msg = String.format(Locale.ROOT, sb.toString(), nullNames.get(0),nullNames.get(1),nullNames.get(2),nullNames.get(3));
            }else if(count == 5) {
                msg = String.format(Locale.ROOT, sb.toString(), nullNames.get(0),nullNames.get(1),nullNames.get(2),nullNames.get(3),nullNames.get(4));
            }
            getView().showTipNotification(msg);
            return;
        }
        
        // params is the single argument passed to the calculation service, and each key put below
        // is what the service reads.
        Map<String, Object> params = new HashMap<>(16);
        
        // The id of the sub page is kept in the parent's page cache under the parent's page id;
        // that child view's "entryentity" entry holds the rows of the grade table.
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        String subPageId = (String) pageCache.get(getView().getParentView().getPageId(), String.class);
        IFormView childView = this.getView().getView(subPageId);
        DynamicObjectCollection subEntryColl = childView.getModel().getEntryEntity("entryentity");
        
        String matchMethod = (String) model.getValue("matchmethod");
        params.put("matchmethod",matchMethod);

        // getGradeList flattens the child rows into one map per cell, with decimal and amount
        // values rounded to their configured scale.
        List<Map<String, Object>> gradeDatas = getGradeList(subEntryColl);
        // For match methods "1", "2" and "5" the flat cell list is sent as "gradeDatas"; for "3"
        // and "4" the cells are grouped by text conditions and sorted in buildDataGradeEntry and
        // sent as "gradeDataMap"; any other value sends neither.
        if (SWCStringUtils.equals(matchMethod, "2") || 
                SWCStringUtils.equals(matchMethod, "5") ||
                SWCStringUtils.equals(matchMethod, "1")
                ) {
            params.put("gradeDatas",gradeDatas);
        }
        if (SWCStringUtils.equals(matchMethod, "3") || 
                SWCStringUtils.equals(matchMethod, "4")) {
            Map<String, List<Map<String, Object>>> gradeDataMap;
            gradeDataMap = new HashMap<>(subEntryColl.size());
            buildDataGradeEntry(gradeDatas,gradeDataMap,fieldIds);
            params.put("gradeDataMap",gradeDataMap);
        }
        
        
        params.put("conditionIds", fieldIds);
        params.put("resultIds", resultIds);
        
        // conditionMap carries the values the user entered, keyed by the same condition keys as
        // "conditionIds".
        Map<String, Object> conditionMap = new HashMap<>(fieldIds.size());
        for (String conditionId : fieldIds) {
            conditionMap.put(conditionId, this.getModel().getValue(conditionId));
        }
        params.put("conditionMap", conditionMap);
        
        // The model field and the parameter key are both spelled "failpolice", and the service
        // reads that same key.
        String failPolicy = (String) model.getValue("failpolice");
        params.put("failpolice", failPolicy);
        String beyondPolicy = (String) model.getValue("beyondpolicy");
        params.put("beyondpolicy", beyondPolicy);

        DynamicObjectCollection resultColl = model.getEntryEntity("resultentryidentify");
        List<Map<String, Object>> resultDatas = getResultList(resultColl);
        params.put("resultDatas",resultDatas);
        
        // The rounding reference is optional; when set, only its number is sent.
        DynamicObject dataRound = (DynamicObject) model.getValue("dataround");
        if (!SWCObjectUtils.isEmpty(dataRound)) {
            String number = dataRound.getString("number");
            params.put("dataround", number);
        }
        // 组装所需数据
        try {
            // Each grade row becomes one matchSourceMap entry, keyed by its condition values
            // joined with '#' in cell order and mapping to its result cells. For example, a row
            // with decimal 12.50 and text "A" gets the key "12.5#A".
            List<Map<String, Object>> gradeSourceList = (List<Map<String, Object>>) params.get("gradeDatas");
            List<List<Map<String, Object>>> gradeList = groupCollection(gradeSourceList);
            Map<String, Map<String, Object>> matchSourceMap = new HashMap<>(gradeList.size());
            for (List<Map<String, Object>> row : gradeList) {
                List<String> conditionValues = new ArrayList<>(10);
                Map<String, Object> resultMap = new HashMap<>(16);
                assembleSingleConditionResult(row, conditionValues, resultMap);
                matchSourceMap.put(String.join("#", conditionValues), resultMap);
            }
            params.put("matchSourceMap", matchSourceMap);
        } catch (Exception exception) {
            log.error("assemble matchSourceMap error", exception);
        }

        // Calls method "calculation" of "IDataGradeCalService" in app "hscs" with params as the
        // only argument; the returned object is cast to a map of result keys to values plus a
        // "result" status, which is what setCalResult reads.
        Object calObj = SWCMServiceUtils.invokeSWCService("hscs", "IDataGradeCalService", "calculation",
                new Object[] { params });
        
        Map<String, Object> calResult = (Map<String, Object>) calObj;
        
        setCalResult(calResult);
        
    }

    private void assembleSingleConditionResult(List<Map<String, Object>> rows, List<String> conditionValues,
            Map<String, Object> resultMap) {
        // Each cell's fieldid is split on '-' and routed by its prefix: condition cells append
        // their normalized value to conditionValues in order, result cells go into resultMap under
        // the full key, and other cells are ignored.
        for (Map<String, Object> entry : rows) {
            String fieldId = (String) entry.get("fieldid");
            Object value = entry.get("value");
            String[] split = fieldId.split("-");
            if (SWCStringUtils.equals("condition", split[0])) {
                conditionValues.add(assembleSingleConditionValue(split, value));
            }
            if (SWCStringUtils.equals("result", split[0])) {
                resultMap.put(fieldId, value);
            }
        }
    }


    private String assembleSingleConditionValue(String[] split, Object value) {
        // Normalizes a condition value so the match key does not depend on scale. BigDecimal
        // 12.500 becomes "12.5", and 100, which stripTrailingZeros turns into 1E+2, is printed by
        // toPlainString as "100". Dates are formatted as yyyy-MM-dd, and all other values are cast
        // to String, since getGradeList stores integer and text cells as strings.
        String dataType = split[1];
        try {
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                    || SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())) {
               return SWCDateTimeUtils.format( (Date)value, "yyyy-MM-dd");
            }
            return (String)value;
        } catch (Exception exception) {
            // A failed cast is logged and an empty string is returned, so that row's key gets an
            // empty segment instead of the whole assembly stopping.
            log.error("assembleSingleConditionValue_error", exception);
            return "";
        }
    }


    /*
     *  构建获取到的等级数据明细
     */
    private void buildDataGradeEntry(List<Map<String, Object>> gradeDatas,
            Map<String, List<Map<String, Object>>> gradeDataMap, List<String> conditionIds) {
        //按rowNum保存的所有明细数据
        List<Map<String, Object>> gradeDataList = new ArrayList<>(gradeDatas.size());
        
        // Condition keys containing the text type description are used to build the group key; all
        // other conditions become the sort columns. The check is a substring test on the whole
        // key.
        List<String> conditionIdStrList = new ArrayList<>(16);
        List<String> conditionIdOtherList = new ArrayList<>(16);
        for (String conditionId : conditionIds) {
            if(conditionId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                conditionIdStrList.add(conditionId);
            }else {
                conditionIdOtherList.add(conditionId);
            }
        }
        
        // 单行数据:<key:fieldKey,value:fieldValue>
        int preRowNum = 0;
        // Consecutive cells with the same rownum are merged into one row map, and a new map starts
        // whenever rownum changes, so the cells of a row must be adjacent, as getGradeList emits
        // them.
        Map<String, Object> rowMap = new HashMap<>(16);
        for (Map<String, Object> gradeMap : gradeDatas) {
            int rowNum = (int) gradeMap.get("rownum");
            if(preRowNum != rowNum) {
                rowMap = new HashMap<>(16);
                preRowNum = rowNum;
                gradeDataList.add(rowMap);
            }
            // 单行一个指标
            String fieldId = (String) gradeMap.get("fieldid");
            Object value = gradeMap.get("value");
            rowMap.put(fieldId, value);
        }
        for (Map<String, Object> dataMap : gradeDataList) {
            // The group key is "###" followed by "#" plus each text condition's value. Two text
            // conditions with values A and B give "####A#B", and a missing value appends "null";
            // with no text conditions every row shares the key "###".
            StringBuilder rowKey = new StringBuilder("###");
            for (String conditionIdStr : conditionIdStrList) {
                rowKey.append('#').append(dataMap.get(conditionIdStr));
            }
            // Rows with the same key are appended to one list, so each map entry holds every grade
            // row that has that combination of text values.
            List<Map<String, Object>> dataList = gradeDataMap.get(rowKey.toString());
            if(dataList == null) {
                dataList = new ArrayList<>(10);
            }
            dataList.add(dataMap);
            gradeDataMap.put(rowKey.toString(), dataList);
        }
        // Each group is sorted in place in ascending order by the non-text conditions, in the
        // order of conditionIds.
        for (Map.Entry<String, List<Map<String, Object>>> entry : gradeDataMap.entrySet()) {
            sortList(entry.getValue(),conditionIdOtherList, "asc");
        }
    }
    
    /**
     * 对List集合进行排序
     * @param dataList 集合
     * @param arrColList 进行排序的列
     * @param order 排序规则
     * @return 排序后的集合
     */
	public List<Map<String, Object>> sortList(List<Map<String, Object>> dataList, List<String> arrColList,String order){
        // The columns are compared in order, and the first one that differs decides; later columns
        // only break ties.
        Comparator<Map<String, Object>> comparator = (o1, o2) -> {
            for (String arrCol : arrColList){
            	Object value1 = toSortValue(arrCol, o1.get(arrCol));
            	Object value2 = toSortValue(arrCol, o2.get(arrCol));
            	// A column is skipped when either value is not Comparable, for example when it is
            	// null, so such a pair counts as equal on that column.
            	if(value1 instanceof Comparable && value2 instanceof Comparable){
                    int compareResult = ((Comparable)value1).compareTo((Comparable)value2);
                    if(compareResult != 0){
                        // Any order other than "asc" (ignoring case) reverses every comparison,
                        // giving a descending sort.
                        return order.equalsIgnoreCase("asc")?compareResult:-compareResult;
                    }
                }
            }
            return 0;
        }; //定义一个比较器的实现类
        // Collections.sort is stable, so rows that are equal on all columns keep their input
        // order; the given list is sorted itself and the same reference is returned.
        Collections.sort(dataList,comparator);
        return dataList;
    }

    /**
     * Integer cells are carried as strings; they are compared by numeric value.
     */
    private static Object toSortValue(String col, Object value) {
        // Integer cells reach here as strings, which as text would put "10" before "9"; turning
        // them into BigDecimal orders 9 before 10. Values of other types and empty strings are
        // returned unchanged, and a non-numeric integer string throws NumberFormatException inside
        // the comparator.
        String[] split = col.split("-");
        if (value instanceof String && split.length > 1
                && SWCStringUtils.equals(split[1], DataGradeValueTypeEnum.INTEGER.getDesc())
                && SWCStringUtils.isNotEmpty((String) value)) {
            return new BigDecimal((String) value);
        }
        return value;
    }

    public List<List<Map<String, Object>>> groupCollection(List<Map<String, Object>> datas) {
        // The rownum range is taken from the first and last elements, so the list must be ordered
        // by rownum. For each number in the range the whole list is scanned; rownums 1,1,2,3,3
        // give [[a,b],[c],[d,e]], and a gap gives an empty inner list. An empty list throws
        // IndexOutOfBoundsException.
        List<List<Map<String, Object>>> list = new ArrayList<>(10);
        Map<String, Object> firstObj = datas.get(0);
        Map<String, Object> lastObj = datas.get(datas.size() - 1);
        int lastIndex = (int) lastObj.get("rownum");
        int index = (int) firstObj.get("rownum");
        while (index <= lastIndex) {
            List<Map<String, Object>> coll = new ArrayList<>();
            for (Map<String, Object> obj : datas) {
                int rowNum = (int) obj.get("rownum");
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
     * 更新控件（动态）
     * 
     * @param resultDatas
     */
    public void setCalResult(Map<String, Object> resultDatas) {
        // A null or empty service result leaves every result field untouched.
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return;
        }
        Map<String, Object> ctrl = new HashMap<>(16);
        // The status decides the single "fc" value applied to all result controls; "continueCal"
        // also shows a tip notification and "stopCal" an error notification, and an unknown status
        // leaves the control map empty.
        String result = (String) resultDatas.get("result");
        if (SWCStringUtils.equals(result, "success")) {
            ctrl.put("fc", "#1BA854");
        } else if (SWCStringUtils.equals(result, "continueCal")) {
            ctrl.put("fc", "#FF991C");
            getView().showTipNotification(ResManager.loadKDString("匹配失败，返回默认值。",
                    "DataGradeCalPlugin_5", "swc-hsas-formplugin"));
        } else if (SWCStringUtils.equals(result, "stopCal")) {
            ctrl.put("fc", "#FB2323");
            getView().showErrorNotification(ResManager.loadKDString("匹配失败，停止计算。",
                    "DataGradeCalPlugin_2", "swc-hsas-formplugin"));
        }
        // Every entry other than "result" is treated as a control key. Its metadata is updated,
        // its model value set and its view refreshed, which works only for keys registered in
        // getEntityType and indexed in beforeBindData.
        for (Map.Entry<String, Object> entry : resultDatas.entrySet()) {
            String id = entry.getKey();
            if (SWCStringUtils.equals(id, "result")) {
                continue;
            }
            Object value = entry.getValue();
            getView().updateControlMetadata(id, ctrl);
            getModel().setValue(id, value);
            getView().updateView(id);
        }
    }
    
    /**
     * 传入强类型结果指标,转出计算所需要的数据
     * @param resultDatas
     * @return
     */
    private List<Map<String, Object>> getResultList(DynamicObjectCollection resultDatas){
        // Each result entry is copied into a map, and an attribute is included only when it is
        // non-empty, so absent attributes are missing keys rather than nulls.
        List<Map<String, Object>> retList = new ArrayList<>(resultDatas.size());
        for (DynamicObject resultObj : resultDatas) {
            Map<String,Object> retMap = new HashMap<>(16);
            Object nameObj = resultObj.get("resultitemname");
            if(!SWCObjectUtils.isEmpty(nameObj)) {
                OrmLocaleValue localObj = (OrmLocaleValue)nameObj;
                String resultName = localObj.getLocaleValue();
                retMap.put("resultitemname", resultName);
            }
            // The value-type reference yields both its number and its id, and the currency
            // reference below yields its id and "amtPrecision", so the service gets the scale for
            // amount results without loading the currency.
            DynamicObject valTypeObj = resultObj.getDynamicObject("resultvaltype");
            if(!SWCObjectUtils.isEmpty(valTypeObj)) {
                String number = valTypeObj.getString("number");
                retMap.put("number", number);
                String id = valTypeObj.getString("id");
                retMap.put("resultvaltype", id);
            }
            Object accuracyObj = resultObj.get("resultaccuracy");
            if(!SWCObjectUtils.isEmpty(accuracyObj)) {
                // The accuracy is held as text, and registResultDynamicProps parses the same field
                // with Integer.parseInt.
                String accuracy = (String)accuracyObj;
                retMap.put("resultaccuracy", accuracy);
            }
            Object lengthObj = resultObj.get("resultlength");
            if(!SWCObjectUtils.isEmpty(lengthObj)) {
                int length = (int)lengthObj;
                retMap.put("resultlength", length);
            }
            DynamicObject currencyObj = resultObj.getDynamicObject("resultcurrency");
            if(!SWCObjectUtils.isEmpty(currencyObj)) {
                Integer amtPrecision = currencyObj.getInt("amtprecision");
                String id = currencyObj.getString("id");
                retMap.put("resultcurrency", id);
                retMap.put("amtPrecision", amtPrecision);
            }
            Object resultIdObj = resultObj.get("resultid");
            if(!SWCObjectUtils.isEmpty(resultIdObj)) {
                String resultId = (String)resultIdObj;
                retMap.put("resultid", resultId);
            }
            Object defValObj = resultObj.get("resultdefaultval");
            if(!SWCObjectUtils.isEmpty(defValObj)) {
                String defVal = (String)defValObj;
                retMap.put("resultdefaultval", defVal);
            }
            retList.add(retMap);
        }
        return retList;
    }
    
    
    /**
     * 获取数据等级返回的明细数据
     * @param gradeDatas
     * @return
     */
    private List<Map<String, Object>> getGradeList(DynamicObjectCollection gradeDatas){
        List<Map<String, Object>> retList = new ArrayList<>(10);
        // An empty or missing child entry yields an empty list, and simulationCal then sends empty
        // grade data.
        if (gradeDatas == null || gradeDatas.size() == 0) {
            return retList;
        }
        SWCPageCache cache = new SWCPageCache(getView().getParentView());
        // The condition and result definitions are read as JSON strings from the parent's page
        // cache under "conditiondatas" and "resultdatas"; both must be present for the loops below
        // to run.
        String conditionStr = (String)cache.get("conditiondatas", String.class);
        String resultStr = (String)cache.get("resultdatas", String.class);
        JSONArray conditionArray = JSONArray.parseArray(conditionStr);
        JSONArray resultArray = JSONArray.parseArray(resultStr);
        
        // Only decimal and amount items get a scale: decimals take "conditionaccuracy" or
        // "resultaccuracy", and amounts take "amtPrecision". The keys use the same
        // "prefix-type-id" format, so setVal can find the scale by cell key.
        Map<String, Integer> accurencyMap = new HashMap<>(16);
        int index = 0;
        while(index < conditionArray.size()) {
            JSONObject conditionObj = conditionArray.getJSONObject(index);
            String id = conditionObj.getString("conditionid");
            String number = conditionObj.getString("number");
            String valueType = getValueTypeDesc(number);
            if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())){
                accurencyMap.put("condition-"+valueType+'-'+id, conditionObj.getInteger("conditionaccuracy"));
            }else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())){
                accurencyMap.put("condition-"+valueType+'-'+id, conditionObj.getInteger("amtPrecision"));
            }
            index ++;
        }
        index = 0;
        while(index < resultArray.size()) {
            JSONObject resultObj = resultArray.getJSONObject(index);
            String id = resultObj.getString("resultid");
            String number = resultObj.getString("number");
            String valueType = getValueTypeDesc(number);
            if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())){
                accurencyMap.put("result-"+valueType+'-'+id, resultObj.getInteger("resultaccuracy"));
            }else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())){
                accurencyMap.put("result-"+valueType+'-'+id, resultObj.getInteger("amtPrecision"));
            }
            index ++;
        }
        // Each child row is turned into one cell map per property whose name carries a condition
        // or result prefix; the row's seq becomes "rownum", and that number later drives
        // groupCollection and buildDataGradeEntry.
        for (DynamicObject dataObj : gradeDatas) {
            DataEntityPropertyCollection propertyColl = dataObj.getDynamicObjectType().getProperties();
            int seq = 0;
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                String fieldId = iDataEntityProperty.getName();
                // The "seq" property is read as the row number and is not emitted as a cell.
                if (SWCStringUtils.equals(fieldId, "seq")) {
                    seq = dataObj.getInt("seq");
                    continue;
                }
                if(fieldId.startsWith("condition-")
                        || fieldId.startsWith("result-")) {
                    // The property's display name is stored as "fieldname" next to the key and the
                    // value.
                    LocaleString fieldNameLocal = iDataEntityProperty.getDisplayName();
                    String fieldName = fieldNameLocal.toString();
                    Object value = dataObj.get(fieldId);
                    Map<String, Object> retMap = new HashMap<>(16);
                    retMap.put("rownum", seq);
                    retMap.put("fieldid", fieldId);
                    retMap.put("fieldname", fieldName);
                    retMap.put("value", setVal(value, fieldId, accurencyMap));
                    retList.add(retMap);
                }
            }
        }
        return retList;
    }

    private Object setVal(Object value, String fieldId, Map<String, Integer> accurencyMap) {
        // A null cell stays null, and every other value is first turned into trimmed text.
        if (value == null) {
            return null;
        }
        String valStr = value.toString().trim();
        if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc())
                || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            // For decimal and amount keys without a known scale, the trimmed text is returned
            // unchanged.
            Integer currency = accurencyMap.get(fieldId);
            if(currency == null) {
                return valStr;
            }
            // With a scale the text is parsed and rounded HALF_UP; "3.145" with scale 2 gives
            // 3.15, and non-numeric text throws NumberFormatException.
            BigDecimal decimalVal = new BigDecimal(valStr);
            return decimalVal.setScale(currency, RoundingMode.HALF_UP);
        }
        if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
            // Date cells keep their Date object so that assembleSingleConditionValue can cast and
            // format them.
            return value;
        }
        // Integer and text cells are returned as strings, which is why toSortValue converts
        // integer columns before comparing.
        return valStr;
    }
    
    /**
     * 异常提示
     * 
     * @param isHide 是否校验通过
     * @param msg 提示信息
     * @param field 指标字段id
     * @return
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        // isHide true marks the field as passing with no message; false marks it failing and
        // attaches msg as the tip text.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    public List<DynamicObjectCollection> groupCollection(DynamicObjectCollection datas) {
        // Same grouping as the list overload, reading the "rownum" property of each DynamicObject;
        // it has the same ordering requirement and the same failure on an empty collection.
        List<DynamicObjectCollection> list = new ArrayList<>(10);
        DynamicObject firstObj = datas.get(0);
        DynamicObject lastObj = datas.get(datas.size() - 1);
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
     * 动态注册条件指标属性
     * 
     * @param newMainType
     */
    private void registConditionDynamicProps(MainEntityType newMainType) {
        IDataModel model = getView().getParentView().getModel();
        // The key, name and limits are derived here exactly as in createDynamicConditionPanel, so
        // each registered property matches the field laid out for it.
        DynamicObjectCollection conditionDatas = model.getEntryEntity("conditionentryidentify");
        for (DynamicObject obj : conditionDatas) {
            String id = obj.getString("conditionid");
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "condition-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String name = localName.getLocaleValue();
            // The defaults of 200 characters, scale 2 and currency scale 2 apply whenever the
            // entry leaves that setting empty.
            int maxLength = 200;
            Object lengthObj = obj.get("conditionlength");
            if (lengthObj != null) {
                maxLength = (int) lengthObj;
            }
            int accuracy = 2;
            // The accuracy is stored as text; a non-numeric value throws NumberFormatException and
            // stops the property registration.
            String fieldAccuracy = obj.getString("conditionaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            // The currency's amtprecision is used as the scale only for amount-type items; decimal
            // items use the accuracy instead.
            DynamicObject currencyObj = obj.getDynamicObject("conditioncurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            createPropertiesByType(newMainType, id, name, valueType, maxLength, accuracy, currency);
        }
    }
    
    private void registResultDynamicProps(MainEntityType newMainType) {
        // Mirrors the condition registration for the result entries, reading the length with
        // getInt instead of a null-checked object.
        IDataModel model = getView().getParentView().getModel();
        DynamicObjectCollection resultDatas = model.getEntryEntity("resultentryidentify");
        for (DynamicObject obj : resultDatas) {
            String id = obj.getString("resultid");
            DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "result-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("resultitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Integer length = obj.getInt("resultlength");
            if (length != null) {
                maxLength = length;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("resultaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            createPropertiesByType(newMainType, id, name, valueType, maxLength, accuracy, currency);
        }
    }


    /**
     * 通过类型注册属性
     * @param newMainType
     * @param id
     * @param name
     * @param valueType
     */
    private void createPropertiesByType(MainEntityType newMainType, String id, String name, String valueType,
            int maxLength, int accuracy, int currency) {
        // Registers one simple property per item on the cloned type, each marked dbIgnore so its
        // value lives only in the form model. A null or unknown type registers nothing, and
        // getValue on that key then finds no property.
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            TextProp textProp = new TextProp();
            textProp.setName(id);
            textProp.setDisplayName(new LocaleString(name));
            textProp.setDefaultValue("");
            textProp.setDbIgnore(true);
            textProp.setDefValue("");
            textProp.setAlias(null);
            textProp.setMaxLenth(maxLength);
            newMainType.registerSimpleProperty(textProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            // Integer properties accept null and show zero, so an empty field reads as null and
            // fails the empty check in simulationCal.
            IntegerProp prop = new IntegerProp();
            prop.setName(id);
            prop.setDisplayName(new LocaleString(name));
            prop.setControlPropName("integerfield");
            prop.setDbIgnore(true);
            prop.setDefValue(null);
            prop.setZeroShow(true);
            prop.setEnableNull(true);
            newMainType.registerSimpleProperty(prop);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            // Precision 23 is the total number of digits; with a scale of 2 this leaves up to 21
            // digits before the decimal point.
            decimalProp.setPrecision(23);
            decimalProp.setScale(accuracy);
            decimalProp.setZeroShow(true);
            decimalProp.setEnableNull(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            decimalProp.setPrecision(23);
            // Amount properties take their scale from the currency's amtprecision, not from the
            // accuracy.
            decimalProp.setScale(currency);
            decimalProp.setZeroShow(true);
            decimalProp.setEnableNull(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            DateProp dateProp = new DateProp();
            dateProp.setName(id);
            dateProp.setDisplayName(new LocaleString(name));
            dateProp.setDbIgnore(true);
            dateProp.setAlias("");
            newMainType.registerSimpleProperty(dateProp);
        }
    }
    
    /**
     * 动态生成条件面板
     * 
     * @param conditionDatas
     * @param entityMetadata
     * @return
     */
    private FlexPanelAp createDynamicConditionPanel(DynamicObjectCollection conditionDatas, EntityMetadata entityMetadata) {
        // Builds one field layout per condition entry in entry order, with the same key, limits
        // and defaults as registConditionDynamicProps, so each layout binds to its registered
        // property.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("conditionAp");
        for (DynamicObject obj : conditionDatas) {
            String id = obj.getString("conditionid");
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "condition-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Object lengthObj = obj.get("conditionlength");
            if (lengthObj != null) {
                maxLength = (int) lengthObj;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("conditionaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("conditioncurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            FieldAp fieldAp = createFieldAp(id, name, entityMetadata, maxLength, accuracy, currency);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }
    
    private String getValueTypeDesc(String number) {
        // Maps a value-type code to its description; an unknown code returns null, so the key
        // becomes "condition-null-<id>" or "result-null-<id>" and no type branch anywhere matches
        // it.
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
     * 动态生成结果指标布局
     * 
     * @param resultDatas
     * @param entityMetadata 
     * @return
     */
    private FlexPanelAp createDynamicResultPanel(DynamicObjectCollection resultDatas, EntityMetadata entityMetadata) {
        // Same construction as the condition panel for the result entries; the "result-" prefix
        // makes createFieldAp lock every field.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("resultAp");
        for (DynamicObject obj : resultDatas) {
            String id = obj.getString("resultid");
            DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "result-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("resultitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Integer length = obj.getInt("resultlength");
            if (length != null) {
                maxLength = length;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("resultaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            FieldAp fieldAp = createFieldAp(id, name, entityMetadata, maxLength, accuracy, currency);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }
    
    /**
     * (动态)创建字段
     * 
     * @param fieldId
     * @param fieldName
     * @param entityMetadata
     * @param maxLength
     * @param accuracy
     * @param currency
     * @return
     */
    private FieldAp createFieldAp(String fieldId, String fieldName, EntityMetadata entityMetadata, int maxLength, int accuracy, int currency) {
        FieldAp fieldAp = new FieldAp();
        // Both the id and the key are the dynamic key, so the control, its property and the
        // server-side lookups all use one name.
        fieldAp.setId(fieldId);
        fieldAp.setKey(fieldId);
        fieldAp.setName(new LocaleString(fieldName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFontSize(14);
        if (fieldId.startsWith("result-")) {
            // Result fields are locked in every listed status, so the user cannot edit them and
            // they only receive values through setCalResult.
            fieldAp.setLock("new,edit,view,submit,audit");
        }
        int index = fieldId.indexOf('-');
        if (index == -1) {
            return fieldAp;
        }
        // The type is again read as the text between the first and last hyphen, and it selects
        // which field metadata is attached.
        String valueType = fieldId.substring(index + 1, fieldId.lastIndexOf('-'));
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            // Text fields do not accept null and default to an empty string; only text and date
            // fields get the entity metadata.
            TextField field = new TextField();
            field.setId(fieldId);
            field.setKey(fieldId);
            field.setEnableNull(false);
            field.setLockedEmptyTip(new LocaleString(""));
            field.setDefValue("");
            field.setEntityMetadata(entityMetadata);
            field.setMaxLength(maxLength);
            fieldAp.setField(field);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            IntegerField field = new IntegerField();
            field.setKey(fieldId);
            field.setZeroShow(true);
            field.setEnableNull(true);
            fieldAp.setField(field);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(fieldId);
            // Decimal fields take the item's accuracy as their scale, matching DecimalProp in
            // createPropertiesByType.
            decimalField.setScale(accuracy);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);
            decimalField.setEnableNull(true);
            fieldAp.setField(decimalField);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(fieldId);
            // Amount fields take the currency precision as their scale, matching the amount branch
            // of createPropertiesByType.
            decimalField.setScale(currency);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);
            decimalField.setEnableNull(true);
            fieldAp.setField(decimalField);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            // Date fields have no default value, so an unfilled date stays empty and is reported
            // by the check in simulationCal.
            DateField dateField = new DateField();
            dateField.setKey(fieldId);
            dateField.setDefValue(null);
            dateField.setEntityMetadata(entityMetadata);
            fieldAp.setField(dateField);
        }
        return fieldAp;
    }
    
    
}
