/*
 * Passes data between a pay node bill page and its period grid page through application caches
 * named by a prefix plus a page id. The bill side calls putAppCache under its own page id, and the
 * grid reads the same entries back with parseParentPageData given that id. Imported period rows
 * travel the other way, stored and read under the page id of the view passed in. Writer and reader
 * must use the same prefix and entry keys, which are fixed strings here.
 */
package kd.swc.hsas.business.paynode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.swc.hsas.common.dto.PayNodeScmEntity;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 时间窗口单据交给期间网格子页面（hsas_paynodedyent）的数据，存于以单据页面id为名的应用缓存
 */
public class PayNodeCacheHelper {

    /** 与 PayNodeScmEdit.PAY_NODE_SCM_APP_CACHE 一致 */
    private static final String PAY_NODE_SCM_APP_CACHE = "payNodeScm";

    /** 与 PayNodeDynamicEntryPlugin.PARENT_STATUS 一致 */
    private static final String PARENT_STATUS = "parentStatus";

    /** 导入结果，存于以网格子页面id为名的应用缓存 */
    private static final String PAY_NODE_SCM_IMPORT_CACHE = "payNodeScmImport";

    /**
     * 放入期间分录、模板时间节点，及各节点（按节点id）开始时间是否可填、结束时间是否可填
     */
    public static void putAppCache(IFormView view, DynamicObjectCollection payNodeScmEntries,
        DynamicObjectCollection payNodeGrpHisEntries) {
        // Both maps are keyed by the node's primary key as text; the start flag comes from
        // starttimebox, and every node's end flag is set true.
        Map<String, Boolean> startFieldTypeMap = new HashMap<>(16);
        Map<String, Boolean> endFieldTypeMap = new HashMap<>(16);
        for (DynamicObject node : payNodeGrpHisEntries) {
            startFieldTypeMap.put(String.valueOf(node.getPkValue()), node.getBoolean("starttimebox"));
            endFieldTypeMap.put(String.valueOf(node.getPkValue()), Boolean.TRUE);
        }
        // The cache name is payNodeScm followed by the show parameter's page id;
        // parseParentPageData must be given that same id to find these entries.
        ISWCAppCache cache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + view.getFormShowParameter().getPageId());
        cache.put("payNodeScmEntries", payNodeScmEntries);
        cache.put("payNodeGrpHisEntries", payNodeGrpHisEntries);
        cache.put("startFieldTypeMap", startFieldTypeMap);
        cache.put("endFieldTypeMap", endFieldTypeMap);
        // Stores the view's status value so the grid can read it back as an Integer under
        // parentStatus.
        cache.put(PARENT_STATUS, view.getStatus().getValue());
    }

    /**
     * 读取单据页面（pageId）放入的数据：payNodeScmEntries、payNodeGrpHisEntries、startFieldTypeMap、endFieldTypeMap、parentStatus
     */
    public static Map<String, Object> parseParentPageData(String pageId) {
        ISWCAppCache cache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + pageId);
        // Each key is added whether or not it was cached, so entries never put come back as null
        // values in the map.
        Map<String, Object> data = new HashMap<>(8);
        data.put("payNodeScmEntries", cache.get("payNodeScmEntries", DynamicObjectCollection.class));
        data.put("payNodeGrpHisEntries", cache.get("payNodeGrpHisEntries", DynamicObjectCollection.class));
        data.put("startFieldTypeMap", cache.get("startFieldTypeMap", Map.class));
        data.put("endFieldTypeMap", cache.get("endFieldTypeMap", Map.class));
        data.put(PARENT_STATUS, cache.get(PARENT_STATUS, Integer.class));
        return data;
    }

    /**
     * 放入导入后的期间行（回传给单据页面）
     */
    public static void putPayNodeScmToCache(IFormView view, List<PayNodeScmEntity> payNodeScmEntities) {
        SWCAppCache.get(PAY_NODE_SCM_IMPORT_CACHE + view.getPageId()).put("payNodeScmEntities", payNodeScmEntities);
    }

    /**
     * 导入后的期间行，未导入时为null
     */
    @SuppressWarnings("unchecked")
    public static List<PayNodeScmEntity> getPayNodeScmFromCache(IFormView view) {
        // Returns null when nothing has been put under this view's page id.
        return SWCAppCache.get(PAY_NODE_SCM_IMPORT_CACHE + view.getPageId()).get("payNodeScmEntities", List.class);
    }
}
