/*
 * Generates non-recurring business data from payroll results, and tracks generation and revocation
 * per calculation task in an application cache. genBizData uses the scene's push configuration to
 * map salary items to business items. It writes one record per mapped result entry, marks persons
 * generated, and stores a progress map. Revocation runs in batches (DelGenBizDataTask):
 * cacheDelBizDataProgress sets the totals first, then each batch calls addDelBizDataProgress and
 * updateFailMsgToCache, which share a class-level lock. Separately, the helper methods resolve
 * item names, related fetch items and the persons the user may modify.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 生成/撤回业务数据：推送配置的项目查询、核算名单查询（bizdatagenstatus：1未生成，2已生成），以及生成、撤回进度与失败信息的缓存
 * 生成进度缓存：SWCAppCache("genbizdata_<任务id>")，键 progress（total/success/fail）、failmsg（失败信息列表）、delprogress（撤回进度）
 */
public class GenBizDataService {
    private static final String CAL_PERSON = "hsas_calperson";

    /** 项目类型：1-薪酬项目 2-支持项目 3-业务项目 4-取数项目 */
    private static final Map<String, String> ITEM_ENTITY = new HashMap<>(4);

    static {
        ITEM_ENTITY.put("1", "hsbs_salaryitem");
        ITEM_ENTITY.put("2", "hsbs_supportitem");
        ITEM_ENTITY.put("3", "hsbs_bizitem");
        ITEM_ENTITY.put("4", "hsbs_fetchitem");
    }

    /**
     * 按项目类型及项目id取项目名称，键为"类型-id"
     */
    public Map<String, String> getItemNameByTypeAndId(Map<String, List<Long>> itemTypeIdMap) {
        Map<String, String> nameMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : itemTypeIdMap.entrySet()) {
            // Unknown type codes are skipped, so their ids get no entry.
            String entity = ITEM_ENTITY.get(entry.getKey());
            if (entity == null) {
                continue;
            }
            DynamicObject[] items = new SWCDataServiceHelper(entity).queryOriginalArray("id,name",
                new QFilter[] {new QFilter("id", "in", entry.getValue())});
            for (DynamicObject item : items) {
                // Keys join type and id, e.g. type "1" and id 1001 give "1-1001".
                nameMap.put(entry.getKey() + "-" + item.getLong("id"), item.getString("name"));
            }
        }
        return nameMap;
    }

    public DynamicObject getItemObjByTypeAndId(String entity, Long itemId) {
        return new SWCDataServiceHelper(entity).queryOne("id,name,datatype", itemId);
    }

    /**
     * 与业务项目关联的取数项目编码（业务项目上引用的取数项目）
     */
    public List<String> selectRelatedFetchItem() {
        List<String> codes = new ArrayList<>(10);
        // Only business items that reference a fetch item are read. Codes come out distinct in
        // first-seen order.
        for (DynamicObject bizItem : new SWCDataServiceHelper("hsbs_bizitem").queryOriginalArray("id,fetchitem.uniquecode",
            new QFilter[] {QFilter.isNotNull("fetchitem")})) {
            String code = bizItem.getString("fetchitem.uniquecode");
            if (code != null && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * 有该权限项数据规则权限的核算人员（可修改的列表）
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId) {
        List<DynamicObject> persons = new ArrayList<>(10);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return persons;
        }
        // A null result means no data-rule permission, and no person is returned.
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", CAL_PERSON, permItemId);
        if (ruleFilters == null) {
            return persons;
        }
        QFilter filter = new QFilter("id", "in", calPersonIds);
        ruleFilters.forEach(filter::and);
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).query("id,calstatus,bizdatagenstatus,filenumber",
                new QFilter[] {filter})) {
            persons.add(person);
        }
        return persons;
    }

    /**
     * 核算任务的核算场景版本上的业务数据推送配置（hsas_genbizdata，分录为项目到业务项目的映射）
     */
    public DynamicObject getGenBizDataConfByTask(Long calTaskId) {
        // The scene service gives only a reference; the configuration is reloaded by primary key
        // from hsas_genbizdata, so the caller gets the full object with its entries.
        DynamicObject conf = SWCPayRollSceneService.createInstance().getGenBizDataConfByTaskId(calTaskId);
        return conf == null ? null : new SWCDataServiceHelper("hsas_genbizdata").queryOne(conf.getPkValue());
    }

    /**
     * 生成业务数据：按推送配置，把有效人员核算结果中映射的薪酬项目值生成为非定期业务数据（数据来源2，已审核），
     * 人员标记为已生成；无薪资档案或薪资档案已停用的人员失败。进度与失败信息写入缓存
     *
     * @return 是否已开始生成
     */
    public boolean genBizData(Long calTaskId, List<Long> calPersonIds, Date genDate, Boolean isAuto, List<String> errMsgList) {
        DynamicObject conf = getGenBizDataConfByTask(calTaskId);
        // With no ids or no configuration nothing is written, no progress is cached, and false is
        // returned.
        if (calPersonIds == null || calPersonIds.isEmpty() || conf == null) {
            return false;
        }
        Map<Long, DynamicObject> itemMap = new HashMap<>(16);
        for (DynamicObject entry : conf.getDynamicObjectCollection("entryentity")) {
            // Only salary-item entries (type "1") with a target business item are mapped. A
            // repeated item id keeps the later entry.
            if ("1".equals(entry.getString("itemtype")) && entry.getDynamicObject("refbizitem") != null) {
                itemMap.put(entry.getLong("itemid"), entry.getDynamicObject("refbizitem"));
            }
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CAL_PERSON);
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        DynamicObject[] persons = helper.query(calPersonIds.toArray());
        List<DynamicObject> genPersons = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            DynamicObject file = person.getDynamicObject("salaryfile");
            // A person without a salary file, or whose file status is "C", is not marked. The
            // person adds a message to the caller's errMsgList and counts as failed.
            if (file == null || "C".equals(file.getString("status"))) {
                errMsgList.add(ResManager.loadKDString("{0}：无薪资档案或薪资档案已停用。", "GenBizDataService_0", "swc-hsas-business",
                    person.getString("filenumber")));
                continue;
            }
            DynamicObject calTable = new SWCDataServiceHelper("hsas_caltable").queryOne(person.getLong("calresultid"));
            for (DynamicObject entry : calTable == null ? new DynamicObjectCollection() : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                DynamicObject bizItem = itemMap.get(entry.getLong("salaryitem.id"));
                // Only entries whose salary item is mapped and whose slprorationindex is 0 produce
                // a record.
                if (bizItem == null || entry.getInt("slprorationindex") != 0) {
                    continue;
                }
                DynamicObject bizData = bizDataHelper.generateEmptyDynamicObject();
                // The amount is stored as plain decimal text, e.g. 1.2E+3 becomes "1200". When the
                // amount is null the text value is used instead.
                Object value = entry.get("calamountvalue") == null ? entry.get("caltextvalue") : entry.getBigDecimal("calamountvalue").toPlainString();
                // Identification number is task number, file number and business item number, e.g.
                // "T001-F0001-BI01".
                bizData.set("identifynumber", task.getString("number") + "-" + person.getString("filenumber") + "-" + bizItem.getString("number"));
                bizData.set("salaryfile", file);
                bizData.set("org", file.getDynamicObject("org"));
                bizData.set("payrollgroup", task.getDynamicObject("payrollgroup"));
                bizData.set("bizitem", bizItem);
                bizData.set("currency", calTable.getDynamicObject("currency"));
                bizData.set("datavalue", value);
                bizData.set("bsed", genDate);
                bizData.set("auditstatus", "C");
                // Data source "2" is what DelGenBizDataTask filters on when revoking.
                bizData.set("datasources", "2");
                bizData.set("usagecount", 0);
                bizData.set("calpersonid", person.getLong("id"));
                bizDataHelper.saveOne(bizData);
            }
            // A person is marked generated even when no record was written, e.g. when no result
            // table is found.
            person.set("bizdatagenstatus", "2");
            person.set("bizdatagendate", genDate);
            genPersons.add(person);
        }
        // Only persons that passed the salary-file check are saved; failed persons keep their
        // previous status.
        helper.update(genPersons.toArray(new DynamicObject[0]));
        if (!errMsgList.isEmpty()) {
            // Writes every message in errMsgList, including any the caller had added before this
            // call.
            updateFailMsgToCache(errMsgList, calTaskId);
        }
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("total", calPersonIds.size());
        progress.put("success", genPersons.size());
        // Failures are total minus generated, so ids that did not load also count as failed. For
        // example, 10 ids, 7 generated gives fail 3.
        progress.put("fail", calPersonIds.size() - genPersons.size());
        // Progress is replaced, not added to, so a second run for the same task overwrites the
        // first.
        getCache(calTaskId).put("progress", progress);
        return true;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getGenBizDataProgressCache(Long taskId) {
        // Returns null when no progress has been stored.
        return getCache(taskId).get("progress", Map.class);
    }

    public void removeCacheProgress(Long calTaskId) {
        getCache(calTaskId).remove("progress");
    }

    /**
     * 把进度反馈给后台任务（悬浮球），进度到100时结束该任务
     */
    public void updateGenBizDataProcess(int percentage, Long taskId) {
        // The background task id lives in its own cache region per task. Without it the call does
        // nothing.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (bgTaskId != null) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, null, null);
            if (percentage >= 100) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(bgTaskId, "COMPLETED");
            }
        }
    }

    public void updateFailMsgToCache(List<String> errMsgList, Long calTaskId) {
        // The read-append-write is done under the class lock, so concurrent batches in this
        // process do not drop each other's messages.
        synchronized (GenBizDataService.class) {
            List<String> all = getCacheFailMsg(calTaskId);
            all.addAll(errMsgList);
            getCache(calTaskId).put("failmsg", all);
        }
    }

    /** The cached failure messages (a copy), empty when there are none. */
    @SuppressWarnings("unchecked")
    public List<String> getCacheFailMsg(Long taskId) {
        List<String> msgs = getCache(taskId).get("failmsg", List.class);
        // Never returns null.
        return msgs == null ? new ArrayList<>(10) : new ArrayList<>(msgs);
    }

    public void removeCacheFailMsg(Long taskId) {
        getCache(taskId).remove("failmsg");
    }

    /**
     * 撤回进度：总数、成功数、失败数（预先计入不能撤回的人数）
     */
    public void cacheDelBizDataProgress(Long calTaskId, int total, int fail) {
        // Must run before the batches so the total is present. For example, 10 selected with 2 not
        // revocable gives total 10, success 0, fail 2.
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("total", total);
        progress.put("success", 0);
        progress.put("fail", fail);
        getCache(calTaskId).put("delprogress", progress);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getDelBizDataProgressCache(Long calTaskId) {
        Map<String, Integer> progress = getCache(calTaskId).get("delprogress", Map.class);
        // Returns an empty map instead of null, so addDelBizDataProgress can merge into it.
        return progress == null ? new HashMap<>(4) : progress;
    }

    /**
     * 一批撤回完成后累加成功数与失败数
     */
    public void addDelBizDataProgress(Long calTaskId, int success, int fail) {
        synchronized (GenBizDataService.class) {
            // The cached map is copied before merging. Merge adds to an existing count or starts
            // an absent one, e.g. success 3, fail 2 plus (4, 1) gives 7 and 3.
            Map<String, Integer> progress = new HashMap<>(getDelBizDataProgressCache(calTaskId));
            progress.merge("success", success, Integer::sum);
            progress.merge("fail", fail, Integer::sum);
            getCache(calTaskId).put("delprogress", progress);
        }
    }

    public void removeCacheDelGenBizDataProgress(Long calTaskId) {
        getCache(calTaskId).remove("delprogress");
    }

    private ISWCAppCache getCache(Long taskId) {
        // One cache region per task, "genbizdata_<taskId>", holds progress, failmsg and
        // delprogress.
        return SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
    }
}
