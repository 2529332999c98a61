/*
 * Loads the overview panel of an approval bill on a worker thread and shows it when ready.
 * afterBindData starts the progress bar and runs a pooled task. The task reads the template's
 * overview entries and turns them into per-task field maps and item sets. It then queries each
 * task's calculation persons and their result rows, pivots and aggregates the item values, and
 * asks ApproveSettingHelper for a flex panel. That panel's control metadata is cached as JSON
 * under "flexPanelAp", which onProgress polls and applies. setOverViewType fills the
 * instance-level item sets and selectCols that queryRawTableSet, formatDataSet and groupDataSet
 * read later, so it has to run first.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.common.dto.NumItemsDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 审批单-概览
 */
public class CalApproveBillOverViewPlugin extends AbstractFormPlugin implements ProgresssListener{
    protected static final Log logger = LogFactory.getLog(CalApproveBillOverViewPlugin.class);
    //固定显示的人员信息字段
    private LinkedHashSet<String> calPersonColList = new LinkedHashSet<>(Arrays.asList("salaryfilev.number",
            "personhrv.name", "salaryfile.employee.empnumber", "empnumber"));
    //布尔类型项目列表
    private List<String> booleanItems = new ArrayList(10);
    //字符串类型项目列表
    private Set<NumItemsDTO> textItems = new HashSet(16);
    //日期类型项目列表
    private Set<NumItemsDTO> dateItems = new HashSet(16);
    //数字类型项目列表
    private Set<NumItemsDTO> numItems = new HashSet(16);
    //金额类型项目列表
    private Set<NumItemsDTO> calamountItems = new HashSet(16);
    //计算任务id->展示名称->查询字段
    private Map<Long, Map<String, String>> taskSelectFieldMap = new HashMap(16);
    //计算任务id->查询字段->值类型
    private Map<Long, Map<String, String>> taskOverViewTypeMap = new HashMap(16);
    //拼装sql查需要的字段
    private Set<String> selectCols = new HashSet(16);

    //必选查询字段
    private static final List<String> MUST_COLUMNS = Lists.newArrayList("id", "hsas_caltableentry.salaryitem",
            "hsas_caltableentry.textvalue", "hsas_caltableentry.datevalue", "hsas_caltableentry.numvalue", "hsas_caltableentry.calamountvalue");

    @Override
    public void initialize() {
        // Registering this plugin as the bar's listener is what makes onProgress fire; without it
        // the cached panel would never be applied and the loading mask would stay up.
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        if (null != progressBar) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * Returns at once after starting the mask, the bar and the background load; the work itself
     * runs on the "LOADAPPROVEOVERDATA_POOL_ASYNC" pool, and its result comes back only through
     * the page cache.
     */
    public void afterBindData(EventObject e){
        this.getView().showLoading(ResManager.getLocaleString("数据加载中，请稍候。", "CalApproveBillOverViewPlugin_0", "swc-hsas-formplugin"));
        ProgressBar progressbarap = this.getControl("progressbarap");
        if (progressbarap != null) {
            progressbarap.start();
        }
        // The request context is captured on the calling thread and copied into the worker, so the
        // service queries run with the same request context.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("LOADAPPROVEOVERDATA_POOL_ASYNC", () ->{
            try{
                RequestContext.copyAndSet(ctx);
                DynamicObjectCollection overViewDyCollection = null;
                // A non-empty "ispreview" on the parent's show parameter means the template is
                // read from the stored bill by its pkId; otherwise it comes from the parent's
                // current model, which may have no template yet.
                String ispreview = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("ispreview");
                if (StringUtils.isNotEmpty(ispreview)) {
                    BillShowParameter billShowParameter = (BillShowParameter) this.getView().getParentView().getFormShowParameter();
                    Long pkId = (Long) billShowParameter.getPkId();
                    SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
                    QFilter filter = new QFilter("id", "=", pkId);
                    DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[]{filter});
                    // 获取模板id
                    Long approveBillTplId = approveBill.getLong("approvebilltpl.id");
                    SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
                    DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
                    overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
                } else {
                    DynamicObject apvSchemeDy = this.getView().getParentView().getModel().getDataEntity().getDynamicObject("approvebilltplv");
                    if (null == apvSchemeDy) {
                        // Without a template an empty panel is cached, so onProgress still hides
                        // the loading mask.
                        this.getPageCache().put("flexPanelAp", "{}");
                        return;
                    }
                    overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
                }
                // Task ids are taken from the parent bill, de-duplicated, and used to read each
                // task's total and net salary item ids from its calculation rule.
                List<Long> calTaskIds = getCalTaskId();
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id",
                        new QFilter("id", "in", calTaskIds).toArray());
                // Must run before the loop: it fills the item sets, selectCols and per-task maps
                // that the queries and aggregation below depend on.
                setOverViewType(overViewDyCollection, tasks);
                Map<Long, DataSet> taskDataMap = new HashMap<>(tasks.size());
                Map<Long, DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());
                List<Long> calPersonIds = getCalPersonIds();
                //遍历计算任务，查询并汇总各任务的人员数据
                for (DynamicObject task : tasks) {

                    // Only the persons that belong to this task are used, so each task's totals
                    // are built from its own result rows.
                    DynamicObject[] calPersonData = queryCalpersonData(calPersonIds, task);
                    //编码查类型map取值对应
                    Map<String, String> overViewTypeMap = taskOverViewTypeMap.get(task.getLong("id"));
                    //获取任务下所有人的数据编码或项目
                    DataSet rawDataSet = queryRawTableSet(calPersonData);
                    // A copy of the raw set is aggregated into totals; both the totals and the
                    // person rows are stored by task id for the panel builder.
                    DataSet dataSet = groupDataSet(rawDataSet.copy(), overViewTypeMap);
                    taskDataMap.put(task.getLong("id"), dataSet);
                    taskPersonMap.put(task.getLong("id"), calPersonData);
                }
                FlexPanelAp flexPanelAp = ApproveSettingHelper.setOverViewText(this.getView(), overViewDyCollection,
                        taskDataMap, taskSelectFieldMap, taskPersonMap, calPersonColList, calPersonIds);
                Map<String, Object> crt = flexPanelAp.createControl();
                // Caching the serialized control is the signal that loading finished; onProgress
                // picks it up on its next tick.
                this.getPageCache().put("flexPanelAp", JSON.toJSONString(crt));
            }catch (Exception exception){
                logger.error("加载概览报错:", exception);
                // Any failure still caches "{}" so the polling side completes and hides the
                // loading mask instead of spinning forever.
                this.getPageCache().put("flexPanelAp", "{}");
            }
        });

    }

    public void onProgress(ProgressEvent progressEvent) {

        // Called on each tick of the bar; while the cache has no "flexPanelAp" entry nothing
        // happens and the bar keeps polling.
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        if (SWCStringUtils.equals(progressKey, "progressbarap")) {

            String ctlStr = this.getPageCache().get("flexPanelAp");
            if (SWCStringUtils.isNotEmpty(ctlStr)){
                // Even the "{}" written on failure or on a missing template is non-empty, so it is
                // applied and the bar is set to 100, which ends polling.
                Map<String, Object> ctl = JSON.parseObject(ctlStr, new TypeReference<Map<String, Object>>() {},
                        new Feature[0]);
                this.getView().updateControlMetadata("flexpanelap_text", ctl);
                this.getView().hideLoading();
                progressEvent.setProgress(100);
            }
        }

    }

    //区分各自计算人员数据的展示类型(只区分计数汇总)
    private DataSet groupDataSet(DataSet rawDataSet, Map<String, String> overViewTypeMap) {
        // groupBy() is given no key fields, so every aggregate below is taken over all rows of the
        // task.
        GroupbyDataSet groupData = rawDataSet.groupBy();
        List<Field> fieldList = Arrays.asList(rawDataSet.getRowMeta().getFields());
        // Maps alias to field name; an entry key is treated as present when it matches an alias
        // either as is or with "sys_" removed.
        Map<String, String> fieldMap = fieldList.stream().collect(Collectors.toMap(Field::getAlias, Field::getName));
        logger.info("loadOverView groupDataSet fieldMap: {}", JSON.toJSONString(fieldMap));
        // Every extra plain column is counted, except the fixed person columns that
        // queryRawTableSet never selected.
        for (String col : selectCols) {
            if (!calPersonColList.contains(col)) {
                // Plain columns from "other_" entries are counted rather than summed, giving the
                // number of rows with a value.
                groupData.count(col);
            }
        }
        for (Map.Entry<String, String> entry : overViewTypeMap.entrySet()) {
            logger.info("loadOverView groupDataSet entryKey: {}, entryValue: {}", entry.getKey(), entry.getValue());
            // Skips entries whose column was not produced, for example an item that never reached
            // the pivot.
            if (!fieldMap.containsKey(entry.getKey()) && !fieldMap.containsKey(entry.getKey().replace("sys_", ""))) {
                continue;
            }
            // Value type "3" and "2" are summed, "1" is counted, and any other type is not
            // aggregated.
            if (StringUtils.equals("3", entry.getValue())) {
                groupData.sum(entry.getKey());
            } else if (StringUtils.equals("2", entry.getValue())) {
                if (entry.getKey().contains("sys_")) {
                    // 按去掉sys_前缀的字段求和，结果使用带sys_前缀的别名
                    groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
                } else {
                    groupData.sum(entry.getKey());
                }
            } else if (StringUtils.equals("1", entry.getValue())) {
                // 计数类型
                groupData.count(entry.getKey());
            }
        }
        return groupData.finish();
    }

    //获取各计算任务的原始数据数据
    private DataSet queryRawTableSet(DynamicObject[] calPersonData) {
        // The filter keeps only the result rows whose ids are the calresultid values of the given
        // persons.
        List<QFilter> qFilters = buildQueryFilter(calPersonData);
        QFilter[] newFilters = new QFilter[qFilters.size()];
        Set<String> selectColumns = new HashSet(16);
        //去掉固定字段
        Set<String> collect = selectCols.stream().filter(col -> {
            if (!calPersonColList.contains(col)) {
                return true;
            }
            return false;
        }).collect(Collectors.toSet());
        selectColumns.addAll(collect);
        // addMustColumns adds to selectColumns in place, so the set passed on to formatDataSet
        // also holds id and the entry columns.
        String select = addMustColumns(selectColumns);
        logger.info("loadOverView select : {}", select);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "hsas_caltable", select, qFilters.toArray(newFilters), "");
        Set<String> fieldSetBefore = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet before: {}", JSON.toJSONString(fieldSetBefore));
        dataSet = formatDataSet(dataSet, selectColumns);
        Set<String> fieldSetAfter = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet after: {}", JSON.toJSONString(fieldSetAfter));
        return dataSet;
    }

    //查询数据做格式化调整，拼装编码上的项目信息，是/否转换为文本
    private DataSet formatDataSet(DataSet dataSet, Set<String> selectColumns) {
        //拼装编码上的项目信息
        StringBuilder addItemColumns = new StringBuilder();

        // Strips "RowMeta[" and "]" from the row meta text to get the current comma-separated
        // column list, so the re-select keeps every existing column.
        addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));
        logger.info("loadOverView formatDataSet addItemColumns is: {}", JSON.toJSONString(addItemColumns));
        textItems.forEach(item1 -> {
            // Adds one flag column per text item, for example "case when
            // hsas_caltableentry.salaryitem = 42 then 1 else 0 end item_42_1", which is 1 only on
            // that item's entry row.
            addItemColumns.append(", case when ").append("hsas_caltableentry.salaryitem").append(" = ")
                    .append(item1.getSelectField().replace("item_", "")).append(" then 1 else 0 end ")
                    .append(item1.getSelectField()).append('_').append(item1.getValueType());
        });
        logger.info("loadOverView formatDataSet textItems is: {}", JSON.toJSONString(textItems));
        dataSet = dataSet.select(addItemColumns.toString());
        // The group keys are id plus the plain columns, so the entry rows of each result row
        // collapse into one row per result.
        List<String> notSalaryColumns = selectColumns.stream().filter(item -> {
            if (!item.equals("hsas_caltableentry.salaryitem") && !item.equals("hsas_caltableentry.calamountvalue")
                    && !item.equals("hsas_caltableentry.datevalue") && !item.equals("hsas_caltableentry.textvalue") && !item.equals("hsas_caltableentry.numvalue")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        GroupbyDataSet groupSet = dataSet.groupBy(notSalaryColumns.toArray(new String[notSalaryColumns.size()]));
        // 分组求最大值
        numItems.forEach(item -> {
            // Pivots an item into its own column: the case is null on every other entry row, so
            // max returns that item's numeric value, named selectField_valueType.
            groupSet.max(new StringBuilder().append("case when ").append("hsas_caltableentry.salaryitem").append(" = ")
                    .append(item.getSelectField().replace("item_", "")).append(" then ")
                    .append("hsas_caltableentry.numvalue").append(" end ").toString(), item.getSelectField() + "_" + item.getValueType());
        });
        logger.info("loadOverView formatDataSet numItems is: {}", JSON.toJSONString(numItems));
        calamountItems.forEach(item -> {
            groupSet.max(new StringBuilder().append("case when ").append("hsas_caltableentry.salaryitem").append(" = ")
                    .append(item.getSelectField().replace("item_", "")).append(" then ")
                    .append("hsas_caltableentry.calamountvalue").append(" end ").toString(), item.getSelectField() + "_" + item.getValueType());
        });
        logger.info("loadOverView formatDataSet calamountItems is: {}", JSON.toJSONString(calamountItems));

        dateItems.forEach(item -> {
            groupSet.max(new StringBuilder().append("case when ").append("hsas_caltableentry.salaryitem").append(" = ")
                    .append(item.getSelectField().replace("item_", "")).append(" then ")
                    .append("hsas_caltableentry.datevalue").append(" end ").toString(), item.getSelectField() + "_" + item.getValueType());
        });
        logger.info("loadOverView formatDataSet dateItems is: {}", JSON.toJSONString(dateItems));
        textItems.forEach(item -> {
            // Text values use maxP on the flag column built above, which is 1 only on the matching
            // entry row, taking textvalue into the column of the same name.
            groupSet.maxP(item.getSelectField() + "_" + item.getValueType(), "hsas_caltableentry.textvalue", item.getSelectField() + "_" + item.getValueType());
        });
        logger.info("loadOverView formatDataSet textItems is: {}", JSON.toJSONString(textItems));
        dataSet = groupSet.finish();
        Set<String> fieldSetFinish = getFieldSet(dataSet);
        logger.info("loadOverView fieldSet finish: {}", JSON.toJSONString(fieldSetFinish));

        String colums = dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");
        // 特殊处理，是/否转换为文本
        String yesStr = ResManager.loadKDString("是", "CalApproveBillEdit_6", "swc-hsas-formplugin");
        String noStr = ResManager.loadKDString("否", "CalApproveBillEdit_7", "swc-hsas-formplugin");
        for (String item : booleanItems) {
            String newcolums = "case " + item + " when '1' then " + yesStr + " else " + noStr + " end " + item;
            // Boolean items were pivoted as text; here each boolean item name in the column list
            // is replaced by a case that shows the localized yes text for '1' and no text
            // otherwise.
            colums = colums.replaceAll(item, newcolums);
        }
        dataSet = dataSet.select(colums);
        return dataSet;
    }

    private Set<String> getFieldSet(DataSet dataSet) {
        // Used only for logging; gives "alias-name" pairs, or an empty set when the set has no
        // fields.
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<String> fieldSet = new HashSet(16);
        if (fields.length > 0) {
            fieldSet = Arrays.asList(fields).stream().map(item -> item.getAlias() + "-" + item.getName()).collect(Collectors.toSet());
        }
        return fieldSet;
    }

    // 添加必选查询字段
    private String addMustColumns(Set<String> selectColumns) {
        // Adds each required column not yet present; since the set is a HashSet, the resulting
        // select list has no fixed column order.
        MUST_COLUMNS.stream().filter(field -> !selectColumns.contains(field)).forEach(field -> selectColumns.add(field));
        return selectColumns.toString().replace("[", "").replace("]", "");
    }

    private List<QFilter> buildQueryFilter(DynamicObject[] calPersonArr) {
        // Returns a one-element list; with no persons the "in" list is empty.
        List<QFilter> filters = new ArrayList(10);
        List<Long> calTableList = new ArrayList(10);
        for (DynamicObject calPersonDy : calPersonArr) {
            calTableList.add(calPersonDy.getLong("calresultid"));
        }
        QFilter calFilter = new QFilter("id", "in", calTableList);
        logger.info("loadOverView buildQueryFilter calTableList is: {}", JSON.toJSONString(calTableList));
        filters.add(calFilter);
        return filters;
    }

    private DynamicObject[] queryCalpersonData(List<Long> calPersonIds, DynamicObject task) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Persons are limited to the bill's ids and to this task; calresultid is selected because
        // buildQueryFilter needs it.
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and("caltask", "=", task.getLong("id"));
        logger.info("loadOverView queryCalpersonData calPersonIds is: {}", JSON.toJSONString(calPersonIds));
        return helper.queryOriginalArray("id, calmainid, caltask.id,calresultid, salaryfilev.number,empnumber," +
                "personhrv.name,salaryfile.employee.empnumber,salaryfile.number", new QFilter[]{filter});
    }

    private List<Long> getCalPersonIds() {
        List<Long> calPersonIds = new ArrayList(10);
        // Reads the parent's cache: when "entryCalTableIds" or "deleteCalTableIds" is non-empty,
        // only the keys of "entryCalTableIds" are used, so a cache holding only deletions yields
        // an empty list.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> deleteMap = pageCache.get("deleteCalTableIds", Map.class);
        if (MapUtils.isNotEmpty(map) || MapUtils.isNotEmpty(deleteMap)) {
            if (MapUtils.isNotEmpty(map)) {
                Set<String> ids = map.keySet();
                for (String calPersonIdStr : ids) {
                    // Keys are parsed as longs; blank keys and "0" are skipped.
                    if (StringUtils.isNotBlank(calPersonIdStr) && !"0".equals(calPersonIdStr)) {
                        calPersonIds.add(Long.valueOf(calPersonIdStr));
                    }
                }
            }
        } else {
            // Without cached ids, the person ids come from the parent's entry rows, skipping rows
            // whose id is 0.
            DynamicObjectCollection calEntryEntity = this.getView().getParentView().getModel().getEntryEntity(
                    "calentryentity");
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                if (0L == calPersonId) {
                    continue;
                }
                calPersonIds.add(calPersonId);
            }
        }
        return calPersonIds;
    }

    //设定各自任务对应的字段编码的展示类型
    private void setOverViewType(DynamicObjectCollection overViewDyCollection, DynamicObjectCollection tasks) {
        // Localized labels of the predefined fields; a predefined entry is recognized by comparing
        // its fieldvalue to these texts.
        String fieldValue1 = ResManager.loadKDString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin");
        String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTplEdit_26", "swc-hsas-formplugin");
        String fieldValue4 = ResManager.loadKDString("净薪资", "CalApproveBillTplEdit_27", "swc-hsas-formplugin");
        for (DynamicObject task : tasks) {
            // Per-task maps: display name to query column, and aggregation key to value type; the
            // item sets and selectCols are filled once for all tasks.
            Map<String, String> selectFieldMap = taskSelectFieldMap.computeIfAbsent(task.getLong("id"), val -> new HashMap());
            Map<String, String> overViewTypeMap = taskOverViewTypeMap.computeIfAbsent(task.getLong("id"), val -> new HashMap());
            for (DynamicObject overViewDy : overViewDyCollection) {
                if (!overViewDy.getBoolean("isenable")) {
                    continue;
                }
                String fieldType = overViewDy.getString("fieldtype");
                String valueType = overViewDy.getString("valuetype");
                String displayName = overViewDy.getString("displayname");
                // Datasource "2" means a field chosen on the template; other entries are
                // predefined fields matched by label.
                if (StringUtils.equals("2", overViewDy.getString("datasource"))) {
                    String selectField = overViewDy.getString("selectfield");
                    if (StringUtils.isBlank(selectField)) {
                        continue;
                    }
                    //不传项目id
                    if (selectField.contains("other_")) {
                        // An "other_" field is a plain column: the prefix is removed, the column
                        // joins selectCols, and no salary item is registered.
                        String otherSelectField = selectField.replace("other_", "");
                        selectCols.add(otherSelectField);
                        selectFieldMap.put(displayName, otherSelectField);
                        continue;
                    }
                    //汇总图谱列
                    setItems(selectField, fieldType, valueType);
                    // Item columns are keyed selectField_valueType, the same alias formatDataSet
                    // gives the pivoted column.
                    overViewTypeMap.put(selectField + "_" + valueType, valueType);
                    selectFieldMap.put(displayName, selectField + "_" + valueType);

                } else {
                    String fieldValue = overViewDy.getString("fieldvalue");
                    if (fieldValue1.equals(fieldValue)) {
                        selectFieldMap.put(displayName, "empnumber");
                    } else if (fieldValue3.equals(fieldValue)) {
                        String totalSalarySelectField = "item_" + task.getString("calrulev.totalsalary.id");
                        if (null != task.getString("calrulev.totalsalary.id")) {
                            setItems(totalSalarySelectField, fieldType, valueType);
                            // Predefined salary keys get a "sys_" prefix, which groupDataSet
                            // strips to find the column and keeps as the sum's name.
                            overViewTypeMap.put("sys_" + totalSalarySelectField + "_" + valueType, valueType);
                        }
                        selectFieldMap.put(displayName, totalSalarySelectField + "_" + valueType);
                    } else if (fieldValue4.equals(fieldValue)) {
                        String netSalarySelectField = "item_" + task.getString("calrulev.netsalary.id");
                        if (null != task.getString("calrulev.netsalary.id")) {
                            setItems(netSalarySelectField, fieldType, valueType);
                            overViewTypeMap.put("sys_" + netSalarySelectField + "_" + valueType, valueType);
                        }

                        selectFieldMap.put(displayName, netSalarySelectField + "_" + valueType);
                    }
                }
            }
        }
    }

    //根据项目展示类型获得对应的项目列表
    private void setItems(String selectField, String type, String valueType) {
        // Types other than text, boolean, date, num and amount are ignored, so those items get no
        // pivoted column.
        NumItemsDTO numItemsDTO = new NumItemsDTO(selectField, valueType);
        switch (type){
            case "text":
                textItems.add(numItemsDTO);
                break;
            case "boolean":
                // A boolean item goes into both lists: it is pivoted as text and later shown as
                // the yes or no label.
                booleanItems.add(selectField);
                textItems.add(numItemsDTO);
                break;
            case "date":
                dateItems.add(numItemsDTO);
                break;
            case "num":
                numItems.add(numItemsDTO);
                break;
            case "amount":
                calamountItems.add(numItemsDTO);
                break;
            default:
                break;
        }
    }

    private List<Long> getCalTaskId() {
        List<Long> calTaskIds = new ArrayList(10);
        // A null parent entity gives an empty list.
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        if (dataEntity != null) {
            DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
            for (DynamicObject caltask : caltasks) {
                // Each multi-select row holds the task id in fbasedataid_id; distinct() below
                // drops repeats and keeps the first order.
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
        return calTaskIds;
    }

}
