package kd.swc.hsas.business.paynode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 时间窗口单据交给期间网格子页面（hsas_paynodedyent）的数据，存于以单据页面id为名的应用缓存
 */
public class PayNodeCacheHelper {

    /** 与 PayNodeScmEdit.PAY_NODE_SCM_APP_CACHE 一致 */
    private static final String PAY_NODE_SCM_APP_CACHE = "payNodeScm";

    /**
     * 放入期间分录、模板时间节点，及各节点（按节点id）开始时间是否可填、结束时间是否可填
     */
    public static void putAppCache(IFormView view, DynamicObjectCollection payNodeScmEntries,
        DynamicObjectCollection payNodeGrpHisEntries) {
        Map<String, Boolean> startFieldTypeMap = new HashMap<>(16);
        Map<String, Boolean> endFieldTypeMap = new HashMap<>(16);
        for (DynamicObject node : payNodeGrpHisEntries) {
            startFieldTypeMap.put(String.valueOf(node.getPkValue()), node.getBoolean("starttimebox"));
            endFieldTypeMap.put(String.valueOf(node.getPkValue()), Boolean.TRUE);
        }
        ISWCAppCache cache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + view.getFormShowParameter().getPageId());
        cache.put("payNodeScmEntries", payNodeScmEntries);
        cache.put("payNodeGrpHisEntries", payNodeGrpHisEntries);
        cache.put("startFieldTypeMap", startFieldTypeMap);
        cache.put("endFieldTypeMap", endFieldTypeMap);
    }
}
