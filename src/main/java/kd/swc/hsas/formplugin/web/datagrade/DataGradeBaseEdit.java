/*
 * Drives the edit form for a data grading definition, which has a header (name, match method,
 * area), a condition entry, a result entry and a hidden grade-data entry "dataentry" whose cells
 * are edited in a child form opened inside the "contentpanel" container. Property-change,
 * operation and confirm handlers keep the two entries consistent with the match method. They lock
 * the type-dependent columns of each row, and they ask before a change to a condition's type,
 * accuracy or length clears that condition's grade column. Shared state lives in the page cache
 * (the child page id stored under this page id, a field-info snapshot, pending-confirmation maps,
 * a one-shot cancel flag) and in the app cache "hsas_datagrade_appcache" keyed by page id, which
 * holds the grade cells as a list of maps. Before save, submit or a forwarded grade-table
 * operation, the code checks that the snapshot still matches the entries and then rebuilds
 * "dataentry" from that cached list.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.swc.hsas.business.datagrade.helper.DataGradeHelper;
import kd.swc.hsas.common.enums.DataGradeMatchMethodEnum;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;

/**
 * @Description 数据分级基础
 */
public class DataGradeBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    /**
     * Entry toolbar keys that setChangePage hides on a history page, so rows can be neither added,
     * deleted nor reordered in either entry there.
     */
    private static final String[] CHANGE_PAGE_HIDE_BTNS = new String[] { "conditionaddentry",
            "conditiondeleteentry", "conditionmoveup", "conditionmovedown", "resultaddentry",
            "resultdeleteentry", "resultmoveup", "resultmovedown" };

    /**
     * Despite the name, changePageSetFieldEnable passes these keys to setEnable(false), so on a
     * history page the number and the area fields become read-only.
     */
    private static final String[] CHANGE_PAGE_ENABLE_FIELDS =
            new String[] { "number", "areatype", "country" };

    /**
     * Header fields that setChangePage disables on a history page, next to the hidden toolbar
     * buttons and the locked row columns.
     */
    private static final String[] CHANGE_PAGE_LOCK_BTNS = new String[] { "name", "matchmethod",
            "beyondpolicy", "dataround", "failpolice" };

    /**
     * Callback id handed to ConfirmCallBackListener by conditionAccurancyChangeEvent and matched
     * in confirmCallBack; the type-change prompt uses the literal "conditiontypecallback" instead
     * of a constant.
     */
    private static final String CONDITION_ACCURACY_CALLBACK = "conditionaccuracycallback";

    /**
     * Callback id for the length-change prompt, paired the same way between
     * conditionLengthChangeEvent and confirmCallBack.
     */
    private static final String CONDITION_LENGTH_CALLBACK = "conditionlengthcallback";

    /**
     * Registers the click on "adddata", which click() handles. It also registers this class as the
     * F7 listener of "conditionvaltype", so that beforeF7Select can narrow the value-type list to
     * the types the current match method allows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("adddata");
        BasedataEdit conditionValType = this.getView().getControl("conditionvaltype");
        conditionValType.addBeforeF7SelectListener(this);
    }

    /**
     * Sets the starting layout. The empty placeholder "nullpage" is shown and "contentpage" is
     * hidden. loadGradeTable swaps them only when saved grade rows exist, so a new record stays on
     * the placeholder until "adddata" is clicked or "donothing_update" runs.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getView().setVisible(false, "country");
        this.getView().setVisible(true, "nullpage");
        this.getView().setVisible(false, "contentpage");
    }

    /**
     * Applies only on a history page, where the structure of the grade table must stay fixed. It
     * hides the row toolbars, disables the definition columns row by row for every existing
     * condition and result, and locks the header fields in CHANGE_PAGE_LOCK_BTNS.
     */
    private void setChangePage(DynamicObjectCollection conditionColl,
            DynamicObjectCollection resultColl) {

        // On a normal edit page this returns at once, which leaves every field as the other
        // loaders set it.
        boolean isHisPage = BaseDataHisHelper.isHisPage(this.getView());
        if (!isHisPage) {
            return;
        }

        this.getView().setVisible(false, DataGradeBaseEdit.CHANGE_PAGE_HIDE_BTNS);
        int size = conditionColl.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.getView().setEnable(false, i,
                        new String[] { "conditionitemname", "conditionvaltype",
                                "conditionaccuracy", "conditionlength", "conditioncurrency" });
            }
        }
        size = resultColl.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.getView().setEnable(false, i,
                        new String[] { "resultitemname", "resultvaltype", "resultaccuracy",
                                "resultlength", "resultcurrency", "resultdefaultval" });
            }
        }
        this.getView().setEnable(false, DataGradeBaseEdit.CHANGE_PAGE_LOCK_BTNS);
    }

    /**
     * Sets the visibility of "beyondpolicy" and "dataround" from the stored match method. Codes
     * "1" and "5" hide both, "2" shows both, and "3" and "4" show only "beyondpolicy". An empty or
     * unknown code leaves the current visibility as it is. matchMethodChangeEvent repeats the same
     * table for interactive changes.
     */
    public void dynamicMatchByMatchType() {
        String matchType = (String)this.getModel().getValue("matchmethod");
        if (SWCStringUtils.equals(matchType, "1")
                || SWCStringUtils.equals(matchType, "5")) {
            this.getView().setVisible(Boolean.FALSE, "beyondpolicy");
            this.getView().setVisible(Boolean.FALSE, "dataround");
        } else if (SWCStringUtils.equals(matchType, "2")) {
            this.getView().setVisible(Boolean.TRUE, "beyondpolicy");
            this.getView().setVisible(Boolean.TRUE, "dataround");
        } else if (SWCStringUtils.equals(matchType, "3")
                || SWCStringUtils.equals(matchType, "4")) {
            this.getView().setVisible(Boolean.TRUE, "beyondpolicy");
            this.getView().setVisible(Boolean.FALSE, "dataround");
        }
    }

    /**
     * Runs the loaders in a fixed order. Visibility first, then the caches and the child table,
     * then the match-method combo, the country field, the field-info snapshot, the grade-cell
     * cache and the history-page locks. Several of these steps write model values, such as the
     * match method written back in changeMatchMethodSelect, so the model's changed flag is reset
     * at the end and the form does not open as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        DynamicObjectCollection resultDatas = this.getModel()
                .getEntryEntity("resultentryidentify");
        DynamicObjectCollection gradeDatas =
                (DynamicObjectCollection)this.getModel().getEntryEntity("dataentry");

        this.dynamicMatchByMatchType();
        // Fills the condition and result caches, locks the type-dependent columns and, if saved
        // grade rows exist, opens the child grade table.
        this.loadGradeTable(conditionDatas, resultDatas, gradeDatas);

        // Narrows the match-method combo to the codes allowed by the loaded conditions and
        // results.
        this.changeMatchMethodSelect(conditionDatas, resultDatas);
        this.setCountryShow();
        // Records the field-info snapshot that isNeedUpdateGrade later compares against the live
        // entries. Without it, the first save would find no matching snapshot.
        this.setConditionAndResultFieldInfo(conditionDatas, resultDatas);
        // Copies the saved grade cells into the app cache, the list that
        // writeHideDataBySubPageData turns back into "dataentry" before save.
        this.setGradeDataToCache(gradeDatas);
        this.setChangePage(conditionDatas, resultDatas);
        this.setDataRoundMustInput();
        this.changePageSetFieldEnable();
        this.getModel().setDataChanged(false);
    }

    /**
     * The data-rounding field is mandatory only under match method "2"; simulationCalCheck
     * enforces the same rule before the simulation runs.
     */
    private void setDataRoundMustInput() {
        String matchMethod =
                (String)this.getModel().getValue("matchmethod");
        if (SWCStringUtils.equals(matchMethod, "2")) {
            this.setDataRoundMustInput(true);
        } else {
            this.setDataRoundMustInput(false);
        }
    }

    /**
     * Turns each saved "dataentry" row into a map with the keys "rownum", "fieldid", "fieldName"
     * and "value". Note the camel-case "fieldName", which writeHideDataBySubPageData reads back
     * under the same key. An empty or null collection returns without writing, so any list already
     * stored under this page's key stays as it was.
     */
    private void setGradeDataToCache(DynamicObjectCollection gradeDatas) {
        if (gradeDatas == null || gradeDatas.size() == 0) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(10);
        for (DynamicObject dataObj : gradeDatas) {
            int rownum = dataObj.getInt("rownum");
            String fieldid = dataObj.getString("fieldid");
            String fieldName = dataObj.getString("fieldname");
            Object value = dataObj.get("value");
            Map<String, Object> dataMap = new HashMap<String, Object>(16);
            dataMap.put("rownum", rownum);
            dataMap.put("fieldid", fieldid);
            dataMap.put("fieldName", fieldName);
            dataMap.put("value", value);
            dataList.add(dataMap);
        }

        // The key is this page's id plus "_subPageGradeCache", the same key that
        // writeHideDataBySubPageData and removeChageColumnDataFromCache use, so all three work on
        // one list per open page.
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String pageId = this.getView().getPageId();
        appCache.put(pageId + "_subPageGradeCache", dataList);
    }

    /**
     * Loader counterpart of countryChangeEvent. An empty area type leaves the country field hidden
     * as beforeBindData set it. Type "2" shows the field and lets AreaHelper set its state, and
     * any other type hides it without calling the helper.
     */
    private void setCountryShow() {
        String areaType = (String)this.getModel().getValue("areatype");
        if (SWCStringUtils.isEmpty(areaType)) {
            return;
        }
        if (SWCStringUtils.equals(areaType, "2")) {
            this.getView().setVisible(Boolean.TRUE, "country");
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
        } else {
            this.getView().setVisible(Boolean.FALSE, "country");
        }

    }

    /**
     * Runs at load. The two entry caches are filled independently, but column locking needs both
     * entries to be non-empty. Example: a definition with conditions but no results gets its
     * condition cache filled while its rows keep the platform's default enablement.
     */
    private void loadGradeTable(DynamicObjectCollection conditionDatas,
            DynamicObjectCollection resultDatas, DynamicObjectCollection gradeDatas) {

        if (CollectionUtil.isNotEmpty(conditionDatas)) {
            this.setConditionCache(conditionDatas);
        }
        if (CollectionUtil.isNotEmpty(resultDatas)) {
            this.setResultCache(resultDatas);
        }
        // 加载时按数据类型锁定不可编辑的字段
        if (CollectionUtil.isNotEmpty(conditionDatas) && CollectionUtil.isNotEmpty(resultDatas)) {
            // 设置条件栏字段
            for (int i = 0; i < conditionDatas.size(); i++) {
                DynamicObject conditionObj = (DynamicObject)conditionDatas.get(i);
                DynamicObject valTypeObj =
                        conditionObj.getDynamicObject("conditionvaltype");
                String number = valTypeObj.getString("number");
                // Type-dependent locking, matching what conditionValTypeChangeEvent sets when a
                // type is first picked. Decimal keeps only accuracy editable, text keeps only
                // length, amount keeps only currency, and any other type locks all three.
                if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    this.getView().setEnable(false, i,
                            new String[] { "conditionlength" });
                    this.getView().setEnable(false, i,
                            new String[] { "conditioncurrency" });
                }

                else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
                    this.getView().setEnable(false, i,
                            new String[] { "conditionaccuracy" });
                    this.getView().setEnable(false, i,
                            new String[] { "conditioncurrency" });
                }

                else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                    this.getView().setEnable(false, i,
                            new String[] { "conditionlength" });
                    this.getView().setEnable(false, i,
                            new String[] { "conditionaccuracy" });
                }

                else {
                    this.getView().setEnable(false, i,
                            new String[] { "conditionlength" });
                    this.getView().setEnable(false, i,
                            new String[] { "conditionaccuracy" });
                    this.getView().setEnable(false, i,
                            new String[] { "conditioncurrency" });
                }
            }
            // 设置结果字段
            for (int i = 0; i < resultDatas.size(); i++) {
                // Every definition column of every result row is locked. Results are edited only
                // through the modal "hsas_datagraderestform", opened by resultnewentry or
                // resultedit, and written back in addResultCloseCallBackEvent.
                this.getView().setEnable(false, i,
                        new String[] { "resultvaltype" });
                this.getView().setEnable(false, i,
                        new String[] { "resultaccuracy" });
                this.getView().setEnable(false, i,
                        new String[] { "resultlength" });
                this.getView().setEnable(false, i,
                        new String[] { "resultcurrency" });
                this.getView().setEnable(false, i,
                        new String[] { "resultdefaultval" });
            }
        }

        // Saved grade rows exist, so the content panel replaces the placeholder and the child
        // table opens at once instead of waiting for "adddata".
        if (CollectionUtil.isNotEmpty(gradeDatas)) {
            this.getView().setVisible(Boolean.FALSE, "nullpage");
            this.getView().setVisible(Boolean.TRUE, "contentpage");
            this.openDataGradeSubTable();

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String pageId = this.getView().getPageId();
            // Marks this opening as coming from saved data. The paths where the user builds or
            // extends the table store FALSE under the same key.
            pageCache.put(pageId + "_isinit", Boolean.TRUE);
        }
    }

    /**
     * Routes field changes to their handlers. Both entries are read once before the switch and
     * passed along, and most branches end by republishing the condition or result cache so readers
     * of the JSON see the new row values. Property names not listed here are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        DynamicObjectCollection resultDatas = this.getModel()
                .getEntryEntity("resultentryidentify");
        String optKey = e.getProperty().getName();

        switch (optKey) {
            case "areatype":
                this.countryChangeEvent(e);
                break;
            case "matchmethod":
                this.matchMethodChangeEvent(e, conditionDatas);
                break;
            // A type change can change the allowed match methods, the enablement and defaults of
            // the row, and the grade column id, so the type handler runs before the cache is
            // rebuilt and the one-shot flag is set.
            case "conditionvaltype":
                this.conditionValTypeChangeEvent(e, conditionDatas, resultDatas);
                this.setConditionCache(conditionDatas);
                this.setOneTimeThrow();
                break;
            case "conditionitemname":
                // The special-character check runs before the duplicate check. Either one clears
                // the row's name when it fails, and only a name that passes both gets a condition
                // id assigned.
                this.checkSpecialChar(e, "condition");
                this.checkConditionNameAndSetId(e, conditionDatas);
                this.setConditionCache(conditionDatas);
                break;
            case "conditioncurrency":
                this.setConditionCache(conditionDatas);
                break;
            case "conditionlength":
                this.conditionLengthChangeEvent(e);
                this.setConditionCache(conditionDatas);
                break;
            case "conditionaccuracy":
                this.conditionAccurancyChangeEvent(e);
                this.setConditionCache(conditionDatas);
                break;
            case "resultitemname":
                this.checkSpecialChar(e, "result");
                this.checkResultNameAndSetId(e, resultDatas);
                this.setResultCache(resultDatas);
                break;
        }
    }

    /**
     * Stores TRUE under the fixed page-cache key "setOneTimeThrow" after each condition type
     * change; nothing in this class reads the key back.
     */
    private void setOneTimeThrow() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("setOneTimeThrow", Boolean.TRUE);
    }

    /**
     * Reads the new localized name for the current locale from the first change of the event. It
     * returns early if the collection, its locale property, the current locale value or the item
     * for that locale is missing. A type of "condition" selects the condition name field; any
     * other string selects the result name field.
     */
    private void checkSpecialChar(PropertyChangedArgs e, String type) {

        ChangeData[] changeArray = e.getChangeSet();
        ChangeData changeData0 = changeArray[0];
        int rowIndex = changeData0.getRowIndex();
        LocaleDynamicObjectCollection localeDyCollection =
                (LocaleDynamicObjectCollection)changeData0.getNewValue();
        if (localeDyCollection == null) {
            return;
        }

        IDataEntityProperty localeProperty = localeDyCollection.getLocaleIdProperty();
        if (localeProperty == null) {
            return;
        }
        String currentLocaleValue =
                (String)localeDyCollection.getCurrentLocaleValue(localeProperty);
        if (SWCStringUtils.isEmpty(currentLocaleValue)) {
            return;
        }
        DynamicObject displayNameDy =
                localeDyCollection.getOrCreateItemByLocaleId(currentLocaleValue);
        if (displayNameDy == null) {
            return;
        }

        String newValue;
        if (SWCStringUtils.equals(type, "condition")) {
            newValue = displayNameDy.getString("conditionitemname");
        } else {
            newValue = displayNameDy.getString("resultitemname");
        }

        // On a match the user gets a tip and the name on that row is cleared, so a name with
        // special characters is never kept in the entry.
        if (StringCheckUtils.checkIsContainSpecialChar(newValue)) {
            if (SWCStringUtils.equals(type, "condition")) {
                this.getView().showTipNotification(ResManager.loadKDString("请重新输入“条件名称”，不能包含特殊字符。",
                        "DataGradeBaseEdit_34", "swc-hsas-formplugin"));
                this.getModel().setValue("conditionitemname", null, rowIndex);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("结果名称存在特殊字符，请重新输入。",
                        "DataGradeBaseEdit_35", "swc-hsas-formplugin"));
                this.getModel().setValue("resultitemname", null, rowIndex);
            }
        }
    }

    /**
     * Handles a change to a condition's text length. A text row must keep a non-zero length.
     * Changing one valid length to another clears that condition's grade column, so it is
     * confirmed through CONDITION_LENGTH_CALLBACK, and the pending data waits in the page cache
     * for conditionLengthCallBackEvent.
     */
    private void conditionLengthChangeEvent(PropertyChangedArgs e) {
        ChangeData[] changeDatas0 = e.getChangeSet();
        ChangeData data = changeDatas0[0];
        int rowIndex = data.getRowIndex();
        SWCPageCache cache = new SWCPageCache(this.getView());
        String pageId = this.getView().getPageId();

        DynamicObject conditionObj =
                (DynamicObject)this.getModel().getEntryRowEntity("conditionentryidentify",
                        rowIndex);
        Integer oldVal = (Integer)data.getOldValue();
        Integer newVal = (Integer)data.getNewValue();

        // Example: a text row with length 200 is cleared to null. The row gets a tip and 200 is
        // written back. Rows of other types may have an empty length, since the type handlers
        // clear it there.
        if (newVal == null || newVal == 0) {
            DynamicObject dataTypeObj = conditionObj.getDynamicObject("conditionvaltype");
            if (!SWCObjectUtils.isEmpty(dataTypeObj)) {
                String dataTypeNum = dataTypeObj.getString("number");
                if (SWCStringUtils.equals(dataTypeNum, DataGradeValueTypeEnum.TEXT.getCode())) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据长度不能为空。",
                            "DataGradeBaseEdit_38", "swc-hsas-formplugin"));
                    this.getModel().setValue("conditionlength", oldVal, rowIndex);
                    return;
                }
            }
        }

        // Asks only when both the old and the new value are non-zero. Example: 200 changed to 100
        // prompts, while null changed to 200, as written by the text default in
        // conditionValTypeChangeEvent, passes silently.
        if (oldVal != null && oldVal != 0 && newVal != null && newVal != 0) {
            // The one-shot cancel flag is set when the user declines. The callback then writes the
            // old value back through setValue, which re-enters this handler as an ordinary change.
            // Finding the flag here, the handler removes it and returns, so the revert does not
            // open a second prompt.
            Boolean isCancel =
                    cache.get(this.getView().getPageId() + "_iscancel", Boolean.class);
            if (isCancel != null && isCancel) {
                cache.remove(this.getView().getPageId() + "_iscancel");
                return;
            }

            // All values are kept as strings because the callback parses them back. The column id
            // is built from the row's current type, which a length change leaves alone, so it
            // names the grade column whose cells will be dropped.
            Map<String, String> cacheMap = new HashMap<String, String>(16);
            cacheMap.put("oldVal", String.valueOf(oldVal));
            cacheMap.put("newVal", String.valueOf(newVal));
            cacheMap.put("rowIndex", String.valueOf(rowIndex));
            if (conditionObj != null) {
                DynamicObject dataTypeObj = conditionObj.getDynamicObject("conditionvaltype");
                cacheMap.put("changeConditionId",
                        this.getChangeConditionId(dataTypeObj, rowIndex));
            }
            cache.put(pageId + "_conditionlength", cacheMap);
            this.getView().showConfirm(ResManager.loadKDString(
                    "修改现有条件的数据类型、数据精度或数据长度时，将清空数据分级表中该列的数据，确认继续？", "DataGradeBaseEdit_19",
                    "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DataGradeBaseEdit.CONDITION_LENGTH_CALLBACK));
        }
    }

    /**
     * Same prompt-and-revert flow as the length handler, for the accuracy string. It needs both
     * the old and the new value to be non-empty, so the default "2" set when a decimal type is
     * first picked never prompts.
     */
    private void conditionAccurancyChangeEvent(PropertyChangedArgs e) {
        ChangeData[] changeDatas0 = e.getChangeSet();
        ChangeData data = changeDatas0[0];
        int rowIndex = data.getRowIndex();
        String oldVal = (String)data.getOldValue();
        String newVal = (String)data.getNewValue();
        if (SWCStringUtils.isNotEmpty(oldVal) && SWCStringUtils.isNotEmpty(newVal)) {
            SWCPageCache cache = new SWCPageCache(this.getView());
            Boolean isCancel =
                    cache.get(this.getView().getPageId() + "_iscancel", Boolean.class);
            if (isCancel != null && isCancel) {
                cache.remove(this.getView().getPageId() + "_iscancel");
                return;
            }
            String pageId = this.getView().getPageId();

            Map<String, String> cacheMap = new HashMap<String, String>(16);
            cacheMap.put("oldVal", oldVal);
            cacheMap.put("newVal", newVal);
            cacheMap.put("rowIndex", String.valueOf(rowIndex));
            DynamicObject conditionObj =
                    (DynamicObject)this.getModel().getEntryRowEntity("conditionentryidentify",
                            rowIndex);
            if (conditionObj != null) {
                DynamicObject dataTypeObj = conditionObj.getDynamicObject("conditionvaltype");
                cacheMap.put("changeConditionId",
                        this.getChangeConditionId(dataTypeObj, rowIndex));
            }
            cache.put(pageId + "_conditionaccuracy", cacheMap);
            this.getView().showConfirm(ResManager.loadKDString(
                    "修改现有条件的数据类型、数据精度或数据长度时，将清空数据分级表中该列的数据，确认继续？", "DataGradeBaseEdit_19",
                    "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DataGradeBaseEdit.CONDITION_ACCURACY_CALLBACK));
        }
    }

    /**
     * Handles three cases. A type set for the first time gets its enablement and defaults. A
     * cleared type locks and clears all three detail columns. A change from one type to another is
     * confirmed through "conditiontypecallback", because it changes the grade column id and clears
     * that column's cells.
     */
    private void conditionValTypeChangeEvent(PropertyChangedArgs e,
            DynamicObjectCollection conditionDatas, DynamicObjectCollection resultDatas) {
        ChangeData[] changeDatas0 = e.getChangeSet();
        ChangeData data = changeDatas0[0];
        int rowIndex = data.getRowIndex();
        DynamicObject oldObj = (DynamicObject)data.getOldValue();
        DynamicObject newObj = (DynamicObject)data.getNewValue();
        // The combo is refreshed first in every case, since adding or removing a date or text type
        // changes which match methods changeMatchMethodSelect offers.
        this.changeMatchMethodSelect(conditionDatas, resultDatas);
        // First assignment on this row, so no grade column exists yet for it and no confirmation
        // is needed.
        if (SWCObjectUtils.isEmpty(oldObj) && !SWCObjectUtils.isEmpty(newObj)) {
            String number = newObj.getString("number");
            if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                this.getView().setEnable(true, rowIndex,
                        new String[] { "conditionaccuracy" });
                String accurancy = (String)this.getModel()
                        .getValue("conditionaccuracy", rowIndex);
                // A decimal row gets accuracy "2" only when it has none yet, so a value that is
                // already there is kept.
                if (SWCStringUtils.isEmpty(accurancy)) {
                    this.getModel().setValue("conditionaccuracy", "2",
                            rowIndex);
                }
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionlength" });
                this.getModel().setValue("conditionlength", null, rowIndex);
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditioncurrency" });
                this.getModel().setValue("conditioncurrency", null, rowIndex);
            } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
                this.getView().setEnable(true, rowIndex,
                        new String[] { "conditionlength" });
                Integer length = (Integer)this.getModel()
                        .getValue("conditionlength", rowIndex);
                // A text row gets length 200 when its length is null or 0, the same value the type
                // callback applies.
                if (length == null || length == 0) {
                    this.getModel().setValue("conditionlength", 200,
                            rowIndex);
                }
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionaccuracy" });
                this.getModel().setValue("conditionaccuracy", null, rowIndex);
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditioncurrency" });
                this.getModel().setValue("conditioncurrency", null, rowIndex);
            } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                this.getView().setEnable(true, rowIndex,
                        new String[] { "conditioncurrency" });
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionlength" });
                this.getModel().setValue("conditionlength", null, rowIndex);
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionaccuracy" });
                this.getModel().setValue("conditionaccuracy", null, rowIndex);
            } else {
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionaccuracy" });
                this.getModel().setValue("conditionaccuracy", null, rowIndex);
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditionlength" });
                this.getModel().setValue("conditionlength", null, rowIndex);
                this.getView().setEnable(false, rowIndex,
                        new String[] { "conditioncurrency" });
                this.getModel().setValue("conditioncurrency", null, rowIndex);
            }
            // The cache is written again after the defaults, so the JSON carries the filled-in
            // accuracy or length. The grade table is then refreshed if a child page is open.
            this.setConditionCache(conditionDatas);
            this.conditionValTypeFirstChangeEvent();
        } else if (!SWCObjectUtils.isEmpty(oldObj) && SWCObjectUtils.isEmpty(newObj)) {
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionaccuracy" });
            this.getModel().setValue("conditionaccuracy", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionlength" });
            this.getModel().setValue("conditionlength", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditioncurrency" });
            this.getModel().setValue("conditioncurrency", null, rowIndex);
        } else if (oldObj != null && newObj != null) {
            // Both the old and the new type are set. The one-shot flag catches the revert made by
            // conditionValCallBackEvent after a refusal and returns without a prompt.
            SWCPageCache cache = new SWCPageCache(this.getView());
            Boolean isCancel =
                    cache.get(this.getView().getPageId() + "_iscancel", Boolean.class);
            if (isCancel != null && isCancel) {
                cache.remove(this.getView().getPageId() + "_iscancel");
                return;
            }
            String oldNum = oldObj.getString("number");
            String newNum = newObj.getString("number");
            // Picking the same type again, or a type with an empty number, does not prompt.
            if (SWCStringUtils.isNotEmpty(oldNum) && SWCStringUtils.isNotEmpty(newNum)
                    && !SWCStringUtils.equals(oldNum, newNum)) {
                String pageId = this.getView().getPageId();

                Map<String, String> cacheMap = new HashMap<String, String>(16);
                cacheMap.put("oldNum", oldNum);
                cacheMap.put("oldId", oldObj.getString("id"));
                cacheMap.put("newNum", newNum);
                cacheMap.put("rowIndex", String.valueOf(rowIndex));
                // Built from oldObj, not newObj, so the id names the existing grade column, whose
                // name still carries the old type's description.
                cacheMap.put("changeConditionId", this.getChangeConditionId(oldObj, rowIndex));
                cache.put(pageId + "_conditiontype", cacheMap);
                this.getView().showConfirm(ResManager.loadKDString(
                        "修改现有条件的数据类型、数据精度或数据长度时，将清空数据分级表中该列的数据，确认继续？", "DataGradeBaseEdit_19",
                        "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("conditiontypecallback"));
            }
        }
    }

    /**
     * Refreshes the grade table only while a child page is open, found through the
     * page-id-to-child mapping written by openDataGradeSubTable. With no child page the table is
     * built later by "adddata".
     */
    private void conditionValTypeFirstChangeEvent() {
        // 子页面已打开时，触发数据分级表更新
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        String subPageId = cache.get(pageId, String.class);
        if (SWCStringUtils.isEmpty(subPageId)) {
            return;
        }
        // The operation is routed through beforeDoOperation to updateGradeTableBeforeEvent, which
        // checks both entries and reopens the child table with the new column.
        this.getView().invokeOperation("donothing_update");
    }

    /**
     * Builds the grade column id of a condition row as "condition-" + type description + "-" +
     * conditionid, the form that setConditionAndResultFieldInfo also uses. Example: row id "123"
     * with type description D gives "condition-D-123". It returns "" when the row or its id is
     * missing, and removeChageColumnDataFromCache then does nothing.
     */
    private String getChangeConditionId(DynamicObject oldObj, int index) {
        DynamicObject oldConditionObj =
                (DynamicObject)this.getModel().getEntryRowEntity("conditionentryidentify", index);
        if (oldConditionObj == null) {
            return "";
        }
        String conditionId = oldConditionObj.getString("conditionid");
        if (SWCStringUtils.isEmpty(conditionId)) {
            return "";
        }
        DataGradeHelper helper = new DataGradeHelper();
        String number = oldObj.getString("number");
        String valueType = helper.getValueTypeDesc(number);
        return "condition-" + valueType + "-" + conditionId;
    }

    /**
     * Handles a match method change. Moving to "2" or "5" is refused while more than one condition
     * exists, since conditionAddEntryBeforeEvent allows only one condition under those codes.
     * Otherwise the rounding and policy fields are shown and made mandatory according to the new
     * code.
     */
    private void matchMethodChangeEvent(PropertyChangedArgs e,
            DynamicObjectCollection datas) {
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        String oldVal = (String)changeData.getOldValue();
        String newVal = (String)changeData.getNewValue();
        // Example: "1" changed to "2" with two conditions gives a tip, and "1" is written back.
        // That write comes back here as a change from "2" to "1". It fails this guard because the
        // old code is not "1", "3" or "4", so the visibility for "1" is applied.
        if ((SWCStringUtils.equals(oldVal, "1")
                || SWCStringUtils.equals(oldVal, "3")
                || SWCStringUtils.equals(oldVal, "4"))
                && (SWCStringUtils.equals(newVal, "2")
                        || SWCStringUtils.equals(newVal, "5"))
                && datas.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("条件数量大于1个，无法更改匹配方法。",
                    "DataGradeBaseEdit_7", "swc-hsas-formplugin"));
            this.getModel().setValue("matchmethod",
                    oldVal);
            return;
        }
        // The same new value read again. Each branch below repeats the visibility table of
        // dynamicMatchByMatchType and also sets whether rounding is mandatory.
        String newMethod =
                (String)e.getChangeSet()[0].getNewValue();
        if (SWCStringUtils.equals(newMethod, "2")) {
            this.getView().setVisible(Boolean.TRUE, "beyondpolicy");
            this.getView().setVisible(Boolean.TRUE, "dataround");
            this.setDataRoundMustInput(true);
        } else if (SWCStringUtils.equals(newMethod, "3")) {
            this.getView().setVisible(Boolean.TRUE, "beyondpolicy");
            this.getView().setVisible(Boolean.FALSE, "dataround");
            this.setDataRoundMustInput(false);
        } else if (SWCStringUtils.equals(newMethod, "4")) {
            this.getView().setVisible(Boolean.TRUE, "beyondpolicy");
            this.getView().setVisible(Boolean.FALSE, "dataround");
            this.setDataRoundMustInput(false);
        } else if (SWCStringUtils.equals(newMethod, "5")) {
            this.getView().setVisible(Boolean.FALSE, "dataround");
            this.getView().setVisible(Boolean.FALSE, "beyondpolicy");
            this.setDataRoundMustInput(false);
        } else if (SWCStringUtils.equals(newMethod, "1")) {
            this.getView().setVisible(Boolean.FALSE, "beyondpolicy");
            this.getView().setVisible(Boolean.FALSE, "dataround");
            this.setDataRoundMustInput(false);
        }
    }

    /**
     * Sets the mandatory mark on the rounding field and then calls updateView, so the client shows
     * the changed mark without a reload.
     */
    private void setDataRoundMustInput(boolean mustInput) {
        BasedataEdit dataRound = this.getView().getControl("dataround");
        dataRound.setMustInput(mustInput);
        this.getView().updateView("dataround");
    }

    /**
     * Shows the country field only for area type "2". Unlike setCountryShow, it calls AreaHelper
     * for every type, including an empty one.
     */
    private void countryChangeEvent(PropertyChangedArgs e) {
        String newType =
                (String)e.getChangeSet()[0].getNewValue();
        if (SWCStringUtils.equals(newType, "2")) {
            this.getView().setVisible(Boolean.TRUE, "country");
        } else {
            this.getView().setVisible(Boolean.FALSE, "country");
        }
        AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());

    }

    /**
     * Appends one combo item per known match-method code, in the order of the array. Codes the
     * enum does not know are skipped, and the caller supplies the list to fill.
     */
    public void getListComboItem(String[] values, List<ComboItem> data) {
        for (String value : values) {
            if (SWCStringUtils.equals(value, DataGradeMatchMethodEnum.PRECISE.getCode())) {
                data.add(new ComboItem(new LocaleString(DataGradeMatchMethodEnum.PRECISE.getDesc()),
                        DataGradeMatchMethodEnum.PRECISE.getCode()));
            } else if (SWCStringUtils.equals(value, DataGradeMatchMethodEnum.LINE.getCode())) {
                data.add(new ComboItem(new LocaleString(DataGradeMatchMethodEnum.LINE.getDesc()),
                        DataGradeMatchMethodEnum.LINE.getCode()));
            } else if (SWCStringUtils.equals(value, DataGradeMatchMethodEnum.CLOSEHIGH.getCode())) {
                data.add(new ComboItem(new LocaleString(DataGradeMatchMethodEnum.CLOSEHIGH.getDesc()),
                        DataGradeMatchMethodEnum.CLOSEHIGH.getCode()));
            } else if (SWCStringUtils.equals(value, DataGradeMatchMethodEnum.CLOSELOW.getCode())) {
                data.add(new ComboItem(new LocaleString(DataGradeMatchMethodEnum.CLOSELOW.getDesc()),
                        DataGradeMatchMethodEnum.CLOSELOW.getCode()));
            } else if (SWCStringUtils.equals(value, DataGradeMatchMethodEnum.CLOSE.getCode())) {
                data.add(new ComboItem(new LocaleString(DataGradeMatchMethodEnum.CLOSE.getDesc()),
                        DataGradeMatchMethodEnum.CLOSE.getCode()));
            }
        }
    }

    /**
     * Rebuilds the match-method combo from the current entries. With more than one condition only
     * "1", "3" and "4" are offered. Otherwise the offer depends on whether the type descriptions
     * of the conditions and results include date and text.
     */
    private void changeMatchMethodSelect(DynamicObjectCollection conditionDatas,
            DynamicObjectCollection resultDatas) {
        ComboEdit comboEdit =
                (ComboEdit)this.getControl("matchmethod");
        String matchMethod =
                (String)this.getModel().getValue("matchmethod");
        List<ComboItem> data = new ArrayList<ComboItem>(10);
        // Multiple conditions override every type rule, matching the guard in
        // matchMethodChangeEvent.
        if (conditionDatas != null && conditionDatas.size() > 1) {
            this.getListComboItem(new String[] { "1", "3", "4" }, data);
            this.getModel().setValue("matchmethod", matchMethod);
            comboEdit.setComboItems(data);
            return;
        }

        // 获取条件和结果中的数据类型
        Set<String> valTypeSet = new HashSet<String>(16);
        valTypeSet = this.getValueType(conditionDatas, resultDatas);

        // Example: one date condition and a decimal result, with no text, give "1", "3", "4" and
        // "5". Any text type gives "1", "3" and "4". Neither date nor text gives all five codes.
        if (valTypeSet.contains(DataGradeValueTypeEnum.DATE.getDesc())
                && valTypeSet.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
            this.getListComboItem(new String[] { "1", "3", "4" }, data);
        } else if (valTypeSet.contains(DataGradeValueTypeEnum.DATE.getDesc())
                && !valTypeSet.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
            this.getListComboItem(new String[] { "1", "3", "4", "5" }, data);
        } else if (!valTypeSet.contains(DataGradeValueTypeEnum.DATE.getDesc())
                && valTypeSet.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
            this.getListComboItem(new String[] { "1", "3", "4" }, data);
        } else if (!valTypeSet.contains(DataGradeValueTypeEnum.DATE.getDesc())
                && !valTypeSet.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
            this.getListComboItem(new String[] { "1", "2", "3", "4", "5" }, data);
        }

        // The stored code is written back before the item list is replaced, even when it is not
        // among the new items.
        this.getModel().setValue("matchmethod", matchMethod);
        comboEdit.setComboItems(data);
    }

    /**
     * Collects the type descriptions used by both entries, skipping rows with no type. Duplicates
     * collapse in the set, and empty entries give an empty set, which changeMatchMethodSelect
     * treats as offering all five codes.
     */
    public Set<String> getValueType(DynamicObjectCollection conditionDatas,
            DynamicObjectCollection resultDatas) {
        Set<String> retSet = new HashSet<String>(16);
        DataGradeHelper helper = new DataGradeHelper();
        if (CollectionUtil.isNotEmpty(conditionDatas)) {
            for (DynamicObject obj : conditionDatas) {
                DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
                if (SWCObjectUtils.isEmpty(valTypeObj)) {
                    continue;
                }
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                retSet.add(valueType);
            }
        }
        if (CollectionUtil.isNotEmpty(resultDatas)) {
            for (DynamicObject obj : resultDatas) {
                DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
                if (SWCObjectUtils.isEmpty(valTypeObj)) {
                    continue;
                }
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                retSet.add(valueType);
            }
        }
        return retSet;
    }

    /**
     * Supplies the parent class with a fixed list of eight header field keys; a new list is built
     * on every call.
     */
    @Override
    protected List<String> getFixSummarykeyList() {
        List<String>  fixSummaryKeyList = new ArrayList<String>(10);
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        fixSummaryKeyList.add("bsed");
        fixSummaryKeyList.add("country");
        fixSummaryKeyList.add("started");
        fixSummaryKeyList.add("ismodify");
        return fixSummaryKeyList;
    }

    /**
     * Clears the new condition name if another row already has it. A name that passes gets a
     * condition id once. Only the name for the current locale is compared, and the row being
     * edited is skipped, so setting the same name again is accepted.
     */
    private void checkConditionNameAndSetId(PropertyChangedArgs e,
            DynamicObjectCollection datas) {

        ChangeData[] changeArray = e.getChangeSet();
        ChangeData changeData0 = changeArray[0];
        int rowIndex = changeData0.getRowIndex();
        LocaleDynamicObjectCollection localeDyCollection =
                (LocaleDynamicObjectCollection)changeData0.getNewValue();
        if (localeDyCollection == null) {
            return;
        }

        IDataEntityProperty localeProperty = localeDyCollection.getLocaleIdProperty();
        if (localeProperty == null) {
            return;
        }
        String currentLocaleValue =
                (String)localeDyCollection.getCurrentLocaleValue(localeProperty);
        if (SWCStringUtils.isEmpty(currentLocaleValue)) {
            return;
        }
        DynamicObject displayNameDy =
                localeDyCollection.getOrCreateItemByLocaleId(currentLocaleValue);
        if (displayNameDy == null) {
            return;
        }

        String newValue = displayNameDy.getString("conditionitemname");
        if (SWCStringUtils.isEmpty(newValue)) {
            return;
        }
        // Example: rows 0 and 1 are named A and B, and row 1 is renamed to A. Row 0 matches, so
        // the user gets a tip, row 1's name is cleared and no id is assigned.
        for (int i = 0; i < datas.size(); i++) {
            if (i != rowIndex) {
                DynamicObject obj = (DynamicObject)datas.get(i);
                String conditionName = obj.getString("conditionitemname");
                if (SWCStringUtils.equals(newValue, conditionName)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该名称已存在，不能与已有条件名称同名。", "DataGradeBaseEdit_8",
                                    "swc-hsas-formplugin"));
                    this.getModel().setValue("conditionitemname", null, rowIndex);
                    return;
                }
            }
        }
        // 不允许修改
        String conditionId = (String)this.getModel()
                .getValue("conditionid", rowIndex);
        // The id is set from the millisecond clock only when the row has none. It is part of the
        // grade column id "condition-<type>-<id>", so keeping it across renames keeps the row's
        // grade cells attached to it.
        if (SWCStringUtils.isEmpty(conditionId)) {
            Long currentTimes = System.currentTimeMillis();
            this.getModel().setValue("conditionid",
                    String.valueOf(currentTimes), rowIndex);
        }

    }

    /**
     * Result-entry version of checkConditionNameAndSetId. It applies the same duplicate rule to
     * result names and assigns "resultid" once from the millisecond clock.
     */
    private void checkResultNameAndSetId(PropertyChangedArgs e,
            DynamicObjectCollection datas) {

        ChangeData[] changeArray = e.getChangeSet();
        ChangeData changeData0 = changeArray[0];
        int rowIndex = changeData0.getRowIndex();
        LocaleDynamicObjectCollection localeDyCollection =
                (LocaleDynamicObjectCollection)changeData0.getNewValue();
        if (localeDyCollection == null) {
            return;
        }

        IDataEntityProperty localeProperty = localeDyCollection.getLocaleIdProperty();
        if (localeProperty == null) {
            return;
        }
        String currentLocaleValue =
                (String)localeDyCollection.getCurrentLocaleValue(localeProperty);
        if (SWCStringUtils.isEmpty(currentLocaleValue)) {
            return;
        }
        DynamicObject displayNameDy =
                localeDyCollection.getOrCreateItemByLocaleId(currentLocaleValue);
        if (displayNameDy == null) {
            return;
        }

        String newValue = displayNameDy.getString("resultitemname");
        if (SWCStringUtils.isEmpty(newValue)) {
            return;
        }
        for (int i = 0; i < datas.size(); i++) {
            if (i != rowIndex) {
                DynamicObject obj = (DynamicObject)datas.get(i);
                String conditionName = obj.getString("resultitemname");
                if (SWCStringUtils.equals(newValue, conditionName)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该名称已存在，不能与已有结果名称同名。", "DataGradeBaseEdit_31",
                                    "swc-hsas-formplugin"));
                    this.getModel().setValue("resultitemname", null, rowIndex);
                    return;
                }
            }
        }
        // 不允许修改
        String conditionId = (String)this.getModel()
                .getValue("resultid", rowIndex);
        // The variable is named conditionId but holds the result id. It is created only when
        // empty, so an id returned by the result dialog is kept.
        if (SWCStringUtils.isEmpty(conditionId)) {
            Long currentTimes = System.currentTimeMillis();
            this.getModel().setValue("resultid",
                    String.valueOf(currentTimes), rowIndex);
        }

    }

    /**
     * Routes each operation to its check before it runs. Some checks cancel through args.
     * Grade-table operations pass through saveCheck and are then forwarded to the child page.
     * Entry deletions are always cancelled here and finished later in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        // Rebuilds the grade table after both entries have been checked.
        if (SWCStringUtils.equals(optKey, "donothing_update")) {
            this.updateGradeTableBeforeEvent(args);

        } else if (SWCStringUtils.equals(optKey, "donothing_add")
                || SWCStringUtils.equals(optKey, "deletegradedata")
                || SWCStringUtils.equals(optKey, "donothing_moveup")
                || SWCStringUtils.equals(optKey, "donothing_movedown")
                || SWCStringUtils.equals(optKey, "donothing_export")
                || SWCStringUtils.equals(optKey, "donothing_import")) {
            // saveCheck verifies the entries against the snapshot and writes the cached cells into
            // "dataentry". Only after that is the operation forwarded to the child table.
            boolean isNeedDo = this.saveCheck(args);
            if (isNeedDo) {
                this.mainPageOpereationInvokeSubPageBeforeEvent(optKey, args);

            }

        } else if (SWCStringUtils.equals(optKey, "conditionaddentry")) {
            // Caps the number of condition rows according to the match method.
            this.conditionAddEntryBeforeEvent(args);
        } else if (SWCStringUtils.equals(optKey, "resultnewentry")) {
            // Caps results at ten. The row itself is added after the modal dialog closes, not by
            // this operation.
            this.resultAddEntryBeforeEvent(args);

        } else if (SWCStringUtils.equals(optKey, "save")) {
            this.saveCheckAndSetData(args);

        } else if (SWCStringUtils.equals(optKey, "confirmchange")) {
            // "confirmchange" and "submit" run the same checks. The grade-data check in
            // submitCheck runs only after the definition checks pass.
            boolean isNeedDo = this.submitCheckAndSetData(args);
            if (isNeedDo) {
                this.submitCheck(args);
            }

        } else if (SWCStringUtils.equals(optKey, "conditiondeleteentry")) {
            // Replaced by a confirmation. The rows are deleted in confirmCallBack under
            // "conditiondelcallback".
            this.delConditionEntry(args);

        } else if (SWCStringUtils.equals(optKey, "resultdelentry")) {
            this.delResultEntry(args);

        } else if (SWCStringUtils.equals(optKey, "submit")) {
            boolean isNeedDo = this.submitCheckAndSetData(args);
            if (isNeedDo) {
                this.submitCheck(args);
            }

        } else if (SWCStringUtils.equals(optKey, "donothing_calculate")) {
            // Checks that rounding is present under match method "2"; afterDoOperation then opens
            // the simulation form.
            this.simulationCalCheck(args);
        }
    }

    /**
     * On a history page the number and area fields become read-only, in addition to the fields
     * that setChangePage locks.
     */
    private void changePageSetFieldEnable() {

        boolean isHisPage = BaseDataHisHelper.isHisPage(this.getView());

        if (isHisPage) {
            this.getView().setEnable(false, DataGradeBaseEdit.CHANGE_PAGE_ENABLE_FIELDS);
        }
    }

    /**
     * Cancels the simulation only under match method "2" when "dataround" is empty. Every other
     * code passes without a rounding value.
     */
    private void simulationCalCheck(BeforeDoOperationEventArgs args) {
        String matchMethod =
                (String)this.getModel().getValue("matchmethod");
        DynamicObject dataRound =
                (DynamicObject)this.getModel().getValue("dataround");
        if (!SWCStringUtils.equals(matchMethod, "2")) {
            return;
        }
        if (SWCObjectUtils.isEmpty(dataRound)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“精度尾差处理”。",
                    "DataGradeBaseEdit_36", "swc-hsas-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Example: ten result rows exist, so the eleventh add is cancelled with a tip. Below ten the
     * operation continues and afterDoOperation opens the result dialog.
     */
    private void resultAddEntryBeforeEvent(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection datas =
                this.getModel().getEntryEntity("resultentryidentify");
        int length = datas.size();
        if (length >= 10) {
            this.getView().showTipNotification(ResManager.loadKDString("已有10个结果，不允许再添加新结果。", "DataGradeBaseEdit_9",
                    "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    /**
     * Condition limits by match method: "1", "3" and "4" allow five rows, "2" and "5" allow one.
     * An empty or unknown code sets no limit. Example: under "2" with one row the add is
     * cancelled.
     */
    private void conditionAddEntryBeforeEvent(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection datas = this.getModel()
                .getEntryEntity("conditionentryidentify");
        int length = datas.size();
        String matchMethod =
                (String)this.getModel().getValue("matchmethod");
        if (SWCStringUtils.equals(matchMethod, "1")) {
            if (length >= 5) {
                this.getView().showTipNotification(ResManager.loadKDString("已有5个条件，不允许再添加新条件。",
                        "DataGradeBaseEdit_4", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if (SWCStringUtils.equals(matchMethod, "2")) {
            if (length >= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当匹配方法为线性或最接近的值时仅能设置一个条件。",
                        "DataGradeBaseEdit_5", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if (SWCStringUtils.equals(matchMethod, "5")) {
            if (length >= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("“使用最接近的值”匹配方法，只能设置1个条件。",
                        "DataGradeBaseEdit_6", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if (SWCStringUtils.equals(matchMethod, "3")
                || SWCStringUtils.equals(matchMethod, "4")) {
            if (length >= 5) {
                this.getView().showTipNotification(ResManager.loadKDString("已有5个条件，不允许再添加新条件。",
                        "DataGradeBaseEdit_4", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
        }

    }

    /**
     * Forwards a grade-table operation of the main page to the child page. It first requires both
     * entries, the helper's required-field check and an up-to-date snapshot. The operation key
     * picks the child operation, and the child's queued actions are then sent with sendFormAction.
     */
    private void mainPageOpereationInvokeSubPageBeforeEvent(String optKey,
            BeforeDoOperationEventArgs args) {
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        if (conditionDatas == null || conditionDatas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection resultDatas =
                this.getModel().getEntryEntity("resultentryidentify");
        if (resultDatas == null || resultDatas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            args.setCancel(true);
            return;
        }
        // A stale snapshot means the columns of the child table no longer match the entries.
        // Forwarding is cancelled until the table is rebuilt by "donothing_update".
        Boolean isNeedFrash = this.isNeedUpdateGrade(conditionDatas);
        if (isNeedFrash) {
            args.setCancel(true);
            return;
        }
        // The child page is found through the page-id-to-child mapping written by
        // openDataGradeSubTable.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getView().getPageId(), String.class);
        IFormView childView = this.getView().getView(subPageId);
        if (SWCStringUtils.equals(optKey, "donothing_add")) {
            childView.invokeOperation("addentrydata");

            String pageId = this.getView().getPageId();
            // Adding a row marks the table as no longer only the saved data.
            pageCache.put(pageId + "_isinit", Boolean.FALSE);
        } else if (SWCStringUtils.equals(optKey, "deletegradedata")) {
            childView.invokeOperation("deleteentry");
        } else if (SWCStringUtils.equals(optKey, "donothing_moveup")) {
            childView.invokeOperation("moveentryup");
        } else if (SWCStringUtils.equals(optKey, "donothing_movedown")) {
            childView.invokeOperation("moveentrydown");
        } else if (SWCStringUtils.equals(optKey, "donothing_export")) {
            // Export is refused while any condition or result cell of the child table is empty.
            Boolean isExistNull = this.checkGradeMandatoryField();
            if (isExistNull) {
                args.setCancel(true);
                return;
            }
            childView.invokeOperation("donothing_export");
        } else if (SWCStringUtils.equals(optKey, "donothing_import")) {
            boolean result = this.checkImportSet();
            if (!result) {
                args.setCancel(true);
                return;
            }
            childView.invokeOperation("donothing_import");
        }
        // Passes the actions queued on the child view to the client, so the forwarded operation
        // takes effect there.
        this.getView().sendFormAction(childView);

    }

    /**
     * Checks the same preconditions as the forwarded operations before an import and returns false
     * after any failing check has shown its tip. The order is: conditions present, required
     * condition fields, results present, snapshot current.
     */
    public boolean checkImportSet() {
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("conditionentryidentify");
        if (CollectionUtil.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return false;
        }
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(entryEntity, this.getView());
        if (isNull) {
            return false;
        }
        DynamicObjectCollection resultDatas =
                this.getModel().getEntryEntity("resultentryidentify");
        if (CollectionUtil.isEmpty(resultDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return false;
        }
        Boolean isNeedFrash = this.isNeedUpdateGrade(entryEntity);
        if (isNeedFrash) {
            return false;
        }
        return true;
    }

    /**
     * Validates both entries and then opens the child grade table again. It records a new
     * snapshot, so later isNeedUpdateGrade calls compare against the columns this rebuild used.
     * getEntryData shows the tip and returns null for an empty entry, which cancels the operation.
     */
    private void updateGradeTableBeforeEvent(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection conditionDatas = this.getEntryData(
                "conditionentryidentify",
                ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1",
                        "swc-hsas-formplugin"));
        if (CollectionUtils.isEmpty(conditionDatas)) {
            args.setCancel(true);
            return;
        }
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection resultDatas = this.getEntryData(
                "resultentryidentify",
                ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1",
                        "swc-hsas-formplugin"));
        if (CollectionUtils.isEmpty(resultDatas)) {
            args.setCancel(true);
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "nullpage");
        this.getView().setVisible(Boolean.TRUE, "contentpage");
        // Opening the child again replaces the stored child page id, so later lookups reach the
        // new table.
        this.openDataGradeSubTable();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String pageId = this.getView().getPageId();
        pageCache.put(pageId + "_isinit", Boolean.FALSE);
        this.setConditionAndResultFieldInfo(conditionDatas, resultDatas);

    }

    /**
     * Rebuilds "dataentry" from the cached list of grade cells. If the list is missing or empty,
     * every "dataentry" row is deleted, so a save then stores no grade data.
     */
    private void writeHideDataBySubPageData() {
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String pageId = this.getView().getPageId();
        List<Map<String, Object>> subPageGradeCache =
                appCache.get(pageId + "_subPageGradeCache", List.class);
        if (subPageGradeCache == null || subPageGradeCache.size() == 0) {
            // 如果等于空,清空数据
            AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
            model.deleteEntryData("dataentry");
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // The rows are deleted and recreated between beginInit and endInit, so the rebuild runs as
        // one initialisation of the model.
        model.beginInit();

        // The field order set here (rownum, fieldid, value, fieldname) must match the order of
        // each addRow array below.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("rownum");
        setter.addField("fieldid");
        setter.addField("value");
        setter.addField("fieldname");
        for (Map<String, Object> dataMap : subPageGradeCache) {
            int rowNum = (int)dataMap.get("rownum");
            String fieldId = (String)dataMap.get("fieldid");
            String fieldName = (String)dataMap.get("fieldName");
            Object value = dataMap.get("value");
            setter.addRow(new Object[] { rowNum, fieldId, value, fieldName });
        }

        // Old rows are removed first, so the entry holds exactly the cached cells. Example: three
        // cached maps give three rows.
        model.deleteEntryData("dataentry");
        model.batchCreateNewEntryRow("dataentry", setter);
        model.endInit();

    }

    /**
     * Refuses submit when "dataentry" is empty after the write-back done by submitCheckAndSetData.
     * The tip includes the record's number.
     */
    private void submitCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection dataColl =
                (DynamicObjectCollection)this.getModel().getEntryEntity("dataentry");
        String number = (String)this.getModel().getValue("number");
        if (SWCObjectUtils.isEmpty(dataColl) || dataColl.size() == 0) {
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s：请先维护数据分级表。", "DataGradeBaseEdit_20",
                            "swc-hsas-formplugin"),
                    number);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * Deletes result rows in two steps. This method checks that rows are selected, shows a
     * confirmation and always cancels the operation. On Yes, confirmCallBack reads the selection
     * again and deletes those rows.
     */
    private void delResultEntry(BeforeDoOperationEventArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The selection comes from the client's entry state, not from the model.
        int[] rowIndexs = proxy.getEntryState("resultentryidentify").getSelectedRows();
        if (rowIndexs.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                    "DataGradeBaseEdit_18", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("resultdelcallback", this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "DataGradeBaseEdit_15", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "DataGradeBaseEdit_16", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("你已选中%s条数据，删除后不可恢复，是否继续？",
                        "DataGradeBaseEdit_17", "swc-hsas-formplugin"),
                rowIndexs.length);
        // The model's change description is passed to the prompt as its detail text.
        String changeDescStr = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
        args.setCancel(true);
    }

    /**
     * Condition-entry version of delResultEntry, with the same two steps finished under
     * "conditiondelcallback".
     */
    private void delConditionEntry(BeforeDoOperationEventArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("conditionentryidentify").getSelectedRows();
        if (rowIndexs.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                    "DataGradeBaseEdit_18", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("conditiondelcallback", this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "DataGradeBaseEdit_15", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "DataGradeBaseEdit_16", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("你已选中%s条数据，删除后不可恢复，是否继续？",
                        "DataGradeBaseEdit_17", "swc-hsas-formplugin"),
                rowIndexs.length);
        String changeDescStr = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
        args.setCancel(true);

    }

    /**
     * Save checks in order: special characters in the name, required condition fields, an
     * up-to-date snapshot and filled grade cells. The cells are then written into "dataentry". An
     * empty grade table prompts once before save goes ahead.
     */
    private boolean saveCheckAndSetData(BeforeDoOperationEventArgs args) {

        OrmLocaleValue name =
                (OrmLocaleValue)this.getModel().getValue("name");

        if (StringCheckUtils.checkNameIsContainSpecialChar(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "名称不能包含特殊字符“【”、“[”、“]”、“】”。", "DataGradeBaseEdit_33",
                    "swc-hsas-formplugin"));
            args.setCancel(true);
            return false;
        }
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            args.setCancel(true);
            return false;
        }
        Boolean isNeedFrash = this.isNeedUpdateGrade(conditionDatas);
        if (isNeedFrash) {
            args.setCancel(true);
            return false;
        }
        Boolean isExistNull = this.checkGradeMandatoryField();
        if (isExistNull) {
            args.setCancel(true);
            return false;
        }
        // The write-back happens before the emptiness check, so the check sees the cells currently
        // cached and not the rows loaded with the record.
        this.writeHideDataBySubPageData();
        FormOperate source = (FormOperate)args.getSource();
        DynamicObjectCollection gradeDatas =
                (DynamicObjectCollection)this.getModel().getEntryEntity("dataentry");
        // tryGetVariableValue reports whether the option carries the variable. A save started from
        // the "null_grade_save" callback carries it, so that second pass saves an empty table
        // without asking again.
        if (!source.getOption().tryGetVariableValue("data_grade_after_confirm",
                new RefObject())
                && (SWCObjectUtils.isEmpty(gradeDatas) || gradeDatas.size() == 0)) {
            this.showDataGradeConfirmMsg();
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Same checks and write-back as saveCheckAndSetData but without the empty-table prompt. An
     * empty "dataentry" is refused afterwards by submitCheck.
     */
    private boolean submitCheckAndSetData(BeforeDoOperationEventArgs args) {

        OrmLocaleValue name =
                (OrmLocaleValue)this.getModel().getValue("name");

        if (StringCheckUtils.checkNameIsContainSpecialChar(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "名称不能包含特殊字符“【”、“[”、“]”、“】”。", "DataGradeBaseEdit_33",
                    "swc-hsas-formplugin"));
            args.setCancel(true);
            return false;
        }
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            args.setCancel(true);
            return false;
        }
        Boolean isNeedFrash = this.isNeedUpdateGrade(conditionDatas);
        if (isNeedFrash) {
            args.setCancel(true);
            return false;
        }
        Boolean isExistNull = this.checkGradeMandatoryField();
        if (isExistNull) {
            args.setCancel(true);
            return false;
        }
        this.writeHideDataBySubPageData();
        return true;
    }

    /**
     * The smaller check used before forwarding a grade-table operation. It covers the required
     * condition fields and an up-to-date snapshot, then writes the cached cells into "dataentry".
     */
    private boolean saveCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            args.setCancel(true);
            return false;
        }
        Boolean isNeedFrash = this.isNeedUpdateGrade(conditionDatas);
        if (isNeedFrash) {
            args.setCancel(true);
            return false;
        }
        this.writeHideDataBySubPageData();
        return true;
    }

    /**
     * Rebuilds the field-info list from the live entries and compares it with the snapshot stored
     * by setConditionAndResultFieldInfo. Any difference shows a tip and returns TRUE, meaning the
     * grade table must be rebuilt first.
     */
    public Boolean isNeedUpdateGrade(DynamicObjectCollection conditionDatas) {
        DynamicObjectCollection resultDatas =
                this.getModel().getEntryEntity("resultentryidentify");
        DataGradeHelper helper = new DataGradeHelper();
        List<String> mainEntryList = new ArrayList<String>(10);
        // Each condition adds its column id and then its name, and the results follow in the same
        // way. Example: condition id "7" of type description D named Age, then result id "9" of
        // type description E named Pay, gives ["condition-D-7", "Age", "result-E-9", "Pay"].
        for (DynamicObject dataObj : conditionDatas) {
            String id = dataObj.getString("conditionid");
            DynamicObject valTypeObj =
                    dataObj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = helper.getValueTypeDesc(number);
            mainEntryList.add("condition-" + valueType + "-" + id);
            String fieldName = dataObj.getString("conditionitemname");
            mainEntryList.add(fieldName);
        }
        for (DynamicObject dataObj : resultDatas) {
            String id = dataObj.getString("resultid");
            DynamicObject valTypeObj =
                    dataObj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = helper.getValueTypeDesc(number);
            mainEntryList.add("result-" + valueType + "-" + id);
            String fieldName = dataObj.getString("resultitemname");
            mainEntryList.add(fieldName);
        }
        SWCPageCache cache = new SWCPageCache(this.getView());
        List<String> subEntryList = cache.get("conditionAndResultFieldInfo", List.class);
        int size = mainEntryList.size();
        // A length difference means rows were added or removed. Example: one extra condition adds
        // two strings.
        if (size != subEntryList.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("条件设置或结果设置已修改，请更新数据分级表。",
                    "DataGradeBaseEdit_13", "swc-hsas-formplugin"));
            return Boolean.TRUE;
        }

        // The comparison is by position, so reordering rows, renaming a row or changing a type id
        // also counts as a change.
        for (int i = 0; i < size; i++) {
            if (!SWCStringUtils.equals(mainEntryList.get(i), subEntryList.get(i))) {
                this.getView().showTipNotification(ResManager.loadKDString("条件设置或结果设置已修改，请更新数据分级表。",
                        "DataGradeBaseEdit_13", "swc-hsas-formplugin"));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns TRUE, with a tip, when any condition or result cell of the child table is empty.
     * With no child page open there is nothing to check and it returns FALSE.
     */
    private Boolean checkGradeMandatoryField() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getView().getPageId(), String.class);
        if (SWCStringUtils.isEmpty(subPageId)) {
            return Boolean.FALSE;
        }
        IFormView subView = this.getView().getView(subPageId);
        DynamicObjectCollection subEntryDatas =
                (DynamicObjectCollection)subView.getModel().getEntryEntity("entryentity");

        for (DynamicObject dataObj : subEntryDatas) {
            DataEntityPropertyCollection properties = dataObj.getDataEntityType().getProperties();
            for (IDataEntityProperty propertie : properties) {
                String fieldId = propertie.getName();
                // Only the dynamic grade columns are checked; their property names start with
                // "condition-" or "result-", as built in setConditionAndResultFieldInfo. Other
                // properties of the row are skipped.
                if (!(fieldId.startsWith("condition-") || fieldId.startsWith("result-"))) {
                    continue;
                }
                Object value = dataObj.get(fieldId);
                if (SWCObjectUtils.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写数据分级表必填字段。",
                            "DataGradeBaseEdit_14", "swc-hsas-formplugin"));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Splits cells into one collection per row number. The range runs from the first element's
     * rownum to the last element's, so the input is expected sorted by rownum and non-empty.
     * Example: rownums 1, 1, 2, 4 give four groups: two cells, one cell, an empty group for 3, and
     * one cell.
     */
    public List<DynamicObjectCollection> groupCollection(DynamicObjectCollection datas) {
        List<DynamicObjectCollection> list = new ArrayList<DynamicObjectCollection>(10);
        DynamicObject firstObj = (DynamicObject)datas.get(0);
        DynamicObject lastObj = (DynamicObject)datas.get(datas.size() - 1);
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
     * Asks whether to save with an empty grade table. Yes is answered under "null_grade_save",
     * which starts save again with the skip variable set.
     */
    private void showDataGradeConfirmMsg() {
        // 表分录未包含数据，是否继续保存？
        ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("null_grade_save", this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("否", "DataGradeBaseEdit_10", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("是", "DataGradeBaseEdit_11", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("数据分级表分录为空，是否继续保存操作？",
                "DataGradeBaseEdit_12", "swc-hsas-formplugin");
        String changeDescStr = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
    }

    /**
     * Handles every prompt of this form, keyed by callback id. Deletions happen only on Yes. The
     * type, accuracy and length prompts each read their pending map from the page cache and either
     * apply the change or revert it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();

        if (SWCStringUtils.equals(callBackId, "null_grade_save")) {
            if (MessageBoxResult.Yes.equals(result)) {
                // Starts save again with "data_grade_after_confirm" set, which saveCheckAndSetData
                // uses to skip the empty-table prompt.
                OperateOption option = OperateOption.create();
                option.setVariableValue("data_grade_after_confirm",
                        Boolean.TRUE.toString());
                this.getView().invokeOperation("save", option);
            }

        } else if (SWCStringUtils.equals(callBackId, "conditiondelcallback")) {
            if (MessageBoxResult.Yes.equals(result)) {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                int[] rowIndexs = proxy.getEntryState("conditionentryidentify").getSelectedRows();
                this.getModel().deleteEntryRows("conditionentryidentify", rowIndexs);
            }
            // The combo and the cache are refreshed after either answer. After a deletion, fewer
            // conditions can allow more match methods again.
            DynamicObjectCollection conditionDatas = this.getModel()
                    .getEntryEntity("conditionentryidentify");
            DynamicObjectCollection resultDatas =
                    this.getModel().getEntryEntity("resultentryidentify");
            this.changeMatchMethodSelect(conditionDatas, resultDatas);
            this.setConditionCache(conditionDatas);

        } else if (SWCStringUtils.equals(callBackId, "resultdelcallback")) {
            if (MessageBoxResult.Yes.equals(result)) {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                int[] rowIndexs = proxy.getEntryState("resultentryidentify").getSelectedRows();
                this.getModel().deleteEntryRows("resultentryidentify", rowIndexs);
            }
            DynamicObjectCollection conditionDatas = this.getModel()
                    .getEntryEntity("conditionentryidentify");
            DynamicObjectCollection resultDatas =
                    this.getModel().getEntryEntity("resultentryidentify");
            this.changeMatchMethodSelect(conditionDatas, resultDatas);
            this.setResultCache(resultDatas);

        } else if (SWCStringUtils.equals(callBackId, "conditiontypecallback")) {
            // Type change: on Yes the old column's cells are dropped, on No the old type is
            // restored. In both cases the row's enablement is reset afterwards.
            this.conditionValCallBackEvent(result);
        } else if (SWCStringUtils.equals(callBackId, CONDITION_ACCURACY_CALLBACK)) {
            this.conditionAccuracyCallBackEvent(result);
        } else if (SWCStringUtils.equals(callBackId, CONDITION_LENGTH_CALLBACK)) {
            this.conditionLengthCallBackEvent(result);
        }

    }

    /**
     * Completes or reverts a confirmed length change. Yes drops the old column's cells and
     * rebuilds the child table and "dataentry". No writes the old length back and sets the cancel
     * flag, so the resulting change event in conditionLengthChangeEvent does not prompt again.
     */
    private void conditionLengthCallBackEvent(MessageBoxResult result) {
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        Map<String, String> cacheMap =
                cache.get(pageId + "_conditionlength", Map.class);
        // Row 0 is used when the pending map has no row index.
        int rowIndex = 0;
        String indexStr = cacheMap.get("rowIndex");
        if (SWCStringUtils.isNotEmpty(indexStr)) {
            rowIndex = Integer.parseInt(indexStr);
        }

        if (MessageBoxResult.Yes.equals(result)) {
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.FALSE);
            String changeConditionId = cacheMap.get("changeConditionId");
            // Order matters: the column's cells are removed from the cached list first, the child
            // table is reopened next, and the shortened list is then written into "dataentry".
            this.removeChageColumnDataFromCache(changeConditionId);
            this.openDataGradeSubTable();
            this.writeHideDataBySubPageData();
        } else {
            String oldValStr = cacheMap.get("oldVal");
            IDataModel model = this.getModel();
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.TRUE);
            // An empty stored old value reverts to null, otherwise the parsed integer is written
            // back.
            if (SWCStringUtils.isEmpty(oldValStr)) {
                model.setValue("conditionlength", null, rowIndex);
            } else {
                model.setValue("conditionlength",
                        Integer.parseInt(oldValStr), rowIndex);
            }
        }
        DynamicObjectCollection conditionDatas = this.getModel()
                .getEntryEntity("conditionentryidentify");
        this.setConditionCache(conditionDatas);
    }

    /**
     * Same completion-or-revert flow as conditionLengthCallBackEvent, for the accuracy string; the
     * old accuracy is written back unparsed.
     */
    private void conditionAccuracyCallBackEvent(MessageBoxResult result) {
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        Map<String, String> cacheMap =
                cache.get(pageId + "_conditionaccuracy", Map.class);
        int rowIndex = 0;
        String indexStr = cacheMap.get("rowIndex");
        if (SWCStringUtils.isNotEmpty(indexStr)) {
            rowIndex = Integer.parseInt(indexStr);
        }

        if (MessageBoxResult.Yes.equals(result)) {
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.FALSE);
            String changeConditionId = cacheMap.get("changeConditionId");
            this.removeChageColumnDataFromCache(changeConditionId);
            this.openDataGradeSubTable();
            this.writeHideDataBySubPageData();
        } else {
            String oldVal = cacheMap.get("oldVal");
            IDataModel model = this.getModel();
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.TRUE);
            model.setValue("conditionaccuracy", oldVal, rowIndex);
        }
        DynamicObjectCollection conditionDatas = this.getModel()
                .getEntryEntity("conditionentryidentify");
        this.setConditionCache(conditionDatas);

    }

    /**
     * Completes or reverts a type change, then applies the enablement table for whichever type the
     * row ends up with. Yes keeps the new number and drops the cells of the old column id. No
     * restores the old type by its id, and the cancel flag stops a second prompt.
     */
    private void conditionValCallBackEvent(MessageBoxResult result) {
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        Map<String, String> cacheMap =
                cache.get(pageId + "_conditiontype", Map.class);
        int rowIndex = 0;
        String indexStr = cacheMap.get("rowIndex");
        if (SWCStringUtils.isNotEmpty(indexStr)) {
            rowIndex = Integer.parseInt(indexStr);
        }
        String number = "";
        if (MessageBoxResult.Yes.equals(result)) {
            number = cacheMap.get("newNum");
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.FALSE);
            String changeConditionId = cacheMap.get("changeConditionId");
            this.removeChageColumnDataFromCache(changeConditionId);
            this.openDataGradeSubTable();
            this.writeHideDataBySubPageData();
        } else {
            number = cacheMap.get("oldNum");
            String oldId = cacheMap.get("oldId");
            IDataModel model = this.getModel();
            cache.put(this.getView().getPageId() + "_iscancel", Boolean.TRUE);
            model.setValue("conditionvaltype", oldId, rowIndex);
        }
        // Example: No after changing decimal to text restores decimal. Accuracy is re-enabled and
        // keeps its value, or gets "2" if empty, while length and currency are cleared. The same
        // table runs as in a first type assignment.
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            this.getView().setEnable(true, rowIndex,
                    new String[] { "conditionaccuracy" });
            String accurency = (String)this.getModel()
                    .getValue("conditionaccuracy", rowIndex);
            if (SWCStringUtils.isEmpty(accurency)) {
                this.getModel().setValue("conditionaccuracy", "2", rowIndex);
            }
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionlength" });
            this.getModel().setValue("conditionlength", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditioncurrency" });
            this.getModel().setValue("conditioncurrency", null, rowIndex);
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
            this.getView().setEnable(true, rowIndex,
                    new String[] { "conditionlength" });
            Integer length = (Integer)this.getModel()
                    .getValue("conditionlength", rowIndex);
            if (length == null || length == 0) {
                this.getModel().setValue("conditionlength", 200, rowIndex);
            }
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionaccuracy" });
            this.getModel().setValue("conditionaccuracy", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditioncurrency" });
            this.getModel().setValue("conditioncurrency", null, rowIndex);
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            this.getView().setEnable(true, rowIndex,
                    new String[] { "conditioncurrency" });
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionlength" });
            this.getModel().setValue("conditionlength", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionaccuracy" });
            this.getModel().setValue("conditionaccuracy", null, rowIndex);
        } else {
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionaccuracy" });
            this.getModel().setValue("conditionaccuracy", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditionlength" });
            this.getModel().setValue("conditionlength", null, rowIndex);
            this.getView().setEnable(false, rowIndex,
                    new String[] { "conditioncurrency" });
            this.getModel().setValue("conditioncurrency", null, rowIndex);
        }
        DynamicObjectCollection conditionDatas = this.getModel()
                .getEntryEntity("conditionentryidentify");
        this.setConditionCache(conditionDatas);
    }

    /**
     * Removes from the cached grade cells every map whose "fieldid" equals the given column id and
     * stores the filtered list under the same key. Example: cells with ids "condition-D-7" and
     * "result-E-9" and the id "condition-D-7" leave only the result cells.
     */
    private void removeChageColumnDataFromCache(String changeConditionId) {
        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String pageId = this.getView().getPageId();
        List<Map<String, Object>> subPageGradeCache =
                appCache.get(pageId + "_subPageGradeCache", List.class);
        if (subPageGradeCache == null || subPageGradeCache.size() == 0) {
            return;
        }
        if (SWCStringUtils.isEmpty(changeConditionId)) {
            return;
        }

        List<Map<String, Object>> newDataList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> dataMap : subPageGradeCache) {
            String fieldId = (String)dataMap.get("fieldid");
            if (!SWCStringUtils.equals(fieldId, changeConditionId)) {
                newDataList.add(dataMap);
            }
        }
        appCache.put(pageId + "_subPageGradeCache", newDataList);
    }

    /**
     * Follow-up after operations run. It opens dialogs, locks a new condition row, refreshes the
     * caches after reordering and reopens the grade table after a row deletion.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_calculate")) {
            this.simulationCalAfterDoEvent();
        } else if (SWCStringUtils.equals(optKey, "conditionaddentry")) {
            DynamicObjectCollection conditionEntryDatas =
                    this.getModel().getEntryEntity("conditionentryidentify");
            // The added row is the last one. Its three detail columns stay locked until a type is
            // picked.
            int index = conditionEntryDatas.size();
            this.getView().setEnable(false, index - 1,
                    new String[] { "conditionaccuracy" });
            this.getView().setEnable(false, index - 1,
                    new String[] { "conditionlength" });
            this.getView().setEnable(false, index - 1,
                    new String[] { "conditioncurrency" });
        } else if (SWCStringUtils.equals(optKey, "resultnewentry")) {
            // Opens the result dialog with no "index" parameter, so its close callback appends a
            // row instead of updating one.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_datagraderestform");
            showParameter.setCloseCallBack(new CloseCallBack(this, "addresultcallback"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if (SWCStringUtils.equals(optKey, "resultedit")) {
            this.resultEditAfterDoEvent();
        } else if (SWCStringUtils.equals(optKey, "conditionmoveup")
                || SWCStringUtils.equals(optKey, "conditionmovedown")) {
            DynamicObjectCollection conditionDatas = this.getModel()
                    .getEntryEntity("conditionentryidentify");
            // Only the JSON cache follows the new order. The field-info snapshot keeps the old
            // order, so isNeedUpdateGrade reports a change until the grade table is rebuilt.
            this.setConditionCache(conditionDatas);
        } else if (SWCStringUtils.equals(optKey, "resultmoveup")
                || SWCStringUtils.equals(optKey, "resultmovedown")) {
            DynamicObjectCollection resultDatas =
                    this.getModel().getEntryEntity("resultentryidentify");
            this.setResultCache(resultDatas);
        } else if (SWCStringUtils.equals(optKey, "deletegradedata")) {
            // Reopening the child table shows the table after the forwarded deletion.
            this.openDataGradeSubTable();
        }

    }

    /**
     * Opens the modal simulation form with both entries as custom parameters and this page as
     * parent. The checks run first: both entries present, required condition fields, an up-to-date
     * snapshot, a non-empty grade table and filled mandatory cells. The first one that fails stops
     * here without opening the form.
     */
    private void simulationCalAfterDoEvent() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_datagradesimulacal");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("conditionentryidentify");
        if (CollectionUtil.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return;
        }
        showParameter.setCustomParam("conditionDatas", entryEntity);
        DynamicObjectCollection resultDatas =
                this.getModel().getEntryEntity("resultentryidentify");
        if (CollectionUtil.isEmpty(resultDatas)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护条件设置和结果设置。",
                    "DataGradeBaseEdit_1", "swc-hsas-formplugin"));
            return;
        }
        showParameter.setCustomParam("resultDatas", resultDatas);

        DataGradeHelper helper = new DataGradeHelper();
        DynamicObjectCollection conditionDatas =
                this.getModel().getEntryEntity("conditionentryidentify");
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            return;
        }
        Boolean isNeedFrash = this.isNeedUpdateGrade(entryEntity);
        if (isNeedFrash) {
            return;
        }
        if (this.checkDataGradeIsNull()) {
            return;
        }
        Boolean isExistNull = this.checkGradeMandatoryField();
        if (isExistNull) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true with a tip only when a child page is open and its "entryentity" has no rows.
     * With no child page it returns false, so the simulation is not stopped by this check.
     */
    private boolean checkDataGradeIsNull() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getView().getPageId(), String.class);
        if (SWCStringUtils.isEmpty(subPageId)) {
            return false;
        }
        IFormView subView = this.getView().getView(subPageId);
        DynamicObjectCollection subEntryDatas =
                (DynamicObjectCollection)subView.getModel().getEntryEntity("entryentity");

        if (subEntryDatas != null && subEntryDatas.size() != 0) {
            return false;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先维护数据分级表。", "DataGradeBaseEdit_37",
                "swc-hsas-formplugin"));
        return true;

    }

    /**
     * Opens the result dialog for the current row, prefilled through a JSON "params" object.
     * Optional values are added only when present, and the row index is included so that
     * addResultCloseCallBackEvent updates this row in place.
     */
    private void resultEditAfterDoEvent() {
        int index = this.getModel().getEntryCurrentRowIndex("resultentryidentify");
        DynamicObject editObj =
                (DynamicObject)this.getModel().getEntryRowEntity("resultentryidentify", index);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_datagraderestform");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addresultcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject params = new JSONObject();
        OrmLocaleValue filedName = (OrmLocaleValue)editObj.get("resultitemname");
        // Passes the localized name's current-locale value, not the whole multi-language value.
        params.put("resultitemname", filedName.getLocaleValue());
        DynamicObject valTypeObj = (DynamicObject)editObj.get("resultvaltype");
        String id = valTypeObj.getString("id");
        params.put("resultvaltype", id);
        DataGradeHelper helper = new DataGradeHelper();
        String number = valTypeObj.getString("number");
        // The dialog receives both the type id and its description.
        String valueType = helper.getValueTypeDesc(number);
        params.put("valueType", valueType);
        Object accuracy = editObj.get("resultaccuracy");
        if (accuracy != null) {
            params.put("accuracy", (String)accuracy);
        }
        Object length = editObj.get("resultlength");
        if (length != null) {
            params.put("length", (Integer)length);
        }
        Object currency = editObj.get("resultcurrency");
        if (currency != null) {
            DynamicObject resultCurrency = (DynamicObject)currency;
            params.put("currency",resultCurrency.get("id"));
        }
        String defVal = editObj.getString("resultdefaultval");
        if (SWCStringUtils.isNotEmpty(defVal)) {
            params.put("defVal", defVal);
        }
        String resultId = editObj.getString("resultid");
        if (SWCStringUtils.isNotEmpty(resultId)) {
            params.put("resultId", resultId);
        }
        params.put("index", index);
        showParameter.setCustomParam("params", params);
        this.getView().showForm(showParameter);

    }

    /**
     * Handles the "adddata" button. When addDataClickEvent has opened the grade table, the
     * field-info snapshot is recorded from the same entries, so the next save finds the table up
     * to date.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case "adddata":
                boolean isNeedDo = this.addDataClickEvent();
                if (isNeedDo) {
                    DynamicObjectCollection conditionDatas = this.getModel()
                            .getEntryEntity("conditionentryidentify");
                    DynamicObjectCollection resultDatas =
                            this.getModel().getEntryEntity("resultentryidentify");
                    this.setConditionAndResultFieldInfo(conditionDatas, resultDatas);
                }
                break;
        }
    }

    /**
     * Opens an empty grade table for the first time. Both entries must be non-empty and the
     * condition rows must pass the helper's required check. It returns true only after the child
     * table has been opened and the init flag set to FALSE.
     */
    private boolean addDataClickEvent() {

        DynamicObjectCollection conditionDatas = this.getEntryData(
                "conditionentryidentify",
                ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1",
                        "swc-hsas-formplugin"));
        if (CollectionUtils.isEmpty(conditionDatas)) {
            return false;
        }
        DataGradeHelper helper = new DataGradeHelper();
        Boolean isNull = helper.checkConditionRequired(conditionDatas, this.getView());
        if (isNull) {
            return false;
        }
        DynamicObjectCollection resultDatas = this.getEntryData(
                "resultentryidentify",
                ResManager.loadKDString("请先维护条件设置和结果设置。", "DataGradeBaseEdit_1",
                        "swc-hsas-formplugin"));
        if (CollectionUtils.isEmpty(resultDatas)) {
            return false;
        }
        this.getView().setVisible(Boolean.FALSE, "nullpage");
        this.getView().setVisible(Boolean.TRUE, "contentpage");
        this.openDataGradeSubTable();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String pageId = this.getView().getPageId();
        pageCache.put(pageId + "_isinit", Boolean.FALSE);
        return true;
    }

    /**
     * Only the result dialog's "addresultcallback" is handled here; other actions go to the parent
     * class alone.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, "addresultcallback")) {
            this.addResultCloseCallBackEvent(closedCallBackEvent);
        }
    }

    /**
     * Writes the result dialog's returned values into the result entry. An empty return, for
     * example after the dialog was cancelled, changes nothing. An "index" value means an edit of
     * that row; no index means a new row.
     */
    private void addResultCloseCallBackEvent(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        if (SWCObjectUtils.isEmpty(returnData) || returnData.size() == 0) {
            return;
        }
        String resultName = (String)returnData.get("resultName");
        String valueTypeId = (String)returnData.get("valueTypeId");
        String accuracy = (String)returnData.get("accuracy");
        Integer length = (Integer)returnData.get("length");
        String defaultVal = (String)returnData.get("defaultValue");
        String resultId = (String)returnData.get("resultId");
        String currencyId = (String)returnData.get("currencyId");
        Object indexObj = returnData.get("index");
        // Edit path: each value is written with setValue on the edited row, so the usual change
        // handling runs, including the name checks under "resultitemname".
        if (indexObj != null) {
            int index = (Integer)indexObj;
            this.getModel().setValue("resultitemname", resultName, index);
            this.getModel().setValue("resultvaltype", valueTypeId, index);
            this.getModel().setValue("resultaccuracy", accuracy, index);
            this.getModel().setValue("resultlength", length, index);
            this.getModel().setValue("resultcurrency", currencyId, index);
            this.getModel().setValue("resultdefaultval", defaultVal, index);
            this.getModel().setValue("resultid", resultId, index);
        } else {
            // Add path: one row is appended with batchCreateNewEntryRow between beginInit and
            // endInit, with its columns in the same order as the addField calls.
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();

            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField("resultitemname");
            setter.addField("resultvaltype");
            setter.addField("resultaccuracy");
            setter.addField("resultlength");
            setter.addField("resultcurrency");
            setter.addField("resultdefaultval");
            setter.addField("resultid");
            setter.addRow(new Object[] { resultName, valueTypeId, accuracy, length, currencyId,
                    defaultVal, resultId });

            model.batchCreateNewEntryRow("resultentryidentify", setter);
            this.getView().updateView("resultentryidentify");
            model.endInit();
            DynamicObjectCollection resultData = this.getModel()
                    .getEntryEntity("resultentryidentify");
            // The locks are applied again to every row up to the last one. The new row gets the
            // same read-only definition columns as the rows locked at load.
            int index = 0;
            if (resultData != null && resultData.size() > 0) {
                index = resultData.size() - 1;
            }
            for (int i = 0; i <= index; i++) {
                this.getView().setEnable(false, i,
                        new String[] { "resultvaltype" });
                this.getView().setEnable(false, i,
                        new String[] { "resultaccuracy" });
                this.getView().setEnable(false, i,
                        new String[] { "resultlength" });
                this.getView().setEnable(false, i,
                        new String[] { "resultcurrency" });
                this.getView().setEnable(false, i,
                        new String[] { "resultdefaultval" });
            }

        }
        DynamicObjectCollection conditionDatas = this.getModel()
                .getEntryEntity("conditionentryidentify");
        DynamicObjectCollection resultDatas =
                this.getModel().getEntryEntity("resultentryidentify");
        // A new or edited result type can change the offered match methods, and the result cache
        // is published again.
        this.changeMatchMethodSelect(conditionDatas, resultDatas);
        this.setResultCache(resultDatas);
    }

    /**
     * Returns the named entry, or shows the given tip and returns null when the entry is empty, so
     * callers only need a null-or-empty check.
     */
    private DynamicObjectCollection getEntryData(String entryName, String errorMsg) {
        DynamicObjectCollection conditionData = this.getModel().getEntryEntity(entryName);
        if (SWCObjectUtils.isEmpty(conditionData) || conditionData.size() == 0) {
            this.getView().showTipNotification(errorMsg);
            return null;
        }
        return conditionData;
    }

    /**
     * Shows "hsas_datagradeentry" inside "contentpanel" as a child of this page, with this page's
     * id as the custom parameter "main_page". Each call opens a new child form.
     */
    private void openDataGradeSubTable() {
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("contentpanel");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("hsas_datagradeentry");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("main_page", this.getView().getPageId());
        this.getView().showForm(formShow);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Stores the new child's page id under this page's id. This mapping is how
        // checkGradeMandatoryField, checkDataGradeIsNull, conditionValTypeFirstChangeEvent and the
        // forwarded operations find the current table.
        pageCache.put(this.getView().getPageId(), formShow.getPageId());

    }

    /**
     * Only the condition type F7 is filtered; other F7 fields open unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "conditionvaltype":
                this.conditionValTypeF7Click(event);
                break;
        }

    }

    /**
     * Makes the type list single-select and limits it by match method. "2" allows decimal, amount
     * and integer, "5" adds date to those, and "1", "3" and "4" allow decimal, amount, text,
     * integer and date. An empty or unknown code adds no filter.
     */
    private void conditionValTypeF7Click(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.setMultiSelect(false);
        String matchMethod =
                (String)this.getModel().getValue("matchmethod");
        if (SWCStringUtils.equals(matchMethod, "2")) {
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (SWCStringUtils.equals(matchMethod, "5")) {
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (SWCStringUtils.equals(matchMethod, "1")) {
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.TEXT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (SWCStringUtils.equals(matchMethod, "4")
                || SWCStringUtils.equals(matchMethod, "3")) {
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.TEXT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * Publishes the condition rows as a JSON array. Each object holds only the fields the row has:
     * the current-locale name, the type number, description and id, accuracy, length, currency id
     * with its "amtprecision", and condition id. An empty entry returns without writing, so the
     * last published array stays.
     */
    private void setConditionCache(DynamicObjectCollection conditionDatas) {
        if (SWCObjectUtils.isEmpty(conditionDatas) || conditionDatas.size() == 0) {
            return;
        }

        int size = conditionDatas.size();
        JSONArray dataArray = new JSONArray(size);
        DataGradeHelper helper = new DataGradeHelper();
        for (DynamicObject conditionObj : conditionDatas) {
            JSONObject jsonObj = new JSONObject();
            Object nameObj = conditionObj.get("conditionitemname");

            if (!SWCObjectUtils.isEmpty(nameObj)) {
                OrmLocaleValue localObj = (OrmLocaleValue)nameObj;
                String conditionName = localObj.getLocaleValue();
                jsonObj.put("conditionitemname", conditionName);
            }
            DynamicObject valTypeObj =
                    conditionObj.getDynamicObject("conditionvaltype");
            if (!SWCObjectUtils.isEmpty(valTypeObj)) {
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                jsonObj.put("number", number);
                jsonObj.put("valueType", valueType);
                String id = valTypeObj.getString("id");
                jsonObj.put("conditionvaltype", id);
            }

            Object accuracyObj = conditionObj.get("conditionaccuracy");
            if (!SWCObjectUtils.isEmpty(accuracyObj)) {
                String accuracy = (String)accuracyObj;
                jsonObj.put("conditionaccuracy", accuracy);
            }
            Object lengthObj = conditionObj.get("conditionlength");
            if (!SWCObjectUtils.isEmpty(lengthObj)) {
                // conditionlength is unboxed to int, so only non-empty values reach this cast.
                int length = (int)lengthObj;
                jsonObj.put("conditionlength", length);
            }
            DynamicObject currencyObj =
                    conditionObj.getDynamicObject("conditioncurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                Integer amtPrecision = currencyObj.getInt("amtprecision");
                String id = currencyObj.getString("id");
                jsonObj.put("conditioncurrency", id);
                jsonObj.put("amtPrecision", amtPrecision);
            }
            Object conditionIdObj = conditionObj.get("conditionid");
            if (!SWCObjectUtils.isEmpty(conditionIdObj)) {
                String conditionId = (String)conditionIdObj;
                jsonObj.put("conditionid", conditionId);
            }
            dataArray.add(jsonObj);
        }

        // The same JSON is stored twice: under the fixed page-cache key "conditiondatas" and in
        // the shared app cache under this page's id plus "_conditionentry".
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("conditiondatas", dataArray.toJSONString());

        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String pageId = this.getView().getPageId();
        appCache.put(pageId + "_conditionentry", dataArray.toJSONString());

    }

    /**
     * Result-entry version of setConditionCache. It also carries "resultdefaultval" when set and
     * publishes under "resultdatas" in the page cache and "_resultentry" in the app cache.
     */
    private void setResultCache(DynamicObjectCollection resultDatas) {
        if (SWCObjectUtils.isEmpty(resultDatas) || resultDatas.size() == 0) {
            return;
        }
        int size = resultDatas.size();
        JSONArray dataArray = new JSONArray(size);
        DataGradeHelper helper = new DataGradeHelper();
        for (DynamicObject resultObj : resultDatas) {
            JSONObject jsonObj = new JSONObject();
            Object nameObj = resultObj.get("resultitemname");

            if (!SWCObjectUtils.isEmpty(nameObj)) {
                OrmLocaleValue localObj = (OrmLocaleValue)nameObj;
                String resultName = localObj.getLocaleValue();
                jsonObj.put("resultitemname", resultName);
            }
            DynamicObject valTypeObj =
                    resultObj.getDynamicObject("resultvaltype");
            if (!SWCObjectUtils.isEmpty(valTypeObj)) {
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                jsonObj.put("number", number);
                jsonObj.put("valueType", valueType);
                String id = valTypeObj.getString("id");
                jsonObj.put("resultvaltype", id);
            }

            Object accuracyObj = resultObj.get("resultaccuracy");
            if (!SWCObjectUtils.isEmpty(accuracyObj)) {
                String accuracy = (String)accuracyObj;
                jsonObj.put("resultaccuracy", accuracy);
            }
            Object lengthObj = resultObj.get("resultlength");
            if (!SWCObjectUtils.isEmpty(lengthObj)) {
                int length = (int)lengthObj;
                jsonObj.put("resultlength", length);
            }
            DynamicObject currencyObj =
                    resultObj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                Integer amtPrecision = currencyObj.getInt("amtprecision");
                String id = currencyObj.getString("id");
                jsonObj.put("resultcurrency", id);
                jsonObj.put("amtPrecision", amtPrecision);
            }
            Object resultIdObj = resultObj.get("resultid");
            if (!SWCObjectUtils.isEmpty(resultIdObj)) {
                String resultId = (String)resultIdObj;
                jsonObj.put("resultid", resultId);
            }
            Object defValObj = resultObj.get("resultdefaultval");
            if (!SWCObjectUtils.isEmpty(defValObj)) {
                String defVal = (String)defValObj;
                jsonObj.put("resultdefaultval", defVal);
            }
            dataArray.add(jsonObj);
        }

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("resultdatas", dataArray.toJSONString());

        ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
        String pageId = this.getView().getPageId();
        appCache.put(pageId + "_resultentry", dataArray.toJSONString());

    }

    /**
     * Records the snapshot of grade columns: for each condition and then each result, the column
     * id "condition-<type>-<id>" or "result-<type>-<id>" followed by the row name.
     * isNeedUpdateGrade rebuilds this list in the same order and compares by position, so both
     * builders must keep the same format.
     */
    protected void setConditionAndResultFieldInfo(DynamicObjectCollection conditionDatas,
            DynamicObjectCollection resultDatas) {
        List<String> fieldInfo = new ArrayList<String>(10);
        DataGradeHelper helper = new DataGradeHelper();
        if (conditionDatas != null && conditionDatas.size() > 0) {
            for (DynamicObject dataObj : conditionDatas) {
                String id = dataObj.getString("conditionid");
                DynamicObject valTypeObj =
                        dataObj.getDynamicObject("conditionvaltype");
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                fieldInfo.add("condition-" + valueType + "-" + id);
                String fieldName = dataObj.getString("conditionitemname");
                fieldInfo.add(fieldName);
            }
        }
        if (resultDatas != null && resultDatas.size() > 0) {
            for (DynamicObject dataObj : resultDatas) {
                String id = dataObj.getString("resultid");
                DynamicObject valTypeObj =
                        dataObj.getDynamicObject("resultvaltype");
                String number = valTypeObj.getString("number");
                String valueType = helper.getValueTypeDesc(number);
                fieldInfo.add("result-" + valueType + "-" + id);
                String fieldName = dataObj.getString("resultitemname");
                fieldInfo.add(fieldName);
            }
        }

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Stored under a fixed key in this page's cache, so each call replaces the previous
        // snapshot.
        pageCache.put("conditionAndResultFieldInfo", fieldInfo);

    }

}
