/*
 * Builds an entry grid entirely at runtime: seventeen accumulator-result columns that are neither
 * stored fields nor designed controls are added to the entity model, the client layout and the
 * server-side control set. getEntityType clones the form's entity type and registers one
 * non-persisted property per column on the entry named entryentity, so the data model can hold
 * values for them. loadCustomControlMetas sends the column layout built by createEntryAp to the
 * client, beforeBindData attaches the matching runtime controls to the grid, and onGetControl
 * answers lookups for any column key with a freshly wired edit control. The same keys appear in
 * ROW_IDS, registDynamicProps, createEntryAp and createGetControl and must stay in step, or a
 * column ends up without a property, a layout field or a control.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Keeps no per-instance state: each hook rebuilds what it needs from the constants and the runtime
 * metadata of hsas_accresultlist, so hooks can run in any order the form calls them without
 * sharing objects.
 */
public class AccResultListEntryPlugin extends SWCDataBaseEdit {

    /**
     * Key of the entry that receives the properties, the client columns and the runtime controls;
     * registDynamicProps looks the entry up by this key and casts it, so a form entity without
     * this entry would leave the lookup empty and fail at the first property registration.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Resource project passed to every ResManager.loadKDString call, so all column captions come
     * from this module's localized resources.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Keys of all seventeen dynamic columns, consulted by isDynamicRowId to decide which control
     * lookups this plugin answers; the same keys name the registered properties and layout fields,
     * and each one is already lowercase.
     */
    private static final String[] ROW_IDS = {"employee.person.number", "salaryfile.number", "employee.person.name", "acc.number", "acc.name", "instancenum", "startdate"
            , "enddate", "currency.name", "resultvalue", "dimension1", "dimension2", "dimension3", "dimension4", "dimension5", "adjustamount", "adjustreason"};

    /**
     * Sends the client the column layout for the grid: the layout comes from createEntryAp over
     * the runtime metadata, is rendered through createControl, and only its columns part is
     * forwarded under the entry key.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs event) {
        // The base class runs first, so any metas it adds precede the entry columns in the event's
        // item list.
        super.loadCustomControlMetas(event);
        // Resolves the entity number to its id and then loads the runtime entity metadata; the
        // text and date field definitions built in createEntryAp are linked to this object.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_accresultlist", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = this.createEntryAp(entityMetadata);
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the columns part of the generated control description is kept; the id tells the
        // client which grid those columns belong to.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        event.getItems().add(mapEntry);
    }

    // Registers the dynamic entry properties on a copy of the original entity type
    public void getEntityType(GetEntityTypeEventArgs event) {
        // The original type is left as it is: properties go onto a clone, and the event is told to
        // use the clone as the form's entity type.
        MainEntityType oldMainType = event.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // A clone failure is rethrown unchecked as a KDException carrying the cause, so the
            // hook fails instead of returning without a new type set.
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()));
        }
        // Registration happens before the clone is handed to the event, so the type the event
        // receives already contains all seventeen columns.
        this.registDynamicProps(newMainType);
        event.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        String key = event.getKey();
        // Only keys from ROW_IDS are answered here; any other key leaves the event's control unset
        // by this plugin.
        if (this.isDynamicRowId(key)) {
            this.createGetControl(event, key);
        }
    }

    /**
     * Before data is bound, a runtime control for every column is added to the grid's items so the
     * grid holds an edit for each dynamic field.
     */
    @Override
    public void beforeBindData(EventObject event) {
        // The cast requires the control registered under the entry key to be an EntryGrid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        List<Control> allControls = getControls();
        // getControls always returns a list, so this guard only returns early when the built
        // layout yields no controls.
        if (allControls == null || allControls.size() == 0) {
            return;
        }
        for (Control control : allControls) {
            // Each control is given the current view before being added, because the controls come
            // from a fresh layout build rather than from this view.
            control.setView(getView());
            entryGrid.getItems().add(control);
        }
    }

    /**
     * Builds the runtime controls for the grid by creating a new entry layout from the runtime
     * metadata, turning it into a runtime container and copying that container's child controls
     * into a new list; each call reads the metadata again and creates new control objects.
     */
    private List<Control> getControls() {
        List<Control> allControls = new ArrayList<>(10);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_accresultlist", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp dynamicEntryAp = this.createEntryAp(entityMetadata);
        // The runtime control built from an entry layout is cast to Container to reach its child
        // field edits.
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            allControls.add(fieldEdit);
        }
        return allControls;
    }

    /**
     * Picks the edit type from the column key: twelve keys get text edits, instancenum an integer
     * edit, the two dates a date edit and the two amount keys a decimal edit, which covers all
     * seventeen ROW_IDS entries. For example acc.name matches the first branch and leads to
     * createTextControl; a key in none of the branches leaves the event without a control.
     */
    private void createGetControl(OnGetControlArgs args, String key) {
        if (SWCStringUtils.equals("employee.person.number", key) || SWCStringUtils.equals("salaryfile.number", key) || SWCStringUtils.equals("employee.person.name", key)
                || SWCStringUtils.equals("acc.number", key) || SWCStringUtils.equals("acc.name", key) || SWCStringUtils.equals("currency.name", key)
                || SWCStringUtils.equals("dimension1", key) || SWCStringUtils.equals("dimension2", key) || SWCStringUtils.equals("dimension3", key)
                || SWCStringUtils.equals("dimension4", key) || SWCStringUtils.equals("dimension5", key) || SWCStringUtils.equals("adjustreason", key)) {
            this.createTextControl(args, key);
        } else if (SWCStringUtils.equals("instancenum", key)) {
            this.createIntegerControl(args, key);
        } else if (SWCStringUtils.equals("startdate", key) || SWCStringUtils.equals("enddate", key)) {
            this.createDateControl(args, key);
        } else if (SWCStringUtils.equals("resultvalue", key) || SWCStringUtils.equals("adjustamount", key)) {
            this.createBigDecimalControl(args, key);
        }
    }

    /**
     * Creates a text edit whose key and field key both equal the column key, places it in the
     * entry, wires it to the current view and model, and hands it back through the event.
     */
    private void createTextControl(OnGetControlArgs args, String key) {
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setEntryKey(KEY_ENTRYENTITY);
        textEdit.setView(this.getView());
        textEdit.setFieldKey(key);
        textEdit.setModel(this.getView().getModel());
        args.setControl(textEdit);
    }

    /**
     * Same wiring as createTextControl but with an integer edit; only instancenum reaches it.
     */
    private void createIntegerControl(OnGetControlArgs args, String key) {
        IntegerEdit integerEdit = new IntegerEdit();
        integerEdit.setKey(key);
        integerEdit.setEntryKey(KEY_ENTRYENTITY);
        integerEdit.setView(this.getView());
        // Lowercasing leaves every ROW_IDS key unchanged, since all are already lowercase, so the
        // field key equals the property name registered for the column.
        integerEdit.setFieldKey(key.toLowerCase());
        integerEdit.setModel(this.getView().getModel());
        args.setControl(integerEdit);
    }

    /**
     * Date edit for startdate and enddate, wired like the other edits.
     */
    private void createDateControl(OnGetControlArgs args, String key) {
        DateEdit dateEdit = new DateEdit();
        dateEdit.setKey(key);
        dateEdit.setEntryKey(KEY_ENTRYENTITY);
        dateEdit.setView(this.getView());
        dateEdit.setFieldKey(key.toLowerCase());
        dateEdit.setModel(this.getView().getModel());
        args.setControl(dateEdit);
    }

    /**
     * Decimal edit for resultvalue and adjustamount, wired like the others; the edit itself sets
     * no scale or precision.
     */
    private void createBigDecimalControl(OnGetControlArgs args, String key) {
        DecimalEdit decimalEdit = new DecimalEdit();
        decimalEdit.setKey(key);
        decimalEdit.setEntryKey(KEY_ENTRYENTITY);
        decimalEdit.setView(this.getView());
        decimalEdit.setFieldKey(key.toLowerCase());
        decimalEdit.setModel(this.getView().getModel());
        args.setControl(decimalEdit);
    }

    /**
     * Linear scan over the seventeen keys that returns true at the first match found through
     * SWCStringUtils.equals and false after the whole array.
     */
    private boolean isDynamicRowId(String key) {
        for (String str : ROW_IDS) {
            if (SWCStringUtils.equals(str, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one property per column to the entry of the cloned type, in ROW_IDS order and with the
     * same keys as createEntryAp. Five calls pass mustInput true (employee.person.number,
     * acc.number, instancenum, adjustamount, adjustreason), the other text and decimal calls pass
     * false, and the two date properties leave the flag unset.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Finds the entry by key among all entities of the type and casts it; the result must be
        // an EntryType for the registrations below to succeed.
        EntryType entryType = (EntryType) (newMainType.getAllEntities().get(KEY_ENTRYENTITY));
        String id = "employee.person.number";
        // Each caption is the localized string for its resource key, with the literal text used
        // when no translation is found.
        String name = ResManager.loadKDString("工号", "AccResultListEntryPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, true);
        id = "salaryfile.number";
        name = ResManager.loadKDString("档案编号", "AccResultListEntryPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "employee.person.name";
        name = ResManager.loadKDString("姓名", "AccResultListEntryPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "acc.number";
        name = ResManager.loadKDString("累加器编码", "AccResultListEntryPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, true);
        id = "acc.name";
        name = ResManager.loadKDString("累加器名称", "AccResultListEntryPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "instancenum";
        name = ResManager.loadKDString("累加实例号", "AccResultListEntryPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createIntegerProperties(entryType, id, name, true);
        id = "startdate";
        name = ResManager.loadKDString("累加开始日期", "AccResultListEntryPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createDateProperties(entryType, id, name);
        id = "enddate";
        name = ResManager.loadKDString("累加结束日期", "AccResultListEntryPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createDateProperties(entryType, id, name);
        id = "currency.name";
        name = ResManager.loadKDString("币种", "AccResultListEntryPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "resultvalue";
        name = ResManager.loadKDString("累加结果值", "AccResultListEntryPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Both amount columns use scale 10; with the fixed precision 23 set in
        // createBigDecimalProperties, a value such as 1234567890123.0123456789, with 13 integer
        // and 10 fraction digits, is the widest that fits.
        this.createBigDecimalProperties(entryType, id, name, 10,false);
        id = "dimension1";
        name = ResManager.loadKDString("累加子维度1", "AccResultListEntryPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "dimension2";
        name = ResManager.loadKDString("累加子维度2", "AccResultListEntryPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "dimension3";
        name = ResManager.loadKDString("累加子维度3", "AccResultListEntryPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "dimension4";
        name = ResManager.loadKDString("累加子维度4", "AccResultListEntryPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "dimension5";
        name = ResManager.loadKDString("累加子维度5", "AccResultListEntryPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 50, false);
        id = "adjustamount";
        name = ResManager.loadKDString("调整值", "AccResultListEntryPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createBigDecimalProperties(entryType, id, name, 10, true);
        id = "adjustreason";
        name = ResManager.loadKDString("调整原因", "AccResultListEntryPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]);
        this.createTextProperties(entryType, id, name, 128, true);
    }

    /**
     * Builds a text property marked dbIgnore, so it has no database column and lives only in the
     * form's data model; it defaults to an empty string, allows null and is capped at maxLength,
     * for example 50 for the identifier and dimension columns.
     */
    private void createTextProperties(EntryType entryType, String id, String name, int maxLength,boolean mustInput) {
        TextProp textProp = new TextProp();
        textProp.setName(id);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDefaultValue("");
        textProp.setDbIgnore(true);
        textProp.setAlias(null);
        textProp.setMaxLenth(maxLength);
        textProp.setEnableNull(true);
        textProp.setFeatures(new Features().getValue());
        textProp.setMustInput(mustInput);
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * Integer property for instancenum: scale 0, no default value, nulls allowed and marked
     * dbIgnore like the other dynamic properties.
     */
    private void createIntegerProperties(EntryType entryType, String id, String name, boolean mustInput) {
        IntegerProp prop = new IntegerProp();
        prop.setName(id);
        prop.setDisplayName(new LocaleString(name));
        prop.setControlPropName("integerfield");
        prop.setDbIgnore(true);
        prop.setDefValue(null);
        prop.setEnableNull(true);
        prop.setScale(0);
        prop.setFeatures(new Features().getValue());
        prop.setMustInput(mustInput);
        entryType.registerSimpleProperty(prop);
    }

    /**
     * Date property marked dbIgnore and allowing null; it sets no default value and no required
     * flag.
     */
    private void createDateProperties(EntryType entryType, String id, String name) {
        DateProp dateProp = new DateProp();
        dateProp.setName(id);
        dateProp.setDisplayName(new LocaleString(name));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        dateProp.setEnableNull(true);
        dateProp.setFeatures(new Features().getValue());
        entryType.registerSimpleProperty(dateProp);
    }

    /**
     * Decimal property with fixed precision 23 and the caller's scale, allowing null, marked
     * dbIgnore and with zeroShow switched on.
     */
    private void createBigDecimalProperties(EntryType entryType, String id, String name, int accuracy,boolean mustInput) {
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
        decimalProp.setMustInput(mustInput);
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * Builds the entry layout: one EntryFieldAp per column, keyed exactly as the matching property
     * in registDynamicProps so each layout field binds to a registered property, and added in
     * ROW_IDS order.
     */
    private EntryAp createEntryAp(EntityMetadata entityMetadata) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);

        // A new EntryFieldAp is created for each column; reusing one object would put the same
        // item into the list more than once.
        EntryFieldAp fieldAp = new EntryFieldAp();
        String id = "employee.person.number";
        fieldAp.setKey(id);
        // Captions reuse the resource keys from registDynamicProps, so each column header shows
        // the same text as its property's display name.
        fieldAp.setName(new LocaleString(ResManager.loadKDString("工号", "AccResultListEntryPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "salaryfile.number";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("档案编号", "AccResultListEntryPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "employee.person.name";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("姓名", "AccResultListEntryPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "acc.number";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加器编码", "AccResultListEntryPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "acc.name";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加器名称", "AccResultListEntryPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "instancenum";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加实例号", "AccResultListEntryPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createIntegerField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "startdate";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加开始日期", "AccResultListEntryPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createDateField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "enddate";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加结束日期", "AccResultListEntryPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createDateField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "currency.name";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("币种", "AccResultListEntryPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "resultvalue";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加结果值", "AccResultListEntryPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createBigDecimalField(fieldAp, id, entityMetadata, 10);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "dimension1";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加子维度1", "AccResultListEntryPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "dimension2";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加子维度2", "AccResultListEntryPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "dimension3";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加子维度3", "AccResultListEntryPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "dimension4";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加子维度4", "AccResultListEntryPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "dimension5";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("累加子维度5", "AccResultListEntryPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "adjustamount";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("调整值", "AccResultListEntryPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createBigDecimalField(fieldAp, id, entityMetadata, 10);
        entryAp.getItems().add(fieldAp);

        fieldAp = new EntryFieldAp();
        id = "adjustreason";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("调整原因", "AccResultListEntryPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0])));
        this.createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        return entryAp;
    }

    /**
     * Attaches a text field definition to the layout field: id and key both equal the column key,
     * null is allowed, the locked-empty tip is an empty string, and the length limit and the
     * entity metadata come from the caller.
     */
    private void createTextField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata, int maxLength) {
        TextField field = new TextField();
        field.setId(id);
        field.setKey(id);
        field.setEnableNull(true);
        field.setLockedEmptyTip(new LocaleString(""));
        field.setMaxLength(maxLength);
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(new Features());
        fieldAp.setField(field);
    }

    /**
     * Integer field for instancenum with scale 0 and nulls allowed.
     */
    private void createIntegerField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata) {
        IntegerField field = new IntegerField();
        field.setKey(id);
        field.setEnableNull(true);
        field.setScale(0);
        field.setFeatures(new Features());
        fieldAp.setField(field);
    }

    /**
     * Date field for the two date columns with no default value, linked to the entity metadata and
     * allowing null.
     */
    private void createDateField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata) {
        DateField dateField = new DateField();
        dateField.setKey(id);
        dateField.setDefValue(null);
        dateField.setEntityMetadata(entityMetadata);
        dateField.setEnableNull(true);
        dateField.setFeatures(new Features());
        fieldAp.setField(dateField);
    }

    /**
     * Decimal field for the two amount columns using the same precision 23 and the caller's scale
     * as the registered property, so the layout and the model describe the number the same way.
     */
    private void createBigDecimalField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata, int accuracy) {
        DecimalField decimalField = new DecimalField();
        decimalField.setKey(id);
        decimalField.setEnableNull(true);
        decimalField.setScale(accuracy);
        decimalField.setPrecision(23);
        decimalField.setZeroShow(true);
        decimalField.setFeatures(new Features());
        fieldAp.setField(decimalField);
    }
}
