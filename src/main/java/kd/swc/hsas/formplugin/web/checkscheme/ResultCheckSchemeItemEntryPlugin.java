/*
 * Builds an entry grid whose columns are chosen at runtime by four Boolean flags in the "paramMap"
 * custom parameter, and keeps its rows in the "resultCheck" app cache under a key made from the
 * parent page id. loadCustomControlMetas sends the column layout to the client. getEntityType
 * registers matching properties on a cloned entity type. onGetControl and beforeBindData supply
 * server-side edit controls for those keys. createNewData rebuilds rows from the cache when the
 * form opens, and propertyChanged plus the delete and move-entry operations write the current rows
 * back under the same key. The key lists in createEntryApByJson, addDynamicFieldProp,
 * assembleDyFieldList, cacheEntryEntity and createGetControlByType have to stay in step, or values
 * fall out of the grid or the cache.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ResultCheckSchemeItemEntryPlugin extends SWCDataBaseEdit {

    //系统类型
    private static final String SYSTEM_TYPE = "swc-hsas-formplugin";

    /**
     * Status list handed to setLock for the itemid, itemtype, itemnumber and itemname columns in
     * createEntryApByJson, written there as the same literal; the other columns get an empty lock
     * string.
     */
    public static final String LOCK_STRING = "new,edit,view,submit,audit";

    /**
     * Reads paramMap from the show parameter and loads the runtime metadata of entity
     * "hsas_checkitementry". It builds the dynamic EntryAp from them and adds one item that
     * carries only the id "entryentity" and the generated column list, so the client grid shows
     * exactly the flagged columns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        super.loadCustomControlMetas(metasArgs);
        // The same paramMap is read again in getEntityType, createNewData, getControls and
        // cacheItemEntryData, so every step sees the same column set for one form instance.
        Map<String, Boolean> paramMap = (Map<String, Boolean>) ((FormShowParameter) metasArgs.getSource()).getCustomParam("paramMap");

        // The metadata id is resolved from the entity number first; each generated field is then
        // tied to this metadata.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_checkitementry", MetaCategory.Entity), MetaCategory.Entity);

        EntryAp entryAp = createEntryApByJson(paramMap, entityMetadata);

        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        metasArgs.getItems().add(mapEntry);
    }

    // registers the dynamic entry fields on a clone of the original entity type
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        // Working on a clone leaves the original entity type as it was; a clone failure is
        // rethrown as a KDException that keeps the cause and its message.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        Map<String, Boolean> paramMap = (Map<String, Boolean>) getView().getFormShowParameter().getCustomParam("paramMap");
        // Properties are registered under the same keys as the columns from createEntryApByJson,
        // so model values bind to the matching grid columns.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        addDynamicFieldProp(entryType, paramMap);
        args.setNewEntityType(newMainType);
    }

    /**
     * Only the dynamic column keys get a control from createGetControlByType; for any other key
     * args is left as it came in.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        this.createGetControlByType(args, key, this.getView());
    }

    /**
     * Attaches the runtime field controls of the dynamic entry to the "entryentity" grid before
     * data is bound, giving each one this view first.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        List<Control> allControls = this.getControls();
        // A null or empty control list leaves the grid's items unchanged.
        if (allControls != null && allControls.size() != 0) {
            Iterator controlIterator = allControls.iterator();
            while (controlIterator.hasNext()) {
                Control control = (Control) controlIterator.next();
                control.setView(this.getView());
                entryGrid.getItems().add(control);
            }
        }
    }

    /**
     * Fills a new data entity from the cached rows of the parent page. When the parent page id is
     * empty, or the cache holds no rows for it, the method returns without setting a data entity
     * on args.
     */
    public void createNewData(BizDataEventArgs args) {
        String parentPageId = this.getView().getParentView().getPageId();
        if (SWCStringUtils.isEmpty(parentPageId)) {
            return;
        }
        // Eight columns that are always present; a cached key is copied only if it is here or in
        // the enabled dynamic list. For example, a cached "yeargrowthless" is dropped when the
        // yeargrowth flag is now false.
        List<String> fixFieldList = Arrays.asList("workbenchshow", "itemid", "itemtype", "itemnumber", "itemname", "valueequals", "valueless", "valuebigger");
        Map<String, Boolean> paramMap = (Map<String, Boolean>) this.getView().getFormShowParameter().getCustomParam("paramMap");
        List<String> dyFieldList = assembleDyFieldList(paramMap);
        ISWCAppCache appCache = SWCAppCache.get("resultCheck");
        // Same key format as cacheEntryEntity, e.g. parent page id "p1" gives
        // "resultCheckItemEntry_p1", so this reads what the last cache write stored for that
        // parent.
        String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", parentPageId);
        List<Map<String, Object>> itemEntryList = (List<Map<String, Object>>) appCache.get(cacheKey, List.class);
        if (SWCListUtils.isEmpty(itemEntryList)) {
            return;
        }
        // The entity and its entry rows are built from the model's data entity type, so each row
        // has the "entryentity" row type.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        Iterator itemEntryIterator = itemEntryList.iterator();

        while (itemEntryIterator.hasNext()) {
            Map<String, Object> itemEntry = (Map<String, Object>) itemEntryIterator.next();
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            Iterator fieldIterator = itemEntry.entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) fieldIterator.next();
                if (fixFieldList.contains(entry.getKey()) || dyFieldList.contains(entry.getKey())) {
                    // The item type is stored as a display label. The code "SL", or the
                    // ResultCheckSchemeItemEntryPlugin_16 label itself, maps to that label; any
                    // other value maps to the _17 label. A null value becomes "null" through
                    // string concatenation and so maps to _17. Because the cache holds labels, a
                    // row saved with the _16 label reads back as the _16 label.
                    if (SWCStringUtils.equals("itemtype", (String) entry.getKey())) {
                        String itemTypeName = !SWCStringUtils.equals(entry.getValue() + "", "SL") && !SWCStringUtils.equals(entry.getValue() + "", ResManager.loadKDString("薪酬项目", "ResultCheckSchemeItemEntryPlugin_16", "swc-hsas-formplugin", new Object[0])) ? ResManager.loadKDString("业务项目", "ResultCheckSchemeItemEntryPlugin_17", "swc-hsas-formplugin", new Object[0]) : ResManager.loadKDString("薪酬项目", "ResultCheckSchemeItemEntryPlugin_16", "swc-hsas-formplugin", new Object[0]);
                        newRow.set((String) entry.getKey(), itemTypeName);
                    } else {
                        newRow.set((String) entry.getKey(), entry.getValue());
                    }
                }
            }
            rows.add(newRow);
        }
        // The filled entity replaces the one the framework would otherwise create.
        args.setDataEntity(dataEntity);
    }

    /**
     * Returns two field keys, "less" then "bigger", for each flag set to true. For example, only
     * chaingrowth true gives [chaingrowthless, chaingrowthbigger]; an empty map gives an empty
     * list.
     */
    private List<String> assembleDyFieldList(Map<String, Boolean> paramMap) {
        List<String> dyFieldList = new ArrayList<>(10);
        if (paramMap.size() > 0) {
            if (paramMap.get("chainincrease")) {
                dyFieldList.add("chainincreaseless");
                dyFieldList.add("chainincreasebigger");
            }

            if (paramMap.get("chaingrowth")) {
                dyFieldList.add("chaingrowthless");
                dyFieldList.add("chaingrowthbigger");
            }

            if (paramMap.get("yearincrease")) {
                dyFieldList.add("yearincreaseless");
                dyFieldList.add("yearincreasebigger");
            }

            if (paramMap.get("yeargrowth")) {
                dyFieldList.add("yeargrowthless");
                dyFieldList.add("yeargrowthbigger");
            }
        }
        return dyFieldList;
    }

    /**
     * Any field change rewrites the whole cached row list, so the cache follows each edit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        this.cacheItemEntryData();
    }

    /**
     * Deleting or moving entry rows changes which rows exist or their order, so after these three
     * operations the cache is rewritten to match the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "deleteentry") || SWCStringUtils.equals(operateKey, "moveentryup") || SWCStringUtils.equals(operateKey, "moveentrydown")) {
            this.cacheItemEntryData();
        }
    }

    /**
     * Collects the current grid rows, the parent page id and paramMap, which together decide the
     * cache key and which keys are written.
     */
    private void cacheItemEntryData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String parentPageId = this.getView().getParentView().getPageId();
        Map<String, Boolean> paramMap = (Map<String, Boolean>) this.getView().getFormShowParameter().getCustomParam("paramMap");
        this.cacheEntryEntity(parentPageId, entryEntity, paramMap);
    }

    /**
     * Writes one map per row, with the eight fixed keys plus two keys per flag that is true. For
     * example, two rows with only chainincrease true give two maps of ten keys each. An empty grid
     * stores an empty list rather than removing the key; createNewData then treats that list as
     * having no rows.
     */
    private void cacheEntryEntity(String parentPageId, DynamicObjectCollection entryEntity, Map<String, Boolean> paramMap) {
        List<Map<String, Object>> entryDataList = new ArrayList<>(10);
        if (entryEntity.size() > 0) {
            Iterator rowIterator = entryEntity.iterator();

            while (rowIterator.hasNext()) {
                DynamicObject dyObj = (DynamicObject) rowIterator.next();
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("itemid", dyObj.get("itemid"));
                dataMap.put("itemtype", dyObj.get("itemtype"));
                dataMap.put("itemnumber", dyObj.get("itemnumber"));
                dataMap.put("itemname", dyObj.get("itemname"));
                dataMap.put("workbenchshow", dyObj.get("workbenchshow"));
                dataMap.put("valueequals", dyObj.get("valueequals"));
                dataMap.put("valueless", dyObj.get("valueless"));
                dataMap.put("valuebigger", dyObj.get("valuebigger"));
                // Same flag test as assembleDyFieldList, so every key written here also passes the
                // filter in createNewData.
                if (paramMap.size() > 0) {
                    if (paramMap.get("chainincrease")) {
                        dataMap.put("chainincreaseless", dyObj.get("chainincreaseless"));
                        dataMap.put("chainincreasebigger", dyObj.get("chainincreasebigger"));
                    }

                    if (paramMap.get("chaingrowth")) {
                        dataMap.put("chaingrowthless", dyObj.get("chaingrowthless"));
                        dataMap.put("chaingrowthbigger", dyObj.get("chaingrowthbigger"));
                    }

                    if (paramMap.get("yearincrease")) {
                        dataMap.put("yearincreaseless", dyObj.get("yearincreaseless"));
                        dataMap.put("yearincreasebigger", dyObj.get("yearincreasebigger"));
                    }

                    if (paramMap.get("yeargrowth")) {
                        dataMap.put("yeargrowthless", dyObj.get("yeargrowthless"));
                        dataMap.put("yeargrowthbigger", dyObj.get("yeargrowthbigger"));
                    }
                }
                entryDataList.add(dataMap);
            }
        }
        ISWCAppCache appCache = SWCAppCache.get("resultCheck");
        String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", parentPageId);
        // Overwrites the earlier list under this key; the cache keeps only the latest snapshot.
        appCache.put(cacheKey, entryDataList);
    }

    /**
     * Registers one property per grid column: text properties, plus a Boolean property for
     * workbenchshow. The keys and flag pairs mirror createEntryApByJson. The itemid property takes
     * the literal display name "id".
     */
    private void addDynamicFieldProp(EntryType mainEntityType, Map<String, Boolean> paramMap) {
        createTextPro("itemid", "id", mainEntityType);
        createTextPro("itemtype", ResManager.loadKDString("项目类别", "ResultCheckSchemeItemEntryPlugin_0", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createTextPro("itemnumber", ResManager.loadKDString("项目编码", "ResultCheckSchemeItemEntryPlugin_1", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createTextPro("itemname", ResManager.loadKDString("项目名称", "ResultCheckSchemeItemEntryPlugin_2", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createCheckBoxPro("workbenchshow", ResManager.loadKDString("专员工作台跟踪", "ResultCheckSchemeItemEntryPlugin_3", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createTextPro("valueequals", ResManager.loadKDString("值 =", "ResultCheckSchemeItemEntryPlugin_4", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createTextPro("valueless", ResManager.loadKDString("值 <", "ResultCheckSchemeItemEntryPlugin_5", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        createTextPro("valuebigger", ResManager.loadKDString("值 >", "ResultCheckSchemeItemEntryPlugin_6", "swc-hsas-formplugin", new Object[0]), mainEntityType);
        if (paramMap.size() > 0) {
            if (paramMap.get("chainincrease")) {
                createTextPro("chainincreaseless", ResManager.loadKDString("环比增额 ≤", "ResultCheckSchemeItemEntryPlugin_8", "swc-hsas-formplugin", new Object[0]), mainEntityType);
                createTextPro("chainincreasebigger", ResManager.loadKDString("环比增额 ≥", "ResultCheckSchemeItemEntryPlugin_7", "swc-hsas-formplugin", new Object[0]), mainEntityType);
            }

            if (paramMap.get("chaingrowth")) {
                createTextPro("chaingrowthless", ResManager.loadKDString("环比增幅 ≤（%）", "ResultCheckSchemeItemEntryPlugin_10", "swc-hsas-formplugin", new Object[0]), mainEntityType);
                createTextPro("chaingrowthbigger", ResManager.loadKDString("环比增幅 ≥（%）", "ResultCheckSchemeItemEntryPlugin_9", "swc-hsas-formplugin", new Object[0]), mainEntityType);
            }

            if (paramMap.get("yearincrease")) {
                createTextPro("yearincreaseless", ResManager.loadKDString("同比增额 ≤", "ResultCheckSchemeItemEntryPlugin_12", "swc-hsas-formplugin", new Object[0]), mainEntityType);
                createTextPro("yearincreasebigger", ResManager.loadKDString("同比增额 ≥", "ResultCheckSchemeItemEntryPlugin_11", "swc-hsas-formplugin", new Object[0]), mainEntityType);
            }

            if (paramMap.get("yeargrowth")) {
                createTextPro("yeargrowthless", ResManager.loadKDString("同比增幅 ≤（%）", "ResultCheckSchemeItemEntryPlugin_14", "swc-hsas-formplugin", new Object[0]), mainEntityType);
                createTextPro("yeargrowthbigger", ResManager.loadKDString("同比增幅 ≥（%）", "ResultCheckSchemeItemEntryPlugin_13", "swc-hsas-formplugin", new Object[0]), mainEntityType);
            }
        }
    }

    /**
     * Returns a TextEdit bound to "entryentity" for each text column key and a FieldEdit for
     * workbenchshow. The hidden itemid column and any other key get no control. The keys are
     * already lower case, so setFieldKey receives them unchanged.
     */
    private void createGetControlByType(OnGetControlArgs args, String key, IFormView view) {

        List<String> textFieldList = Arrays.asList("itemtype", "itemnumber", "itemname", "valueequals", "valueless",
                "valuebigger", "chainincreasebigger", "chainincreaseless", "chaingrowthbigger", "chaingrowthless",
                "yearincreasebigger", "yearincreaseless", "yeargrowthbigger", "yeargrowthless");

        if (textFieldList.contains(key)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setEntryKey("entryentity");
            textEdit.setEntryControlKey("entryentity");
            textEdit.setView(view);
            textEdit.setFieldKey(key.toLowerCase());
            textEdit.setModel(view.getModel());
            args.setControl(textEdit);

        } else if (SWCStringUtils.equals(key, "workbenchshow")) {

            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setView(view);
            fieldEdit.setEntryKey("entryentity");
            fieldEdit.setEntryControlKey("entryentity");
            fieldEdit.setFieldKey(key.toLowerCase());
            fieldEdit.setModel(view.getModel());
            args.setControl(fieldEdit);
        }
    }

    /**
     * Builds the runtime container from the same metadata and paramMap that loadCustomControlMetas
     * uses; its child items are the field controls that beforeBindData adds to the grid.
     */
    private List<Control> getControls() {
        Map<String, Boolean> paramMap = (Map<String, Boolean>) getView().getFormShowParameter().getCustomParam("paramMap");

        List<Control> allControls = new ArrayList<>(10);

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_checkitementry", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp dynamicEntryAp = createEntryApByJson(paramMap, entityMetadata);

        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();

        allControls.addAll(fieldEdits);
        return allControls;
    }

    /**
     * Adds the columns in a fixed order: hidden itemid, then itemtype, itemnumber and itemname,
     * which carry the lock list, then the workbenchshow check box and the three value columns.
     * After those come the flagged pairs in the order chainincrease, chaingrowth, yearincrease,
     * yeargrowth, each as "less" then "bigger".
     */
    private EntryAp createEntryApByJson(Map<String, Boolean> paramMap, EntityMetadata entityMetadata) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // The only column created hidden; it carries the item id for the cache while not being
        // shown.
        createTextEntryFiledAp(entryAp, entityMetadata, "itemid", "id", "new,edit,view,submit,audit", true);
        createTextEntryFiledAp(entryAp, entityMetadata, "itemtype",
                ResManager.loadKDString("项目类别", "ResultCheckSchemeItemEntryPlugin_0", "swc-hsas-formplugin", new Object[0]),
                "new,edit,view,submit,audit", false);

        createTextEntryFiledAp(entryAp, entityMetadata, "itemnumber",
                ResManager.loadKDString("项目编码", "ResultCheckSchemeItemEntryPlugin_1", "swc-hsas-formplugin", new Object[0]),
                "new,edit,view,submit,audit", false);

        createTextEntryFiledAp(entryAp, entityMetadata, "itemname",
                ResManager.loadKDString("项目名称", "ResultCheckSchemeItemEntryPlugin_2", "swc-hsas-formplugin", new Object[0]),
                "new,edit,view,submit,audit", false);

        // Check box and threshold columns get an empty lock string, unlike the four item columns
        // above that receive the lock list.
        createCheckBoxEntryFiledAp(entryAp, entityMetadata, "workbenchshow",
                ResManager.loadKDString("专员工作台跟踪", "ResultCheckSchemeItemEntryPlugin_3", "swc-hsas-formplugin", new Object[0]), "");
        createTextEntryFiledAp(entryAp, entityMetadata, "valueequals",
                ResManager.loadKDString("值 =", "ResultCheckSchemeItemEntryPlugin_4", "swc-hsas-formplugin", new Object[0]), "", false);

        createTextEntryFiledAp(entryAp, entityMetadata, "valueless",
                ResManager.loadKDString("值 <", "ResultCheckSchemeItemEntryPlugin_5", "swc-hsas-formplugin", new Object[0]), "", false);

        createTextEntryFiledAp(entryAp, entityMetadata, "valuebigger",
                ResManager.loadKDString("值 >", "ResultCheckSchemeItemEntryPlugin_6", "swc-hsas-formplugin", new Object[0]), "", false);

        if (paramMap.size() > 0) {
            if (paramMap.get("chainincrease")) {
                createTextEntryFiledAp(entryAp, entityMetadata, "chainincreaseless",
                        ResManager.loadKDString("环比增额 ≤", "ResultCheckSchemeItemEntryPlugin_8", "swc-hsas-formplugin", new Object[0]),
                        "", false);

                createTextEntryFiledAp(entryAp, entityMetadata, "chainincreasebigger",
                        ResManager.loadKDString("环比增额 ≥", "ResultCheckSchemeItemEntryPlugin_7", "swc-hsas-formplugin", new Object[0]),
                        "", false);
            }

            if (paramMap.get("chaingrowth")) {
                createTextEntryFiledAp(entryAp, entityMetadata, "chaingrowthless",
                        ResManager.loadKDString("环比增幅 ≤（%）", "ResultCheckSchemeItemEntryPlugin_10", "swc-hsas-formplugin", new Object[0]),
                        "", false);

                createTextEntryFiledAp(entryAp, entityMetadata, "chaingrowthbigger",
                        ResManager.loadKDString("环比增幅 ≥（%）", "ResultCheckSchemeItemEntryPlugin_9", "swc-hsas-formplugin", new Object[0]),
                        "", false);
            }

            if (paramMap.get("yearincrease")) {
                createTextEntryFiledAp(entryAp, entityMetadata, "yearincreaseless",
                        ResManager.loadKDString("同比增额 ≤", "ResultCheckSchemeItemEntryPlugin_12", "swc-hsas-formplugin", new Object[0]),
                        "", false);

                createTextEntryFiledAp(entryAp, entityMetadata, "yearincreasebigger",
                        ResManager.loadKDString("同比增额 ≥", "ResultCheckSchemeItemEntryPlugin_11", "swc-hsas-formplugin", new Object[0]),
                        "", false);
            }

            if (paramMap.get("yeargrowth")) {
                createTextEntryFiledAp(entryAp, entityMetadata, "yeargrowthless",
                        ResManager.loadKDString("同比增幅 ≤（%）", "ResultCheckSchemeItemEntryPlugin_14", "swc-hsas-formplugin", new Object[0]),
                        "", false);

                createTextEntryFiledAp(entryAp, entityMetadata, "yeargrowthbigger",
                        ResManager.loadKDString("同比增幅 ≥（%）", "ResultCheckSchemeItemEntryPlugin_13", "swc-hsas-formplugin", new Object[0]),
                        "", false);
            }
        }

        return entryAp;
    }

    /**
     * Check box column: centred, never hidden, not nullable, and defaulting to false.
     */
    private static void createCheckBoxEntryFiledAp(EntryAp entryAp, EntityMetadata entityMetadata,
                                                   String key, String name, String lockString) {
        EntryFieldAp entryFieldAp = createEntryFieldAp(name, key, lockString, false, "center");
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setId(key);
        checkBoxField.setKey(key);
        checkBoxField.setEnableNull(false);
        checkBoxField.setDefValue(false);
        checkBoxField.setEntityMetadata(entityMetadata);
        entryFieldAp.setField(checkBoxField);
        entryAp.getItems().add(entryFieldAp);
    }

    /**
     * Text column: left aligned, not nullable, with an empty default value and an empty
     * locked-empty tip; hidden comes from the caller.
     */
    private static void createTextEntryFiledAp(EntryAp entryAp, EntityMetadata entityMetadata, String key, String name, String lockString, boolean hidden) {
        EntryFieldAp entryFieldAp = createEntryFieldAp(name, key, lockString, hidden, "left");
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        field.setEnableNull(false);
        field.setLockedEmptyTip(new LocaleString(""));
        field.setDefValue("");
        field.setEntityMetadata(entityMetadata);
        entryFieldAp.setField(field);
        entryAp.getItems().add(entryFieldAp);
    }

    /**
     * Registers a text property named by key, with an empty default value, dbIgnore set to true
     * and no alias. Values in these columns therefore reach other pages through the app cache that
     * cacheEntryEntity writes.
     */
    private static void createTextPro(String key, String name, EntityType newMainType) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDefaultValue("");
        textProp.setDbIgnore(true);
        textProp.setDefValue("");
        textProp.setAlias(null);
        newMainType.registerSimpleProperty(textProp);
    }

    /**
     * Registers the Boolean property for the check box column with the same settings as
     * createTextPro.
     */
    private static void createCheckBoxPro(String key, String name, EntityType newMainType) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(key);
        booleanProp.setDisplayName(new LocaleString(name));
        booleanProp.setDefaultValue("");
        booleanProp.setDbIgnore(true);
        booleanProp.setDefValue("");
        booleanProp.setAlias(null);
        newMainType.registerSimpleProperty(booleanProp);
    }

    /**
     * Shared appearance for every dynamic column: id and key are both the field key, the width is
     * "120", there is no hyperlink or quick add, and update events are enabled so edits in the
     * column raise the property changes that propertyChanged turns into cache writes.
     */
    public static EntryFieldAp createEntryFieldAp(String name, String key, String lockString, boolean hidden, String textAlign) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setKey(key);
        fieldAp.setBackColor("");
        fieldAp.setLock(lockString);
        fieldAp.setHidden(hidden);
        fieldAp.setHyperlink(false);
        fieldAp.setFireUpdEvt(true);
        fieldAp.setWidth(new LocaleString("120"));
        fieldAp.setTextAlign(textAlign);
        fieldAp.setQuickAddNew(false);
        return fieldAp;
    }
}
