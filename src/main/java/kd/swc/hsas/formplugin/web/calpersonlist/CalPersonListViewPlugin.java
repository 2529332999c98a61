/*
 * Drives a list page of calculation persons for one payroll calculation task, whose id comes from
 * the custom parameter payrolltaskdataid. When the pageType parameter is salaryDetailResultPage,
 * it switches to a salary-detail-result layout. The setup events build the header labels, the
 * columns, the list order and the filter panel from three sources: the task, the after-calculation
 * scheme of its payroll scene, and an optional list view configuration. setFilter limits rows to
 * the task, to the user's data rules and to any cached person ids. The page cache and two instance
 * fields carry state between events, so column building must run before packaging and
 * beforePackageData before packageData.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonListViewBasePlugin;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Registers itself as a filter container init listener in initialize, so the framework calls its
 * own filterContainerInit when the filter panel is built.
 */
public class CalPersonListViewPlugin extends AbstractCalPersonListViewBasePlugin implements FilterContainerInitListener{
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String LABLE_PAYROLLGRP = "payrollgroupvalue";
    private static final String LABLE_CALSCENE = "calscenevalue";
    private static final String LABLE_CALTASKTYPE = "caltasktypevalue";
    private static final String LABEL_CALPERIOD = "calperiodvalue";
    private static final String LABEL_CALTASKNAME = "caltasknamevalue";
    /**
     * Only sort priorities 1 through 5 are read when the order string is assembled. A view entry
     * with a priority of 0, a negative value or 6 and above is collected into the map but never
     * used.
     */
    private static final int SORT_COUNT_MAX = 5;
    private static final String KEY_GRIDVIEW = "gridview";
    /**
     * Mark records keyed by calculation person id, covering the whole task. beforeBindData loads
     * them once and packageData reads them to show or hide the calpersonmark operation. The field
     * stays null if beforeBindData returned early, and packageData then hides the mark operation
     * on every row.
     */
    private Map<Long, List<DynamicObject>> allCalPersonMarkMap;
    /**
     * Calculation status by person id, covering only the page currently being packaged. Each
     * beforePackageData call replaces the map. packageData looks rows up here, so a row missing
     * from the map gets a null status, which matches none of the hiding codes and keeps
     * viewdetailresult visible.
     */
    private Map<Long, String> calPersonCalStatusMap=new HashMap<>(16);
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    private static final String KEY_CALINGICON = "calingicon";
    /**
     * Action id passed to the mark-list modal. When that modal closes without return data,
     * closedCallBack refreshes this list.
     */
    private static final String CAL_PERSON_MARK_DEL_CALLBACK = "calPersonDelMarkCloseBack";
    /**
     * Calculation status codes whose calstatus cell the normal list's data provider paints red.
     * The static block fills it once per class load with six error states: precalculation, tax
     * push, tax calculation, tax pull, after-calculation and cancel-calculation.
     */
    private static Set<String> errStatus=new HashSet<>();
    static{
        errStatus.add(CalStateEnum.PRECAL_ERROR.getCode());
        errStatus.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        errStatus.add(CalStateEnum.TAXCAL_ERROR.getCode());
        errStatus.add(CalStateEnum.PULLTAX_ERROR.getCode());
        errStatus.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        errStatus.add(CalStateEnum.CANCELCAL_ERROR.getCode());
    }
    // 按类型归集数值、日期、操作列字段
    private void groupSpecialFields() {
        // Queries every hsas_callistfieldcfg row whose type is number, date or operation, then
        // sorts the field keys into numberFields, dateFields and operationFields. createListColumn
        // uses these to pick the column class. The query runs on every call, but the sorting loop
        // runs only while numberFields or dateFields is still empty. A second call on the same
        // instance therefore adds nothing once both sets have entries.
        SWCDataServiceHelper calFieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter numberFilter = new QFilter("type", "in", Arrays.asList("number", "date", "operation"));
        DynamicObject[] fields = calFieldHelper.query("field,type,number,name", new QFilter[] { numberFilter });
        if (numberFields.isEmpty() || dateFields.isEmpty()) {
            for (DynamicObject dynamicObject : fields) {
                if (SWCStringUtils.equals(dynamicObject.getString("type"), "number")) {
                    numberFields.add(dynamicObject.getString("field"));
                } else if (SWCStringUtils.equals(dynamicObject.getString("type"), "date")) {
                    dateFields.add(dynamicObject.getString("field"));
                } else if (SWCStringUtils.equals(dynamicObject.getString("type"), "operation")) {
                    operationFields.put(dynamicObject.getString("field"), dynamicObject);
                }
            }
        }
    }
    /**
     * Field keys for which createListColumn builds a DecimalListColumn with zero values hidden.
     */
    private Set<String> numberFields = new HashSet<>(16);
    /**
     * Field keys for which createListColumn builds a DateListColumn shown in the current user's
     * date format.
     */
    private Set<String> dateFields = new HashSet<>(16);
    /**
     * Maps an operation field key to its configuration row. The row's number names an
     * hsas_calperson form operation that is shown as a one-item operation column.
     */
    private Map<String,DynamicObject> operationFields = new HashMap<>(16);
    /**
     * Buttons hidden in afterBindData on the salary-detail-result page.
     */
    private static final String[] HIDE_BTN = {"addcalperson", "cal", "viewcalreporthis",
        "viewcalresult", "importprorationdata", "audit", "approve", "createapprove",
        "delcostallot", "viewcostallotdetail", "viewFeedback", "createcostallot", "createsalary",
        "prorationcover", "calpersonexport", "calresultcover"};
    /**
     * Buttons hidden on the normal calculation person list.
     */
    private static final String[] hideBtn={"changetmp","export", "calresultcover1"};
    /**
     * Hidden whenever the scene's after-calculation scheme number is anything other than 1010_S.
     */
    private static final String[] commonCalBtn={"createsalary", "createpay"};
    /**
     * Hidden when the after-calculation scheme has calapprove switched off.
     */
    private static final String[] calapproveBtn={"approve", "createapprove"};
    /**
     * Hidden when the after-calculation scheme has costallot switched off.
     */
    private static final String[] costallotBtn={"createcostallot", "delcostallot", "viewcostallotdetail", "viewFeedback"};
    /**
     * Hidden when genbizdata is off, and also when no payRollSceneVId parameter is passed at all.
     */
    private static final String[] genbizdataBtn={"genbizdata"};
    @Override
    public void initialize() {
        super.initialize();
        // The listener added here is this plugin, so filterContainerInit below runs for this
        // panel.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        // Declaring billlistap as a custom control makes the framework request it through
        // onGetControl, where createBillList supplies the BillList instance.
        getView().addCustomControls(new String[] { KEY_BILL_LIST_AP });
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five keys are dispatched in click: the two labels open base data, showcurrency and
        // smallk go to the currency and check pages, and the request icon opens the request list.
        this.addClickListeners(new String[] { LABLE_PAYROLLGRP, LABLE_CALSCENE,
            "showcurrency", "smallk", KEY_CALREQUESTICON });
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("beforeBindData begin");
        long startTime = System.currentTimeMillis();
        // The list F7 selection card also runs this plugin. For it the method stops here, so the
        // labels, tab title and mark data are never set.
        String entityId = getView().getEntityId();
        // 打开列表取数选择卡片时不走改造后的逻辑
        if (entityId.contains("bos_listf7")) {
            return;
        }
        // The task id parameter is cast straight to Long, so callers must pass a Long value, not
        // its text form.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        // 计算中图标
        Set<Long> calingTasks = CalRequestHelper.getCalingTask();
        // The calculating icon is visible only while this task id is in the set returned by
        // CalRequestHelper.getCalingTask.
        getView().setVisible(calingTasks.contains(calTaskId), KEY_CALINGICON);

        String pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        // An empty task info ends binding here: labels, tab title and allCalPersonMarkMap all stay
        // unset, and packageData then hides every mark operation.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        String calTaskType = (String) getView().getFormShowParameter().getCustomParam("calTaskType");
        // Task type code 2 hides the add, calculate, cover, template, audit, approval and pay
        // buttons. The same code makes cacheTaskInfo record the task as isHisTask.
        if (SWCStringUtils.equals(calTaskType, "2")) {
            getView().setVisible(Boolean.FALSE, "addcalperson", "cal", "calresultcover", "changetmp",
                "audit", "approve", "createapprove", "calresultcover1", "createpay");
        }
        Label calTaskTypeLable = this.getControl(LABLE_CALTASKTYPE);
        Label payRollGroupLable = this.getControl(LABLE_PAYROLLGRP);
        Label calSceneLable = this.getControl(LABLE_CALSCENE);
        Label calPeriodLable = this.getControl(LABEL_CALPERIOD);
        Label calTaskNameLable = this.getControl(LABEL_CALTASKNAME);

        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "payrollgroupv.name,payrollscenev.name,period.name,isautoaddperson,name,calcount";
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        // The task row is used without a null check. The code relies on getTaskInfo having
        // returned a non-empty result for the same id just above.
        DynamicObject calTaskDy = calTaskHelper.queryOne(props, new QFilter[] { idFilter });
        // calTaskName and isAuto go into the page cache for other handlers of this page. isAuto
        // stores the text true or false of isautoaddperson.
        getView().getPageCache().put("calTaskName", calTaskDy.getString("name"));
        payRollGroupLable.setText(calTaskDy.getString("payrollgroupv.name"));
        calSceneLable.setText(calTaskDy.getString("payrollscenev.name"));
        String countMsg = ResManager.loadKDString("第%d次", "CalPersonListViewPlugin_1", SWC_HSAS_FORMPLUGIN);
        // The period label is the period name, a space, then the localised count pattern filled
        // with calcount; with calcount 3 the pattern's %d becomes 3. Locale.ROOT keeps the digit
        // formatting independent of the server locale.
        int count = calTaskDy.getInt("calcount");
        calPeriodLable.setText(calTaskDy.getString("period.name") + ' '
                + String.format(Locale.ROOT, countMsg, count));
        calTaskNameLable.setText(calTaskDy.getString("name"));
        this.getPageCache().put("isAuto", String.valueOf(calTaskDy.getBoolean("isautoaddperson")));

        // The result page replaces the whole tab title with the localised prefix, a spaced dash
        // and the task name. Other pages append only the task name as a suffix.
        if (SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            String prefix = ResManager.loadKDString("薪资明细结果", "CalReportViewPlugin_15", SWC_HSAS_FORMPLUGIN);
            String title = prefix + " - " + calTaskDy.getString("name");
            UpdateTabNameHelper.updateTabNameByWholeValue(getView(), title);
        } else {
            UpdateTabNameHelper.updateTabNameBySuffixValue(getView(), calTaskDy.getString("name"));
        }
        
        // The task type label takes the display name of the tasktype combo item whose value equals
        // the calTaskType parameter. If no item matches, the label keeps its designed text.
        DynamicObjectType calTask = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        ComboProp taskTypeCombo = (ComboProp)calTask.getProperties().get("tasktype");
        List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
        
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(calTaskType)) {
                calTaskTypeLable.setText(item.getName().getLocaleValue());
                break;
            }
        }
        
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeBindData begin,costtime {}", costTime);
        // Called only after every early return above has been passed, which is why the mark map
        // can remain null for the F7 card or a missing task.
        setAllCalPersonMarkInfo(calTaskId);
    }
    private void setAllCalPersonMarkInfo(Long calTaskId) {
        //只加载一次
        if(allCalPersonMarkMap==null){
            SalaryDetailResultMarkListHelper markHelper=new SalaryDetailResultMarkListHelper();
            allCalPersonMarkMap=markHelper.getAllCalPersonMarkInfoByCalTaskId(calTaskId);
        }
    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // Replaces the event's entity type with the one the inherited getEntityType() builds, so
        // the list binds to that type.
        MainEntityType newEntityType = this.getEntityType();
        e.setNewEntityType(newEntityType);
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Control customControl = null;
        // Only billlistap gets a custom control; for any other key the event keeps whatever the
        // base class set.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            e.setControl(customControl);
        }
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //清空之前的列表配置
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()),
            "hsas_calperson");
        
        // Every incoming column except fseq is dropped, so none of the designed columns survive.
        // The rest are rebuilt below, either from the result detail info, from the list view
        // entries or from the default set.
        List<IListColumn> columns = args.getListColumns();
        CalPersonListHelper listHelper= new CalPersonListHelper();
        columns.removeIf(column -> !SWCStringUtils.equals("fseq", column.getListFieldKey()));
        
        // List field keys of view columns flagged isfreezecolumn. Only the list-view branch fills
        // it.
        Set<String> freezeLines = new HashSet<>(16);
        
        log.info("beforeCreateListColumns begin");
        long startTime = System.currentTimeMillis();
        
        String pageType = (String) getView().getFormShowParameter().getCustomParam("pageType");
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("ishandleproration",
                new QFilter("id", "=", calTaskId).toArray());
        // The proration flag counts only when ishandleproration reads as the text 1; a missing
        // task row counts as false. On the list-view branch, a false value removes the isproration
        // column.
        boolean ishandleproration = task == null ? false
                : SWCStringUtils.equals("1", task.getString("ishandleproration"));
        
        // Salary-detail-result branch. It builds its own columns and order and then returns, so
        // the freezing, the shared sort assembly and the calpersonorderby cache at the end never
        // run for it.
        if (SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            String orderStr = "filenumber asc";
            // Columns come from loadCalResultDetailInfo, given the list that now holds only fseq.
            List<IListColumn> newColumns = this.loadCalResultDetailInfo(columns);
            
            // 薪资列字段，用于页面缓存保存，后续判断薪资列字段高亮显示
            Set<String> slFieldKeySet = new HashSet<>(newColumns.size());
            
            for (IListColumn newColumn : newColumns) {
                if (!(newColumn instanceof ListColumn)) {
                    continue;
                }
                ListColumn column = (ListColumn) newColumn;
                String fieldKey = column.getKey();
                // Keys starting with SL or SI, in any letter case, are treated as salary columns.
                // The set is cached so that setHightLight can colour covered cells in them.
                if(SWCStringUtils.startsWithIgnoreCase(fieldKey,"SL")||SWCStringUtils.startsWithIgnoreCase(fieldKey,"SI")) {
                    slFieldKeySet.add(fieldKey);
                }
                
                // For a task that isHisTask reports as true, the salary file version's org and
                // group columns are rebound to the person's own adminorg.name and empgroup.name.
                // The matching flag is cached so that beforePackageData fills these cells from the
                // file version.
                if (isHisTask(calTaskId)) {
                    if (SWCStringUtils.equals(fieldKey, "salaryfilev.adminorg.name")) {
                        fieldKey = "adminorg.name";
                        this.getPageCache().put("hasAdminOrg", Boolean.TRUE.toString());
                        
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    } else if (SWCStringUtils.equals(fieldKey, "salaryfilev.empgroup.name")) {
                        fieldKey = "empgroup.name";
                        this.getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
                        
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    }
                }
            }
            
            // The set is stored as JSON text. A failure is only logged, and setHightLight then
            // finds no cached set and skips highlighting.
            if (!CollectionUtils.isEmpty(slFieldKeySet)) {
                try {
                    this.getPageCache().put("SalaryDetailSlFieldKeySet", JSONUtils.toString(slFieldKeySet));
                } catch (Exception exception) {
                    log.error("薪资结果明细表薪酬字段缓存失败", exception);
                }
            }
            
            args.setListColumns(newColumns);
            
            // 获取计算列表视图配置
            String calListViewIdStr = (String) getView().getFormShowParameter()
                .getCustomParam("calListViewVid");
            //优先级为1到5
            StringBuilder sortPrioritySb = new StringBuilder();
            Map<Integer, String> sortPriorityMap = new HashMap<>(16);
            // Only displayed view entries with sort 1 (ascending) or 2 (descending) take part.
            // Entries that share a priority overwrite each other in the map, and the later entry
            // wins.
            if (!SWCStringUtils.isEmpty(calListViewIdStr)) {
                long calListViewId = Long.parseLong(calListViewIdStr);
                SWCDataServiceHelper cacheHelper = new SWCDataServiceHelper("hsas_callistview");
                DynamicObject calListView = cacheHelper.queryOne(Long.valueOf(calListViewId));
                DynamicObjectCollection viewEntry = calListView
                    .getDynamicObjectCollection("columnentryentity");
                
                for (int i = 0; i < viewEntry.size(); i++) {
                    DynamicObject dy = viewEntry.get(i);
                    if (dy.getBoolean("isdisplay")) {
                        String fieldId = dy.getString("field");
                        int fieldSort = dy.getInt("sort");
                        int fieldSortPriority = dy.getInt("sortpriority");
                        if (fieldSort == 1) {//如果选择为升序则用正序排序
                            sortPriorityMap.put(fieldSortPriority, fieldId + " asc");
                        } else if (fieldSort == 2) {//降序则用倒序排
                            sortPriorityMap.put(fieldSortPriority, fieldId + " desc");
                        }
                    }
                }
                // Parts are joined in priority order. Example: priority 2 = name desc and priority
                // 1 = filenumber asc give filenumber asc,name desc, and then id asc is appended.
                for (int i = 1; i <= SORT_COUNT_MAX; i++) {
                    String order = sortPriorityMap.get(i);
                    if (order != null) {
                        if (sortPrioritySb.length() > 0) {
                            sortPrioritySb.append(',').append(order);
                        } else {
                            sortPrioritySb.append(order);
                        }
                    }
                }
                // id asc is added only when some entry sorted. Otherwise orderStr stays empty and
                // the list gets an empty order, whereas the branch without a view uses filenumber
                // asc.
                if(SWCStringUtils.isNotEmpty(sortPrioritySb.toString())) {
                    sortPrioritySb.append(',').append("id asc");
                }
                BillList billList = this.getControl(KEY_BILL_LIST_AP);
                orderStr = sortPrioritySb.toString();
                billList.setOrderBy(orderStr);
            } else {
                BillList billList = this.getControl(KEY_BILL_LIST_AP);
                billList.setOrderBy("filenumber asc");
            }
            log.info("calResult query order is:"+orderStr);
            // The final order string is kept in the page cache under orderStr for other handlers
            // of this page.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("orderStr",orderStr);
            return;
        }
        
        
        // Maps each hsas_calcolor id to its number; setFontColor uses it to colour a view column
        // from the entry's calcolor reference.
        Map<Long,String> colorMap=new HashMap<>(16);
        SWCDataServiceHelper colorHelper=new SWCDataServiceHelper("hsas_calcolor");
        DynamicObject[] colorDys=colorHelper.query("id,number", new QFilter[0]);
        //优先级为1到5
        Map<Integer, String> sortPriorityMap = new HashMap<>(16);
        StringBuilder sortPrioritySb = new StringBuilder();
        for(DynamicObject dy:colorDys){
            colorMap.put(dy.getLong("id"),dy.getString("number"));
        }
        // 获取计算列表视图配置
        String calListViewIdStr = (String) getView().getFormShowParameter()
            .getCustomParam("calListViewVid");
        
        if (!SWCStringUtils.isEmpty(calListViewIdStr)) {
            long calListViewId = Long.parseLong(calListViewIdStr);
            SWCDataServiceHelper cacheHelper = new SWCDataServiceHelper("hsas_callistview");
            DynamicObject calListView = cacheHelper.queryOne(Long.valueOf(calListViewId));
            DynamicObjectCollection viewEntry = calListView
                .getDynamicObjectCollection("columnentryentity");
            // Must run before createListColumn, which chooses the column class from the number,
            // date and operation keys gathered here.
            groupSpecialFields();
            // View columns receive seq values 2, 3 and so on in entry order; undisplayed entries
            // do not consume a number.
            int seq=2;
            for (int i = 0; i < viewEntry.size(); i++) {
                DynamicObject dy = viewEntry.get(i);
                if (dy.getBoolean("isdisplay")) {
                    String key=dy.getString("field");
                   IListColumn newColumn=this.createListColumn(key, dy.getString("fieldname"), seq);
                    // calstatus and onholdstatus get no column colour; the data provider colours
                    // their cells row by row instead.
                    if(!SWCStringUtils.equals(key, "calstatus")&&!SWCStringUtils.equals(key, "onholdstatus")) {
                        setFontColor(dy, newColumn, colorMap);
                    }
                    // Records this column's sort under its priority in sortPriorityMap. The order
                    // string is assembled after both branches join.
                    setColumnSort(newColumn, dy.getInt("sort"), dy.getInt("sortpriority"),
                        sortPriorityMap);
                    columns.add(newColumn);
                    // 冻结列
                    if (dy.getBoolean("isfreezecolumn")) {
                        freezeLines.add(newColumn.getListFieldKey());
                    }
                    seq++;
                }
            }
            //获取是否启用个税状态
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            // With tax calculation off for the task, any taxstatus column is removed. Without
            // proration handling, isproration is removed too. Both removals match on field name
            // after all view columns exist.
            if(!enableTax) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            }
            if (!ishandleproration) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "isproration"));
            }
        } else {
            // Default layout when no list view is passed. It holds file number, name and employee
            // number; then every configured operation column, the status columns, and the add
            // type, org and group columns. Sorting is filenumber asc.
            int seq = 1;
            columns.add(this.createListColumn("filenumber",
                ResManager.loadKDString("档案编号", "CalPersonListViewPlugin_5", SWC_HSAS_FORMPLUGIN), seq++));
            columns.add(this.createListColumn("name",
                ResManager.loadKDString("姓名", "CalPersonListViewPlugin_6", SWC_HSAS_FORMPLUGIN), seq++));
            columns.add(this.createListColumn("empnumber",
                ResManager.loadKDString("工号", "CalPersonListViewPlugin_7", SWC_HSAS_FORMPLUGIN), seq++));
            groupSpecialFields();
            // operationFields is a HashMap, so these operation columns come out in no fixed order
            // and carry no seq.
            for (Map.Entry<String, DynamicObject> entry : operationFields.entrySet()) {
                DynamicObject operatField = entry.getValue();
                columns.add(this.createOpreationColum(operatField.getString("field"), operatField.getString("name"), operatField));
            }
            
            // statusMap<statusField,statusName>
            Map<String, String> statusMap = listHelper.getStatusMap();
            //获取是否启用个税状态
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if(!enableTax) {
                statusMap.remove("taxstatus");
            }
            if (isHisTask(calTaskId)) {
                statusMap.remove("taxstatus");
                statusMap.remove("paystatus");
                statusMap.remove("allotstatus");
            }
            for (Map.Entry<String, String> me : statusMap.entrySet()) {
                // Status columns continue the seq numbering after the three fixed columns.
                IListColumn statusColumn = this.createListColumn(me.getKey(), me.getValue(), seq);
                columns.add(statusColumn);
                seq++;
            }
            IListColumn addTypeColumn = this.createListColumn("addfiletype",
                ResManager.loadKDString("添加方式", "CalPersonListViewPlugin_4", SWC_HSAS_FORMPLUGIN), seq++);
            // createListColumn rewrites these two keys for tasks that isHisTask reports as true,
            // and sets hasAdminOrg and hasEmpGroup in the page cache.
            IListColumn adminOrgColumn = this.createListColumn("salaryfilev.adminorg.name",
                ResManager.loadKDString("挂靠行政组织", "CalPersonListViewPlugin_8", SWC_HSAS_FORMPLUGIN), seq++);
            IListColumn empGroupColumn = this.createListColumn("salaryfilev.empgroup.name",
                ResManager.loadKDString("计薪人员组", "CalPersonListViewPlugin_9", SWC_HSAS_FORMPLUGIN), seq++);
            columns.add(addTypeColumn);
            columns.add(adminOrgColumn);
            columns.add(empGroupColumn);
            // Only priority 1 is set here, so the final order becomes filenumber asc,id asc.
            sortPriorityMap.put(1, "filenumber asc");
        }
        
        // 冻结列
        int maxFixColumn = 0;
        // Every column up to the last frozen one is fixed, so the fixed block runs contiguously
        // from the left. Example: fseq, A, B (frozen), C gives maxFixColumn 3, fixing fseq, A and
        // B but not C.
        for (int i = 0; i < columns.size(); i++) {
            if (freezeLines.contains(columns.get(i).getListFieldKey())) {
                maxFixColumn = i + 1;
            }
        }
        for (int i = 0; i < maxFixColumn; i++) {
            columns.get(i).setFixed(true);
        }
        
        // Assembled as on the result page. setColumnSort, however, appends a trailing space after
        // asc or desc, so a view sort on name yields name asc ,id asc.
        for (int i = 1; i <= SORT_COUNT_MAX; i++) {
            String order = sortPriorityMap.get(i);
            if (order != null) {
                if (sortPrioritySb.length() > 0) {
                    sortPrioritySb.append(',').append(order);
                } else {
                    sortPrioritySb.append(order);
                }
            }
        }
        //追加id排序
        if (sortPrioritySb.length() > 0) {
            sortPrioritySb.append(',');
        }
        sortPrioritySb.append("id asc");
        //计算列表排序
        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        String orderby = sortPrioritySb.toString();
        billList.setOrderBy(orderby);
        log.info("calperson query order is:"+orderby);
        // The final order is kept under calpersonorderby for other handlers of this page.
        this.getPageCache().put("calpersonorderby",orderby);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListColumns end,costtime {}", costTime);
    }

    /**
     * Runs on each page of rows before packaging. It reloads calculation status for the page's ids
     * into calPersonCalStatusMap for packageData, and highlights covered salary cells on the
     * result page. For tasks that isHisTask reports as true, it also copies org and group names
     * from the salary file version into the rebound columns.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        List<DynamicObject> calPersonList = e.getPageData();
        List<Long> calPersonIdList = calPersonList.stream().map(calPerson -> calPerson.getLong("id"))
            .collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection persons = helper.queryOriginalCollection("id,calstatus",
            new QFilter[] { new QFilter("id", "in", calPersonIdList) });
        // The map is rebuilt for this page only; if an id appears twice, its first status is kept.
        calPersonCalStatusMap=persons.stream().collect(
            Collectors.toMap(o -> o.getLong("id"), o -> o.getString("calstatus"), (v1, v2) -> v1));
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if (SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            setHightLight(calPersonIdList);
        }

        boolean hasAdminOrg = SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("hasAdminOrg"));
        boolean hasEmpGroup = SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("hasEmpGroup"));

        // The flags are set during column building. Without either rebound column, the salary file
        // version lookup is skipped entirely.
        if (!hasAdminOrg && !hasEmpGroup) {
            return;
        }

        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (isHisTask(calTaskId)) {
            DynamicObjectCollection calPersons = helper.queryOriginalCollection("id,salaryfilev.id,salaryfilev.adminorg.name,salaryfilev.empgroup.name",
                new QFilter[] { new QFilter("id", "in", calPersonIdList) });

            Map<Long, DynamicObject> calPersonMap = calPersons.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("id"), calPerson -> calPerson));
            for (DynamicObject row : calPersonList) {
                DynamicObject calPerson = calPersonMap.get(row.getLong("id"));
                // A salary file version id of 0 means the person has none, so the row keeps its
                // own org and group values.
                long salaryFilevId = calPerson.getLong("salaryfilev.id");
                // 没有薪资档案版本的跳过
                if (salaryFilevId == 0) {
                    continue;
                }
                // Each cell is written only if the row type has that property, because a view may
                // show the org column without the group column or the other way round.
                if (row.containsProperty("adminorg")) {
                    row.set("adminorg.name", calPerson.getString("salaryfilev.adminorg.name"));
                }

                if (row.containsProperty("empgroup")) {
                    row.set("empgroup.name", calPerson.getString("salaryfilev.empgroup.name"));
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only operation-column cells are touched; all other cells keep the framework's
        // formatting.
        if(e.getSource() instanceof ListOperationColumnDesc) {
            ListOperationColumnDesc listOperationColumnDesc=(ListOperationColumnDesc) e.getSource();
            String listKey=listOperationColumnDesc.getKey();
            if(SWCStringUtils.equals("viewdetailresult", listKey)) {
                List<OperationColItem> operationColItems=(List<OperationColItem>)e.getFormatValue();
                // Status comes from the map filled in beforePackageData for this same page, so
                // that event must run first.
                if(e.getRowData().containsProperty("id")) {
                    String calStatus=calPersonCalStatusMap.get(e.getRowData().getLong("id"));
                    //如果是未计算\计算中\计算失败\取消计算中    则设置成不显示
                    if(SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(),calStatus)
                            ||SWCStringUtils.equals(CalStateEnum.CALING.getCode(),calStatus)
                            ||SWCStringUtils.equals(CalStateEnum.PRECAL_ERROR.getCode(),calStatus)
                            ||SWCStringUtils.equals(CalStateEnum.CANCELCALING.getCode(),calStatus)) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    }
                }
            }
            // calpersonmark items are shown only when the person has at least one record in
            // allCalPersonMarkMap. An empty or null map hides them on every row, and a person
            // absent from the map is hidden too.
            if(SWCStringUtils.equals("calpersonmark", listKey)) {
                List<OperationColItem> operationColItems=(List<OperationColItem>)e.getFormatValue();
                long calPersonId=e.getRowData().getLong("id");
                if(allCalPersonMarkMap==null||allCalPersonMarkMap.size()==0) {
                //没有标记则设置不显示
                    operationColItems.forEach(item -> item.setVisible(false));
                }else {
                    List<DynamicObject> markList=allCalPersonMarkMap.get(calPersonId);
                    //有标记但是该人员没有对应标记数据则设置成不显示
                    if(markList==null||markList.size()==0) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    }else {
                        operationColItems.forEach(item -> item.setVisible(true));
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //隐藏操作按钮
        String pageType=(String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // The result page hides HIDE_BTN and shows the currency info through showCurrency. The
        // normal list hides hideBtn plus the showcurrency and smallk controls.
        if(SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            this.getView().setVisible(Boolean.FALSE,HIDE_BTN);
            showCurrency();
        }else {
            this.getView().setVisible(Boolean.FALSE,hideBtn);
            this.getView().setVisible(Boolean.FALSE, new String[] { "showcurrency", "smallk" });
        }
        Object sceneVId = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        // With a scene version, buttons are hidden according to the after-calculation scheme's
        // flags and number. Without one, only genbizdata is hidden and the approval, allot and pay
        // buttons stay.
        if(sceneVId!=null) {
            Long payRollSceneVId = Long.parseLong(sceneVId.toString());
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            //获取计算方案的汇总后计算
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);

            // The scene version must resolve to a scheme object, since its number and three flags
            // are read without a null check.
            String schemeAfterCalNumber = schemeAfterCalObj.getString("number");
            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
            boolean costallot = schemeAfterCalObj.getBoolean("costallot");
            boolean genbizdata = schemeAfterCalObj.getBoolean("genbizdata");
            //计算审批
            if (!calapprove) {
                this.getView().setVisible(Boolean.FALSE,calapproveBtn);
            }
            //费用分摊
            if (!costallot) {
                this.getView().setVisible(Boolean.FALSE,costallotBtn);
            }
            //生成业务数据
            if (!genbizdata) {
                this.getView().setVisible(Boolean.FALSE,genbizdataBtn);
            }
            // 非1010_S方案隐藏相关按钮
            if (!SWCStringUtils.equals("1010_S", schemeAfterCalNumber)) {
                this.getView().setVisible(Boolean.FALSE,commonCalBtn);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, genbizdataBtn);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            // 查看计算结果操作
            case "donothing_viewcalresultform":
                long userId = RequestContext.get().getCurrUserId();
                // Viewing the detail result requires the current user to hold the given permission
                // item on hsas_caltabledetailresult. Without it, an error notification shows and
                // no form opens.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_caltabledetailresult",
                    "47150e89000000ac");
                if (!permFlag) {
                    this.getView()
                        .showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                            ResManager.loadKDString("详细信息与结果查看", "CalPersonListViewPlugin_2", SWC_HSAS_FORMPLUGIN)));
                    return;
                }
                
                BillList billList = this.getControl(KEY_BILL_LIST_AP);
                // The focused row's primary key is cast to long, so a row must have focus. Its id
                // is passed as the pkId text to the detail form, which opens read-only in a new
                // main tab.
                long pkid = (long) billList.getFocusRowPkId();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hsas_caltabledetailresult");
                parameter.setCustomParam("pkId", String.valueOf(pkid));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            // 查看标记信息
            case "viewcalpersonmark":
                BillList newBillList = this.getControl(KEY_BILL_LIST_AP);
                long calPersonId = (long) newBillList.getFocusRowPkId();
                // viewcalpersonmark first runs as a server operation on the focused person. The
                // mark dialog opens only if that operation succeeds.
                OperationResult preOpResult = OperationServiceHelper.executeOperate("viewcalpersonmark",
                    "hsas_calperson", new Long[] { calPersonId }, null);
                if (preOpResult.isSuccess()) {
                    this.viewCalPersonMarkInfo();
                }
                break;
            case "showallcalperson":
                // delCacheCalPersonIds runs before refresh, so the reload's setFilter reads the
                // page cache after this call.
                delCacheCalPersonIds();
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
    // 验证计算任务是否存在
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        
        // Template switching proceeds to switchTemplete only when checkCalTaskExists returns true.
        // Refresh and export call the same check but ignore its result.
        if (SWCStringUtils.equals(optKey, "donothing_switchtpl")) {
            boolean calTaskExist = checkCalTaskExists(args);
            if (calTaskExist) {
                switchTemplete(args);
            }
        } else if (SWCStringUtils.equals(optKey, "refresh")) {
            checkCalTaskExists(args);
        } else if (SWCStringUtils.equals(optKey, "donothing_export")) {
            checkCalTaskExists(args);
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // The result page loads through CalDetailResultLoadDataImpl. Every other page uses the
        // anonymous ListDataProvider below, which colours status cells.
        if (SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            args.setListDataProvider(new CalDetailResultLoadDataImpl());
            
        } else {
            args.setListDataProvider(new ListDataProvider() {
                boolean isSelectAllRows=false;

                // Being called marks this provider as serving a select-all load. The flag then
                // stays set for the life of this provider instance, and getData skips styling from
                // then on.
                protected boolean isOnlyPK4SelectedAllRows(){
                    isSelectAllRows=true;
                    return true;
                }
                
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    // Empty pages and select-all loads return the rows unstyled.
                    if (rows == null || rows.size() == 0||isSelectAllRows) {
                        return rows;
                    }

                    // When the row type lacks calstatus or onholdstatus, no style of that kind is
                    // made for any row.
                    DynamicProperty calStatusProperty = rows.getDynamicObjectType().getProperty("calstatus");
                    DynamicProperty onholdStatusProperty = rows.getDynamicObjectType().getProperty("onholdstatus");
                    List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        if (calStatusProperty != null) {
                            String calStatus = row.getString("calstatus");
                            if (errStatus.contains(calStatus)) {
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setFieldKey("calstatus");
                                // The grid row index is start plus fseq minus 1; with start 20 and
                                // fseq 3, the style goes to row 22.
                                cellStyle.setRow(start + row.getInt("fseq") - 1);
                                cellStyle.setForeColor("#FF0000");
                                cellStyles.add(cellStyle);
                            }
                        }

                        if (onholdStatusProperty != null) {
                            String onholdStatus = row.getString("onholdstatus");
                            if (SWCStringUtils.isNotEmpty(onholdStatus)) {
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setFieldKey("onholdstatus");
                                cellStyle.setRow(start + row.getInt("fseq") - 1);
                                // Hold status codes 1, 2, 4 and 5 each get a fixed colour. Any
                                // other non-empty code still adds a style, but with no colour set.
                                switch (onholdStatus) {
                                    case "1":
                                        cellStyle.setForeColor("#276FF5");
                                        break;
                                    case "2":
                                        cellStyle.setForeColor("#FF991C");
                                        break;
                                    case "4":
                                        cellStyle.setForeColor("#FD6C6A");
                                        break;
                                    case "5":
                                        cellStyle.setForeColor("#999999");
                                        break;
                                        default:
                                            break;
                                }
                                cellStyles.add(cellStyle);
                            }
                        }
                    }

                    // All styles for this page go to billlistap in a single setCellStyle call,
                    // made even when the list is empty.
                    BillList billList = (BillList) CalPersonListViewPlugin.this.getView().getControl("billlistap");
                    billList.setCellStyle(cellStyles);
                    return rows;
                }
            });
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,costtime {}", costTime);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();

        // Closing this page refreshes the parent and sends that action to the client. The
        // exception is a parent of type hsas_onholddetail or hsas_onholdbill, which is left as is.
        if (parentView != null) {
            // 挂起单子打开，不需要再刷新父页面
            if (SWCStringUtils.equals("hsas_onholddetail", parentView.getEntityId())
                    || SWCStringUtils.equals("hsas_onholdbill", parentView.getEntityId())) {
                return;
            }

            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
    
    private void setColumnSort(IListColumn column, int sort, int sortPriority,
        Map<Integer, String> sortPriorityMap) {
        // Only ListColumn instances register a sort; the decimal and date columns count because
        // they are passed as ListColumn in createListColumn. Operation columns are skipped. Sort 1
        // adds key asc, sort 2 adds key desc, and any other value adds nothing. A later column
        // with the same priority replaces an earlier one.
        if (column instanceof ListColumn) {
            if (sort == 1) {
                sortPriorityMap.put(sortPriority, ((ListColumn) column).getKey() + " asc ");
            } else if (sort == 2) {
                sortPriorityMap.put(sortPriority, ((ListColumn) column).getKey() + " desc ");
            }
        }
    }

    private void setFontColor(DynamicObject dy,IListColumn column, Map<Long, String> colorMap) {
        // Looks the colour number up by the entry's calcolor id. An entry without a colour gives
        // null, which is passed on as the column's fore colour.
        String color = colorMap.get(dy.getLong("calcolor.id"));
        column.setForeColor(color);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long startTime = System.currentTimeMillis();
        log.info("setFilter begin");
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // Rows are always limited to this task first.
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        e.getQFilters().add(qFilter);
        // A null data-rule result adds the condition 1 != 1, which matches nothing, so the list
        // shows no rows. Any list returned, including an empty one, is added unchanged.
        if (authorizedDataRuleQFilter != null ) {
            e.getQFilters().addAll(authorizedDataRuleQFilter);
        } else {
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The person id cache key is prefixed with this page's id and holds a JSON array of ids.
        // When present, it restricts the list to those persons: [101,102] adds id in (101,102).
        String calPersonIdStr =(String) pageCache.get(this.getView().getPageId()+"_cacheCalPersonIds",String.class);
        if(!SWCStringUtils.isEmpty(calPersonIdStr)) {
            JSONArray calPersonArray=JSONArray.parseArray(calPersonIdStr);
            int size=calPersonArray.size();
            long[] calPersonIds=new long[size];
            for(int i=0;i<size;i++) {
                calPersonIds[i]=calPersonArray.getLongValue(i);
            }
            QFilter calPersonFilter=new QFilter("id","in",calPersonIds);
            e.getQFilters().add(calPersonFilter);
        }
        log.info("all filters is:{}",e.getQFilters().toString());
        Long endTime = System.currentTimeMillis();
        log.info("setFilter end,costtime {}",endTime-startTime);

    }

    /**
     * Chooses the column class from the sets groupSpecialFields fills, so that method must run
     * first; a key found in none of them becomes a plain ListColumn. For tasks that isHisTask
     * reports as true, the org and group keys are rewritten before the lookup and the matching
     * page-cache flag is set.
     */
    private IListColumn createListColumn(String key, String caption, int colIndex) {
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (isHisTask(calTaskId)) {
            if (SWCStringUtils.equals(key, "salaryfilev.adminorg.name")) {
                key = "adminorg.name";
                this.getPageCache().put("hasAdminOrg", Boolean.TRUE.toString());
            } else if (SWCStringUtils.equals(key, "salaryfilev.empgroup.name")) {
                key = "empgroup.name";
                this.getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
            }
        }
        
        DynamicObject operationField = operationFields.get(key);
        if (numberFields.contains(key)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setZeroShow(false);
            // The payroll year uses the display format 0, so it shows as a whole number without
            // grouping separators.
            if(SWCStringUtils.equals("caltask.payrollyear", key)) {
                decimalCol.setDisplayFormatString("0");
            }
            makeListColumn(decimalCol, key, caption, colIndex);
            return decimalCol;
        } else if (dateFields.contains(key)) {
            DateListColumn dateListColumn = new DateListColumn();
            IInteService service = ServiceFactory.getService(IInteService.class);
            // Dates use the current user's format from IInteService; salaryfilev.startpaydate is
            // then overridden to show year and month only.
            String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
            dateListColumn.setDisplayFormatString(dateFormat);
            if (SWCStringUtils.equals("salaryfilev.startpaydate", key)) {
                dateListColumn.setDisplayFormatString("yyyy-MM");
            }
            makeListColumn(dateListColumn, key, caption, colIndex);
            return dateListColumn;
        } else if (operationField != null) {
            return createOpreationColum(key, caption, operationField);
        } else {
            ListColumn col = new ListColumn();
            makeListColumn(col, key, caption, colIndex);
            return col;
        }
    }
    
    private ListOperationColumn createOpreationColum(String key, String caption,
        DynamicObject operationField) {
        // Builds a column with one visible item. The item's key is the field row's number, and its
        // label is the name of that operation on the hsas_calperson form. The caption serves as
        // both name and caption, and the key as field name.
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<OperationColItem>(10);
        OperationColItem copyItem = new OperationColItem();
        // The lookup result is cast to FormOperate through Object, so the row's number must name
        // an existing hsas_calperson operation.
        FormOperate op = (FormOperate) (Object) FormMetadataCache.getFormOperation("hsas_calperson", operationField.getString("number"));
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operationField.getString("number"));
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }

    private void makeListColumn(ListColumn listColumn, String key, String caption, int colIndex) {
        // Key, list field key and field name all take the same value. The freeze check, the sort
        // keys and the removeIf calls by field name depend on this.
        listColumn.setCaption(new LocaleString(caption));
        listColumn.setKey(key);
        listColumn.setListFieldKey(key);
        listColumn.setFieldName(key);
        listColumn.setSeq(colIndex);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("filterContainerInit begin");
        long startTime = System.currentTimeMillis();
        
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        
        // 全局查询控制栏目的选项控制
        // 延续计算平台过滤项
        String statusFilter = (String) this.getView().getFormShowParameter().getCustomParam("statusFilter");
        // The statusFilter parameter presets the default value of the calstatus common filter; see
        // dealCalPlatformStatus.
        this.dealCalPlatformStatus(statusFilter, commonFilterColumns);
        
        // 基于计算任务的临时调整
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        //获取是否启用个税状态
        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        // Without tax calculation, taxstatus filters are removed from both the common and the
        // scheme lists.
        if(!enableTax) {
            commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(),"taxstatus"));
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
        }
        
        // 基于计算场景的汇总后计算配置调整过滤项
        Object sceneVid = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        if(sceneVid!=null) {
            Long payRollSceneVId = Long.parseLong(sceneVid.toString());
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            //获取计算方案的汇总后计算
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);
            //汇总后计算开启计算审批
            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
            //汇总后计算开启费用分摊
            boolean costallot = schemeAfterCalObj.getBoolean("costallot");
            //获取汇总后计算编码
            String schemeAfterCalNumber = schemeAfterCalObj.getString("number");
            
            // 若未开启费用分摊，则移除控制栏目的分摊状态过滤
            if (!costallot) {
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
            }
            
            // 若未开启计算审批，则移除审批相关的计算状态
            if (!calapprove) {
                // Approval-related calstatus values are dropped from both filter lists when the
                // scheme has calapprove off.
                removeCalStatusApproveValue(schemeFilterColumns, commonFilterColumns);
            }
            
            // 若不是1010_S方案，则移除相关过滤项
            if (!SWCStringUtils.equals("1010_S", schemeAfterCalNumber)) {
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
            }
        }
        // Scheme filters survive only if their field is displayed in the list view or appears in
        // CalPersonListHelper.getStatusList. With no view, filedList stays empty and only status
        // fields remain. Common filters are not pruned by this step.
        List<String> filedList = new ArrayList<>(10);
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        List<String> statusList = CalPersonListHelper.getStatusList();
        // 如果配置了视图信息，基于视图对方案进行过滤
        String calListViewVidStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
        if (!SWCStringUtils.isEmpty(calListViewVidStr)) {
            Long calListViewId = Long.parseLong(calListViewVidStr);
            SWCDataServiceHelper cacheHelper = new SWCDataServiceHelper("hsas_callistview");
            DynamicObject calListView = cacheHelper.queryOne(calListViewId);
            DynamicObjectCollection viewEntry = calListView
                .getDynamicObjectCollection("columnentryentity");
            for (DynamicObject dy : viewEntry) {
                if (dy.getBoolean("isdisplay")) {
                    filedList.add(dy.getString("field"));
                }
            }
        }
        
        while (schemeIterator.hasNext()) {
            FilterColumn filterColumn = schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            if (!(filedList.contains(filedKey) || statusList.contains(filedKey))) {
                // Removal goes through the iterator, since removing from the list directly inside
                // this loop would throw ConcurrentModificationException.
                schemeIterator.remove();
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("filterContainerInit　end,costtime {}", costTime);
    }

    private void removeCalStatusApproveValue(List<FilterColumn> schemeFilterColumns,
            List<FilterColumn> commonFilterColumns) {
        // 方案字段
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        while (schemeIterator.hasNext()) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                filterColumn.getComboItems().removeIf(
                    item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALING.getCode()) || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVAL.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }

        // 公共字段
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                filterColumn.getComboItems().removeIf(
                    item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALING.getCode()) || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVAL.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }
    }

    private void dealCalPlatformStatus(String statusFilter, List<FilterColumn> commonFilterColumnList) {
        // Does nothing unless statusFilter is non-empty and the common filter list has entries.
        if (!(SWCStringUtils.isNotEmpty(statusFilter) && !SWCObjectUtils.isEmpty(commonFilterColumnList))) {
            return;
        }
        
        for (FilterColumn listFilter : commonFilterColumnList) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            if (fieldName.equals("calstatus")) {
                // The text after the first hyphen becomes the calstatus default: x-3 presets 3,
                // and a-3-b also presets 3. statusFilter must contain a hyphen for index 1 to
                // exist.
                String[] statusArr = statusFilter.split("-");
                commFilter.setDefaultValues(new Object[] { statusArr[1] });
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case LABLE_PAYROLLGRP:
                // payrollgroupv and payRollSceneVId are read as text and parsed to long. They open
                // read-only views of hsas_payrollgrp or hsas_payrollscene, each checked against
                // its own entity.
                String payRollGroupVid = (String) this.getView().getFormShowParameter()
                    .getCustomParam("payrollgroupv");
                viewBaseData("hsas_payrollgrp", Long.parseLong(payRollGroupVid), "hsas_payrollgrp");
                break;
            case LABLE_CALSCENE:
                String calSceneVid = (String) this.getView().getFormShowParameter()
                    .getCustomParam("payRollSceneVId");
                viewBaseData("hsas_payrollscene", Long.parseLong(calSceneVid), "hsas_payrollscene");
                break;
            case "showcurrency":
                this.setShowCurrencyVal();
                break;
            case "smallk":
                openSalaryResultCheckPage();
                break;
            case KEY_CALREQUESTICON:
                // The calculation request icon opens the request list form that CalRequestHelper
                // builds.
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        // Return data decides the branch. With data, doRefreshBack plus dorefreshfinish updates
        // the task's person count and refreshes, and closeSwitchTpl applies a chosen template.
        // Without data, the mark and check dialogs only trigger a refresh.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnData = String.valueOf(closedCallBackEvent.getReturnData());
            if (SWCStringUtils.equals(backKey, "doRefreshBack") && SWCStringUtils.equals(returnData, "dorefreshfinish")) {
                Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                CalPersonListHelper.updatePersonCount(calTaskId);
                BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                
                // Selected rows with negative row keys are removed from the selection before the
                // list refreshes.
                billList.getSelectedRows().removeIf(row -> row.getRowKey() < 0);
                ((IListView) this.getView()).refresh();
            } else if (SWCStringUtils.equals(backKey, "closeSwitchTpl")) {
                // The return data is cast to ListSelectedRowCollection. An empty selection does
                // nothing; otherwise only the first row's primary key is used as the template id.
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                
                if (selectRows.isEmpty()) {
                    return;
                }
                
                ListSelectedRow selectRow = selectRows.get(0);
                Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                doSwitchTpl(calResultTplId);
            }
        } else {
            if (SWCStringUtils.equals(backKey, CAL_PERSON_MARK_DEL_CALLBACK)) {
                this.getView().invokeOperation("refresh");
            } else if (SWCStringUtils.equals(backKey, "smallk_callback")) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
    
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查看历史", "CalPersonListViewPlugin_0", SWC_HSAS_FORMPLUGIN);
        // Opens the base data read-only in a new main tab when checkPermission passes for
        // premItemEntity. Otherwise it shows a no-permission message built from the entity's
        // display name followed by the localised operation name.
        if (this.checkPermission("0=KX5+QZ1K6A", opName, premItemEntity)) {
            this.showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper
                .getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }
    
    private boolean checkPermission(String permItemId, String opName, String entryName) {
        // Parses the current request's user id and checks the given permission item on entryName
        // with SWCPermissionServiceHelper.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName,
            permItemId);
        
    }
    
    private void showBaseDataPage(String formId, long pkId) {
        // Opens formId for pkId in a new main tab, read-only.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    private List<List<Object>> createEditor() {
        List<List<Object>> st = new ArrayList<>(10);
        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        for (ValueMapItem mapItem : calStatusDefault) {
            List<Object> items = new ArrayList<>(10);
            items.add(mapItem.getValue());
            items.add(mapItem.getName());
            st.add(items);
        }
        return st;
    }
    
    private void viewCalPersonMarkInfo() {
        // Opens hsas_calpersonmarklist as a modal for the focused person, titled with the
        // localised pattern filled with that person's name. Person and task ids are passed as
        // custom parameters, and closing it leads closedCallBack to refresh.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonmarklist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        long calPersonId = (long) billList.getFocusRowPkId();
        CalPersonListHelper helper = new CalPersonListHelper();
        String calPersonName = helper.getCalPersonNameByCalPersonId(calPersonId);
        showParameter.setCaption(String.format(Locale.ROOT,
            ResManager.loadKDString("标记详情-%s", "CalPersonListViewPlugin_3",
                SWC_HSAS_FORMPLUGIN, new Object[0]),
            calPersonName));
        showParameter.setCustomParam("calPersonId", calPersonId);
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCloseCallBack(new CloseCallBack(this, CAL_PERSON_MARK_DEL_CALLBACK));
        this.getView().showForm(showParameter);
    }
    
    private void openSalaryResultCheckPage() {
        // Opens hsas_salaryresultchek modally for the task. Closing it without return data
        // refreshes this list through the smallk_callback branch.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryresultchek");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "smallk_callback"));
        this.getView().showForm(showParameter);
    }

    private void setHightLight(List<Long> calPersonIdList) {
        // Colours the salary cells whose values were covered, on the result page. It needs the
        // SL/SI key set cached by beforeCreateListColumns and a highlightcolor value in the view's
        // page cache. If either is missing, or no covered cell is found, it returns without
        // styling.
        String slFieldKeySetStr = this.getPageCache().get("SalaryDetailSlFieldKeySet");
        if (SWCStringUtils.isEmpty(slFieldKeySetStr)) {
            return;
        }
        
        String colorStyle = this.getView().getPageCache().get("highlightcolor");
        if (SWCStringUtils.isEmpty(colorStyle)) {
            return;
        }
        
        Set<String> slFieldKeySet = null;
        try {
            // A deserialisation failure is logged and leaves the set null, which the emptiness
            // check below then treats as no keys.
            slFieldKeySet = (Set<String>) JSONUtils.cast(slFieldKeySetStr, HashSet.class);
        } catch (Exception exception) {
            log.error("薪资结果明细表薪酬字段缓存反序列失败", exception);
        }
        
        if (CollectionUtils.isEmpty(slFieldKeySet)) {
            return;
        }
        
        Map<Long, Set<String>> resultCoverInfo = collectResultCoverInfo(calPersonIdList, slFieldKeySet);
        if (resultCoverInfo.size() == 0) {
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        
        int startLine = getStartLine(billList);
        List<CellStyle> cellStyleList = new LinkedList<>();
        // The row index is the id's position in calPersonIdList plus the page start line; with
        // start 40, the third id styles row 42.
        for (int index = 0; index < calPersonIdList.size(); index++) {
            Set<String> columnKeySet = resultCoverInfo.get(calPersonIdList.get(index));
            if (CollectionUtils.isEmpty(columnKeySet)) {
                continue;
            }
            
            for (String columnKey : columnKeySet) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(colorStyle);
                cs.setRow(index + startLine);
                cellStyleList.add(cs);
            }
        }
        
        if (!CollectionUtils.isEmpty(cellStyleList)) {
            billList.setCellStyle(cellStyleList);
        }
    }
    
    private int getStartLine(BillList billList) {
        AbstractGrid.GridState entryState = billList.getEntryState();
        int startLine;
        // A paged grid starts at (page index minus 1) times the page rows: page 3 of 20 rows
        // starts at 40. Page 1, or a lower index, starts at 0.
        if (entryState.getCurrentPageIndex().intValue() <= 1) {
            startLine = 0;
        } else {
            startLine = (entryState.getCurrentPageIndex().intValue() - 1) * entryState.getPageRows().intValue();
        }

        //非移动端滚动加载时累加滚动起始行
        if ((!(entryState.isScrollLoad() == null)) && entryState.isScrollLoad()
                && entryState.getPageRows().intValue() == 10000
                && !(this.getView().getFormShowParameter() instanceof MobileListShowParameter)) {
            startLine += entryState.getScrollStart();
        }
        return startLine;
    }
    
    private boolean isHisTask(Long calTaskId) {
        // The result is memoised in the page cache as the text true or false, and cacheTaskInfo
        // loads it on a miss. If the task row is missing, nothing is cached, so every call queries
        // again and returns false.
        String isHisTask = this.getPageCache().get("isHisTask");
        if (SWCStringUtils.isNotEmpty(isHisTask)) {
            return SWCStringUtils.equals(Boolean.TRUE.toString(), isHisTask);
        }
        
        this.cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("isHisTask"));
    }
    
    private boolean isProrationTask(Long calTaskId) {
        // Uses the same caching as isHisTask, but for ishandleproration, where only the text 1
        // counts as true.
        String isProration = this.getPageCache().get("isProration");
        if (SWCStringUtils.isNotEmpty(isProration)) {
            return SWCStringUtils.equals("1", isProration);
        }
        
        this.cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals("1", this.getPageCache().get("isProration"));
    }
    
    private void cacheTaskInfo(Long calTaskId) {
        // One query fills both isHisTask (tasktype equals 2) and isProration, so whichever check
        // runs first serves the other from the cache.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = helper.queryOriginalOne("tasktype,ishandleproration",
                new QFilter[] { new QFilter("id", "=", calTaskId) });
        if (calTask != null) {
            this.getPageCache().put("isHisTask",
                    String.valueOf(SWCStringUtils.equals(calTask.getString("tasktype"), "2")));
            this.getPageCache().put("isProration", calTask.getString("ishandleproration"));
        }
    }
    
    private Map<Long, Set<String>> collectResultCoverInfo(List<Long> calPersonIdList, Set<String> slFieldKeySet) {
        // Maps each person id to the salary column keys that hold covered results. A key is the
        // salary item unique code with underscores removed and lower-cased, so SL_12 becomes sl12.
        // Only keys present in slFieldKeySet count.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(
                "calperson,salaryitem.uniquecode",
                new QFilter[] { new QFilter("calperson", "in", calPersonIdList) });
        
        // Persons without a covered item get no entry, and setHightLight skips them.
        Map<Long, Set<String>> resultCoverMap = new HashMap<>(calPersonIdList.size());
        
        for (DynamicObject dynamicObject : dynamicObjects) {
            String uniqueCode = dynamicObject.getString("salaryitem.uniquecode");
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            if (!slFieldKeySet.contains(columnKey)) {
                continue;
            }
            
            Long calPersonId = dynamicObject.getLong("calperson");
            Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId,
                    key -> new HashSet<>(16));
            columnKeySet.add(columnKey);
        }
        
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Proration tasks also add hsas_caltable entries for the same persons whose resultcover is
        // 1 and whose slprorationindex is above 0. Their keys merge into the same sets.
        if (isProrationTask(calTaskId)) {
            helper.setEntityName("hsas_caltable");
            QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
            filter.and(new QFilter("hsas_caltableentry.resultcover", "=", "1"));
            filter.and(new QFilter("hsas_caltableentry.slprorationindex", ">", 0));
            
            DynamicObjectCollection calTables = helper.queryOriginalCollection(
                    "hsas_caltableentry.id,hsas_caltableentry.salaryitem.uniquecode,"
                            + "hsas_caltableentry.resultcover,calpersonid",
                    new QFilter[] { filter });
            for (DynamicObject calTable : calTables) {
                String uniqueCode = calTable.getString("hsas_caltableentry.salaryitem.uniquecode");
                // Entries without a salary item unique code are skipped before the key is derived.
                if (SWCStringUtils.isEmpty(uniqueCode)) {
                    continue;
                }
                
                String columnKey = uniqueCode.replace("_", "").toLowerCase();
                if (!slFieldKeySet.contains(columnKey)) {
                    continue;
                }
                
                Long calPersonId = calTable.getLong("calpersonid");
                Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId,
                        key -> new HashSet<>(16));
                columnKeySet.add(columnKey);
            }
        }
        
        return resultCoverMap;
    }
}
