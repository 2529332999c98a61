/*
 * Static helpers for the migration import task. One pair of methods recalculates or directly sets
 * the task's taskstatus. Another builds the template's column heads from hsas_migrationtpl entries
 * and caches them in the application cache. Item columns are keyed by a type prefix plus the item
 * id.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 历史数据迁移任务状态
 */
public class ImportTaskUtils {

    /**
     * 按中间表数据重算任务状态：无数据 0，全部已写入 2，其余 1
     */
    public static void updateImportTaskStatus(Long importTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter taskFilter = new QFilter("importtask.id", "=", importTaskId);
        // Two counts over the same task filter: all staging rows, then only those whose datastatus
        // is 5.
        int total = helper.count(new QFilter[] {taskFilter});
        int written = helper.count(new QFilter[] {taskFilter, new QFilter("datastatus", "=", "5")});
        // Example: 10 rows with all 10 at status 5 gives 2, 10 rows with 7 gives 1, and no rows
        // gives 0.
        updateImportTaskStatus(importTaskId, total == 0 ? "0" : total == written ? "2" : "1");
    }

    /**
     * 设置任务状态
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOne(importTaskId);
        // A task that no longer exists is skipped without error.
        if (importTask == null) {
            return;
        }
        importTask.set("taskstatus", taskStatus);
        // The modifier comes from the current request context, so callers on worker threads must
        // set that context first.
        importTask.set("modifier", RequestContext.get().getCurrUserId());
        importTask.set("modifytime", new Date());
        helper.updateOne(importTask);
    }

    /**
     * 模板列头：key（固定字段为字段标识，项目为 ft/sl/bs/sp + 项目id）、name、datatypeid、itemType（0 为固定字段），
     * 按模板分录顺序；缓存在应用缓存“任务id_模板id”的 columnHeadList 中，向导关闭时清除
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getColumnHeadList(Long migrationTplId, Long importTaskId) {
        // Task id and template id together form the cache key, so each pair caches its own list. A
        // cached list is returned as is, without rereading the template.
        ISWCAppCache appCache = SWCAppCache.get(importTaskId + "_" + migrationTplId);
        List<Map<String, String>> columnHeadList = appCache.get("columnHeadList", List.class);
        if (columnHeadList != null) {
            return columnHeadList;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        DynamicObjectCollection heads = helper.queryOriginalCollection(
                "entryentity.itemtype,entryentity.itemid,entryentity.fieldkey,entryentity.itemname,entryentity.datatype",
                new QFilter[] {new QFilter("id", "=", migrationTplId)});
        columnHeadList = new ArrayList<>(heads.size());
        for (DynamicObject head : heads) {
            String itemType = head.getString("entryentity.itemtype");
            // Rows with a null item type produce no column.
            if (itemType == null) {
                continue;
            }
            Map<String, String> columnHead = new HashMap<>(4);
            // Example: item type 1 with item id 1001 gives key sl1001. Type 0 uses the entry's
            // field key instead.
            columnHead.put("key", "0".equals(itemType) ? head.getString("entryentity.fieldkey")
                    : getItemPrefix(itemType) + head.getLong("entryentity.itemid"));
            columnHead.put("name", head.getString("entryentity.itemname"));
            columnHead.put("datatypeid", String.valueOf(head.getLong("entryentity.datatype")));
            columnHead.put("itemType", itemType);
            columnHeadList.add(columnHead);
        }
        appCache.put("columnHeadList", columnHeadList);
        return columnHeadList;
    }

    /**
     * 项目类型 1 薪酬项目 sl、2 支持项目 sp、3 业务项目 bs、4 取数项目 ft
     */
    private static String getItemPrefix(String itemType) {
        switch (itemType) {
            case "1":
                return "sl";
            case "2":
                return "sp";
            case "3":
                return "bs";
            case "4":
                return "ft";
            default:
                // Unknown types get no prefix, leaving the bare item id as the key.
                return "";
        }
    }
}
