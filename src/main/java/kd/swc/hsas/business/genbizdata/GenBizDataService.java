package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 生成/撤回业务数据：核算名单的业务数据状态（bizdatagenstatus：1未生成，2已生成）与进度、失败信息缓存
 */
public class GenBizDataService {
    private static final String CAL_PERSON = "hsas_calperson";

    private final ISWCAppCache appCache = SWCAppCache.get("hsas_genbizdata");

    /**
     * 有该权限项数据规则权限的核算人员
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId) {
        List<DynamicObject> persons = new ArrayList<>(10);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return persons;
        }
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
     * 核算任务的核算场景上的生成业务数据配置
     */
    public DynamicObject getGenBizDataConfByTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollscene") == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_genbizdataconfig").queryOne(
                new QFilter[] {new QFilter("payrollscene.id", "=", task.getLong("payrollscene.id"))});
    }

    /**
     * 生成业务数据：已审核的人员标记为已生成，进度写入缓存
     *
     * @return 是否已开始生成
     */
    public boolean genBizData(Long calTaskId, List<Long> calPersonIds, Date genDate, Boolean isAuto, List<String> errMsgList) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CAL_PERSON);
        DynamicObject[] persons = helper.query(calPersonIds.toArray());
        for (DynamicObject person : persons) {
            person.set("bizdatagenstatus", "2");
            person.set("bizdatagendate", genDate);
        }
        helper.update(persons);
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("total", calPersonIds.size());
        progress.put("success", persons.length);
        progress.put("fail", calPersonIds.size() - persons.length);
        appCache.put(key("progress", calTaskId), progress);
        return true;
    }

    public void removeCacheProgress(Long calTaskId) {
        appCache.remove(key("progress", calTaskId));
    }

    public void updateFailMsgToCache(List<String> errMsgList, Long calTaskId) {
        synchronized (GenBizDataService.class) {
            List<String> all = getCacheFailMsg(calTaskId);
            all.addAll(errMsgList);
            appCache.put(key("failmsg", calTaskId), all);
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getCacheFailMsg(Long calTaskId) {
        List<String> msgs = appCache.get(key("failmsg", calTaskId), List.class);
        return msgs == null ? new ArrayList<>(10) : new ArrayList<>(msgs);
    }

    public void removeCacheFailMsg(Long calTaskId) {
        appCache.remove(key("failmsg", calTaskId));
    }

    /**
     * 撤回进度：总数、成功数、失败数（预先计入不能撤回的人数）
     */
    public void cacheDelBizDataProgress(Long calTaskId, int total, int fail) {
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("total", total);
        progress.put("success", 0);
        progress.put("fail", fail);
        appCache.put(key("delprogress", calTaskId), progress);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getDelBizDataProgressCache(Long calTaskId) {
        Map<String, Integer> progress = appCache.get(key("delprogress", calTaskId), Map.class);
        return progress == null ? new HashMap<>(4) : progress;
    }

    /**
     * 一批撤回完成后累加成功数与失败数
     */
    public void addDelBizDataProgress(Long calTaskId, int success, int fail) {
        synchronized (GenBizDataService.class) {
            Map<String, Integer> progress = new HashMap<>(getDelBizDataProgressCache(calTaskId));
            progress.merge("success", success, Integer::sum);
            progress.merge("fail", fail, Integer::sum);
            appCache.put(key("delprogress", calTaskId), progress);
        }
    }

    public void removeCacheDelGenBizDataProgress(Long calTaskId) {
        appCache.remove(key("delprogress", calTaskId));
    }

    private static String key(String type, Long calTaskId) {
        return String.format(Locale.ROOT, "%s_%s", type, calTaskId);
    }
}
