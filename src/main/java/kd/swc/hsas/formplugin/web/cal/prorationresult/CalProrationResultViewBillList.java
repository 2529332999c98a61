/*
 * Shows the proration (segment) results of one payroll calculation task as a list, where each
 * person row from the base list becomes one row per proration result. The task id comes from the
 * form's custom parameter "payrolltaskdataid". setFilter limits rows to that task. beforeBindData
 * reads the task's calculation version, rule version and amount precision into fields, and the
 * data provider ProrationResultImpl passes these to ProrationResultService, so its results depend
 * on that bind step having run. The extra result columns are added in three places that must
 * agree: a cloned entity type, the list column definitions and each page's data type. All three
 * come from ProrationResultColEnum without RESULTCOVER. A custom list control replaces the
 * standard one so the list is built on the extended entity type.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.prorationresult.ProrationResultService;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 分段结果查看列表插件
 */
public class CalProrationResultViewBillList extends AbstractListPlugin  implements FilterContainerInitListener {
    private final Log log = LogFactory.getLog(CalProrationResultViewBillList.class);
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Key of the list control that initialize declares as custom and that onGetControl supplies
     * with a ProrationResultEntityTypeBillList.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String LABLE_PAYROLLGRP = "payrollgroupvalue";
    private static final String LABLE_CALSCENE = "calscenevalue";
    private static final String LABLE_CALTASKTYPE = "caltasktypevalue";
    private static final String LABEL_CALPERIOD = "calperiodvalue";
    private static final String LABEL_CALTASKNAME = "caltasknamevalue";
    /**
     * Clicking this icon opens the calculation request list. The caling icon is made visible only
     * while the task is being calculated.
     */
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    private static final String KEY_CALINGICON = "calingicon";


    /**
     * Both controls are hidden on every bind of this view.
     */
    private static final String SHOW_CURRENCY = "showcurrency";
    private static final String SMALL_K = "smallk";

    /**
     * 业务列表
     */
    private ProrationResultEntityTypeBillList billList;

    /**
     * Set in beforeBindData from the task record and read by the data provider. It stays null when
     * the task is not found.
     */
    private String calVersionNo;

    /**
     * Rule version id of the task, passed to the result service together with the version number.
     * It is null until beforeBindData finds the task.
     */
    private Long calRuleVid;

    /**
     * Amount precision of the payroll group's currency, passed unchanged to the result service. It
     * is 0 if the task was not found.
     */
    private int amtPrecision;

    private IFormView view;


    /**
     * Registering as filter listener makes the platform call filterContainerInit. Declaring
     * billlistap as a custom control makes it ask onGetControl for that control.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 绑定过滤面板
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        // 注册自定义控件
        getView().addCustomControls(new String[]{KEY_BILL_LIST_AP});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are exactly the three keys that click() handles. Other clicks fall through to its
        // default branch.
        this.addClickListeners(new String[]{LABLE_PAYROLLGRP, LABLE_CALSCENE, KEY_CALREQUESTICON});
    }

    /**
     * 过滤器初始化，根据算薪任务是否启用个税计算，来过滤显示个税相关元素
     *
     * @param filterContainerInitEvent
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("filterContainerInit begin");
        long startTime = System.currentTimeMillis();
        // 获取过滤列表
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        // The task id is the same custom parameter used by setFilter and beforeBindData. The tax
        // switch is looked up per task.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 未启用个税计算时，去掉个税状态过滤项及个税相关的计算状态
        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax) {
            commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            // Scheme and common columns have different types, so each list is walked with its own
            // cast to reach getComboItems. The same four tax-related calstatus options are removed
            // from both.
            Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
            while (schemeIterator.hasNext()) {
                SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
                // 得到字段名称
                String filedKey = filterColumn.getFieldName();
                if ("calstatus".equals(filedKey)){
                    filterColumn.getComboItems().removeIf(item ->
                            SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
                }
            }
            Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
            while (commonIterator.hasNext()) {
                CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
                // 得到字段名称
                String filedKey = filterColumn.getFieldName();
                if ("calstatus".equals(filedKey)){
                    filterColumn.getComboItems().removeIf(item ->
                            SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
                }

            }
        }

        long costTime = System.currentTimeMillis() - startTime;
        log.info("filterContainerInit　end,costtime {}", costTime);
    }

    /**
     * 更改列表过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long startTime = System.currentTimeMillis();
        log.info("setFilter begin");
        //获取用户所设置的数据管控策略要求的数据权限过滤条件QFilter；
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Data-permission filters of the current user for the calculation person entity, under the
        // given app and permission item. A null result is treated as no access below.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // Rows are tied to the current task. For example, a person in CALING state for this task
        // is excluded, while one in any state other than the three listed is kept.
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        // 只查询参与分段计算的人员
        qFilter.and("isproration", "=", Boolean.TRUE);
        // 过滤掉未计算、计算中及预计算出错的记录
        qFilter.and("calstatus", "not in", new String[]{CalStateEnum.UNCAL.getCode(),
                CalStateEnum.CALING.getCode(), CalStateEnum.PRECAL_ERROR.getCode()});
        e.getQFilters().add(qFilter);
        // A returned list of permission filters is added as extra conditions. With null, the
        // condition 1 != 1 is added so no row matches and nothing is listed.
        if (authorizedDataRuleQFilter != null) {
            e.getQFilters().addAll(authorizedDataRuleQFilter);
        } else {
            e.getQFilters().add(new QFilter("1", "!=", Integer.valueOf(1)));
        }
        log.info("all filters is:{}", e.getQFilters().toString());
        Long endTime = System.currentTimeMillis();
        log.info("setFilter end,costtime {}", endTime - startTime);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("beforeBindData begin");
        long startTime = System.currentTimeMillis();
        // Entity ids containing bos_listf7 skip all header setup and icon handling below.
        String entityId = this.getView().getEntityId();
        // F7列表界面不处理
        if (entityId.contains("bos_listf7")) {
            return;
        }
        // 正在计算中的任务，显示计算中图标
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Set<Long> calingTasks = CalRequestHelper.getCalingTask();
        // The icon reflects only whether the task id is in the set returned at bind time. It is
        // not refreshed later by this plugin.
        getView().setVisible(calingTasks.contains(calTaskId), KEY_CALINGICON);
        getView().setVisible(Boolean.FALSE, new String[]{SHOW_CURRENCY, SMALL_K});

        // The same task type code drives toolbar hiding and, further down, the translation shown
        // in the task type label.
        String calTaskType = (String) getView().getFormShowParameter().getCustomParam("calTaskType");
        // 任务类型为2时隐藏工具栏
        if (SWCStringUtils.equals(calTaskType, "2")) {
            getView().setVisible(Boolean.FALSE, new String[]{"baritemap"});
        }
        Label calTaskTypeLable = (Label) this.getControl(LABLE_CALTASKTYPE);
        Label payRollGroupLable = (Label) this.getControl(LABLE_PAYROLLGRP);
        Label calSceneLable = (Label) this.getControl(LABLE_CALSCENE);
        Label calPeriodLable = (Label) this.getControl(LABEL_CALPERIOD);
        Label calTaskNameLable = (Label) this.getControl(LABEL_CALTASKNAME);
        // 创建查询对象
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only header fields plus the three values the data provider needs are loaded, using
        // dotted paths into the related group, scene, period, rule and currency records.
        String props = "id,payrollgroupv.name,payrollscenev.name,period.name,isautoaddperson,name,calcount,calversionno," +
                "calrulev.id,payrollgroupv.currency.amtprecision";
        // 根据算薪任务ID查询任务并获取动态对象
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOriginalOne(props, new QFilter[]{idFilter});
        // An empty result returns early. The labels then keep their designed text, and
        // calVersionNo and calRuleVid stay null.
        if (SWCObjectUtils.isEmpty(calTaskDy)) {
            return;
        }
        this.amtPrecision = calTaskDy.getInt("payrollgroupv.currency.amtprecision");

        this.calVersionNo = calTaskDy.getString("calversionno");

        this.calRuleVid= calTaskDy.getLong("calrulev.id");

        view = this.getView();
        payRollGroupLable.setText(calTaskDy.getString("payrollgroupv.name"));
        calSceneLable.setText(calTaskDy.getString("payrollscenev.name"));
        // The localized count pattern is filled with calcount. For example, calcount 3 gives the
        // period name, a space, then "第3次". Locale.ROOT keeps the number formatting independent of
        // the user's locale.
        String countMsg = ResManager.loadKDString("第%d次", "CalPersonListViewPlugin_1",
                SWC_HSAS_FORMPLUGIN, new Object[0]);
        int count = calTaskDy.getInt("calcount");
        calPeriodLable.setText(calTaskDy.getString("period.name") + ' '
                + String.format(Locale.ROOT, countMsg, count));
        calTaskNameLable.setText(calTaskDy.getString("name"));
        // 算薪任务类型翻译
        DynamicObjectType calTask = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        // The tasktype combo items of the task entity map each code to a display name. If no item
        // value equals calTaskType, the label is left unchanged.
        ComboProp taskTypeCombo = (ComboProp) calTask.getProperties().get("tasktype");
        List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(calTaskType)) {
                calTaskTypeLable.setText(item.getName().getLocaleValue());
                break;
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeBindData begin,costtime {}", costTime);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case LABLE_PAYROLLGRP:
                // The group version id arrives as a String custom parameter. Long.parseLong
                // requires it to be a numeric string and throws otherwise.
                String payRollGroupVid = (String) this.getView().getFormShowParameter().getCustomParam("payrollgroupv");
                viewBaseData("hsas_payrollgrp", Long.parseLong(payRollGroupVid), "hsas_payrollgrp");
                break;
            case LABLE_CALSCENE:
                String calSceneVid = (String) this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
                viewBaseData("hsas_payrollscene", Long.parseLong(calSceneVid), "hsas_payrollscene");
                break;
            case KEY_CALREQUESTICON:
                //打开正在计算中页面,计算任务管理列表
                ListShowParameter listShowParameter=   CalRequestHelper.getCalRequestListForm();
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 查看基础资料表单信息
     *
     * @param formId         表单ID
     * @param pkId           主键ID
     * @param premItemEntity 权限校验的实体
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        // The operation name is appended to the entity's display name to build the no-permission
        // tip, for example the group entity's name followed by "查看历史".
        String opName = ResManager.loadKDString("查看历史", "CalPersonListViewPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // The permission item id is checked against the entity passed as premItemEntity. Only a
        // granted check opens the record.
        if (this.checkPermission("0=KX5+QZ1K6A", premItemEntity)) {
            this.showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            getView().showMessage(msg);
        }
    }

    /**
     * Checks the current request user against the same app id used for the data rules in
     * setFilter.
     */
    private boolean checkPermission(String permItemId, String entryName) {
        long userId = RequestContext.get().getCurrUserId();
        return SWCPermissionServiceHelper.hasPerm(
                userId, "/UHMBBGZQ65X", entryName, permItemId);
    }

    private void showBaseDataPage(String formId, long pkId) {
        // 在新页签以查看状态打开基础资料
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        getView().showForm(baseShowParameter);
    }

    /**
     * 使用添加了分段结果列的实体类型
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Replacing the entity type lets the list model know the result fields that the standard
        // hsas_prorationresult type lacks.
        super.getEntityType(e);
        e.setNewEntityType(getEntityType());

    }


    /**
     * Adds the result columns to a clone instead of the type object returned by
     * EntityMetadataCache. Each call builds a new clone. If cloning throws, the cached type is
     * returned without the result columns.
     */
    private MainEntityType getEntityType() {

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_prorationresult");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        addBillColumnProp(mainEntityType);
        return mainEntityType;
    }

    /**
     * 添加自定义列，和枚举对应
     *
     * @param mainEntityType
     */
    private void addBillColumnProp(DynamicObjectType mainEntityType) {
        TextProp property = null;
        for (ProrationResultColEnum result : ProrationResultColEnum.values()) {
            // RESULTCOVER is skipped here and in beforeCreateListColumns, so every added property
            // has a matching list column and the reverse.
            if (result == ProrationResultColEnum.RESULTCOVER) {
                continue;
            }
            property = new TextProp();
            // 和枚举里的CODE相同
            property.setName(result.getCode());
            property.setDisplayName(new LocaleString(result.getDesc()));
            // Each result field is a text property of at most 200 characters, named by the enum
            // code that getData uses to set values.
            property.setMaxLenth(200);
            mainEntityType.addProperty(property);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only billlistap gets the custom control. Any other key leaves the control the platform
        // would supply.
        if ("billlistap".equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    private BillList createBillList(String key) {
        // The control is built once per plugin instance. Later requests for the key return the
        // same object.
        if (billList != null) {
            return billList;
        }

        billList = new ProrationResultEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_prorationresult");

        // 替换billlistap的View
        ListView listView = (ListView) this.getView();
        // The custom control takes over the list view and its bill form id so it behaves as the
        // standard list control would.
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        //替换根控件下所有的billlistap
        Container rootControl = (Container) getView().getRootControl();
        // Putting the instance into the view's control tree makes later lookups by key reach this
        // control instead of the designed one.
        replaceBillList(rootControl.getItems(), billList);

        return billList;
    }

    /**
     * Depth-first walk over container items. A key match replaces the item in place and ends the
     * scan of that item list only. A caller at an outer level continues with its remaining
     * siblings.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        // 新增列排在已有列之后
        int seq = columnList.size() + 1;
        for (ProrationResultColEnum result : ProrationResultColEnum.values()) {
            if (result == ProrationResultColEnum.RESULTCOVER) {
                continue;
            }
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(result.getDesc()));
            // Key and list field key are both the enum code, so each cell binds to the property
            // added by addBillColumnProp and filled in getData.
            column.setKey(result.getCode());
            column.setListFieldKey(result.getCode());
            column.setSeq(seq);
            // 金额右对齐
            if (result == ProrationResultColEnum.RESULTVALUE) {
                column.setTextAlign("right");
            }
            columnList.add(column);
            seq++;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is an inner class so getData can read calRuleVid, calVersionNo and
        // amtPrecision and reach this plugin's view.
        args.setListDataProvider(new ProrationResultImpl());
    }

    /**
     * Expands the platform's page of person rows into proration result rows and caches which
     * expanded rows are salary items.
     */
    public class ProrationResultImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 调用基类获取数据包
            DynamicObjectCollection list = super.getData(start, limit);
            // A null or empty page is returned as is. The service is not called and the page cache
            // is not updated.
            if (list == null || list.size() == 0) {
                return list;
            }

            // 获取数据包Type
            // 给数据包Type添加扩展字段
            addBillColumnProp(list.getDynamicObjectType());
            // The two lists are parallel: position i holds the calresultid and the id of the i-th
            // person row on this page.
            List<Long> calResultIdList = new ArrayList<>(list.size());
            List<Long> calPersonIdList = new ArrayList<>(list.size());
            for (DynamicObject obj : list) {
                // 存calPersonId,算薪结果id
                calResultIdList.add(obj.getLong("calresultid"));
                calPersonIdList.add(obj.getLong("id"));
            }
            ProrationResultService prorationResultService = new ProrationResultService();
            // The result maps each person id to its result rows. Each row is a map keyed by enum
            // codes, plus "idstr" for salary item rows.
            Map<Long, List<Map<String,Object>>> prorationResultMap = prorationResultService.getProrationResult(calPersonIdList, calResultIdList,
                    calRuleVid, calVersionNo, amtPrecision);
            // 根据人员id展开数据包，每条分段结果一行
            DynamicObjectCollection result = new DynamicObjectCollection();
            DynamicObject calTable;
            List<Map<String,Object>> tempList;
            // Maps a row's position in the expanded page, counted from 0, to its idstr. For
            // example, if the first person expands to 3 rows and the second person's first row is
            // a salary item, key 3 holds that row's idstr.
            Map<Integer, String> indexIdStrMap = new HashMap<>(16);
            int index = 0;
            for (DynamicObject data : list) {
                // Persons without any results are dropped from the page instead of shown as empty
                // rows.
                tempList= prorationResultMap.get(data.getLong("id"));
                if (tempList == null) {
                    continue;
                }
                for (Map<String, Object> rowMap : tempList) {
                    // Each result row starts as a copy of its person row. For example, persons
                    // with 3 and 2 results yield 5 rows.
                    calTable = (DynamicObject) OrmUtils.clone(data, false, false);
                    calTable.set(ProrationResultColEnum.ITEMTYPE.getCode(), rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode()));
                    // 如果类型是薪酬项目，则记录该行对应的id字符串
                    if (SWCStringUtils.equals(ResManager.loadKDString("薪酬项目",
                            "ProrationResultService_0", "swc-hsas-business", new Object[0]),
                            rowMap.get(ProrationResultColEnum.ITEMTYPE.getCode())+"")) {
                        indexIdStrMap.put(index,rowMap.get("idstr")+"");
                    }
                    calTable.set(ProrationResultColEnum.ITEMNUMBER.getCode(), rowMap.get(ProrationResultColEnum.ITEMNUMBER.getCode()));
                    calTable.set(ProrationResultColEnum.ITEMNAME.getCode(), rowMap.get(ProrationResultColEnum.ITEMNAME.getCode()));
                    calTable.set(ProrationResultColEnum.PRORATIONINDEX.getCode(), rowMap.get(ProrationResultColEnum.PRORATIONINDEX.getCode()));
                    calTable.set(ProrationResultColEnum.DATATYPE.getCode(), rowMap.get(ProrationResultColEnum.DATATYPE.getCode()));
                    calTable.set(ProrationResultColEnum.RESULTVALUE.getCode(), rowMap.get(ProrationResultColEnum.RESULTVALUE.getCode()));
                    calTable.set(ProrationResultColEnum.STARTDATE.getCode(), rowMap.get(ProrationResultColEnum.STARTDATE.getCode()));
                    calTable.set(ProrationResultColEnum.ENDDATE.getCode(), rowMap.get(ProrationResultColEnum.ENDDATE.getCode()));
                    calTable.set(ProrationResultColEnum.CHANGEREASON.getCode(), rowMap.get(ProrationResultColEnum.CHANGEREASON.getCode()));
                    result.add(calTable);
                    index++;
                }
            }

            // 缓存薪酬项目行的行号与idstr
            SWCPageCache swcPageCache = new SWCPageCache(CalProrationResultViewBillList.this.getView());
            // The map is put under a fixed key, so each page fetch replaces the previous page's
            // mapping.
            swcPageCache.put("prorationListRowIndexIdStrMap", indexIdStrMap);

            // With no result rows, the original page is emptied and returned instead of the new
            // collection, which was created without a data type.
            if (result.size()==0){
                list.clear();
                return list;
            }
            return result;
        }
    }
}
