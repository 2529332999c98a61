/*
 * Drives a payroll workbench panel that shows result-check statistics as paged cards, five check
 * items per page. On bind or on a basic/advanced switch, refreshPage finds the calculation tasks
 * the user may see for the chosen period, payroll group and scene. It then loads the check
 * scheme's workbench items and builds per-item, per-task person counts from the check stat, index
 * stat and index person tables. The counts go to the page cache as JSON under "data" and the
 * paging state under "page". skipPage embeds one card form per visible slot, and click restores
 * the cached page to step back or forward; when an input or query comes back empty the cards are
 * hidden and paging is disabled.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections4.CollectionUtils;

public class SalaryResultCheckPlugin extends AbstractFormPlugin {

    /**
     * KEY_PAYROLLSCENE = "payrollscene";
     */
    public static final String KEY_PAYROLLSCENE = "payrollscene";
    /**
     * 前页
     */
    private static final String KEY_PREPAGE = "checkprepage";
    /**
     * 后页
     */
    private static final String KEY_NEXTPAGE = "checknextpage";
    /**
     * 基础/高阶检核切换
     */
    private static final String KEY_SWICTH = "switch";

    public static final String CLOSE_CALL_BACK_ID = "closecaldetailpage";

    public static final String KEY_BASICCHECK = "1";

    public static final String KEY_HIGHCHECK = "2";

    public static final String KEY_ITEMCOUNT_1 = "itemcount_1";
    public static final String KEY_ITEMCOUNT_2 = "itemcount_2";
    public static final String KEY_ITEMCOUNT_3 = "itemcount_3";
    public static final String KEY_ITEMCOUNT_4 = "itemcount_4";
    public static final String KEY_ITEMCOUNT_5 = "itemcount_5";

    /**
     * Cards per page; it is also the number of item_N slots that hideCheckPart and skipPage walk,
     * so the form needs item_1 to item_5.
     */
    public static final int KEY_DEALTCHECKLENGTH = 5;

    private static final Log LOGGER = LogFactory.getLog(SalaryResultCheckPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The five item count keys are registered too, but click has no case for them, so here
        // they reach the default branch and do nothing.
        this.addClickListeners(KEY_PREPAGE, KEY_NEXTPAGE,KEY_ITEMCOUNT_1,KEY_ITEMCOUNT_2,KEY_ITEMCOUNT_3,KEY_ITEMCOUNT_4,KEY_ITEMCOUNT_5,KEY_SWICTH);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Each bind starts in basic check mode ("1") before the first load.
        getModel().setValue("currentpage",KEY_BASICCHECK);
        refreshPage();
    }

    private void refreshPage(){
        DynamicObject params = this.getView().getModel().getDataEntity();
        // Without a data entity or a period the method returns and leaves the cards as they are; a
        // null group, scene or period id hides them instead.
        if (params == null) {
            return;
        }
        DynamicObject periodObj = params.getDynamicObject("calperiod");
        if (periodObj == null){
            return;
        }
        Long calperiod = periodObj.getLong("id");
        Long payrollGroupId = params.getLong("payrollgroup.id");
        Long payrollSceneId = params.getLong("payrollscene.id");

        if (calperiod == null || payrollGroupId == null || payrollSceneId == null){
            hideCheckPart();
            return;
        }
        // 获取当前期间内有权的核算任务
        List<Long> taskIds = assembleTaskId(payrollGroupId, payrollSceneId, calperiod);
        // No permitted task means nothing to count, so the cards are hidden rather than shown with
        // zeros.
        if(SWCListUtils.isEmpty(taskIds)) {
            hideCheckPart();
            return;
        }

        String currentpage = String.valueOf(this.getModel().getValue("currentpage"));

        DynamicObjectCollection chechScheme = queryCheckScheme(payrollGroupId, payrollSceneId);
        // The query returns one row per scheme value entry, sorted by scheme id ascending, so the
        // first row belongs to the lowest scheme id, and that scheme's stats are read later; the
        // item loop below still takes every row.
        if (chechScheme == null || chechScheme.size() == 0){
            hideCheckPart();
            return;
        }
        Long schemeId = chechScheme.get(0).getLong("id");
        LinkedHashMap<Long, String> itemMap = new LinkedHashMap<>();
        for (DynamicObject dyObj : chechScheme) {
            // Only entries flagged for the workbench become cards. A name longer than nine
            // characters is cut, e.g. an 11-character name keeps its first nine plus "...". The
            // LinkedHashMap keeps query order, which fixes card order; a repeated item id keeps
            // its first position but takes the last name.
            if(dyObj.getBoolean("valueentry.workbenchshow")) {
                String itemNameStr = dyObj.getString("valueentry.itemname");
                itemMap.put(dyObj.getLong("valueentry.itemid"), itemNameStr.length() > 9 ? itemNameStr.substring(0,9)+ "..." : itemNameStr);
            }
        }
        if (itemMap==null || itemMap.size()==0){
            hideCheckPart();
            return;
        }
        List<Long> itemIdList = new ArrayList<>(itemMap.keySet());
        Map<Long,List<Map<String,Object>>> dataResult = new HashMap<>();
        // 查询检核方案下这些核算任务的结果检核统计
        DynamicObjectCollection resultCheckStatObjs = queryResultCheckStatObjs(schemeId, taskIds);
        // An empty result is only logged; every item then gets an empty list in dataResult.
        if(SWCListUtils.isEmpty(resultCheckStatObjs)) {
            LOGGER.info("resultCheckStatObjs is empty");
        }
        long start = System.currentTimeMillis();
        assembleItemCheckStatInfo(dataResult, resultCheckStatObjs, itemMap);
        LOGGER.info("assembleItemCheckStatInfo_finish,cost:{} ms", System.currentTimeMillis() - start);
        // 将统计数据放入pageCache
        getPageCache().put("data", JSON.toJSONString(dataResult));
        // 初始化页面
        int pageSize = KEY_DEALTCHECKLENGTH;
        int total = itemIdList.size();
        // Ceiling division: 12 items give 12 % 5 = 2, so 12 / 5 + 1 = 3 pages, while 10 items give
        // exactly 2.
        int pageNum =total%pageSize==0 ? total / pageSize : total / pageSize + 1;
        // 构造分页
        TaskPage page = new TaskPage();
        page.setCurrentPage(1);
        page.setPageSize(pageSize);
        page.setTotalPage(pageNum);
        page.setData(itemIdList);
        page.setParam(itemMap);
        // 跳转至指定页
        skipPage(page, 1);
    }

    /**
     * 组装结果检核项统计，用于前端显示；
     * @param dataResult
     * @param resultCheckStatObjs
     * @param itemMap
     */
    private void assembleItemCheckStatInfo(Map<Long, List<Map<String, Object>>> dataResult, DynamicObjectCollection resultCheckStatObjs, Map<Long, String> itemMap) {
        // Shape is itemId to checkStatId to a data map holding taskid, itemName, count and
        // personList.
        Map<Long, Map<Long, Map<String, Object>>> dataMap = new HashMap<>(16);
        // 组装<checkstatid,taskId>
        if (!SWCListUtils.isEmpty(resultCheckStatObjs)) {
            // Maps each check stat id to its calculation task id; a repeated stat id would make
            // toMap throw.
            Map<Long, Long> checkStatTaskIdMap = resultCheckStatObjs.stream()
                    .collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getLong("caltask.id")));
            // 遍历累加Map数据
            assembleIndexStatDataMap(checkStatTaskIdMap, itemMap, dataMap);
            // 构造<itemId-checkStatId,人员id集合>
            Map<String, Set<Long>> indexPersonMap = assembleIndexPersonMap(checkStatTaskIdMap.keySet(), itemMap.keySet());
            assembleIndexStatPersonData(indexPersonMap, dataMap);
        }
        // Runs even with no stats so that every item still gets an entry in dataResult.
        assembleStatData(dataResult, dataMap, itemMap);
    }

    /**
     * Collapses dataMap into dataResult, keyed by item id, with one map per task. Items without
     * data all get the same empty list. When several check stats of an item point to the same
     * task, their person lists are unioned and count is reset to the union size, e.g. {1,2} and
     * {2,3} give count 3. The first map seen for a task is stored as the same object, so a later
     * merge writes into that dataMap entry.
     */
    private void assembleStatData(Map<Long, List<Map<String, Object>>> dataResult, Map<Long, Map<Long, Map<String, Object>>> dataMap, Map<Long, String> itemMap) {
        List<Map<String, Object>> list = new ArrayList<>(0);
        if (dataMap.size() == 0) {
            for (Map.Entry<Long, String> item : itemMap.entrySet()) {
                dataResult.put(item.getKey(),list);
            }
        } else {
            // <itemId,<taskId,data>>
            Map<Long, Map<Long, Map<String, Object>>> itemTaskMap = new HashMap<>(16);
            for (Map.Entry<Long, String> entry : itemMap.entrySet()) {
                Long itemId = entry.getKey();
                Map<Long, Map<String, Object>> itemDataMap = dataMap.get(itemId);
                if (itemDataMap == null || itemDataMap.size() == 0){
                    dataResult.put(itemId,list);
                }else {
                    itemDataMap.forEach((key,value) -> {
                        // 初始化<taskId,data>
                        Map<Long, Map<String, Object>> singleMap = itemTaskMap.computeIfAbsent(itemId, map -> new HashMap<>(4));
                        // The first stat of an item is stored as is under its task id; later stats
                        // either fill a new task slot by copying, or merge into the slot already
                        // holding that task.
                        if (singleMap.size() == 0) {
                            singleMap.put((Long) value.get("taskid"), value);
                        } else {
                            // 初始化第二层Map<String, Object>
                            Map<String, Object> taskMap = singleMap.computeIfAbsent((Long) value.get("taskid"), tempMap -> new HashMap<>(4));
                            if (taskMap.size() == 0) {
                                taskMap.putAll(value);
                            } else {
                                Set<Long> personSet = new HashSet<>(16);
                                personSet.addAll((List<Long>) value.get("personList"));
                                personSet.addAll((List<Long>) taskMap.get("personList"));
                                taskMap.put("count", personSet.size());
                                taskMap.put("personList", new ArrayList<>(personSet));
                            }
                        }
                    });
                    // The per-task maps come from a HashMap, so their order in the list is not
                    // fixed.
                    List<Map<String, Object>> collect = itemTaskMap.get(itemId).values().stream().collect(Collectors.toList());
                    dataResult.put(itemId,collect);
                }
            }
        }
    }

    /**
     * First sets count 0 and one shared empty personList on every entry, so entries without person
     * rows still carry both keys. Then each "itemId-checkStatId" key, e.g. "5001-9001", sets the
     * entry of check stat 9001 under item 5001 to its person set size and a list copy. Keys with
     * no matching index-stat entry are ignored.
     */
    private void assembleIndexStatPersonData(Map<String, Set<Long>> indexPersonMap, Map<Long, Map<Long, Map<String, Object>>> dataMap) {
        List<Long> personIdList = new ArrayList<>(0);
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : dataMap.entrySet()) {
            Map<Long, Map<String, Object>> value = entry.getValue();
            for (Map.Entry<Long, Map<String, Object>> taskMap : value.entrySet()) {
                Map<String, Object> map = taskMap.getValue();
                map.put("count",0);
                map.put("personList",personIdList);
            }
        }
        for (Map.Entry<String, Set<Long>> entry : indexPersonMap.entrySet()){
            String[] split = entry.getKey().split("-");
            Map<Long, Map<String, Object>> statMap = dataMap.get(Long.parseLong(split[0]));
            if (statMap != null && statMap.size() != 0){
                Map<String, Object> taskMap = statMap.get(Long.parseLong(split[1]));
                if (taskMap != null && taskMap.size() != 0) {
                    Set<Long> personSet = entry.getValue();
                    taskMap.put("count",personSet.size());
                    taskMap.put("personList",new ArrayList<>(personSet));
                }
            }
        }
    }

    /**
     * Groups person ids by item and check stat from the index person table, limited to the given
     * ids. The Set drops a person listed twice for the same pair, and the key format must match
     * the split in assembleIndexStatPersonData.
     */
    private Map<String, Set<Long>> assembleIndexPersonMap(Set<Long> checkStatIdSet, Set<Long> itemIdSet) {
        //<itemId-checkStatId,个人ID集合>
        Map<String, Set<Long>> indexPersonMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexperson");
        QFilter filter = new QFilter("checkstatid", "in",  checkStatIdSet);
        filter.and("itemid", "in", itemIdSet);
        long st = System.currentTimeMillis();
        DynamicObjectCollection indexPersonObjs = helper.queryOriginalCollection("checkstatid,itemid,personid", new QFilter[]{filter});
        LOGGER.info("queryIndexPersonData_cost:{} ms", System.currentTimeMillis()-st);
        if (SWCListUtils.isEmpty(indexPersonObjs)){
            return indexPersonMap;
        }
        for (DynamicObject personObj : indexPersonObjs) {
            long checkStatId = personObj.getLong("checkstatid");
            long itemId = personObj.getLong("itemid");
            String key = itemId + "-" + checkStatId;
            Set<Long> personIdSet = indexPersonMap.computeIfAbsent(key, value -> new HashSet<>(16));
            personIdSet.add(personObj.getLong("personid"));
        }
        return indexPersonMap;
    }

    /**
     * 查询各个项目的检核统计结果，并将结果组装成DataMap
     * @param checkStatTaskIdMap <checkStatId,taskId>
     * @param itemMap <itemId,itemName>
     * @param dataMap <itemId,<checkStatId,data>>
     */
    private void assembleIndexStatDataMap(Map<Long, Long> checkStatTaskIdMap, Map<Long, String> itemMap, Map<Long, Map<Long,Map<String, Object>>> dataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in",  checkStatTaskIdMap.keySet());
        filter.and("itemid", "in", itemMap.keySet());
        LOGGER.info("queryIndexStatData_begin");
        long st = System.currentTimeMillis();
        DynamicObjectCollection indexStatObjs = helper.queryOriginalCollection("checkstatid,itemid,indexcount", new QFilter[]{filter});
        LOGGER.info("queryIndexStatData_finish cost:{} ms", System.currentTimeMillis()-st);
        if (SWCListUtils.isEmpty(indexStatObjs)) {
            return;
        }
        LOGGER.info("indexStatObjs.size:{}", indexStatObjs.size());
        for (DynamicObject statObj : indexStatObjs) {
            long checkStatId = statObj.getLong("checkstatid");
            long itemId = statObj.getLong("itemid");
            Map<Long,Map<String,Object>> map = dataMap.computeIfAbsent(itemId, value -> new HashMap<>(16));
            // A repeated item and check stat pair is skipped, so each check stat appears once per
            // item.
            if (map.containsKey(checkStatId)){
                continue;
            }
            Map<String, Object> data = new HashMap<>(4);
            // taskid links the index stat to its calculation task; assembleStatData merges on it.
            data.put("taskid", checkStatTaskIdMap.get(checkStatId));
            data.put("itemName", itemMap.get(itemId));
            map.put(checkStatId,data);
        }
    }

    /**
     * 根据检核方案和核算任务查询结果检核统计表
     * @param schemeId 结果检核方案id
     * @param taskIds hsas_calpayrolltask的id集合
     */
    private DynamicObjectCollection queryResultCheckStatObjs(Long schemeId,List<Long> taskIds) {
        SWCDataServiceHelper resultCheckHelper = new SWCDataServiceHelper("hsas_checkretstats");
        // The org restriction uses the admin orgs authorized on the person entity's adminorg
        // field.
        AuthorizedOrgResult orgFilter = getPermFilter();
        QFilter filter = new QFilter("checkscheme.id", "=", schemeId);
        filter.and(new QFilter("caltask.id","in",taskIds));
        // An org filter is added whenever the user lacks all-org permission, restricting the
        // stats to the permitted admin orgs.
        if (!orgFilter.isHasAllOrgPerm()) {
            filter.and(new QFilter("adminorg.id", "in", orgFilter.getHasPermOrgs()));
        }
        LOGGER.info("queryResultCheckStatObjs_filters :{}", filter.toString());
        return resultCheckHelper.queryOriginalCollection("id,adminorg.id,caltask.id", new QFilter[] { filter });
    }

    /**
     * Returns one row per scheme value entry for the group and scene, ordered by scheme id so
     * refreshPage can take the first row's scheme.
     */
    private DynamicObjectCollection queryCheckScheme(Long payrollGroupId, Long payrollSceneId) {
        SWCDataServiceHelper checkHelper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        QFilter filter = new QFilter("payrollgroup.id", "=", payrollGroupId);
        filter.and("payrollscene.id", "=", payrollSceneId);
        return checkHelper.queryOriginalCollection("id,valueentry.itemid,valueentry.itemname,valueentry.workbenchshow",new QFilter[] { filter } ,"id asc");
    }

    /**
     * 组装taskId
     * @param payrollGroupId
     * @param payrollSceneId
     * @param calperiod
     */
    private List<Long> assembleTaskId(Long payrollGroupId, Long payrollSceneId, Long calperiod) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", "=", payrollGroupId);
        filter.and("payrollscene.id", "=", payrollSceneId);
        filter.and("period.id", "=", calperiod);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        // A null data-rule list ends the lookup with no tasks; otherwise each rule is ANDed into
        // the task filter.
        if (authorizedDataRuleQFilter == null) {
            return new ArrayList<>(0);
        }
        authorizedDataRuleQFilter.forEach(filter::and);
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                "/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        // Without all-org permission, tasks are further limited to the orgs the user holds.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id", new QFilter[] { filter });
        if(!SWCListUtils.isEmpty(tasks)){
            return tasks.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * Wraps the admin-org permission lookup used by queryResultCheckStatObjs; the result says
     * whether all orgs are allowed or lists the allowed ones.
     */
    private AuthorizedOrgResult getPermFilter(){
        AuthorizedOrgResult permOrgs = SWCPermissionServiceHelper.getAuthorizedAdminOrgs("/UHMBBGZQ65X", "hsas_calperson",
                "47150e89000000ac", "adminorg");
        return permOrgs;
    }

    /**
     * 无可展示的检核数据时，隐藏检核卡片并禁用翻页
     */
    private void hideCheckPart(){
        // Walks the same five slots that skipPage fills, item_1 to item_5.
        for (int i=0;i<KEY_DEALTCHECKLENGTH;i++){
            String key = "item_"+(i+1);
            this.getView().setVisible(Boolean.FALSE,key);
        }
        this.getView().setEnable(Boolean.FALSE, "checknextpage");
        this.getView().setEnable(Boolean.FALSE, "checkprepage");
    }

    /**
     * 跳转至指定页
     * @param page 分页对象
     * @param pageNumber 跳转页数
     */
    private void skipPage(TaskPage page, int pageNumber) {
        // showItems is the id list flip returns for pageNumber; slots beyond its size are hidden,
        // so a last page of two items hides item_3 to item_5.
        List<Long> showItems = page.flip(pageNumber);
        Map<Long,Object> itemMap = (Map<Long, Object>) page.getParam();
        for (int i = 0; i < page.getPageSize(); i++) {
            String key = "item_" + (i + 1);
            if (i < showItems.size()) {
                this.getView().setVisible(Boolean.TRUE, key);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(key);
                showParameter.setFormId("hsas_singlecheckcard");
                // Each card gets its item id, its 1-based slot index and the whole itemMap of
                // display names.
                showParameter.setCustomParam("itemid",showItems.get(i));
                showParameter.setCustomParam("index",i+1);
                showParameter.setCustomParam("itemmap",itemMap);
                this.getView().showForm(showParameter);
            }else {
                this.getView().setVisible(Boolean.FALSE, key);
            }
        }
        // With 3 pages, page 3 disables next and enables previous; page 1 of 1 disables both
        // buttons.
        this.getView().setEnable(pageNumber < page.getTotalPage(), "checknextpage");
        this.getView().setEnable(pageNumber > 1, "checkprepage");
        // The page is cached as JSON so a later click can rebuild it, so TaskPage must survive
        // this round trip through fastjson.
        getPageCache().put("page", JSON.toJSONString(page));
    }

    /**
     * The control must be a Label; any other type fails the cast.
     */
    private void setLabelText(String labelName, String value){
        Label label = (Label)this.getView().getControl(labelName);
        label.setText(value);
    }

    /**
     * 处理翻页及基础/高阶检核切换
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_PREPAGE:
            case KEY_NEXTPAGE:
                // Paging uses the page cached by the last skipPage; the enable state set there is
                // what stops a step below page 1 or past the total.
                TaskPage page = JSON.parseObject(getPageCache().get("page"), TaskPage.class);
                // 翻页
                skipPage(page, key.equals(KEY_PREPAGE) ? page.getCurrentPage() - 1 : page.getCurrentPage() + 1);
                break;
            case KEY_SWICTH:
                // Toggles between basic ("1") and advanced ("2") mode, updates the label text,
                // then reloads from page 1.
                String currentPage = String.valueOf(this.getModel().getValue("currentpage"));
                if(KEY_BASICCHECK.equals(currentPage)){
                    this.getModel().setValue("currentpage",KEY_HIGHCHECK);
                    setLabelText("checktype",ResManager.loadKDString("高阶检核","SalaryResultCheckPlugin_0","swc-hsas-formplugin",new Object[0]));
                }else {
                    this.getModel().setValue("currentpage",KEY_BASICCHECK);
                    setLabelText("checktype",ResManager.loadKDString("基础检核","SalaryResultCheckPlugin_1","swc-hsas-formplugin",new Object[0]));
                }
                refreshPage();
                break;
            default:
                break;
        }
    }

}
