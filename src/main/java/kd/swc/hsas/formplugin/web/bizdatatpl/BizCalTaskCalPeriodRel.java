/*
 * Shows business data records tied to a calculation task as a list with two computed columns: a
 * post-calculation handling type and the linked salary items. getEntityType clones the bill form's
 * entity type and adds both text fields to the clone. onGetControl swaps the "billlistap" control
 * for a custom bill list built on that clone. beforeCreateListColumns places the new columns, and
 * the data provider fills them for each page by querying payroll tasks, calculation persons and
 * calculation tables. entityId is written in getEntityType and read later by the provider, so
 * getEntityType must have run before any page loads.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.web.bizdatatpl.rel.CalBizDataRelEntityTypeBillList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 关联核算任务 计算周期
 */
public class BizCalTaskCalPeriodRel extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(BizCalTaskCalPeriodRel.class);

    /**
     * Key of the template list control that createBillList replaces with the custom list.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    /**
     * Cached so that repeated onGetControl calls for the same key return one instance, which is
     * spliced into the control tree only once.
     */
    private CalBizDataRelEntityTypeBillList billList;
    /**
     * Set as a side effect of getEntityType; the data provider uses it to query the source entity.
     */
    private String entityId;

    @Override
    public void afterBindData(EventObject eventObject) {
        // 设置按钮不可见
        this.getView().setVisible(Boolean.FALSE, new String[] { "btnok", "btcancel" });
        //增加[我知道了]按钮
        ButtonAp btiknow = new ButtonAp();
        // The parent id equals the panel id set below, so the button is placed inside the rebuilt
        // panel.
        btiknow.setParentId("flexpanelap2");
        btiknow.setKey("btiknow");
        btiknow.setName(new LocaleString(ResManager.loadKDString("我知道了", "BizCalTaskCalPeriodRel_1", "swc-hsas-formplugin", new Object[0])));

        // The panel is rebuilt in code with this one button and sent to the view through
        // updateControlMetadata.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("flexpanelap2");
        flexPanelAp.setKey("flexpanelap2");
        flexPanelAp.getItems().add(btiknow);
        flexPanelAp.setAlignContent("center");

        // 更新面板元数据
        this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());


    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // The added button gets a Button bound to this view with this plugin as its click
        // listener, so click() receives its events.
        if(args.getKey().equals("btiknow")){
            Button btiknow = new Button();
            btiknow.setKey(args.getKey());
            btiknow.setView(this.getView());
            btiknow.addClickListener(this);
            args.setControl(btiknow);
        }
        String key = args.getKey();
        Control control = null;
        // Only the list key gets a replacement; for other keys args keeps its control, including
        // the button set above.
        if (KEY_BILL_LIST_AP.equals(key)) {
            control = this.createBillList(key);
        }
        if (control != null) {
            // 替换掉模板里默认的基础列表
            args.setControl(control);
        }
    }

    /**
     * 创建普通单据列表控件
     * @return
     */
    private BillList createBillList(String key) {
        // Returning the cached list keeps the control tree and the returned control the same
        // object.
        if (billList != null) {
            return billList;
        }
        ListView view = (ListView) getView();
        // Built on the cloned entity type, so the list knows the two added fields.
        billList = new CalBizDataRelEntityTypeBillList(this.getEntityType());
        billList.setKey(key);
        billList.setEntityId(view.getBillFormId());
        billList.setBillFormId(view.getBillFormId());
        billList.setView(view);
        // Swapping the control into the root container's items puts the custom list in the view's
        // control tree.
        Container container = (Container) this.getView().getRootControl();
        List<Control> items = container.getItems();
        // 替换为普通单据列表
        replaceBillList(items, billList);
        return billList;
    }

    /**
     * Depth-first walk: a match is replaced and ends only the current level, and non-matching
     * containers are searched recursively. If no key matches, nothing changes.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control)evt.getSource()).getKey();
        // The added button only closes the view.
        if(btnKey.equals("btiknow")){
            this.getView().close();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        super.getEntityType(eventArgs);
        // The model gets the extended clone, so list rows carry the aftercaltype and salaryitem
        // fields.
        eventArgs.setNewEntityType(this.getEntityType());
    }

    /**
     * 获取新的实体对象---新增列的时候需要
     * @return
     */
    private MainEntityType getEntityType() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // Stores the form id for the data provider's later query of the same entity.
        this.entityId = listShowParameter.getBillFormId();
        //获取原实体对象
        MainEntityType migrationEntityType = EntityMetadataCache.getDataEntityType(entityId);
        //需要克隆一份正式的数据实体，避免影响原有单据
        MainEntityType cloneEntityType = null;
        try {
            // addBillColumnProp mutates the type it gets, so it works on a clone and leaves the
            // cached metadata unchanged.
            cloneEntityType = (MainEntityType) migrationEntityType.clone();
        } catch (CloneNotSupportedException e) {
            logger.error("getNewEntityType: ", e);
        }

        // If cloning fails, the unmodified type is returned and the two extra fields are not
        // added.
        if (cloneEntityType == null) {
            return migrationEntityType;
        }

        this.addBillColumnProp(cloneEntityType);
        return cloneEntityType;
    }


    /**
     * 增加单据列的字段
     * @param cloneEntityType
     */
    private void addBillColumnProp(DynamicObjectType cloneEntityType) {
        // The property names must match the list column keys and the names written in getData.
        // Lengths are 120 for the type label and 200 for the joined salary item names.
        TextProp textProp = new TextProp();

        textProp.setName("aftercaltype");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("核算后处理类型", "BizCalTaskCalPeriodRel_0",
            "swc-hsas-formplugin", new Object[0])));
        textProp.setMaxLenth(120);
        cloneEntityType.addProperty(textProp);

        TextProp textProp2 = new TextProp();
        textProp2.setName("salaryitem");
        textProp2.setDisplayName(new LocaleString(ResManager.loadKDString("薪酬项目", "BizCalTaskCalPeriodRel_2",
            "swc-hsas-formplugin", new Object[0])));
        textProp2.setMaxLenth(200);
        cloneEntityType.addProperty(textProp2);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 在原有列中插入核算后处理类型、薪酬项目列
        List<IListColumn> listColumns = args.getListColumns();

        // Seq 6 and 7 are set, but the on-screen order comes from the list built below.
        ListColumn afterCalType = new ListColumn();
        afterCalType.setCaption(new LocaleString(ResManager.loadKDString("核算后处理类型",
            "BizCalTaskCalPeriodRel_0", "swc-hsas-formplugin", new Object[0])));
        afterCalType.setKey("aftercaltype");
        afterCalType.setListFieldKey("aftercaltype");
        afterCalType.setSeq(6);
        afterCalType.setColumnFilter(true);

        ListColumn salaryItem = new ListColumn();
        salaryItem.setCaption(new LocaleString(ResManager.loadKDString("薪酬项目",
            "BizCalTaskCalPeriodRel_2", "swc-hsas-formplugin", new Object[0])));
        salaryItem.setKey("salaryitem");
        salaryItem.setListFieldKey("salaryitem");
        salaryItem.setSeq(7);
        salaryItem.setVisible(1);

        List<IListColumn> oldListColumns = new ArrayList<>(10);
        // The custom pageType parameter decides which template columns are kept.
        String pageType  = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        // Needs at least five incoming columns, or get() throws. For "bizDataRecord" the result is
        // c0,c1,c2,c3,aftercaltype,c4,salaryitem; otherwise c1 is left out:
        // c0,c2,c3,aftercaltype,c4,salaryitem. Columns after c4 are dropped in both cases.
        if(SWCStringUtils.equals("bizDataRecord", pageType)){
            oldListColumns.add(listColumns.get(0));
            oldListColumns.add(listColumns.get(1));
            oldListColumns.add(listColumns.get(2));
            oldListColumns.add(listColumns.get(3));
            oldListColumns.add(afterCalType);
            oldListColumns.add(listColumns.get(4));
            oldListColumns.add(salaryItem);
            args.setListColumns(oldListColumns);
        }else {
            oldListColumns.add(listColumns.get(0));
            oldListColumns.add(listColumns.get(2));
            oldListColumns.add(listColumns.get(3));
            oldListColumns.add(afterCalType);
            oldListColumns.add(listColumns.get(4));
            oldListColumns.add(salaryItem);
            args.setListColumns(oldListColumns);
        }

    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int startIndex, int limit) {
                // Fetches the page from the default provider; the extra fields are filled in
                // afterwards.
                DynamicObjectCollection dataList = super.getData(startIndex, limit);

                // An empty page is returned at once, skipping all queries.
                if(dataList.size() == 0){
                    return dataList;
                }

                DynamicObjectType dt = dataList.getDynamicObjectType();
                // Adds the two properties to this page's row type so that set() on aftercaltype
                // and salaryitem has fields to write.
                BizCalTaskCalPeriodRel.this.addBillColumnProp(dt);

                // 获取单据id与核算任务id
                List<Long> idList = new ArrayList<>(dataList.size());
                // A set removes repeated task ids, so each task is queried once.
                Set<Long> calTaskIdSet = new HashSet<>(16);
                for (DynamicObject tmpDo : dataList) {
                    idList.add(tmpDo.getLong("id"));
                    calTaskIdSet.add(tmpDo.getLong("caltask.id"));
                }

                Map<Long, String> afterCalTypeMap = this.getAfterCalType(calTaskIdSet);

                // 薪酬项目
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(BizCalTaskCalPeriodRel.this.entityId);
                // Re-reads the page's records for the person, business item and consumption flag
                // used to find salary items.
                String selectProperties = "id,calpersonid,bizitem.id,actualcomsume";
                QFilter filter = new QFilter("id", "in", idList);
                DynamicObjectCollection dataCols = serviceHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter});

                Map<Long, String> itemRelMap = getBsItemRelSlItemMap(dataCols);
                String salaryItem = null;

                for (DynamicObject tmpDo : dataList) {
                    // Every row gets a value here; it is null when its task was not found in the
                    // payroll task query.
                    tmpDo.set("aftercaltype", afterCalTypeMap.get(tmpDo.getLong("caltask.id")));
                    salaryItem = itemRelMap.get(tmpDo.getLong("id"));
                    // salaryitem is written only when a match was found, so unmatched rows keep
                    // their default.
                    if(salaryItem != null){
                        tmpDo.set("salaryitem", salaryItem);
                    }
                }

                return dataList;
            }

            /**
             * id --》salaryItems
             * @param dataCols
             * @return
             */
            private Map<Long, String> getBsItemRelSlItemMap(DynamicObjectCollection dataCols) {
                // Only records whose actualcomsume is "1" are considered. Each is keyed as
                // calpersonid@bizitemid: record 10 with person 5 and item 7 maps to "5@7".
                Set<Long> bsItemSet = new HashSet<>(16);
                List<Long> calPersonIdList = new ArrayList<>(10);

                Map<Long, String> idRelMap = new HashMap<>(16);

                for (DynamicObject dob:dataCols) {
                    if(!"1".equals(dob.getString("actualcomsume"))){
                        continue;
                    }
                    bsItemSet.add(dob.getLong("bizitem.id"));
                    calPersonIdList.add(dob.getLong("calpersonid"));
                    idRelMap.put(dob.getLong("id"), dob.getLong("calpersonid") + "@" +dob.getLong("bizitem.id"));
                }
                // 通过calPersonIdList找到calTable
                SWCDataServiceHelper calPersonHelp = new SWCDataServiceHelper("hsas_calperson");
                QFilter calPersonFilter = new QFilter("id","in",calPersonIdList);
                // Persons lead to their calculation result ids, which are used as calculation
                // table ids below.
                DynamicObjectCollection calPersonDataCols = calPersonHelp.queryOriginalCollection("id,calresultid", new QFilter[]{calPersonFilter});

                Set<Long> calTableIdSet = calPersonDataCols.stream().map(r->r.getLong("calresultid")).collect(Collectors.toSet());

                // The same helper is pointed at the calculation table entity.
                calPersonHelp.setEntityName("hsas_caltable");

                QFilter calTableFilter = new QFilter("id","in",calTableIdSet);
                // Limits table entries to the business items of the considered records.
                calTableFilter.and("hsas_calslbsrelentry.bsitem.id","in",bsItemSet);
                String selectProperties = "id,calpersonid,hsas_calslbsrelentry.bsitem.id,hsas_calslbsrelentry.slitem.name";

                DynamicObjectCollection calTableDataCols = calPersonHelp.queryOriginalCollection(selectProperties, new QFilter[]{calTableFilter});

                if(calTableDataCols.size() == 0){
                    return new HashMap<>(0);
                }

                // 员工id + 业务数据项目id --》薪酬项目 group
                Map<String, List<DynamicObject>> calSalaryMap = calTableDataCols.stream()
                    .collect(Collectors.groupingBy(cal->cal.getLong("calpersonid") + "@" +cal.getLong("hsas_calslbsrelentry.bsitem.id")));

                Map<Long, String> itemRelMap = new HashMap<>(16);
                List<DynamicObject> list = null;
                Set<String> salaryItemSet = null;
                for (Map.Entry<Long, String> logEntry:idRelMap.entrySet()) {
                    // Records whose key has no table rows get no entry and keep an empty salary
                    // item.
                    list = calSalaryMap.get(logEntry.getValue());
                    if(list == null || list.size() == 0){
                        continue;
                    }
                    // ID --》 薪酬项目
                    salaryItemSet = list.stream().map(l->l.getString("hsas_calslbsrelentry.slitem.name")).collect(Collectors.toSet());
                    itemRelMap.put(logEntry.getKey(), String.join("、",salaryItemSet));
                }
                return itemRelMap;
            }

            private Map<Long, String> getAfterCalType(Set<Long> calTaskIdSet) {
                // No task ids means no query and an empty map.
                if(calTaskIdSet.size() == 0){
                    return new HashMap<>(0);
                }

                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                QFilter filter = new QFilter("id", "in", calTaskIdSet);
                String selectProperties = "id,payrollscenev.aftercaltype";
                DynamicObjectCollection dataList = helper.queryOriginalCollection(selectProperties, new QFilter[]{filter});
                String afterCalTypeSetYes =
                    ResManager.loadKDString("薪资发放", "BizCalTaskCalPeriodRel_3", "swc-hsas-formplugin", new Object[0]);
                String afterCalTypeSetNo = ResManager
                    .loadKDString("非薪资发放", "BizCalTaskCalPeriodRel_4", "swc-hsas-formplugin", new Object[0]);

                Map<Long, String> afterCalTypeMap = new HashMap<>(dataList.size());

                for (DynamicObject dob:dataList) {
                    // A scene value of "1" gets the first label; any other value, null included,
                    // gets the second.
                    if ("1".equals(dob.getString("payrollscenev.aftercaltype"))) {
                        afterCalTypeMap.put(dob.getLong("id"), afterCalTypeSetYes);
                    } else {
                        afterCalTypeMap.put(dob.getLong("id"), afterCalTypeSetNo);
                    }
                }

                return afterCalTypeMap;
            }
        });
    }

}
