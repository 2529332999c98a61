package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 生成业务数据：推送配置的项目查询、核算名单查询，以及生成进度与失败信息的缓存
 * 进度缓存：SWCAppCache("genbizdata_<任务id>")，键 progress（total/success/fail）、failmsg（失败信息列表）
 */
public class GenBizDataService {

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
            String entity = ITEM_ENTITY.get(entry.getKey());
            if (entity == null) {
                continue;
            }
            DynamicObject[] items = new SWCDataServiceHelper(entity).queryOriginalArray("id,name",
                new QFilter[] {new QFilter("id", "in", entry.getValue())});
            for (DynamicObject item : items) {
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
     * 有权限（数据规则）的核算名单
     */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId) {
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", permItemId);
        List<QFilter> all = new ArrayList<>(filters == null ? Arrays.asList(new QFilter("1", "!=", 1)) : filters);
        all.add(new QFilter("id", "in", calPersonIds));
        return Arrays.asList(new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,calstatus,bizdatagenstatus",
            all.toArray(new QFilter[0])));
    }

    @SuppressWarnings("unchecked")
    public List<String> getCacheFailMsg(Long taskId) {
        return getCache(taskId).get("failmsg", List.class);
    }

    public void removeCacheFailMsg(Long taskId) {
        getCache(taskId).remove("failmsg");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getGenBizDataProgressCache(Long taskId) {
        return getCache(taskId).get("progress", Map.class);
    }

    /**
     * 把进度反馈给后台任务（悬浮球）
     */
    public void updateGenBizDataProcess(int percentage, Long taskId) {
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_bggroud_taskid_%s", taskId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (bgTaskId != null) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, null, null);
        }
    }

    private ISWCAppCache getCache(Long taskId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "genbizdata_%s", taskId));
    }
}
